import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SupportIT {
    private static int craters(GameDriver game) throws Exception {
        int n = 0;
        for (byte[] column : (byte[][]) game.get("tileTypes")) {
            for (byte t : column) {
                n += t == 52 ? 1 : 0;
            }
        }
        return n;
    }

    private static void order(GameDriver game, int kind, int x, int y) throws Exception {
        game.cursorTo(x, y);
        game.battleMenu(2);
        game.waitForScreen(29, 3000);
        for (int i = 0; i < kind; i++) {
            game.press(GameDriver.RIGHT);
        }
        game.press(GameDriver.LSK);
        game.waitForScreen(60 + kind, 3000);
        game.press(GameDriver.FIRE);
    }

    @Test
    public void artilleryBomberAndJetCostTheirPriceAndLeaveCratersAndDamage() throws Exception {
        GameDriver game = GameDriver.start();
        game.toMainMenu();
        game.newCampaign();
        game.closeDialogs();
        game.set("bonusPoints2", Integer.valueOf(3000));

        // Artillery: 675, six shells in a pattern around (6,4), each cell a crater.
        order(game, 0, 6, 4);
        game.waitForScreen(30, 3000);
        assertEquals(2325, game.intValue("bonusPoints2"));
        game.waitForScreen(2, 20000);
        assertEquals(6, craters(game));

        // Bomber: 800, 127 damage on the aimed cell, which kills the tank (id 11) at (6,2): +185.
        order(game, 1, 6, 2);
        game.waitForScreen(38, 3000);
        assertEquals(1525, game.intValue("bonusPoints2"));
        game.waitForScreen(2, 20000);
        assertNull(game.unit(11));
        assertEquals(1525 + 185, game.intValue("bonusPoints2"));

        // Jet: 725, five cells in a zigzag over two rows (from the left it lands one column to the
        // right of the aim, so (6,7) keeps both on plain ground inside the map).
        int before = craters(game);
        order(game, 2, 6, 7);
        game.waitForScreen(37, 3000);
        assertEquals(1710 - 725, game.intValue("bonusPoints2"));
        game.waitForScreen(2, 20000);
        assertEquals(before + 5, craters(game));
    }
}
