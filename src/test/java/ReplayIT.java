/*
 * Replays campaign mission 1 from a save that gives it one star, wins it by destroying every
 * hostile unit, and checks that the save then records three stars for it. The driver is steered
 * only through key presses and polled screen numbers, so each wait caps how long one step may take
 * and fails the test when it runs out.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ReplayIT {
    @Test
    public void aReplayedMissionEndsInTheStarScreenAndSavesTheBetterStars() throws Exception {
        int[] stars = new int[17];
        // Slot 1 holds mission 1, and its single star is below the three that the replay is
        // expected to earn.
        stars[1] = 1;
        GameDriver game = GameDriver.startWithSave(GameDriver.saveRecord(1, 0, 45, 45, stars));
        game.openMainMenuRow(4);
        game.waitForScreen(13, 5000);
        game.choose(3);
        game.waitForScreen(17, 5000);
        assertEquals(1, game.intValue("selectedIndex"));
        // -6 is the left soft key, and the loading screen that follows carries gameMode -2.
        game.press(-6);
        game.waitForScreen(6, 5000);
        assertEquals(-2, game.intValue("gameMode"));
        game.waitForValue("loadStep", 7, 20000);
        // Fire is pressed only once loadStep has reached 7.
        game.press(-5);

        // Close whatever dialog pages the mission opens, then win it with the heroes alive.
        long end = System.currentTimeMillis() + 20000;
        // Polls every 100 ms for up to 20 s, closing any dialog page (screen 4) with the right
        // soft key until the map shows and setup is done.
        while (!(game.screenNumber() == 2 && ((Boolean) game.get("setupDone")).booleanValue())) {
            assertTrue("mission did not start", System.currentTimeMillis() < end);
            if (game.screenNumber() == 4) {
                game.press(-7);
            }
            Thread.sleep(100);
        }
        game.destroy(game.unitIds(true));
        end = System.currentTimeMillis() + 20000;
        while (game.screenNumber() != 3) {
            assertTrue("no summary; at " + game.screenNumber(), System.currentTimeMillis() < end);
            // Screens 74 and 4 are dismissed until the summary, screen 3, appears.
            if (game.screenNumber() == 74 || game.screenNumber() == 4) {
                game.press(-7);
            }
            Thread.sleep(100);
        }
        game.press(-7);
        game.waitForScreen(46, 5000);
        game.press(-7);
        game.press(-7);
        game.waitForScreen(1, 5000);
        // Index 31 holds mission 1's stars, so 3 means the better result replaced the saved 1.
        assertEquals(3, GameDriver.savedInts("save")[31]);
    }
}
