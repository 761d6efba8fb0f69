/*
 * Opens the encyclopedia from a save with all 16 missions at 2 stars. It pages through the
 * own-unit cards, the enemy-unit cards and the help pages, checking that every unit card's type
 * has a sprite and that paging wraps at both ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class EncyclopediaIT {
    @Test
    public void showsOwnAndEnemyUnitCardsAndTheFiveHelpPages() throws Exception {
        // Index 0 stays at zero; missions 1 to 16 use their own index.
        int[] stars = new int[17];
        for (int m = 1; m <= 16; m++) {
            stars[m] = 2;
        }
        GameDriver game = GameDriver.startWithSave(GameDriver.saveRecord(16, 0, 45, 45, stars));
        game.openMainMenuRow(4);
        game.waitForScreen(13, 5000);
        game.choose(4);
        game.waitForScreen(18, 5000);
        Object[] sprites = (Object[]) game.get("unitImages");
        // Unit is loaded through the screen's class loader so that the static type tables read are
        // those of the running game.
        Class unit = game.screen.getClass().getClassLoader().loadClass("Unit");
        byte[] own = (byte[]) unit.getField("playerTypes").get(null);
        byte[] enemy = (byte[]) unit.getField("enemyTypes").get(null);

        // Own units: every card has its sprite; left from the first card wraps to the last.
        game.choose(0);
        game.waitForScreen(53, 5000);
        // -4 steps right; after own.length steps the index wraps to 0, as checked below.
        for (int i = 0; i < own.length; i++) {
            assertEquals(i, game.intValue("selectedIndex"));
            assertNotNull(sprites[own[i]]);
            game.press(-4);
        }
        assertEquals(0, game.intValue("selectedIndex"));
        // -3 steps left, from the first card to the last.
        game.press(-3);
        assertEquals(own.length - 1, game.intValue("selectedIndex"));
        game.press(-7);
        game.waitForScreen(18, 5000);

        game.choose(1);
        game.waitForScreen(56, 5000);
        for (int i = 0; i < enemy.length; i++) {
            assertEquals(i, game.intValue("selectedIndex"));
            assertNotNull(sprites[enemy[i]]);
            game.press(-4);
        }
        game.press(-7);
        game.waitForScreen(18, 5000);

        // Five help pages, right from the last wraps to the first.
        game.choose(2);
        game.waitForScreen(54, 5000);
        for (int page = 0; page < 5; page++) {
            assertEquals(page, game.intValue("displayValue"));
            game.press(-4);
        }
        assertEquals(0, game.intValue("displayValue"));
        game.press(-7);
        game.waitForScreen(18, 5000);
    }
}
