import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ContinueIT {
    @Test
    public void continueResumesTheSavedMissionAfterARestart() throws Exception {
        // RecordStores as files in a fresh home folder under target/, so that they outlive the
        // first run.
        File home = Files.createTempDirectory(new File("target").toPath(), "rms").toFile();
        GameDriver game = GameDriver.startKeepingRecords(home, null);
        game.toMainMenu();
        game.newCampaign();
        game.closeDialogs();

        // Win mission 1 and step through the summary, hero ranks and stars to mission 2.
        game.destroy(game.unitIds(true));
        game.waitForScreen(28, 5000);
        while (game.screenNumber() != 6) {
            if (game.screenNumber() != 28) {
                game.press(GameDriver.RSK);
            }
            Thread.sleep(300);
        }
        game.waitForValue("loadStep", 7, 20000);
        assertEquals(2, GameDriver.savedInts("save")[13]);

        // A second start of the game, reading the same files: Continue opens mission 2.
        GameDriver again = GameDriver.startKeepingRecords(home, game);
        // No first-run question this time: the splash leads to the title, any key to the menu.
        long end = System.currentTimeMillis() + 20000;
        while (again.screenNumber() != 1 && System.currentTimeMillis() < end) {
            if (again.screenNumber() == 8) {
                again.press(GameDriver.FIRE);
            }
            Thread.sleep(100);
        }
        again.waitForScreen(1, 1000);
        again.press(GameDriver.FIRE);
        again.waitForScreen(19, 5000);
        again.press(GameDriver.DOWN);
        again.press(GameDriver.FIRE);
        again.passLoadingScreen();
        assertEquals(2, again.intValue("level"));
        assertEquals(1, again.intValue("gameMode"));
        // The heroes kept the rank they earned: the tank is now the elite light tank.
        assertEquals(20, GameDriver.intField(again.unit(2), "type"));
    }
}
