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

    // Key codes of the phone keys the game reads.
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;
    public static final int STAR = 42, HASH = 35, ZERO = 48;

    /** Sets a field of the game canvas or of one of its superclasses, static or not. */
    public void set(String name, Object value) throws Exception {
        for (Class c = screen.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                f.set(screen, value);
                return;
            } catch (NoSuchFieldException e) {
                // look further up
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A field of any object of the game, e.g. a Unit. */
    public static Object field(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    public static int intField(Object target, String name) throws Exception {
        return ((Number) field(target, name)).intValue();
    }

    /** The game's unit with the given id, or null when there is none. */
    public Object unit(int id) throws Exception {
        Object[] units = (Object[]) get("units");
        for (int i = 0; units != null && i < units.length; i++) {
            if (units[i] != null && intField(units[i], "kind") == id) {
                return units[i];
            }
        }
        return null;
    }

    public int intValue(String name) throws Exception {
        Object v = get(name);
        return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Number) v).intValue();
    }

    /** Waits up to the given time for a field of the game to take a value. */
    public void waitForValue(String name, int value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (intValue(name) != value) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(name + " did not become " + value + "; it is " + intValue(name));
            }
            Thread.sleep(50);
        }
    }

    /** From the first-run music question: music off, then the main menu. */
    public void toMainMenu() throws Exception {
        waitForScreen(76, 20000);
        press(RSK);
        waitForScreen(1, 5000);
    }

    /** Waits on the loading screen for "press fire" and presses it. */
    public void passLoadingScreen() throws Exception {
        waitForScreen(6, 5000);
        waitForValue("currentStage", 7, 20000);
        press(FIRE);
        long end = System.currentTimeMillis() + 5000;
        while (screenNumber() == 6 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }

    /** Main menu row 0 (campaign), row 0 (new game), yes; then the loading screen to mission 1. */
    public void newCampaign() throws Exception {
        press(FIRE);
        waitForScreen(19, 5000);
        press(FIRE);
        waitForScreen(20, 5000);
        press(LSK);
        passLoadingScreen();
    }

    /** Closes what covers the battlefield at the start of a turn (banner, dialog pages). */
    public void closeDialogs() throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            if (screenNumber() == 4) {
                press(FIRE);
            } else if (screenNumber() == 2 && !((Boolean) get("busy")).booleanValue()) {
                Thread.sleep(300);
                if (screenNumber() == 2) {
                    return;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the battlefield did not come back; at " + screenNumber());
    }

    /** Moves the map cursor to (x, y): one arrow press per cell, each once the view has settled. */
    public void cursorTo(int x, int y) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (intValue("tileX") != x || intValue("tileY") != y || !settled()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the cursor did not reach " + x + "," + y);
            }
            if (!settled()) {
                Thread.sleep(50);
            } else if (intValue("tileX") != x) {
                press(intValue("tileX") < x ? RIGHT : LEFT);
            } else {
                press(intValue("tileY") < y ? DOWN : UP);
            }
        }
    }

    private boolean settled() throws Exception {
        return intValue("scrollX") + intValue("offsetX") == intValue("tileX") * 32
                && intValue("scrollY") + intValue("offsetY") == intValue("tileY") * 32;
    }

    /** Record 1 of the game's "save" RecordStore, as the ints the game wrote. */
    public static int[] savedRecord() throws Exception {
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("save", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(data));
        int[] values = new int[data.length / 4];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readInt();
        }
        return values;
    }

    /** Calls a method of the game canvas by name (the first one declared with that many arguments). */
    public Object invoke(String name, Object... args) throws Exception {
        for (Class c = screen.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(screen, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Takes every enemy-side unit off the map, as if it had been destroyed. */
    public void removeEnemies() throws Exception {
        Object[] units = (Object[]) get("units");
        for (int i = 0; i < units.length; i++) {
            if (units[i] != null && ((Boolean) field(units[i], "flipped")).booleanValue()) {
                invoke("removeUnit", Byte.valueOf((byte) intField(units[i], "kind")));
            }
        }
    }

    /**
     * Starts the game (again) with the given launcher options before target/game.jad, e.g.
     * "--rms", "file" to keep the RecordStores in files under user.home; waits for a MIDlet other
     * than the one running before.
     */
    public static GameDriver startWith(final String... options) throws Exception {
        final MIDlet before = MIDletBridge.getCurrentMIDlet();
        Thread launcher = new Thread(new Runnable() {
            public void run() {
                String[] args = new String[options.length + 1];
                System.arraycopy(options, 0, args, 0, options.length);
                args[options.length] = "target/game.jad";
                Headless.main(args);
            }
        });
        launcher.setDaemon(true);
        launcher.start();
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null && midlet != before && Display.getDisplay(midlet).getCurrent() != null) {
                return new GameDriver(Display.getDisplay(midlet).getCurrent());
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the game did not start");
    }

    /** On a menu screen, moves the row selection to the given row (rows are remembered per screen). */
    public void chooseRow(int row) throws Exception {
        int screenNow = screenNumber();
        for (int i = 0; i < 10 && ((int[]) get("cellValues"))[screenNow] != row; i++) {
            press(((int[]) get("cellValues"))[screenNow] < row ? DOWN : UP);
        }
        if (((int[]) get("cellValues"))[screenNow] != row) {
            throw new AssertionError("row " + row + " not reached on screen " + screenNow);
        }
    }

    /** Opens the in-game menu with the right soft key and picks a row. */
    public void battleMenu(int row) throws Exception {
        press(RSK);
        waitForScreen(25, 3000);
        chooseRow(row);
        press(FIRE);
    }

    /**
     * From the main menu: campaign, continue, at the given mission (as if the save held it), then
     * the loading screen.
     */
    public void continueAt(int mission) throws Exception {
        set("stage", Byte.valueOf((byte) mission));
        press(FIRE);
        waitForScreen(19, 5000);
        chooseRow(1);
        press(FIRE);
        passLoadingScreen();
    }

    /** Presses the right soft key on the result screens until the given screen shows. */
    public void stepResultsTo(int target, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (screenNumber() != target) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen " + target + " not reached; at " + screenNumber());
            }
            if (screenNumber() != 28) {
                press(RSK);
            }
            Thread.sleep(200);
        }
    }
}
