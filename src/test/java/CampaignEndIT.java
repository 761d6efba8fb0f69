import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CampaignEndIT {
    @Test
    public void winningMissionSixteenEndsTheCampaign() throws Exception {
        GameDriver game = GameDriver.start();
        game.toMainMenu();
        game.continueAt(16);
        game.closeDialogs();
        assertEquals(16, game.intValue("level"));

        game.removeEnemies();
        game.waitForScreen(28, 5000);
        game.stepResultsTo(75, 30000);
        // The closing text, then RSK leads to the title.
        game.press(GameDriver.RSK);
        long end = System.currentTimeMillis() + 5000;
        while (game.screenNumber() != 8 && game.screenNumber() != 1) {
            assertEquals(true, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        assertEquals(16, GameDriver.savedRecord()[13]);
    }
}
