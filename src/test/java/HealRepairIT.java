/*
 * Checks healing and repair in campaign mission 1. Cole's energy is lowered to 5 and the tank's to
 * 10. The medic then heals Cole and the technician repairs the tank, and each step is checked by
 * the gain shown on screen 42, the new energy and the helper's acted flag.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HealRepairIT {
    @Test
    public void theMedicHealsInfantryAndTheTechnicianRepairsVehiclesByHalfTheirMaximum() throws Exception {
        GameDriver game = GameDriver.start();
        game.toMainMenu();
        game.newCampaign();
        game.closeDialogs();
        Object cole = game.unit(1);
        Object tank = game.unit(2);
        cole.getClass().getField("energy").setByte(cole, (byte) 5);
        tank.getClass().getField("energy").setByte(tank, (byte) 10);

        // The medic (id 4) at (2,8) steps next to Cole at (2,6) and heals him: +25/2.
        game.cursorTo(2, 8);
        // The first fire selects the medic, the fire at (2,7) moves it, and the fire on Cole's
        // cell heals.
        game.press(GameDriver.FIRE);
        game.cursorTo(2, 7);
        game.press(GameDriver.FIRE);
        game.waitForScreen(2, 5000);
        game.cursorTo(2, 6);
        game.press(GameDriver.FIRE);
        game.waitForScreen(42, 3000);
        // 25/2 is 12 in integer division, so Cole goes from 5 to 17.
        assertEquals("+12", game.get("message"));
        game.waitForScreen(2, 10000);
        assertEquals(17, GameDriver.intField(cole, "energy"));
        assertTrue(((Boolean) GameDriver.field(game.unit(4), "acted")).booleanValue());

        // The technician (id 5) at (3,8) repairs the tank next to it at (3,7): +41/2.
        game.cursorTo(3, 8);
        game.press(GameDriver.FIRE);
        game.cursorTo(3, 7);
        game.press(GameDriver.FIRE);
        game.waitForScreen(42, 3000);
        // 41/2 is 20 in integer division, so the tank goes from 10 to 30.
        assertEquals("+20", game.get("message"));
        game.waitForScreen(2, 10000);
        assertEquals(30, GameDriver.intField(tank, "energy"));
        assertTrue(((Boolean) GameDriver.field(game.unit(5), "acted")).booleanValue());
    }
}
