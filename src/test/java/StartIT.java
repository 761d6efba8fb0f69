import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.junit.Test;

public class StartIT {
    @Test
    public void startsThroughSplashAndMusicQuestionToTheMainMenu() throws Exception {
        GameDriver game = GameDriver.start();
        // The splash logos, then the first-run question, answered with the left soft key. With one
        // language in Unit.LANGUAGES the language choice (77) is skipped.
        assertFalse(game.screensUntil(76, 20000).contains(Integer.valueOf(77)));
        game.press(-6);
        game.waitForScreen(1, 10000);

        String[] labels = (String[]) game.get("labels");
        BufferedReader file = new BufferedReader(new InputStreamReader(
                new FileInputStream("src/main/resources/text_eng.txt"), "UTF-8"));
        int id = 0;
        for (String line; (line = file.readLine()) != null; id++) {
            assertEquals(line.replace("\\n", "\n"), labels[id]);
        }
        file.close();
        assertEquals(223, id);
        assertEquals("Campaign", labels[47]);

        // The arrow keys move the row selection.
        int[] rows = (int[]) game.get("optionCursors");
        assertEquals(0, rows[1]);
        game.press(-2);
        assertEquals(1, rows[1]);
    }
}
