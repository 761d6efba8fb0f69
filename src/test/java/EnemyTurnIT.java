import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnemyTurnIT {
    @Test
    public void afterEndTurnTheEnemyMovesAttacksAndHealsThenTheTurnComesBack() throws Exception {
        GameDriver game = GameDriver.start();
        game.toMainMenu();
        game.newCampaign();
        game.closeDialogs();

        // Cole wounds the enemy rifleman (id 13) at (2,4); the enemy medic (id 12) stands by it.
        game.cursorTo(2, 6);
        game.press(GameDriver.FIRE);
        game.cursorTo(2, 4);
        game.press(GameDriver.FIRE);
        game.waitForScreen(7, 3000);
        game.waitForScreen(2, 10000);
        assertEquals(15, GameDriver.intField(game.unit(13), "energy"));

        endTurn(game);
        assertEquals(2, game.intValue("turnNumber"));
        // The tank (id 11) left (6,2), the rifleman shot Cole, the medic healed the rifleman.
        Object tank = game.unit(11);
        assertTrue(GameDriver.intField(tank, "tileX") != 6 || GameDriver.intField(tank, "tileY") != 2);
        assertEquals(15, GameDriver.intField(game.unit(1), "energy"));
        assertEquals(25, GameDriver.intField(game.unit(13), "energy"));

        // With no ally within 5 cells and too weak (5 of 25 hp), the rifleman falls back toward
        // the one at (7,1) rather than fire at Cole, whom it cannot finish; it is no lethal
        // target of its own.
        game.invoke("removeUnit", Byte.valueOf((byte) 11));
        game.invoke("removeUnit", Byte.valueOf((byte) 12));
        Object rifleman = game.unit(13);
        rifleman.getClass().getField("energy").setByte(rifleman, (byte) 5);
        endTurn(game);
        assertEquals(15, GameDriver.intField(game.unit(1), "energy"));
        assertTrue(GameDriver.intField(rifleman, "tileX") != 2 || GameDriver.intField(rifleman, "tileY") != 4);
    }

    /** '0' asks to end the turn; yes; then the enemy's turn until the player's comes back. */
    private static void endTurn(GameDriver game) throws Exception {
        game.askToEndTurn();
        game.press(GameDriver.LSK);
        game.waitForScreen(32, 3000);
        assertEquals(0, game.intValue("playerTurn"));
        long end = System.currentTimeMillis() + 40000;
        while (!(game.screenNumber() == 2 && game.intValue("playerTurn") == 1)) {
            assertTrue("the turn did not come back", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
