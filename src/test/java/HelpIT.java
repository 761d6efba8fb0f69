/*
 * Leaves the first-run question with the left soft key, then opens the info menu. The instructions
 * must scroll down to a last line and come back one line per up press. The about screen's painted
 * text must hold the JAD's MIDlet-Version, a hyphen and label 68.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

/** Info: the instructions (12) scroll; about (14) shows the JAD's MIDlet-Version and text 68. */
public class HelpIT {
    @Test
    public void instructionsScrollAndAboutShowsVersionAndText() throws Exception {
        GameDriver game = GameDriver.start();
        game.waitForScreen(76, 20000);
        game.press(-6);
        game.waitForScreen(1, 10000);
        // Three down presses and fire open main menu row 3, the info menu on screen 11.
        for (int i = 0; i < 3; i++) {
            game.press(-2);
        }
        game.press(-5);
        game.waitForScreen(11, 5000);

        // Row 1: down scrolls until the text's end is shown, up scrolls back.
        game.press(-2);
        game.press(-5);
        game.waitForScreen(12, 5000);
        // Thirty down presses are enough for firstVisibleLine to stop at its largest value, so one
        // up press must give exactly last minus 1.
        for (int i = 0; i < 30; i++) {
            game.press(-2);
        }
        int last = ((Number) game.get("firstVisibleLine")).intValue();
        assertTrue(last > 0);
        assertTrue(((Integer) game.get("textHeight")).intValue() >= 0);
        game.press(-1);
        assertEquals(last - 1, ((Number) game.get("firstVisibleLine")).intValue());
        for (int i = 0; i < last; i++) {
            game.press(-1);
        }
        game.press(-7);
        game.waitForScreen(11, 5000);

        // Row 0: about.
        game.press(-1);
        game.press(-5);
        game.waitForScreen(14, 5000);
        Properties jad = new Properties();
        jad.load(new FileInputStream("target/game.jad"));
        // Each line is drawn twice (shadow, then text).
        StringBuilder shown = new StringBuilder();
        List<String> lines = game.paintedText();
        // Lines are compared in pairs, and whitespace is stripped so that line wrapping cannot
        // split the match.
        for (int i = 0; i < lines.size(); i += 2) {
            assertEquals(lines.get(i), lines.get(i + 1));
            shown.append(lines.get(i).replaceAll("\\s", ""));
        }
        String about = ((String[]) game.get("labels"))[68].replaceAll("\\s", "");
        // With MIDlet-Version 1.2, the joined text must contain "1.2-" followed by label 68
        // without spaces.
        assertTrue(shown.toString(), shown.toString().contains(jad.getProperty("MIDlet-Version") + "-" + about));
    }
}
