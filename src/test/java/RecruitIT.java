import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RecruitIT {
    @Test
    public void recruitingNeedsFundsAndAFreeLandingZoneAndDropsTheUnitThere() throws Exception {
        GameDriver game = GameDriver.start();
        game.toMainMenu();
        game.newCampaign();
        game.closeDialogs();
        String[] labels = (String[]) game.get("labels");

        // Mission 1 starts with no funds: the rifleman (300) is too dear.
        game.battleMenu(1);
        game.waitForScreen(34, 3000);
        game.press(GameDriver.LSK);
        game.waitForScreen(35, 3000);
        assertEquals(labels[136], game.get("noticeText"));
        game.press(GameDriver.RSK);
        game.waitForScreen(34, 3000);

        // With 1000 in funds the sniper (second row, 425) is flown to the landing zone at (0,9).
        game.set("funds", Integer.valueOf(1000));
        game.press(GameDriver.RIGHT);
        game.press(GameDriver.LSK);
        game.waitForScreen(36, 3000);
        assertEquals(575, game.intValue("funds"));
        game.waitForScreen(2, 20000);
        Object sniper = game.unit(14);
        assertEquals(3, GameDriver.intField(sniper, "type"));
        assertEquals(0, GameDriver.intField(sniper, "tileX"));
        assertEquals(9, GameDriver.intField(sniper, "tileY"));

        // Now the landing zone is occupied.
        game.battleMenu(1);
        game.waitForScreen(35, 3000);
        assertEquals(labels[133], game.get("noticeText"));
        game.press(GameDriver.RSK);
        game.press(GameDriver.RSK);
        game.waitForScreen(2, 3000);

        // A map without a landing zone: the tile becomes plain ground.
        ((byte[][]) game.get("tileTypes"))[0][9] = 0;
        Thread.sleep(300);
        game.battleMenu(1);
        game.waitForScreen(35, 3000);
        assertEquals(labels[135], game.get("noticeText"));
    }
}
