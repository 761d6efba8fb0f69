/*
 * Opens time-attack level 10 from a save with three stars in missions 1 to 16. It checks the
 * objective page and that the clock starts just under its limit and counts down. It then sets the
 * clock nearly to zero and checks that the mission is lost, that the right soft key keeps the
 * summary and that the left one returns to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimeAttackIT {
    @Test
    public void theClockOfLevel10RunsDownAndAtZeroTheMissionIsLost() throws Exception {
        int[] stars = new int[17];
        for (int m = 1; m <= 16; m++) {
            stars[m] = 3;
        }
        GameDriver game = GameDriver.startWithSave(GameDriver.saveRecord(16, 0, 45, 45, stars));
        game.openMainMenuRow(4);
        game.waitForScreen(13, 5000);
        game.choose(2);
        game.waitForScreen(16, 5000);
        game.press(-3);
        // One press of -3 on screen 16 selects index 10.
        assertEquals(10, game.intValue("selectedIndex"));
        game.press(-6);
        game.waitForScreen(6, 5000);
        game.waitForValue("loadStep", 7, 20000);
        game.press(-5);
        // The level's objective page (op 4), then the map with the clock of op 45 2: 15 minutes.
        game.waitForScreen(4, 10000);
        // The first dialog page must equal entry 135 of timeattack_eng.txt.
        assertEquals(GameDriver.textEntry("timeattack_eng.txt", 135), ((String[]) game.get("dialogPages"))[0]);
        game.press(-7);
        game.waitForScreen(2, 5000);
        assertEquals(-3, game.intValue("gameMode"));
        assertTrue(((Boolean) game.get("timerActive")).booleanValue());
        int first = game.intValue("timeLimit");
        // With 44 standing for two seconds, a second is 22, so 15 minutes are 15 × 60 × 22 =
        // 19800; the lower bound allows for ticks already counted before the read.
        assertTrue("clock " + first, first <= 19800 && first > 19000);
        Thread.sleep(1000);
        // A lower value after 1 s shows that the clock runs.
        assertTrue(game.intValue("timeLimit") < first);

        // Wind the clock on to its last two seconds: at 0:00 the mission is lost (text 36).
        game.set("timeLimit", Integer.valueOf(44));
        game.waitForScreen(3, 15000);
        assertFalse(((Boolean) game.get("missionWon")).booleanValue());
        assertEquals(((String[]) game.get("labels"))[36], game.get("messageText"));
        game.press(-7);
        // The right soft key leaves the summary open; the left one goes on to the main menu.
        assertEquals(3, game.screenNumber());
        game.press(-6);
        game.waitForScreen(1, 5000);
    }
}
