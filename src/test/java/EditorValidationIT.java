/*
 * Paints wall over too much of a 10x10 map's top side. It checks that both validate and save
 * refuse the map with notice 188 and that no RecordStore named slot0 is created.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class EditorValidationIT {
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

    @Test
    public void aMapWithTooLittleFreeGroundOnOneSideIsNeitherValidNorSaved() throws Exception {
        GameDriver game = GameDriver.start();
        game.toMainMenu();
        game.press(DOWN);
        game.press(FIRE);
        game.waitForScreen(21, 5000);
        game.press(UP);
        game.press(FIRE);
        game.waitForScreen(63, 5000);
        game.press(LSK);
        game.waitForScreen(64, 5000);
        // LSK on screen 63 with nothing changed gives the default width of 10.
        assertEquals(Byte.valueOf((byte) 10), game.get("mapWidth"));

        // Wall (tile 44) over 26 of the 30 cells of the top side (rows 0 to 2): 4 free, 5 needed.
        game.press(LSK);
        game.waitForScreen(66, 5000);
        for (int i = 0; i < 20; i++) {
            game.press(UP);
        }
        game.press(FIRE);
        game.waitForScreen(64, 5000);
        // The path snakes: row 0 left to right, row 1 right to left, then row 2 six cells from x
        // 0. DOWN keeps the column, so 10 + 10 + 6 = 26 cells are painted.
        for (int row = 0; row < 3; row++) {
            for (int i = 0; i < (row < 2 ? 10 : 6); i++) {
                if (i > 0) {
                    game.press(row == 1 ? LEFT : RIGHT);
                }
                game.press(FIRE);
            }
            game.press(DOWN);
        }
        // (5,2) is the sixth and last painted cell of row 2, and (6,2) the first free one.
        assertEquals(44, ((byte[][]) game.get("tileTypes"))[5][2]);
        assertEquals(0, ((byte[][]) game.get("tileTypes"))[6][2]);

        String[] labels = (String[]) game.get("labels");
        game.press(RSK);
        game.waitForScreen(65, 5000);
        game.press(DOWN);
        game.press(DOWN);
        game.press(FIRE);
        game.waitForScreen(35, 5000);
        assertEquals(labels[188], game.get("noticeText"));
        game.press(RSK);
        game.waitForScreen(65, 5000);
        // From validate (row 2), two steps up reach save (row 0); FIRE on the first slot tries to
        // save there.
        game.press(UP);
        game.press(UP);
        game.press(FIRE);
        game.waitForScreen(67, 5000);
        game.press(FIRE);
        game.waitForScreen(35, 5000);
        assertEquals(labels[188], game.get("noticeText"));
        // listRecordStores returns null when the MIDlet has no record stores, hence the empty
        // array.
        assertFalse(java.util.Arrays.asList(RecordStore.listRecordStores() == null ? new String[0]
                : RecordStore.listRecordStores()).contains("slot0"));
    }
}
