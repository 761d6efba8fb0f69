import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The first run's music answer and the options are saved in "save" and come back after exit and restart. */
public class RestartIT {
    @Test
    public void answerAndOptionsOutliveExitAndRestart() throws Exception {
        File home = Files.createTempDirectory("rms").toFile();
        GameDriver game = GameDriver.startKeepingRecords(home, null);
        // First run: "enable music?" answered no (right soft key); the title leads to the main menu.
        game.waitForScreen(76, 20000);
        game.press(-7);
        game.waitForScreen(1, 10000);
        int[] saved = GameDriver.savedInts("save");
        assertEquals(20070213, saved[0]);
        assertEquals(0, saved[3]);
        assertEquals(0, saved[14]);

        // Options (row 2): vibration (row 1) and animations (row 2) off; the back key saves them.
        game.press(-2);
        game.press(-2);
        game.press(-5);
        game.waitForScreen(9, 5000);
        game.press(-2);
        game.press(-5);
        game.press(-2);
        game.press(-5);
        game.press(-7);
        game.waitForScreen(1, 5000);
        saved = GameDriver.savedInts("save");
        assertEquals(0, saved[4]);
        assertEquals(0, saved[5]);

        // Exit: the right soft key asks; "no" returns to the menu, "yes" ends the game.
        game.press(-7);
        game.waitForScreen(10, 5000);
        game.press(-7);
        game.waitForScreen(1, 5000);
        game.press(-7);
        game.waitForScreen(10, 5000);
        game.press(-6);
        for (long end = System.currentTimeMillis() + 5000; !game.ended(); Thread.sleep(50)) {
            assertTrue("the game did not end", System.currentTimeMillis() < end);
        }

        // Restart, in new classes: no question, the settings are back.
        GameDriver again = GameDriver.startKeepingRecords(home, game);
        assertNotSame(game.screen.getClass(), again.screen.getClass());
        assertFalse(again.screensUntil(1, 20000).contains(Integer.valueOf(76)));
        assertEquals(Boolean.FALSE, again.get("soundEnabled"));
        assertEquals(Boolean.FALSE, again.get("vibrationEnabled"));
        assertEquals(Boolean.FALSE, again.get("animationsEnabled"));
    }
}
