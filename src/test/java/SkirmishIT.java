/*
 * Plays a skirmish against the computer from start to end. It checks that an empty saved-map slot
 * gives a notice, starts a small jungle random map and checks where each side's units stand. It
 * then ends one turn, waits out the computer's turn and checks that something changed by comparing
 * position and energy strings. Finally it removes every hostile unit, so the mission is won and
 * the game returns to the title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SkirmishIT {
    /**
     * ZERO is the character code of '0', the key that ends a turn below; the negative values are
     * the named navigation and soft keys.
     */
    private static final int DOWN = -2, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7, ZERO = 48;

    @Test
    public void randomMapAgainstTheCpuEndsThroughTheSummaryAtTheTitle() throws Exception {
        GameDriver game = GameDriver.start();
        game.toMainMenu();
        game.press(DOWN);
        game.press(FIRE);
        game.waitForScreen(21, 5000);
        game.press(FIRE);
        game.waitForScreen(49, 5000);
        String[] labels = (String[]) game.get("labels");

        // Row 2, saved map: slot 1 is empty.
        game.press(DOWN);
        game.press(DOWN);
        game.press(FIRE);
        game.waitForScreen(69, 5000);
        // Comparing with the loaded label rather than a literal keeps the check tied to the text
        // file.
        assertEquals(labels[183], game.get("noticeText"));
        game.press(RSK);
        game.waitForScreen(49, 5000);

        // Row 1, random map: small, jungle.
        game.press(-1);
        game.press(FIRE);
        game.waitForScreen(22, 5000);
        game.press(DOWN);
        game.press(RIGHT);
        game.press(LSK);
        game.waitForScreen(2, 10000);
        // The fields are read as Byte objects, so the expected values must be boxed bytes; an
        // Integer would never be equal.
        assertEquals(Byte.valueOf((byte) 0), game.get("gameMode"));
        assertEquals(Byte.valueOf((byte) 10), game.get("mapWidth"));
        assertEquals(Byte.valueOf((byte) 1), game.get("biomeIndex"));

        // Five units a side, placed at random: the player's at the top, the CPU's at the bottom.
        Object[] units = (Object[]) game.get("units");
        assertEquals(10, units.length);
        String before = "";
        for (Object unit : units) {
            boolean enemy = ((Boolean) GameDriver.field(unit, "hostile")).booleanValue();
            byte y = ((Byte) GameDriver.field(unit, "tileY")).byteValue();
            // Own units must stand in rows 0 to 2, hostile ones in row 7 or below.
            assertTrue(enemy ? y >= 7 : y < 3);
            // Records x, y and energy for every slot in array order; the later string skips null
            // slots, so a removed unit also changes it.
            before += GameDriver.field(unit, "tileX") + "," + y + "," + GameDriver.field(unit, "energy") + ";";
        }

        // End the turn: the CPU plays its turn and hands back turn 2.
        game.press(ZERO);
        game.waitForScreen(27, 5000);
        game.press(FIRE);
        game.waitForScreen(32, 5000);
        long end = System.currentTimeMillis() + 60000;
        // Waits up to 60 s, polling every 100 ms, until the map is back and it is the player's
        // turn.
        while (!(game.screenNumber() == 2 && ((Boolean) game.get("playerTurn")).booleanValue())) {
            assertTrue("the CPU turn did not end", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
        assertEquals(Byte.valueOf((byte) 2), game.get("turnNumber"));
        String after = "";
        // Reads the same array again; slots emptied during the computer's turn are null and are
        // skipped.
        for (Object unit : units) {
            if (unit != null) {
                after += GameDriver.field(unit, "tileX") + "," + GameDriver.field(unit, "tileY") + ","
                        + GameDriver.field(unit, "energy") + ";";
            }
        }
        // Passes if any unit moved, lost energy or was removed.
        assertTrue("the CPU neither moved nor fought", !after.equals(before));

        // The last enemy unit falls (removed as a kill does): banner, summary, then the title.
        for (Object unit : units) {
            if (unit != null && ((Boolean) GameDriver.field(unit, "hostile")).booleanValue()) {
                // The null check matters because slots may already be empty; each hostile unit is
                // removed by its id.
                game.invoke("removeUnit", GameDriver.field(unit, "id"));
            }
        }
        game.waitForScreen(28, 5000);
        game.waitForScreen(3, 10000);
        assertEquals(labels[32], game.get("messageText"));
        assertEquals(Boolean.TRUE, game.get("missionWon"));
        // From the summary, the left soft key goes to the title screen.
        game.press(LSK);
        game.waitForScreen(1, 5000);
    }
}
