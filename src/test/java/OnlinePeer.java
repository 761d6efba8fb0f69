import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;

/**
 * For the online tests: starts the server stand-in (stubs/GameServer) on a free loopback port, and
 * a second game as the other player in a JVM of its own (MicroEmulator runs one MIDlet per JVM),
 * driven through that JVM's standard input by the same GameDriver: one command a line, one answer
 * a line.
 */
public final class OnlinePeer {
    private final Process process;
    private final BufferedReader from;
    private final PrintStream to;

    private OnlinePeer(Process process) {
        this.process = process;
        this.from = new BufferedReader(new InputStreamReader(process.getInputStream()));
        this.to = new PrintStream(process.getOutputStream(), true);
    }

    private static Process java(String main, String arg) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        ProcessBuilder builder = new ProcessBuilder(java, "-Djava.awt.headless=true", "-Dsun.reflect.inflationThreshold=2147483647", "-cp",
                System.getProperty("java.class.path"), main, arg);
        builder.redirectError(ProcessBuilder.Redirect.INHERIT);
        final Process process = builder.start();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                process.destroy();
            }
        });
        return process;
    }

    /** Starts the server stand-in on 127.0.0.1 (port 0: a free one) and returns its port. */
    public static int startServer(int port) throws Exception {
        Process server = java("GameServer", String.valueOf(port));
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        return Integer.parseInt(line.substring(line.lastIndexOf(':') + 1));
    }

    /** Starts the second game from the given JAD and waits for its main menu. */
    public static OnlinePeer start(String jad) throws Exception {
        OnlinePeer peer = new OnlinePeer(java("OnlinePeer", jad));
        peer.ask("wait 76");
        peer.press(-6);
        peer.ask("wait 1");
        return peer;
    }

    public void stop() {
        process.destroy();
    }

    public String ask(String command) throws Exception {
        to.println(command);
        String answer = from.readLine();
        if (answer == null || answer.startsWith("error")) {
            throw new AssertionError(command + ": " + answer);
        }
        return answer;
    }

    public void press(int keyCode) throws Exception {
        ask("press " + keyCode);
    }

    public int screenNumber() throws Exception {
        return Integer.parseInt(ask("screen"));
    }

    public void waitForScreen(int number) throws Exception {
        ask("wait " + number);
    }

    /** A field of the second game's canvas as text (arrays as their elements, comma separated). */
    public String get(String field) throws Exception {
        return ask("get " + field);
    }

    /** Where the unit with the given id stands: "x,y", or "none". */
    public String unit(int id) throws Exception {
        return ask("unit " + id);
    }

    static String unitAt(GameDriver game, byte id) throws Exception {
        Object[] units = (Object[]) game.get("units");
        for (int i = 0; i < units.length; i++) {
            if (units[i] != null && units[i].getClass().getField("id").getByte(units[i]) == id) {
                return units[i].getClass().getField("tileX").getByte(units[i]) + ","
                        + units[i].getClass().getField("tileY").getByte(units[i]);
            }
        }
        return "none";
    }

    /** The second game: reads commands, drives its game, answers. */
    public static void main(String[] args) throws Exception {
        PrintStream out = System.out;
        // MicroEmulator writes its log to standard output; the answers keep it to themselves.
        System.setOut(System.err);
        GameDriver game = GameDriver.startWith(args[0]);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null;) {
            String[] words = line.split(" ");
            try {
                if (words[0].equals("press")) {
                    game.press(Integer.parseInt(words[1]));
                    out.println("ok");
                } else if (words[0].equals("screen")) {
                    out.println(game.screenNumber());
                } else if (words[0].equals("wait")) {
                    game.waitForScreen(Integer.parseInt(words[1]), 20000);
                    out.println("ok");
                } else if (words[0].equals("get")) {
                    Object value = game.get(words[1]);
                    if (value instanceof Object[]) {
                        value = java.util.Arrays.toString((Object[]) value);
                    } else if (value instanceof int[]) {
                        value = java.util.Arrays.toString((int[]) value);
                    }
                    out.println(String.valueOf(value).replace('\n', ' '));
                } else if (words[0].equals("unit")) {
                    out.println(unitAt(game, Byte.parseByte(words[1])));
                }
            } catch (Throwable e) {
                out.println("error " + e);
            }
        }
        System.exit(0);
    }
}
