/*
 * Checks the extras' star needs with a save giving missions 1 to 8 two stars each, 16 in all: an
 * extra needing 40 shows screen 50 with that need, and one needing 16 opens screen 51.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StarGateIT {
    @Test
    public void anExtraNeedingMoreStarsShowsTheNeedAndOneWithinReachOpens() throws Exception {
        int[] stars = new int[17];
        for (int m = 1; m <= 8; m++) {
            stars[m] = 2;
        }
        GameDriver game = GameDriver.startWithSave(GameDriver.saveRecord(8, 0, 45, 45, stars));
        game.openMainMenuRow(4);
        game.waitForScreen(13, 5000);

        // Time attack needs 40 stars; the player has 16.
        game.choose(2);
        game.waitForScreen(50, 5000);
        assertEquals(40, game.intValue("displayValue"));
        game.press(-7);
        game.waitForScreen(13, 5000);

        // Endless battles need 16.
        game.choose(0);
        game.waitForScreen(51, 5000);
    }
}
