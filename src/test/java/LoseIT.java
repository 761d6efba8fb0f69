import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class LoseIT {
    @Test
    public void aLostMissionShowsTheReasonAndOffersRetryOrTheTitle() throws Exception {
        GameDriver game = GameDriver.start();
        game.toMainMenu();
        game.newCampaign();
        game.closeDialogs();
        String[] labels = (String[]) game.get("labels");

        // Sergeant Cole must survive mission 1; he falls in the enemy turn.
        game.press(GameDriver.ZERO);
        game.waitForScreen(27, 3000);
        game.press(GameDriver.LSK);
        game.waitForScreen(32, 3000);
        game.invoke("removeUnit", Byte.valueOf((byte) 1));
        game.waitForScreen(28, 5000);
        assertEquals(labels[31], game.get("messageText"));
        assertEquals(0, game.intValue("missionWon"));
        game.waitForScreen(3, 10000);

        // RSK = retry: the mission loads again, Cole with it, on the player's turn 1 briefing.
        game.press(GameDriver.RSK);
        game.passLoadingScreen();
        assertEquals(1, game.intValue("playerTurn"));
        game.waitForScreen(4, 5000);
        game.closeDialogs();
        assertEquals(1, game.intValue("level"));
        assertNotNull(game.unit(1));

        // The turn limit (turn 127 at the latest), then LSK on the summary = the title screen.
        game.set("turnNumber", Byte.valueOf((byte) 127));
        game.waitForScreen(28, 5000);
        assertEquals(labels[36], game.get("messageText"));
        game.waitForScreen(3, 10000);
        game.press(GameDriver.LSK);
        long end = System.currentTimeMillis() + 5000;
        while (game.screenNumber() != 8 && game.screenNumber() != 1) {
            assertEquals(true, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }

        // Mission 4's script sets a limit of 20 turns.
        if (game.screenNumber() == 8) {
            game.press(GameDriver.FIRE);
        }
        game.waitForScreen(1, 5000);
        game.continueAt(4);
        game.closeDialogs();
        game.set("turnNumber", Byte.valueOf((byte) 19));
        Thread.sleep(500);
        assertEquals(2, game.screenNumber());
        game.set("turnNumber", Byte.valueOf((byte) 20));
        game.waitForScreen(28, 5000);
        assertEquals(labels[36], game.get("messageText"));
    }
}
