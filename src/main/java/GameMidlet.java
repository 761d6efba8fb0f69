import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet: starts the game canvas and its loop thread, and reads the text tables.
public final class GameMidlet extends MIDlet {
    public static GameMidlet instance;
    private GameScreen screen;

    public GameMidlet() {
        instance = this;
    }

    public void startApp() {
        if (this.screen == null) {
            this.screen = new GameScreen();
            this.screen.midlet = this;
            Display.getDisplay(this).setCurrent(this.screen);
            new Thread(this.screen).start();
        } else {
            Display.getDisplay(this).setCurrent(this.screen);
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // The game's exit calls this before notifyDestroyed; the application manager calls it
        // when it ends the game itself. The music must not play on.
        if (this.screen != null) {
            this.screen.stopSounds();
        }
        Display.getDisplay(this).setCurrent(null);
    }

    /**
     * Reads a UTF-8 text table: one entry per line, the entry's index being its line number. A
     * backslash followed by n stands for a line break inside an entry.
     */
    public static String[] loadText(String path) {
        Vector entries = new Vector();
        try {
            InputStream in = Runtime.getRuntime().getClass().getResourceAsStream(path);
            Reader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            while ((c = reader.read()) != -1) {
                if (c == '\n') {
                    entries.addElement(line.toString());
                    line.setLength(0);
                } else if (c == 'n' && line.length() > 0 && line.charAt(line.length() - 1) == '\\') {
                    line.setCharAt(line.length() - 1, '\n');
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            if (line.length() > 0) {
                entries.addElement(line.toString());
            }
            reader.close();
        } catch (Exception ex) {
            System.out.println(ex);
        }
        String[] table = new String[entries.size()];
        entries.copyInto(table);
        return table;
    }
}
