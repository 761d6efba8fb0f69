import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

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

    /** Starts the game from another JAD beside target/game.jar (e.g. with its own serverPort). */
    public static GameDriver startWith(final String jad) throws Exception {
        Thread launcher = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--rms", "memory", jad});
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

    /** Writes a copy of target/game.jad that points the game at the given server port. */
    public static String jadForPort(int port) throws Exception {
        String jad = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("target/game.jad")), "UTF-8");
        String path = "target/game-" + port + ".jad";
        java.nio.file.Files.write(java.nio.file.Paths.get(path),
                jad.replaceAll("serverPort: .*", "serverPort: " + port).getBytes("UTF-8"));
        return path;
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
}
