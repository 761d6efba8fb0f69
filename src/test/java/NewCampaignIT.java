import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewCampaignIT {
    @Test
    public void newCampaignLoadsMissionOneWithItsHeroesAndSavesIt() throws Exception {
        GameDriver game = GameDriver.start();
        game.toMainMenu();
        game.press(GameDriver.FIRE);
        game.waitForScreen(19, 5000);
        game.press(GameDriver.FIRE);
        game.waitForScreen(20, 5000);
        game.press(GameDriver.LSK);

        // The loading screen: one of the ten tips, then "press fire".
        game.waitForScreen(6, 5000);
        int tip = game.intValue("animX");
        assertTrue(tip >= 208 && tip <= 217);
        assertTrue(((String[]) game.get("labels"))[tip].startsWith("Tip"));
        game.waitForValue("loadStep", 7, 20000);
        game.press(GameDriver.FIRE);
        game.waitForScreen(2, 5000);

        assertEquals(1, game.intValue("level"));
        assertEquals(1, game.intValue("gameMode"));
        assertEquals(1, GameDriver.intField(game.unit(1), "type"));
        assertEquals(18, GameDriver.intField(game.unit(2), "type"));
        assertEquals(27, GameDriver.intField(game.unit(3), "type"));
        // Every enemy is a target, so the mission is not won at once.
        assertEquals(0, game.intValue("missionWon"));

        // The mission load saved the campaign: marker, mission 1, no hero ranks yet.
        int[] saved = GameDriver.savedInts("save");
        assertEquals(20070213, saved[0]);
        assertEquals(1, saved[13]);
        assertEquals(-1, saved[7]);
    }
}
