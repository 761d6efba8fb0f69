import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HotSeatIT {
    private static final int DOWN = -2, FIRE = -5, LSK = -6, ZERO = 48;

    @Test
    public void twoPlayersAlternateOnANetMapWithATurnClockAndEndOnTheResultScreen() throws Exception {
        GameDriver game = GameDriver.start();
        game.toMainMenu();
        game.press(DOWN);
        game.press(FIRE);
        game.waitForScreen(21, 5000);
        game.press(DOWN);
        game.press(FIRE);
        game.waitForScreen(48, 5000);
        // Row 0: map 1 of /net/.
        game.press(FIRE);
        game.waitForScreen(28, 5000);
        game.waitForScreen(2, 10000);
        assertEquals(Byte.valueOf((byte) 2), game.get("gameMode"));
        assertEquals(Byte.valueOf((byte) 10), game.get("mapWidth"));
        assertEquals(Boolean.TRUE, game.get("playerTurn"));

        // The clock of a 10x10 map starts at 2640 frames (2 minutes) and runs.
        int clock = ((Integer) game.get("timeLimit")).intValue();
        assertTrue(clock <= 2640 && clock > 2000);
        Thread.sleep(500);
        assertTrue(((Integer) game.get("timeLimit")).intValue() < clock);

        Object[] units = (Object[]) game.get("units");
        assertEquals(10, units.length);
        boolean[] sides = new boolean[units.length];
        for (int i = 0; i < units.length; i++) {
            sides[i] = ((Boolean) GameDriver.field(units[i], "hostile")).booleanValue();
        }

        // Player 1 ends the turn: player 2's banner, and every unit changes sides.
        game.press(ZERO);
        game.waitForScreen(27, 5000);
        game.press(FIRE);
        game.waitForScreen(28, 5000);
        assertEquals(Boolean.FALSE, game.get("playerTurn"));
        game.waitForScreen(2, 10000);
        for (int i = 0; i < units.length; i++) {
            assertEquals(Boolean.valueOf(!sides[i]), GameDriver.field(units[i], "hostile"));
        }

        // Player 2 lets the clock run out (set near its end): the turn passes back to player 1.
        game.set("timeLimit", Integer.valueOf(30));
        game.waitForScreen(28, 5000);
        assertEquals(Boolean.TRUE, game.get("playerTurn"));
        assertTrue(((Integer) game.get("timeLimit")).intValue() > 2000);
        game.waitForScreen(2, 10000);

        // Player 2's last unit falls: the result screen, then the title.
        for (Object unit : units) {
            if (((Boolean) GameDriver.field(unit, "hostile")).booleanValue()) {
                game.invoke("removeUnit", GameDriver.field(unit, "id"));
            }
        }
        game.waitForScreen(44, 10000);
        assertEquals(((String[]) game.get("labels"))[32], game.get("messageText"));
        assertEquals(Boolean.TRUE, game.get("missionWon"));
        game.press(LSK);
        game.waitForScreen(1, 5000);
    }
}
