/*
 * Starts a new survival from a save whose reserves are 7 and 9 and plays two rounds. Each round
 * destroys one own unit and every hostile unit, then checks the level, both reserves and the
 * hostile count before the round and again on screen 52. The summary (3) and screen 52 are each
 * passed with the right soft key.
 */
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;

public class SurvivalIT {
    @Test
    public void aNewSurvivalDrawsEachRoundFromBothReservesOf45() throws Exception {
        int[] stars = new int[17];
        for (int m = 1; m <= 13; m++) {
            stars[m] = 2;
        }
        GameDriver game = GameDriver.startWithSave(GameDriver.saveRecord(13, 0, 7, 9, stars));
        game.openMainMenuRow(4);
        game.waitForScreen(13, 5000);
        game.choose(1);
        game.waitForScreen(58, 5000);
        game.choose(0);
        game.waitForScreen(59, 5000);
        game.press(-6);
        game.waitForScreen(2, 5000);
        // gameMode -4 marks the survival.
        assertEquals(-4, game.intValue("gameMode"));

        // Whatever the save held, each reserve starts at 45; each round kills one own unit and
        // every enemy unit on the map, and both reserves shrink by those losses.
        int enemy = 45;
        int own = 45;
        for (int round = 1; round <= 2; round++) {
            assertEquals(round, game.intValue("level"));
            assertEquals(enemy, game.intValue("enemyReserve"));
            assertEquals(own, game.intValue("playerReserve"));
            ArrayList enemies = game.unitIds(true);
            // Each round fields map width minus 5 hostile units, for example 5 on a map 10 wide.
            assertEquals(game.intValue("mapWidth") - 5, enemies.size());
            ArrayList lost = new ArrayList();
            lost.add(game.unitIds(false).get(0));
            game.destroy(lost);
            game.destroy(enemies);
            // With 5 hostile units, round 1 takes the enemy reserve from 45 to 40 and the own one
            // from 45 to 44.
            enemy -= enemies.size();
            own -= 1;
            game.waitForScreen(3, 15000);
            game.press(-7);
            game.waitForScreen(52, 5000);
            assertEquals(enemy, game.intValue("enemyReserve"));
            assertEquals(own, game.intValue("playerReserve"));
            game.press(-7);
            game.waitForScreen(2, 5000);
        }
    }
}
