import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SupportIT {
    private static int craters(GameDriver game, int fromColumn, int toColumn) throws Exception {
        byte[][] columns = (byte[][]) game.get("tileTypes");
        int n = 0;
        for (int x = fromColumn; x <= toColumn; x++) {
            for (byte t : columns[x]) {
                n += t == 52 ? 1 : 0;
            }
        }
        return n;
    }

    private static int craters(GameDriver game) throws Exception {
        return craters(game, 0, ((byte[][]) game.get("tileTypes")).length - 1);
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
        game.set("funds", Integer.valueOf(3000));

        // Artillery: 675, six shells in a pattern around (6,4), each cell a crater.
        order(game, 0, 6, 4);
        game.waitForScreen(30, 3000);
        assertEquals(2325, game.intValue("funds"));
        game.waitForScreen(2, 20000);
        assertEquals(6, craters(game));

        // Bomber: 800, 127 damage on the aimed cell, which kills the tank (id 11) at (6,2): +185.
        order(game, 1, 6, 2);
        game.waitForScreen(38, 3000);
        assertEquals(1525, game.intValue("funds"));
        game.waitForScreen(2, 20000);
        assertNull(game.unit(11));
        assertEquals(1525 + 185, game.intValue("funds"));

        // Jet: 725, five cells in a zigzag over two rows, in the aimed column and two on each
        // side, whichever side the plane came from.
        int before = craters(game, 4, 8);
        order(game, 2, 6, 7);
        game.waitForScreen(37, 3000);
        assertEquals(1710 - 725, game.intValue("funds"));
        game.waitForScreen(2, 20000);
        assertEquals(before + 5, craters(game, 4, 8));
    }
}
