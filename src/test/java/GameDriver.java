import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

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
     * Starts the game as start() does, with the "save" RecordStore already holding the given
     * record: Headless's own steps, with the record written into its in-memory RMS between
     * reading the parameters and starting the MIDlet (the game reads its save when it starts).
     */
    public static GameDriver startWithSave(int[] record) throws Exception {
        Headless headless = new Headless();
        Field f = Headless.class.getDeclaredField("emulator");
        f.setAccessible(true);
        final Common common = (Common) f.get(headless);
        ArrayList params = new ArrayList();
        params.add("--rms");
        params.add("memory");
        params.add("target/game.jad");
        common.initParams(params, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < record.length; i++) {
            out.writeInt(record[i]);
        }
        RecordStore store = common.getRecordStoreManager().openRecordStore("save", true);
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
        Thread launcher = new Thread(new Runnable() {
            public void run() {
                common.initMIDlet(true);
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

    /**
     * A "save" record as the game writes it (47 ints): music off, first run over, campaign at
     * mission 1 with the given missions unlocked, heroes without rank, the given endless best
     * and survival reserves (enemy, own), and stars[m] stars for mission m (1..16).
     */
    public static int[] saveRecord(int unlocked, int endlessBest, int enemyReserve, int ownReserve, int[] stars) {
        int[] r = new int[47];
        int[] head = {20070213, unlocked, 2, 0, 1, 1, 0, -1, -1, -1, endlessBest, enemyReserve, ownReserve, 1, 0};
        System.arraycopy(head, 0, r, 0, head.length);
        for (int i = 15; i < 22; i++) {
            r[i] = 'a';
        }
        for (int m = 1; m < stars.length && m <= 16; m++) {
            r[30 + m] = stars[m];
        }
        return r;
    }

    /** The "save" record as the game last wrote it, as ints. */
    public static int[] readSave() throws Exception {
        RecordStore store = RecordStore.openRecordStore("save", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        int[] r = new int[data.length / 4];
        for (int i = 0; i < r.length; i++) {
            r[i] = in.readInt();
        }
        return r;
    }

    /** A field of the game canvas as an int. */
    public int number(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    /** Sets a field of the game canvas or of one of its superclasses. */
    public void put(String name, Object value) throws Exception {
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

    /** Ids of the units of one side on the map (enemy = the units whose flipped flag is set). */
    public ArrayList unitIds(boolean enemy) throws Exception {
        ArrayList ids = new ArrayList();
        Object[] units = (Object[]) get("units");
        for (int i = 0; units != null && i < units.length; i++) {
            if (units[i] != null && units[i].getClass().getField("flipped").getBoolean(units[i]) == enemy) {
                ids.add(units[i].getClass().getField("kind").get(units[i]));
            }
        }
        return ids;
    }

    /**
     * Destroys units through the game's own removeUnit, the step that ends every unit killed in
     * battle (rewards, reserves, target lists), so a test need not play the whole fight.
     */
    public void destroy(ArrayList ids) throws Exception {
        Method remove = screen.getClass().getDeclaredMethod("removeUnit", byte.class);
        remove.setAccessible(true);
        for (int i = 0; i < ids.size(); i++) {
            remove.invoke(screen, ids.get(i));
        }
    }

    /** After the splash, on the title or main menu, selects row `row` of the main menu and opens it. */
    public void openMainMenuRow(int row) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (screenNumber() != 8 && screenNumber() != 1 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        if (screenNumber() == 8) {
            press(-5);
            waitForScreen(1, 5000);
        }
        choose(row);
    }

    /** Moves the selection of the current menu to the row and presses fire. */
    public void choose(int row) throws Exception {
        int[] rows = (int[]) get("cellValues");
        int screen = screenNumber();
        long end = System.currentTimeMillis() + 10000;
        while (rows[screen] != row && System.currentTimeMillis() < end) {
            press(-2);
        }
        press(-5);
    }

    /** Waits up to the given time for an int field of the game to take the value. */
    public void waitForNumber(String name, int value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (number(name) != value) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(name + " did not become " + value + "; it is " + number(name));
            }
            Thread.sleep(50);
        }
    }

    /** Entry `index` of a text file under src/main/resources, read as the game reads it. */
    public static String textEntry(String file, int index) throws Exception {
        java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(
                new java.io.FileInputStream("src/main/resources/" + file), "UTF-8"));
        String line = null;
        for (int i = 0; i <= index; i++) {
            line = in.readLine();
        }
        in.close();
        return line.replace("\\n", "\n");
    }
}
