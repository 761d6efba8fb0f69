import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AttackIT {
    @Test
    public void anAttackPlaysTheDuelDealsTheTableDamageCoverAbsorbsAHitAndAKillPays() throws Exception {
        GameDriver game = GameDriver.start();
        game.toMainMenu();
        game.newCampaign();
        game.closeDialogs();
        byte[][] tiles = (byte[][]) game.get("tileTypes");

        // The enemy rifleman (id 13, 25 hp) at (2,4) stands in cover (tile 48): Cole's shot is
        // absorbed and the cover is gone.
        tiles[2][4] = 48;
        game.cursorTo(2, 6);
        game.press(GameDriver.FIRE);
        game.cursorTo(2, 4);
        game.press(GameDriver.FIRE);
        game.waitForScreen(7, 3000);
        assertEquals("", game.get("message"));
        game.press(GameDriver.FIRE);
        game.waitForScreen(2, 10000);
        assertEquals(25, GameDriver.intField(game.unit(13), "energy"));
        assertEquals(0, tiles[2][4]);
        assertTrue(((Boolean) GameDriver.field(game.unit(1), "acted")).booleanValue());

        // The tank (id 2, 8 against infantry, range 2) moves up and fires: -8.
        game.cursorTo(3, 7);
        game.press(GameDriver.FIRE);
        game.cursorTo(3, 5);
        game.press(GameDriver.FIRE);
        game.waitForScreen(2, 5000);
        game.cursorTo(2, 4);
        game.press(GameDriver.FIRE);
        game.waitForScreen(7, 3000);
        assertEquals("-8", game.get("message"));
        assertEquals(17, GameDriver.intField(game.unit(13), "energy"));
        game.waitForScreen(2, 10000);

        // The scout car (id 3, 12 against infantry, range 1) drives next to it and finishes it
        // (5 hp left): the blast, then "+100" and the reward in the funds.
        int funds = game.intValue("funds");
        Object enemy = game.unit(13);
        enemy.getClass().getField("energy").setByte(enemy, (byte) 5);
        game.cursorTo(1, 7);
        game.press(GameDriver.FIRE);
        game.cursorTo(1, 4);
        game.press(GameDriver.FIRE);
        game.waitForScreen(2, 5000);
        game.cursorTo(2, 4);
        game.press(GameDriver.FIRE);
        game.waitForScreen(7, 3000);
        game.press(GameDriver.FIRE);
        game.waitForScreen(40, 5000);
        assertEquals("+100" + ((String[]) game.get("labels"))[105], game.get("message"));
        game.waitForScreen(2, 10000);
        assertEquals(null, game.unit(13));
        assertEquals(funds + 100, game.intValue("funds"));
    }
}
