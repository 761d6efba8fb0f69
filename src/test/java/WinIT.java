import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WinIT {
    @Test
    public void aWonMissionShowsTheBannerSummaryRanksAndStarsThenTheNextMission() throws Exception {
        GameDriver game = GameDriver.start();
        game.toMainMenu();
        game.newCampaign();
        game.closeDialogs();
        String[] labels = (String[]) game.get("labels");

        // Every enemy destroyed: "all enemy units destroyed", a won mission.
        game.destroy(game.unitIds(true));
        game.waitForScreen(28, 5000);
        assertEquals(labels[32], game.get("messageText"));
        assertEquals(1, game.intValue("missionWon"));

        // The award screens, then the summary (RSK next).
        game.stepResultsTo(3, 20000);
        game.press(GameDriver.RSK);
        game.waitForScreen(47, 5000);
        // The hero ranks and the stars were saved: three stars for mission 1, the heroes' ranks.
        int[] saved = GameDriver.savedInts("save");
        assertEquals(3, saved[31]);
        assertEquals(0, saved[7]);
        assertEquals(0, saved[8]);
        assertEquals(0, saved[9]);
        assertTrue(saved[23] == 1 || saved[29] == 1);

        game.stepResultsTo(46, 10000);
        game.stepResultsTo(6, 10000);
        assertEquals(2, game.intValue("level"));
        game.passLoadingScreen();
        assertEquals(2, GameDriver.savedInts("save")[13]);
        // The heroes come back one rank up, as the elite types.
        assertEquals(13, GameDriver.intField(game.unit(1), "type"));
    }
}
