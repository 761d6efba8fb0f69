import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;

import org.junit.Test;

/** Options from the main menu and in a battle (versus CPU on a random map). */
public class OptionsIT {
    @Test
    public void optionsToggleFromTheMenuAndInBattle() throws Exception {
        GameDriver game = GameDriver.start();
        game.waitForScreen(76, 20000);
        game.press(-6);
        game.waitForScreen(1, 10000);

        // Main menu row 2: with one language the language row (3) does nothing.
        game.press(-2);
        game.press(-2);
        game.press(-5);
        game.waitForScreen(9, 5000);
        game.press(-1);
        assertEquals(3, ((int[]) game.get("optionCursors"))[9]);
        game.press(-5);
        assertEquals(9, game.screenNumber());
        game.press(-7);
        game.waitForScreen(1, 5000);

        // Multiplayer, versus CPU, random map, play.
        game.skirmishOnRandomMap();

        // In-battle menu row 4: three rows; music stops and starts the running track.
        game.press(-7);
        game.waitForScreen(25, 5000);
        for (int i = 0; i < 4; i++) {
            game.press(-2);
        }
        game.press(-5);
        game.waitForScreen(39, 5000);
        game.press(-5);
        assertEquals(Boolean.FALSE, game.get("soundEnabled"));
        assertEquals(Player.PREFETCHED, game.playerState("soundPlayer"));
        game.press(-5);
        assertEquals(Boolean.TRUE, game.get("soundEnabled"));
        assertEquals(Player.STARTED, game.playerState("soundPlayer"));
        game.press(-2);
        game.press(-5);
        game.press(-2);
        game.press(-5);
        assertEquals(Boolean.FALSE, game.get("vibrationEnabled"));
        assertEquals(Boolean.FALSE, game.get("animationsEnabled"));
        game.press(-2);
        assertEquals(0, ((int[]) game.get("optionCursors"))[39]);

        // Back to the battle menu: saved.
        game.press(-7);
        game.waitForScreen(25, 5000);
        int[] saved = GameDriver.savedInts("save");
        assertEquals(1, saved[3]);
        assertEquals(0, saved[4]);
        assertEquals(0, saved[5]);
    }
}
