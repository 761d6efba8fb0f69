import java.util.Vector;

// The link a ConnectionManager talks through: queues outgoing messages and hands received ones to
// the manager.
public abstract class Connection {
    public ConnectionManager manager;
    // Messages waiting to go out.
    public Vector pendingRequests = new Vector();
    public long lastActivityTime;
    public long sessionId = -1L;

    public abstract boolean open() throws Exception;

    // Sends what is queued and closes; true once closed.
    public abstract boolean close();

    public abstract void send(byte app, byte type, Command cmd);

    // Sends what is queued and delivers what has arrived, without blocking.
    public abstract void poll();
}
