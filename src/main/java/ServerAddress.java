/*
 * Talks to the server over a MIDP socket. send only packs a frame and queues it; poll, under the
 * same lock, writes out the whole queue and then reads at most one incoming frame per call. An
 * incoming header is read once six bytes are available and is kept in frameApp, frameType and
 * frameLength until its payload has fully arrived, so poll never waits on a partial frame. Until
 * open runs, socket is null and poll returns at once. An I/O failure closes the socket and stops
 * the manager.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

// A socket link to the game server. Each message is framed as byte app, byte type, int payload
// length and the payload, in both directions.
public final class ServerAddress extends Connection {
    private final String host;
    private final int port;
    private StreamConnection socket;
    private DataInputStream in;
    private DataOutputStream out;
    // A frame header read while its payload has not fully arrived: app, type, length.
    private int frameApp = -1;
    private int frameType;
    private int frameLength;

    public ServerAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public final synchronized boolean open() throws Exception {
        this.socket = (StreamConnection) Connector.open("socket://" + this.host + ":" + this.port);
        this.in = this.socket.openDataInputStream();
        this.out = this.socket.openDataOutputStream();
        this.lastActivityTime = System.currentTimeMillis();
        return true;
    }

    public final synchronized void send(byte app, byte type, Command cmd) {
        // Six header bytes plus the payload; a null command gives a header-only frame of length 0.
        byte[] frame = new byte[6 + (cmd == null ? 0 : cmd.bytes.size)];
        frame[0] = app;
        frame[1] = type;
        // The length goes big-endian: a 300-byte payload writes 00 00 01 2C.
        int length = frame.length - 6;
        frame[2] = (byte) (length >> 24);
        frame[3] = (byte) (length >> 16);
        frame[4] = (byte) (length >> 8);
        frame[5] = (byte) length;
        if (cmd != null) {
            // Only size bytes are copied, since data may be longer than what was written.
            System.arraycopy(cmd.bytes.data, 0, frame, 6, length);
        }
        this.pendingRequests.addElement(frame);
    }

    public final void poll() {
        Command received = null;
        byte app = 0;
        byte type = 0;
        synchronized (this) {
            if (this.socket == null) {
                return;
            }
            try {
                flush();
                // Waiting for all six header bytes keeps readByte and readInt from blocking.
                if (this.frameApp < 0 && this.in.available() >= 6) {
                    this.frameApp = this.in.readByte();
                    this.frameType = this.in.readByte();
                    this.frameLength = this.in.readInt();
                }
                // A zero-length payload completes in the same call as its header.
                if (this.frameApp >= 0 && this.in.available() >= this.frameLength) {
                    received = new Command(this.frameLength);
                    for (int i = 0; i < this.frameLength; i++) {
                        received.writeByte(this.in.readByte());
                    }
                    app = (byte) this.frameApp;
                    type = (byte) this.frameType;
                    // Back to -1 so that the next call reads a fresh header.
                    this.frameApp = -1;
                }
            } catch (Exception ex) {
                received = null;
                closeSocket();
                // The exception is passed on as app 0, type 1 only when manager.running is false;
                // stop follows in either case.
                if (!this.manager.running) {
                    this.manager.dispatchEvent((byte) 0, (byte) 1, null, ex);
                }
                this.manager.stop();
                return;
            }
            // Delivered under the lock, so that frames reach the listeners in order even when
            // more than one loop thread polls; a listener's reply re-enters it on this thread.
            if (received != null) {
                this.manager.dispatchEvent(app, type, received, null);
            }
        }
    }

    public final synchronized boolean close() {
        if (this.socket != null) {
            try {
                // A failed flush is ignored so the socket is still closed, and queued frames are
                // dropped either way.
                flush();
            } catch (Exception ex) {
            }
            closeSocket();
        }
        this.pendingRequests.removeAllElements();
        return true;
    }

    private void flush() throws Exception {
        // Each frame leaves the queue only after it has been written, so one whose write fails
        // stays at the head.
        while (this.pendingRequests.size() > 0) {
            this.out.write((byte[]) this.pendingRequests.elementAt(0));
            this.pendingRequests.removeElementAt(0);
            this.lastActivityTime = System.currentTimeMillis();
        }
        this.out.flush();
    }

    private void closeSocket() {
        try {
            this.in.close();
            this.out.close();
            this.socket.close();
        } catch (Exception ex) {
        }
        this.socket = null;
        // Drops a header whose payload had not yet arrived.
        this.frameApp = -1;
    }
}
