import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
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
        return launch(new String[] {"--rms", "memory", "target/game.jad"}, null);
    }

    /** Starts the game from another JAD beside target/game.jar (e.g. with its own serverPort). */
    public static GameDriver startWith(String jad) throws Exception {
        return launch(new String[] {"--rms", "memory", jad}, null);
    }

    /** Runs Headless with the arguments and waits for a game canvas other than `before`. */
    private static GameDriver launch(final String[] args, Object before) throws Exception {
        Thread launcher = new Thread(new Runnable() {
            public void run() {
                Headless.main(args);
            }
        });
        launcher.setDaemon(true);
        launcher.start();
        return waitForGame(before);
    }

    private static GameDriver waitForGame(Object before) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            try {
                Object current = midlet == null ? null : Display.getDisplay(midlet).getCurrent();
                if (current != null && current != before && current.getClass().getName().equals("GameScreen")) {
                    return new GameDriver(current);
                }
            } catch (NullPointerException e) {
                // the MIDlet is not registered with the emulator yet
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
            Thread.sleep(10);
        }
    }

    /**
     * Starts the game with its RecordStores kept as files under the given folder (the emulator's
     * home, fixed at the first start of a JVM), so that they outlive the MIDlet. Called again
     * after the game has ended, it restarts the game.
     */
    public static GameDriver startKeepingRecords(File home, GameDriver previous) throws Exception {
        System.setProperty("user.home", home.getPath());
        return launch(new String[] {"--rms", "file", "target/game.jad"}, previous == null ? null : previous.screen);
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
            if (units[i] != null && intField(units[i], "id") == id) {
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
        waitForValue("loadStep", 7, 20000);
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
            } else if (screenNumber() == 2 && !((Boolean) get("gameOver")).booleanValue()) {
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
        return intValue("cursorScreenX") + intValue("offsetX") == intValue("tileX") * 32
                && intValue("cursorScreenY") + intValue("offsetY") == intValue("tileY") * 32;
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
        return waitForGame(null);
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

    /** Ids of the units of one side on the map (enemy = the units whose hostile flag is set). */
    public ArrayList unitIds(boolean enemy) throws Exception {
        ArrayList ids = new ArrayList();
        Object[] units = (Object[]) get("units");
        for (int i = 0; units != null && i < units.length; i++) {
            if (units[i] != null && units[i].getClass().getField("hostile").getBoolean(units[i]) == enemy) {
                ids.add(units[i].getClass().getField("id").get(units[i]));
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

    /** After the splash: Extras, endless battle, play; waits for the battlefield. */
    public void startEndless() throws Exception {
        openMainMenuRow(4);
        waitForScreen(13, 5000);
        choose(0);
        waitForScreen(51, 5000);
        press(-6);
        waitForScreen(2, 5000);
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
        chooseRow(row);
        press(FIRE);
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

    /** On a menu screen, moves the row selection to the given row (rows are remembered per screen). */
    public void chooseRow(int row) throws Exception {
        int screenNow = screenNumber();
        for (int i = 0; i < 10 && ((int[]) get("optionCursors"))[screenNow] != row; i++) {
            press(((int[]) get("optionCursors"))[screenNow] < row ? DOWN : UP);
        }
        if (((int[]) get("optionCursors"))[screenNow] != row) {
            throw new AssertionError("row " + row + " not reached on screen " + screenNow);
        }
    }

    /** From the main menu: multiplayer, versus CPU, a random map with the first size and biome, play. */
    public void skirmishOnRandomMap() throws Exception {
        chooseRow(1);
        press(FIRE);
        waitForScreen(21, 5000);
        choose(0);
        waitForScreen(49, 5000);
        choose(1);
        waitForScreen(22, 5000);
        press(LSK);
        waitForScreen(2, 10000);
    }

    /**
     * Presses '0' until the end-turn prompt shows: keys are not read while the view pans to the
     * first ready unit as a turn begins.
     */
    public void askToEndTurn() throws Exception {
        for (int i = 0; i < 20 && screenNumber() != 27; i++) {
            press(ZERO);
        }
        waitForScreen(27, 3000);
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