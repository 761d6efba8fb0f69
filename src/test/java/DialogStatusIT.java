import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DialogStatusIT {
    @Test
    public void theBriefingOpensAtTurnOneAndTheStatusPagesShowTheObjective() throws Exception {
        GameDriver game = GameDriver.start();
        game.toMainMenu();
        game.continueAt(3);

        // Mission 3's script shows dialog page 2 at turn 1; FIRE closes it.
        game.waitForScreen(4, 10000);
        String[] pages = (String[]) game.get("dialogPages");
        assertEquals(15, pages.length);
        assertEquals("Reach the north-west corner with any unit.", pages[0]);
        assertEquals(pages[1], game.get("messageText"));
        game.press(GameDriver.FIRE);
        game.waitForScreen(2, 3000);

        // Status: page 0 overview (mission 3 is in the jungle), R to page 1 objectives, R to
        // page 2 log, LSK to the map.
        game.battleMenu(0);
        game.waitForScreen(5, 3000);
        assertEquals(0, game.intValue("selectedIndex"));
        String[] labels = (String[]) game.get("labels");
        assertTrue(game.paintedText().contains(labels[127] + " " + labels[82]));
        game.press(GameDriver.RIGHT);
        assertEquals(1, game.intValue("selectedIndex"));
        // Page 1 wraps the objective: a line break after its first character ends that line only.
        pages[0] = "1\nReach it.";
        assertTrue(game.paintedText().contains("Reach it."));
        game.press(GameDriver.RIGHT);
        assertEquals(2, game.intValue("selectedIndex"));
        game.press(GameDriver.LSK);
        game.waitForScreen(2, 3000);
    }
}
