/*
 * Runs a Connection as a session. start dispatches a starting event, opens the link and sends a
 * handshake with the idle limit and timeout. run must be called repeatedly to send keep-alive
 * messages and let the connection poll, and stop closes the link. Events are identified by a kind
 * byte and a code byte, and dispatchEvent fans them out to each registered GameScreen that
 * supports the kind. running turns on only when a kind 1, code 5 event is dispatched, and until
 * then sendEvent passes only that handshake to the connection.
 */
import java.util.Vector;

public final class ConnectionManager
implements Runnable {
    public boolean running;
    public Connection connection;
    public Vector listeners;
    public long idleLimit;
    public long timeout;

    /**
     * A value of -1 picks the default: 30000 for timeout and 10000 for idle, in the same
     * milliseconds that run compares against. The connection is given a back-reference to this
     * manager.
     */
    public ConnectionManager(Connection c, long timeout, long idle) {
        this.connection = c;
        this.timeout = timeout == -1L ? 30000L : timeout;
        this.idleLimit = idle == -1L ? 10000L : idle;
        this.listeners = new Vector();
        c.manager = this;
    }

    public final void sendEvent(byte app, byte type, Command cmd) {
        // While not running, any message except the kind 1, code 5 handshake is not sent;
        // listeners get a kind 0, code 0 event instead.
        if (!this.running && (app != 1 || type != 5)) {
            this.dispatchEvent((byte)0, (byte)0, null, null);
            return;
        }
        this.connection.send(app, type, cmd);
    }

    public final void dispatchEvent(byte kind, byte code, Command request, Object data) {
        GameScreen listener;
        int i;
        if (kind == 1 && code == 6) {
            System.currentTimeMillis();
        }
        // Kind 1, code 5 marks the session as running and first tells listeners with kind 1, code
        // 1, before the code 5 event itself is delivered.
        if (kind == 1 && code == 5) {
            this.running = true;
            System.currentTimeMillis();
            this.dispatchEvent((byte)1, (byte)1, null, null);
        }
        for (i = 0; i < this.listeners.size(); ++i) {
            listener = (GameScreen)this.listeners.elementAt(i);
            if (!listener.isSupportedAction(kind)) continue;
            if (request != null) {
                // The same request is rewound for each listener so every one reads it from the
                // beginning.
                request.rewind();
            }
            try {
                listener.dispatchCommand(kind, code, request, data);
                continue;
            }
            catch (Exception ex) {
                // A failing listener is reported as kind 0, code 4 with the exception as data, and
                // the loop goes on to the remaining listeners.
                this.dispatchEvent((byte)0, (byte)4, null, ex);
                continue;
            }
        }
    }

    public final void addListener(GameScreen g) {
        // Adding the same screen twice has no effect.
        if (!this.listeners.contains(g)) {
            this.listeners.addElement(g);
        }
    }

    public final void run() {
        // Sends a timestamped message once nothing is queued and the link has been idle longer than idleLimit.
        if (this.running && this.connection.pendingRequests.size() == 0 && System.currentTimeMillis() - this.connection.lastActivityTime > this.idleLimit) {
            System.currentTimeMillis();
            Command cmd = new Command();
            cmd.writeLong(System.currentTimeMillis());
            this.sendEvent((byte)1, (byte)6, cmd);
        }
        this.connection.poll();
    }

    public final boolean start() {
        if (this.running) {
            return false;
        }
        try {
            // Listeners hear kind 1, code 0 before the connection opens; a false result from open
            // returns without any error event.
            this.dispatchEvent((byte)1, (byte)0, null, null);
            if (!this.connection.open()) {
                return false;
            }
            // Sixteen bytes fit the two longs written next, the idle limit and then the timeout.
            Command cmd = new Command(16);
            cmd.writeLong(this.idleLimit);
            cmd.writeLong(this.timeout);
            System.currentTimeMillis();
            this.sendEvent((byte)1, (byte)5, cmd);
        }
        catch (Exception ex) {
            this.dispatchEvent((byte)0, (byte)1, null, ex);
            this.stop();
            return false;
        }
        return true;
    }

    public final boolean stop() {
        boolean wasRunning = this.running;
        if (wasRunning) {
            this.dispatchEvent((byte)1, (byte)2, null, null);
        }
        // running is cleared only when close succeeds. The session id is reset to -1 either way,
        // and the method always returns true.
        if (this.connection.close()) {
            this.running = false;
            if (wasRunning) {
                this.dispatchEvent((byte)1, (byte)3, null, null);
            }
        }
        this.connection.sessionId = -1L;
        return true;
    }
}
