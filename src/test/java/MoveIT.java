import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MoveIT {
    @Test
    public void aSelectedUnitShowsItsRangeWalksToALitCellAndIsMarkedMoved() throws Exception {
        GameDriver game = GameDriver.start();
        game.toMainMenu();
        game.newCampaign();
        game.closeDialogs();

        // Sergeant Cole (id 1, rifleman, 3 moves) stands at (2,6).
        game.cursorTo(2, 6);
        game.press(GameDriver.FIRE);
        assertEquals(1, game.intValue("selectedUnit"));
        Object range = game.get("moveQueue");
        int cells = GameDriver.intField(range, "size") / 2;
        assertTrue("move range of " + cells + " cells", cells > 10);

        game.cursorTo(4, 5);
        game.press(GameDriver.FIRE);
        game.waitForScreen(2, 5000);
        Object cole = game.unit(1);
        assertEquals(4, GameDriver.intField(cole, "row"));
        assertEquals(5, GameDriver.intField(cole, "column"));
        assertEquals(1, game.intValue("tileX") == 4 ? 1 : 0);
        // Moved, but it may still attack.
        assertTrue(((Boolean) GameDriver.field(cole, "locked")).booleanValue());
        assertFalse(((Boolean) GameDriver.field(cole, "halted")).booleanValue());
    }
}
