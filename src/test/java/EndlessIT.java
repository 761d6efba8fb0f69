/*
 * Checks the endless battle from a save with all sixteen missions unlocked and best level 0: a
 * random square map of side 10, 15 or 20 with side minus 5 enemies. Once removeUnit clears them
 * all, the test expects screen 3 with missionWon set, then level 2 after the right soft key, and a
 * best of 1 at save index 10.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EndlessIT {
    @Test
    public void aWonRandomBattleLeadsToTheNextMapAndSavesTheBestLevel() throws Exception {
        // Index 0 stays unused, since saveRecord reads stars[1] to stars[16].
        int[] stars = new int[17];
        for (int m = 1; m <= 16; m++) {
            stars[m] = 1;
        }
        GameDriver game = GameDriver.startWithSave(GameDriver.saveRecord(16, 0, 45, 45, stars));
        game.startEndless();
        assertEquals(-1, game.intValue("gameMode"));
        assertEquals(1, game.intValue("level"));
        int size = game.intValue("mapWidth");
        assertTrue("size " + size, size == 10 || size == 15 || size == 20);
        assertEquals(size, game.intValue("mapHeight"));
        assertEquals(size - 5, game.unitIds(true).size());

        game.destroy(game.unitIds(true));
        game.waitForScreen(3, 15000);
        assertTrue(((Boolean) game.get("missionWon")).booleanValue());
        game.press(-7);
        game.waitForScreen(2, 5000);
        assertEquals(2, game.intValue("level"));
        assertEquals(1, GameDriver.savedInts("save")[10]);
    }
}
