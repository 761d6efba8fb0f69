import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AttackIT {
    @Test
    public void anAttackPlaysTheDuelDealsTheTableDamageAndAKillPaysItsReward() throws Exception {
        GameDriver game = GameDriver.start();
        game.toMainMenu();
        game.newCampaign();
        game.closeDialogs();

        // Cole (rifleman, 10 against infantry) fires at the enemy rifleman (id 13, 25 hp) at (2,4).
        game.cursorTo(2, 6);
        game.press(GameDriver.FIRE);
        game.cursorTo(2, 4);
        game.press(GameDriver.FIRE);
        game.waitForScreen(7, 3000);
        assertEquals(15, GameDriver.intField(game.unit(13), "energy"));
        assertEquals("-10", game.get("message"));
        game.press(GameDriver.FIRE);
        game.waitForScreen(2, 10000);
        assertTrue(((Boolean) GameDriver.field(game.unit(1), "halted")).booleanValue());

        // The tank (id 2, 8 against infantry, range 2) moves up and finishes it: +100 funds.
        int funds = game.intValue("bonusPoints2");
        game.cursorTo(3, 7);
        game.press(GameDriver.FIRE);
        game.cursorTo(3, 5);
        game.press(GameDriver.FIRE);
        game.waitForScreen(2, 5000);
        Object enemy = game.unit(13);
        enemy.getClass().getField("energy").setByte(enemy, (byte) 5);
        game.cursorTo(2, 4);
        game.press(GameDriver.FIRE);
        game.waitForScreen(7, 3000);
        game.press(GameDriver.FIRE);
        game.waitForScreen(40, 5000);
        assertEquals("+100" + ((String[]) game.get("labels"))[105], game.get("message"));
        game.waitForScreen(2, 10000);
        assertEquals(null, game.unit(13));
        assertEquals(funds + 100, game.intValue("bonusPoints2"));
    }
}
