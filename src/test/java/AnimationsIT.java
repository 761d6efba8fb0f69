/*
 * Turns animations off from the options screen, starts a skirmish and ends turns until an enemy
 * attack opens the duel screen. It then checks that the game's tick advances by at most 2 while
 * that screen is shown.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** With animations off (options row 2) an attack's duel screen (7) is left on its first frame. */
public class AnimationsIT {
    @Test
    public void duelIsSkippedWithAnimationsOff() throws Exception {
        GameDriver game = GameDriver.start();
        game.waitForScreen(76, 20000);
        game.press(-6);
        game.waitForScreen(1, 10000);
        game.press(-2);
        game.press(-2);
        game.press(-5);
        game.waitForScreen(9, 5000);
        game.press(-2);
        game.press(-2);
        game.press(-5);
        game.press(-7);
        game.waitForScreen(1, 5000);

        // Versus CPU on a random map; turns end ('0', yes) until an enemy unit attacks.
        game.skirmishOnRandomMap();
        for (int turn = 0; turn < 20; turn++) {
            game.askToEndTurn();
            game.press(-6);
            long end = System.currentTimeMillis() + 30000;
            Thread.sleep(500);
            // Waits up to 30 s for either the duel screen or a return to screen 2 with playerTurn
            // true, polling every 2 ms.
            while (game.screenNumber() != 7 && !(game.screenNumber() == 2 && Boolean.TRUE.equals(game.get("playerTurn")))) {
                assertTrue("the enemy turn did not end", System.currentTimeMillis() < end);
                Thread.sleep(2);
            }
            if (game.screenNumber() == 7) {
                int first = ((Integer) game.get("tick")).intValue();
                while (game.screenNumber() == 7) {
                    Thread.sleep(2);
                }
                // Ticks counted while the duel stayed up: a first value of 100 and 102 on leaving
                // gives 2, which passes.
                int frames = ((Integer) game.get("tick")).intValue() - first;
                assertTrue(frames + " frames", frames <= 2);
                return;
            }
        }
        // Reached only when twenty turns pass without screen 7 appearing.
        throw new AssertionError("no enemy attack in 20 turns");
    }
}
