/*
 * Continues a saved survival after an endless battle has been left, and checks that the reserves
 * survived that. Destroying the map's hostile units with the enemy reserve empty then ends the
 * survival through the summary and screen 75.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SurvivalEndIT {
    @Test
    public void whenTheEnemyReserveRunsOutTheSurvivalEndsOnItsClosingText() throws Exception {
        int[] stars = new int[17];
        for (int m = 1; m <= 13; m++) {
            stars[m] = 2;
        }
        // A survival saved with 3 enemy and 9 own units in reserve, continued.
        GameDriver game = GameDriver.startWithSave(GameDriver.saveRecord(13, 0, 3, 9, stars));
        // An endless battle left to the main menu keeps the survival reserves.
        game.startEndless();
        // Battle menu row 5 opens screen 26, where the left soft key quits to the main menu.
        game.battleMenu(5);
        game.waitForScreen(26, 3000);
        game.press(-6);
        game.waitForScreen(1, 3000);
        game.openMainMenuRow(4);
        game.waitForScreen(13, 5000);
        game.choose(1);
        game.waitForScreen(58, 5000);
        // Row 1 on screen 58 continues the saved survival; SurvivalIT's row 0 starts a new one.
        game.choose(1);
        game.waitForScreen(52, 5000);
        assertEquals(3, game.intValue("enemyReserve"));
        assertEquals(9, game.intValue("playerReserve"));
        game.press(-7);
        game.waitForScreen(2, 5000);
        // All three reserve enemies are on the map at once.
        assertEquals(3, game.unitIds(true).size());

        game.destroy(game.unitIds(true));
        game.waitForScreen(3, 15000);
        // The reserve is empty once those three are gone, so no further round follows.
        assertEquals(0, game.intValue("enemyReserve"));
        game.press(-7);
        game.waitForScreen(75, 5000);
        game.press(-7);
        game.waitForScreen(1, 5000);
    }
}
