import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the built game (target/game.jad) in MicroEmulator's Headless launcher, with its MIDlet
 * class loader, and drives it as a user would: key presses in, the game's own fields out. The
 * game's classes live in that class loader, so they are reached by reflection.
 */
public final class GameDriver {
    public final Object screen;

    private GameDriver(Object screen) {
        this.screen = screen;
    }

    public static GameDriver start() throws Exception {
        Thread launcher = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--rms", "memory", "target/game.jad"});
            }
        });
        launcher.setDaemon(true);
        launcher.start();
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null && Display.getDisplay(midlet).getCurrent() != null) {
                return new GameDriver(Display.getDisplay(midlet).getCurrent());
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the game did not start");
    }

    /** Presses and releases a key, giving the game's loop a few frames to read it. */
    public void press(int keyCode) throws Exception {
        call("keyPressed", keyCode);
        Thread.sleep(150);
        call("keyReleased", keyCode);
        Thread.sleep(150);
    }

    private void call(String name, int keyCode) throws Exception {
        Method m = screen.getClass().getSuperclass().getDeclaredMethod(name, int.class);
        m.invoke(screen, keyCode);
    }

    /** A field of the game canvas or of one of its superclasses, static or not. */
    public Object get(String name) throws Exception {
        for (Class c = screen.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(screen);
            } catch (NoSuchFieldException e) {
                // look further up
            }
        }
        throw new NoSuchFieldException(name);
    }

    public int screenNumber() throws Exception {
        return ((Integer) get("stateCode")).intValue();
    }

    /** Waits up to the given time for the screen to show. */
    public void waitForScreen(int number, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (screenNumber() != number) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen " + number + " not reached; at " + screenNumber());
            }
            Thread.sleep(50);
        }
    }

    /**
     * Starts the game with its RecordStores kept as files under the given folder (the emulator's
     * home, fixed at the first start of a JVM), so that they outlive the MIDlet. Called again
     * after the game has ended, it restarts the game.
     */
    public static GameDriver startKeepingRecords(File home, GameDriver previous) throws Exception {
        System.setProperty("user.home", home.getPath());
        final Object before = previous == null ? null : previous.screen;
        Thread launcher = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--rms", "file", "target/game.jad"});
            }
        });
        launcher.setDaemon(true);
        launcher.start();
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            Object current = midlet == null ? null : Display.getDisplay(midlet).getCurrent();
            if (current != null && current != before && current.getClass().getName().equals("GameScreen")) {
                return new GameDriver(current);
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the game did not start");
    }

    /** Waits for the screen to show, and returns every screen seen on the way, in order. */
    public List<Integer> screensUntil(int number, long millis) throws Exception {
        List<Integer> seen = new ArrayList<Integer>();
        long end = System.currentTimeMillis() + millis;
        for (int now = -1; now != number; Thread.sleep(5)) {
            now = screenNumber();
            if (seen.isEmpty() || seen.get(seen.size() - 1).intValue() != now) {
                seen.add(Integer.valueOf(now));
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen " + number + " not reached; seen " + seen);
            }
        }
        return seen;
    }

    /** Record 1 of a RecordStore read as ints, as the game writes it; null without the store. */
    public static int[] savedInts(String name) throws Exception {
        String[] names = RecordStore.listRecordStores();
        if (names == null || !java.util.Arrays.asList(names).contains(name)) {
            return null;
        }
        RecordStore store = RecordStore.openRecordStore(name, false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        int[] values = new int[data.length / 4];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readInt();
        }
        return values;
    }

    /** The state of the Player inside one of the game's SoundPlayer fields (Player.STARTED...). */
    public int playerState(String soundPlayerField) throws Exception {
        Object sound = get(soundPlayerField);
        Field f = sound.getClass().getDeclaredField("player");
        return ((Player) f.get(sound)).getState();
    }

    /** True once the game's MIDlet is no longer the running one (the launcher is back). */
    public boolean ended() {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        return midlet == null || !midlet.getClass().getName().equals("GameMidlet");
    }

    /** The text the game draws for its current screen, one string per draw call, in order. */
    public List<String> paintedText() throws Exception {
        final List<String> text = new ArrayList<String>();
        final Graphics recorder = new Graphics() {
            public void drawString(String str, int x, int y, int anchor) {
                text.add(str);
            }

            public void drawSubstring(String str, int offset, int len, int x, int y, int anchor) {
                text.add(str.substring(offset, offset + len));
            }

            public void drawChars(char[] data, int offset, int length, int x, int y, int anchor) {
                text.add(new String(data, offset, length));
            }

            public void drawChar(char c, int x, int y, int anchor) {
                text.add(String.valueOf(c));
            }

            // Everything else draws nothing here.
            public void setClip(int x, int y, int w, int h) {}
            public void clipRect(int x, int y, int w, int h) {}
            public void setColor(int rgb) {}
            public void setColor(int r, int g, int b) {}
            public void setFont(javax.microedition.lcdui.Font font) {}
            public void translate(int x, int y) {}
            public void drawImage(javax.microedition.lcdui.Image img, int x, int y, int anchor) {}
            public void drawRegion(javax.microedition.lcdui.Image img, int sx, int sy, int w, int h, int t, int x, int y, int a) {}
            public void drawRGB(int[] rgb, int offset, int scan, int x, int y, int w, int h, boolean alpha) {}
            public void drawLine(int x1, int y1, int x2, int y2) {}
            public void drawRect(int x, int y, int w, int h) {}
            public void fillRect(int x, int y, int w, int h) {}
            public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) {}
            public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) {}
            public void drawArc(int x, int y, int w, int h, int start, int angle) {}
            public void fillArc(int x, int y, int w, int h, int start, int angle) {}
            public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {}
        };
        final Object[] done = new Object[1];
        // Painted on the display's event thread, as the game's own paints are, so they never overlap.
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() {
            public void run() {
                try {
                    screen.getClass().getMethod("paint", Graphics.class).invoke(screen, recorder);
                    done[0] = "";
                } catch (Exception e) {
                    done[0] = e;
                }
            }
        });
        for (long end = System.currentTimeMillis() + 5000; done[0] == null; Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the screen was not painted");
            }
        }
        if (done[0] instanceof Exception) {
            throw (Exception) done[0];
        }
        return text;
    }
}
