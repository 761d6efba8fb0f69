import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

// Stand-in for the game's online server, which is no part of this code: a plain program that
// listens on 127.0.0.1 (port from the first argument, default 7710) and speaks the game's
// protocol. Frames both ways: byte app, byte type, int payload length, payload (big-endian,
// chars two bytes, strings as writeUTF). It keeps the logged-in players, forwards challenges,
// relays boards and moves between the two players of a game, counts wins for the ranking and
// tells the others when a player leaves. Start: java -cp target/classes GameServer [port]
public final class GameServer extends Thread {
    // Every player known since start: name -> id, and name -> wins.
    private static final Hashtable ids = new Hashtable();
    private static final Hashtable wins = new Hashtable();
    // The links with a logged-in player.
    private static final Vector players = new Vector();
    private static long nextSession;

    private final Socket socket;
    private final DataOutputStream out;
    private String name;
    private long id = -1L;
    private byte status;
    // Set when a game starts, cleared when its win is counted.
    private boolean inGame;
    // Who challenged this player last: only that one can cancel.
    private GameServer challenger;

    private GameServer(Socket socket) throws IOException {
        this.socket = socket;
        this.out = new DataOutputStream(socket.getOutputStream());
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7710;
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("GameServer listening on 127.0.0.1:" + server.getLocalPort());
        while (true) {
            new GameServer(server.accept()).start();
        }
    }

    public void run() {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                byte app = in.readByte();
                byte type = in.readByte();
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                synchronized (players) {
                    handle(app, type, new DataInputStream(new java.io.ByteArrayInputStream(payload)), payload);
                }
            }
        } catch (IOException ex) {
            // the link is gone
        }
        synchronized (players) {
            logout();
        }
        try {
            socket.close();
        } catch (IOException ex) {
        }
    }

    private void handle(byte app, byte type, DataInputStream in, byte[] payload) throws IOException {
        if (app == 1 && type == 5) {
            send(this, 1, 5, longBytes(++nextSession));
        } else if (app == 3 && (type == 14 || type == 17)) {
            login(type, in);
        } else if (app == 3 && type == 18) {
            logout();
            send(this, 3, 18, new byte[] {0});
        } else if (app == 120 && name != null) {
            lobby(type, in, payload);
        }
    }

    // Login and register alike: the name logs in, a new one is created. Refused when the name is
    // not 7 characters or is logged in on another link.
    private void login(byte type, DataInputStream in) throws IOException {
        String login = null;
        for (int n = in.readInt(); n > 0; n--) {
            String key = in.readUTF();
            String value = in.readUTF();
            if (key.equals("name")) {
                login = value;
            }
        }
        if (login == null || login.length() != 7 || (find(login) != null && find(login) != this)) {
            send(this, 3, type, new byte[] {1});
            return;
        }
        if (ids.get(login) == null) {
            ids.put(login, Long.valueOf(ids.size()));
            wins.put(login, Integer.valueOf(0));
        }
        name = login;
        id = ((Long) ids.get(login)).longValue();
        status = 4;
        if (!players.contains(this)) {
            players.addElement(this);
        }
        byte[] reply = new byte[9];
        System.arraycopy(longBytes(id), 0, reply, 1, 8);
        send(this, 3, type, reply);
    }

    private void logout() {
        if (name == null) {
            return;
        }
        players.removeElement(this);
        for (int i = 0; i < players.size(); i++) {
            send((GameServer) players.elementAt(i), 120, 10, longBytes(id));
        }
        name = null;
        id = -1L;
    }

    private void lobby(byte type, DataInputStream in, byte[] payload) throws IOException {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        DataOutputStream reply = new DataOutputStream(bytes);
        GameServer other;
        switch (type) {
        case 2:
            // The lobby: every logged-in player, the asking one included.
            reply.writeLong(players.size());
            for (int i = 0; i < players.size(); i++) {
                reply.writeChars(((GameServer) players.elementAt(i)).name);
            }
            send(this, 120, 2, bytes.toByteArray());
            break;
        case 9:
            in.readLong();
            status = in.readByte();
            break;
        case 3:
            in.readLong();
            int level = in.readInt();
            other = find(readName(in));
            if (other == null || other.status != 4) {
                send(this, 120, 5, new byte[0]);
                break;
            }
            other.challenger = this;
            reply.writeLong(id);
            reply.writeInt(level);
            reply.writeChars(name);
            send(other, 120, 3, bytes.toByteArray());
            break;
        case 6:
            in.readLong();
            other = find(readName(in));
            if (other != null && other.challenger == this) {
                other.challenger = null;
                send(other, 120, 6, longBytes(id));
            }
            break;
        case 5:
            in.readLong();
            status = 4;
            other = find(in.readLong());
            if (other != null) {
                send(other, 120, 5, longBytes(id));
            }
            break;
        case 0:
        case 1:
        case 4:
        case 12:
            // Relayed unchanged to the player whose id leads the payload.
            other = find(in.readLong());
            if (other != null) {
                if (type == 0) {
                    other.inGame = true;
                }
                send(other, 120, type, payload);
            }
            break;
        case 8:
            if (inGame) {
                inGame = false;
                wins.put(name, Integer.valueOf(((Integer) wins.get(name)).intValue() + 1));
            }
            break;
        case 7:
            // The ranking: every known name, most wins first.
            Vector names = new Vector();
            for (Enumeration e = wins.keys(); e.hasMoreElements();) {
                String known = (String) e.nextElement();
                int at = 0;
                while (at < names.size() && score((String) names.elementAt(at)) >= score(known)) {
                    at++;
                }
                names.insertElementAt(known, at);
            }
            reply.writeLong(names.size());
            for (int i = 0; i < names.size(); i++) {
                reply.writeChars((String) names.elementAt(i));
            }
            for (int i = 0; i < names.size(); i++) {
                reply.writeInt(score((String) names.elementAt(i)));
            }
            send(this, 120, 7, bytes.toByteArray());
            break;
        default:
            break;
        }
    }

    private static int score(String known) {
        return ((Integer) wins.get(known)).intValue();
    }

    private static String readName(DataInputStream in) throws IOException {
        char[] chars = new char[7];
        for (int i = 0; i < 7; i++) {
            chars[i] = in.readChar();
        }
        return new String(chars);
    }

    private static GameServer find(String name) {
        for (int i = 0; i < players.size(); i++) {
            if (((GameServer) players.elementAt(i)).name.equals(name)) {
                return (GameServer) players.elementAt(i);
            }
        }
        return null;
    }

    private static GameServer find(long id) {
        for (int i = 0; i < players.size(); i++) {
            if (((GameServer) players.elementAt(i)).id == id) {
                return (GameServer) players.elementAt(i);
            }
        }
        return null;
    }

    private static byte[] longBytes(long value) {
        byte[] buffer = new byte[8];
        for (int i = 7; i >= 0; i--) {
            buffer[i] = (byte) value;
            value >>= 8;
        }
        return buffer;
    }

    private static void send(GameServer to, int app, int type, byte[] payload) {
        try {
            synchronized (to.out) {
                to.out.writeByte(app);
                to.out.writeByte(type);
                to.out.writeInt(payload.length);
                to.out.write(payload);
                to.out.flush();
            }
        } catch (IOException ex) {
            // the receiver's own thread sees its link closed
        }
    }
}
