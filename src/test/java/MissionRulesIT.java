/*
 * Plays one mission-3 session through GameDriver, which reads and writes the game's fields
 * directly. It first marks every own unit as spent and checks that the end-of-turn prompt can be
 * refused without ending the mission. It then removes all own units to force a loss and retries.
 * Finally it moves the scout car into the winning corner by editing the grids. Each step starts
 * from the state the one before left.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MissionRulesIT {
    @Test
    public void actingWithEveryUnitOffersTheEndOfTurnAndTheMissionEndsOnlyByItsRules() throws Exception {
        GameDriver game = GameDriver.start();
        game.toMainMenu();
        game.continueAt(3);
        game.closeDialogs();
        String[] labels = (String[]) game.get("labels");

        // Every own unit has acted: the game offers to end the turn ("no" keeps it); the mission goes on.
        for (Object unit : (Object[]) game.get("units")) {
            // Empty slots and hostile units are skipped. Setting both flags on every own unit
            // leaves none that can still move or attack, which is what brings up the prompt.
            if (unit != null && !((Boolean) GameDriver.field(unit, "hostile")).booleanValue()) {
                unit.getClass().getField("acted").setBoolean(unit, true);
                unit.getClass().getField("moved").setBoolean(unit, true);
            }
        }
        game.waitForScreen(27, 5000);
        // Row 1 is the choice the comment above calls "no". Fire confirms it, so play returns to
        // screen 2 with the mission still running.
        game.chooseRow(1);
        game.press(GameDriver.FIRE);
        game.waitForScreen(2, 3000);
        assertEquals(0, game.intValue("gameOver"));

        // No own unit left: "all your units are lost"; retry.
        for (Object unit : (Object[]) game.get("units")) {
            if (unit != null && !((Boolean) GameDriver.field(unit, "hostile")).booleanValue()) {
                // The id is narrowed to a byte because removeUnit is invoked with a Byte argument.
                game.invoke("removeUnit", Byte.valueOf((byte) GameDriver.intField(unit, "id")));
            }
        }
        game.waitForScreen(28, 5000);
        assertEquals(labels[29], game.get("messageText"));
        game.waitForScreen(3, 10000);
        // RSK retries, so the next step works on a freshly loaded mission 3.
        game.press(GameDriver.RSK);
        game.passLoadingScreen();
        game.closeDialogs();

        // Mission 3 is won by reaching the north-west corner (0,0)-(1,1): the scout car goes there.
        Object car = game.unit(3);
        byte[][] flags = (byte[][]) game.get("unitTypeGrid");
        byte[][] ids = (byte[][]) game.get("unitGrid");
        int x = GameDriver.intField(car, "tileX");
        int y = GameDriver.intField(car, "tileY");
        // The two grids and the unit's own tileX/tileY must agree, so the car is moved in all
        // three. (0,0) takes the old cell's flag before that cell is overwritten with 127; in the
        // other order it would copy 127.
        flags[0][0] = flags[x][y];
        ids[0][0] = 3;
        flags[x][y] = 127;
        ids[x][y] = 127;
        car.getClass().getField("tileX").setByte(car, (byte) 0);
        car.getClass().getField("tileY").setByte(car, (byte) 0);
        game.waitForScreen(28, 5000);
        assertEquals(labels[35], game.get("messageText"));
        assertEquals(1, game.intValue("missionWon"));
    }
}
