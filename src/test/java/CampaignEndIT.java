/*
 * Plays the last two missions from a save at mission 15. Each mission is won by destroying the
 * units unitIds(true) lists. After leaving mission 15, the save record's int at index 13 must read
 * 16; after mission 16, the results lead to screen 75 with unlockedLevel 16.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CampaignEndIT {
    /**
     * Polls every 50 ms for the title (8) or the main menu (1) and fails once 5 s have passed.
     */
    private static void toTitleOrMenu(GameDriver game) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (game.screenNumber() != 8 && game.screenNumber() != 1) {
            assertEquals(true, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    @Test
    public void leavingAfterMissionFifteenSavesSixteenAndWinningSixteenEndsTheCampaign() throws Exception {
        GameDriver game = GameDriver.start();
        game.toMainMenu();
        game.continueAt(15);
        game.closeDialogs();

        // Mission 15 won; LSK on the summary saves the next mission and leaves to the title.
        game.destroy(game.unitIds(true));
        game.waitForScreen(28, 5000);
        game.stepResultsTo(3, 20000);
        game.press(GameDriver.LSK);
        toTitleOrMenu(game);
        assertEquals(16, GameDriver.savedInts("save")[13]);

        // Continue: mission 16. Won, then the closing text, and RSK leads to the title.
        if (game.screenNumber() == 8) {
            game.press(GameDriver.FIRE);
        }
        game.waitForScreen(1, 5000);
        game.press(GameDriver.FIRE);
        game.waitForScreen(19, 5000);
        // Row 1 of screen 19 resumes the saved mission, which the level check below confirms is
        // 16.
        game.chooseRow(1);
        game.press(GameDriver.FIRE);
        game.passLoadingScreen();
        game.closeDialogs();
        assertEquals(16, game.intValue("level"));
        game.destroy(game.unitIds(true));
        game.waitForScreen(28, 5000);
        game.stepResultsTo(75, 30000);
        assertEquals(16, game.intValue("unlockedLevel"));
        game.press(GameDriver.RSK);
        toTitleOrMenu(game);
    }
}
