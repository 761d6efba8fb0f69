import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattlefieldIT {
    @Test
    public void theCursorMinimapAndUnitCyclingWork() throws Exception {
        GameDriver game = GameDriver.start();
        game.toMainMenu();
        game.newCampaign();
        game.closeDialogs();

        // Arrows move the cursor one cell at a time once the view has settled.
        game.cursorTo(3, 3);
        game.press(GameDriver.DOWN);
        assertEquals(4, game.intValue("tileY"));

        // LSK: the minimap; any key returns.
        game.press(GameDriver.LSK);
        game.waitForScreen(24, 3000);
        game.press(GameDriver.FIRE);
        game.waitForScreen(2, 3000);

        // '#' and '*' select own units that can still act, and the cursor jumps to them.
        game.press(GameDriver.HASH);
        int first = game.intValue("selectedUnit");
        Object unit = game.unit(first);
        assertTrue(first >= 1 && first <= 5);
        assertEquals(GameDriver.intField(unit, "tileX"), game.intValue("tileX"));
        assertEquals(GameDriver.intField(unit, "tileY"), game.intValue("tileY"));
        game.press(GameDriver.HASH);
        int second = game.intValue("selectedUnit");
        assertTrue(second >= 1 && second <= 5 && second != first);
        game.press(GameDriver.STAR);
        assertEquals(first, game.intValue("selectedUnit"));
    }
}
