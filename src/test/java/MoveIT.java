/*
 * Starts a new campaign, selects Sergeant Cole by putting the cursor on his cell and pressing
 * fire, reads the lit cells from the game's reachable-cell list, then walks him to one of them.
 */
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
        // The lit cells: (4,5) is three steps away, (6,6) four.
        Object range = game.get("reachableCells");
        // The list stores x,y pairs flat in a byte array, and size counts bytes, so the loop steps
        // by two. For example, data {4,5} with size 2 gives "(4,5)".
        byte[] cells = (byte[]) GameDriver.field(range, "data");
        String lit = "";
        for (int i = 0; i < GameDriver.intField(range, "size"); i += 2) {
            lit += "(" + cells[i] + "," + cells[i + 1] + ")";
        }
        // The built string is the failure message, so a wrong range shows every lit cell. Cole's
        // own cell (2,6) must not be lit.
        assertTrue(lit, lit.contains("(4,5)") && !lit.contains("(6,6)") && !lit.contains("(2,6)"));

        game.cursorTo(4, 5);
        game.press(GameDriver.FIRE);
        // Waiting for screen 2 lets the walk finish before the position is read.
        game.waitForScreen(2, 5000);
        Object cole = game.unit(1);
        assertEquals(4, GameDriver.intField(cole, "tileX"));
        assertEquals(5, GameDriver.intField(cole, "tileY"));
        // Moved, but it may still attack.
        assertTrue(((Boolean) GameDriver.field(cole, "moved")).booleanValue());
        assertFalse(((Boolean) GameDriver.field(cole, "acted")).booleanValue());
    }
}
