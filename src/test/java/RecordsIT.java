/*
 * Seeds a save with stars for missions 1, 2 and 16, opens the records view from the main menu, and
 * steps through the missions. It checks the selected index, the stars, the wrap from mission 1 to
 * 16, and the total.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RecordsIT {
    @Test
    public void showsTheStarsOfEachMissionAndTheTotal() throws Exception {
        // There are 17 slots so that index m is mission m. Slot 0 stays 0, and the total is 3 + 1
        // + 2 = 6.
        int[] stars = new int[17];
        stars[1] = 3;
        stars[2] = 1;
        stars[16] = 2;
        GameDriver game = GameDriver.startWithSave(GameDriver.saveRecord(16, 0, 45, 45, stars));
        game.openMainMenuRow(3);
        game.waitForScreen(11, 5000);
        game.choose(2);
        game.waitForScreen(15, 5000);

        byte[] saved = (byte[]) game.get("levelStars");
        assertEquals(1, game.intValue("selectedIndex"));
        assertEquals(3, saved[1]);
        game.press(-4);
        assertEquals(2, game.intValue("selectedIndex"));
        assertEquals(1, saved[2]);
        // Left from mission 1 wraps to mission 16, whose stars come from the last slot of the record.
        game.press(-3);
        game.press(-3);
        assertEquals(16, game.intValue("selectedIndex"));
        assertEquals(2, saved[16]);
        int total = 0;
        for (int m = 0; m < saved.length; m++) {
            total += saved[m];
        }
        assertEquals(6, total);
        game.press(-7);
        game.waitForScreen(11, 5000);
    }
}
