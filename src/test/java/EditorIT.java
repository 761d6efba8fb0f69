/*
 * Runs the map editor end to end by key presses. It sets up a 15x15 jungle map, paints tile 44 at
 * (1,1), saves it to slot 3, clears, loads it back, validates and quits, then starts a hot-seat
 * game on that map. The saved record is read straight from the RecordStore to check its byte
 * layout. The editor menu (screen 65) reopens on the row last chosen, so the presses on each later
 * visit count from the previous row.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class EditorIT {
    /**
     * Key codes the test presses for the arrows, fire and the two soft keys.
     */
    private static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

    /**
     * tileTypes is indexed by column first, then row.
     */
    private static byte tile(GameDriver game, int x, int y) throws Exception {
        return ((byte[][]) game.get("tileTypes"))[x][y];
    }

    @Test
    public void paintsSavesLoadsAndPlaysAMap() throws Exception {
        GameDriver game = GameDriver.start();
        game.toMainMenu();
        game.press(DOWN);
        game.press(FIRE);
        game.waitForScreen(21, 5000);
        game.press(DOWN);
        game.press(DOWN);
        game.press(DOWN);
        game.press(FIRE);
        game.waitForScreen(63, 5000);
        String[] labels = (String[]) game.get("labels");

        // Size 15x15 (five steps from 10x10), jungle.
        for (int i = 0; i < 5; i++) {
            game.press(RIGHT);
        }
        // The second row holds the biome; one step right selects biome 1, as checked below.
        game.press(DOWN);
        game.press(RIGHT);
        game.press(LSK);
        game.waitForScreen(64, 5000);
        assertEquals(Byte.valueOf((byte) 15), game.get("mapWidth"));
        assertEquals(Byte.valueOf((byte) 15), game.get("mapHeight"));
        assertEquals(Byte.valueOf((byte) 1), game.get("biomeIndex"));

        // The picker refuses tile 1, then takes tile 44 (21 steps up from 1).
        game.press(LSK);
        game.waitForScreen(66, 5000);
        // Notice screen 35 shows why tile 1 was refused; RSK returns to the picker.
        game.press(DOWN);
        game.press(FIRE);
        game.waitForScreen(35, 5000);
        assertEquals(labels[179], game.get("noticeText"));
        game.press(RSK);
        game.waitForScreen(66, 5000);
        for (int i = 0; i < 21; i++) {
            game.press(UP);
        }
        game.press(FIRE);
        game.waitForScreen(64, 5000);
        // One step right and one down puts the cursor on (1,1), where FIRE paints tile 44.
        game.press(RIGHT);
        game.press(DOWN);
        game.press(FIRE);
        assertEquals(44, tile(game, 1, 1));

        // Save to slot 3 (RecordStore slot2): width, height, tiles row by row, biome.
        game.press(RSK);
        game.waitForScreen(65, 5000);
        // Row 0 of the editor menu opens the slot list (67); two steps down pick the third slot.
        game.press(FIRE);
        game.waitForScreen(67, 5000);
        game.press(DOWN);
        game.press(DOWN);
        game.press(FIRE);
        game.waitForScreen(64, 5000);
        RecordStore store = RecordStore.openRecordStore("slot2", false);
        byte[] saved = store.getRecord(1);
        store.closeRecordStore();
        // 228 bytes: two size bytes, 225 tiles and the biome.
        assertEquals(15 * 15 + 3, saved.length);
        assertEquals(15, saved[0]);
        // Index 18 is past the two size bytes and the 15 tiles of row 0, at column 1 of row 1:
        // tile (1,1).
        assertEquals(44, saved[2 + 15 + 1]);
        assertEquals(1, saved[saved.length - 1]);

        // Clear, then load: slot 2 is empty (180), slot 3 brings the tile back.
        game.press(RSK);
        game.waitForScreen(65, 5000);
        // From save (row 0), three steps down reach clear (row 3).
        game.press(DOWN);
        game.press(DOWN);
        game.press(DOWN);
        game.press(FIRE);
        game.waitForScreen(64, 5000);
        assertEquals(0, tile(game, 1, 1));
        game.press(RSK);
        game.waitForScreen(65, 5000);
        // Two steps up from clear reach load (row 1); in the slot list, one step up from slot 3
        // selects the empty slot 2.
        game.press(UP);
        game.press(UP);
        game.press(FIRE);
        game.waitForScreen(67, 5000);
        game.press(UP);
        game.press(FIRE);
        game.waitForScreen(35, 5000);
        assertEquals(labels[180], game.get("noticeText"));
        game.press(RSK);
        game.waitForScreen(67, 5000);
        game.press(DOWN);
        game.press(FIRE);
        game.waitForScreen(64, 5000);
        assertEquals(44, tile(game, 1, 1));

        // Validate (row 2) says the map is fine; quit (row 4) leads to the main menu.
        game.press(RSK);
        game.waitForScreen(65, 5000);
        game.press(DOWN);
        game.press(FIRE);
        game.waitForScreen(35, 5000);
        assertEquals(labels[0], game.get("noticeText"));
        game.press(RSK);
        game.waitForScreen(65, 5000);
        game.press(DOWN);
        game.press(DOWN);
        game.press(FIRE);
        game.waitForScreen(26, 5000);
        game.press(FIRE);
        game.waitForScreen(1, 5000);

        // The saved map in a hot-seat game: multiplayer row 1, then row 2, slot 3.
        game.press(FIRE);
        game.waitForScreen(21, 5000);
        game.press(UP);
        game.press(UP);
        game.press(FIRE);
        game.waitForScreen(48, 5000);
        game.press(DOWN);
        game.press(DOWN);
        game.press(RIGHT);
        game.press(RIGHT);
        game.press(FIRE);
        game.waitForScreen(28, 5000);
        // The game runs in mode 2 on the saved 15x15 map with its painted tile and holds 20 units.
        assertEquals(Byte.valueOf((byte) 2), game.get("gameMode"));
        assertEquals(Byte.valueOf((byte) 15), game.get("mapWidth"));
        assertEquals(44, tile(game, 1, 1));
        assertEquals(20, ((Object[]) game.get("units")).length);
    }
}
