/*
 * Tests the quit row of the in-battle menu in a new campaign. RSK at the confirmation backs out,
 * and LSK leads to the main menu, screen 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class QuitIT {
    @Test
    public void theInGameMenuQuitsTheBattleAfterAYes() throws Exception {
        GameDriver game = GameDriver.start();
        game.toMainMenu();
        game.newCampaign();
        game.closeDialogs();

        // Row 5, "quit": RSK (no) returns to the battle.
        game.battleMenu(5);
        game.waitForScreen(26, 3000);
        game.press(GameDriver.RSK);
        game.waitForScreen(25, 3000);
        // Declining leaves the battle menu (screen 25) open, so a second RSK is needed to reach
        // the battle.
        game.press(GameDriver.RSK);
        game.waitForScreen(2, 3000);

        // Again, yes: the main menu.
        game.battleMenu(5);
        game.waitForScreen(26, 3000);
        game.press(GameDriver.LSK);
        game.waitForScreen(1, 3000);
        assertEquals(1, game.screenNumber());
    }
}
