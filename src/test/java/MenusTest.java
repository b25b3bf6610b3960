import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Main menu, records and statistics, help and About, language and exit pages. */
public class MenusTest {
    private static void back(int menu) throws Exception {
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(() -> GameDriver.menu() == menu, 5000);
    }

    @Test
    public void eachMainMenuRowOpensItsPage() throws Exception {
        GameDriver.startToMainMenu();
        // Row 3, the link, is hidden without MIDlet-Info-URL: down from Play lands on Records.
        assertEquals(2, GameDriver.getInt("menuCursor"));
        GameDriver.press(GameDriver.DOWN);
        GameDriver.waitFor(() -> GameDriver.getInt("menuCursor") == 4, 5000);

        // Records (J7): the cursor goes over the sections and the cells of the medal grid and
        // of the unlocks; 0 opens the statistics (J8); back twice returns to the Records row.
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(() -> GameDriver.state() == 52, 10000);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.waitFor(() -> GameDriver.getInt("selectedSection") == 1, 5000);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.waitFor(() -> GameDriver.getInt("selectedLevel") == 1, 5000);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.waitFor(() -> GameDriver.getInt("selectedLevel") == 2, 5000);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.waitFor(() -> GameDriver.getInt("selectedSection") == 2, 5000);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.waitFor(() -> GameDriver.getInt("selectedItem") == 1, 5000);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.waitFor(() -> GameDriver.getInt("selectedSection") == 0, 5000);
        GameDriver.press('0');
        GameDriver.waitFor(() -> GameDriver.state() == 108, 5000);
        // All twelve rows fit the box with the placeholder font, so the list does not scroll.
        GameDriver.press(GameDriver.DOWN);
        assertEquals(0, GameDriver.getInt("scrollPos"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(() -> GameDriver.state() == 52, 5000);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(() -> GameDriver.state() == 50 && GameDriver.menu() == 2, 10000);
        assertEquals(4, GameDriver.getInt("menuCursor"));

        // Help (J5): a long page wraps and scrolls; About shows the descriptor's version.
        GameDriver.choose(6);
        GameDriver.waitFor(() -> GameDriver.menu() == 4, 5000);
        GameDriver.choose(2);
        GameDriver.waitFor(() -> GameDriver.menu() == 16, 5000);
        assertTrue(GameDriver.getInt("lineCount") > GameDriver.getInt("linesPerPage"));
        GameDriver.press(GameDriver.DOWN);
        GameDriver.waitFor(() -> GameDriver.getInt("scrollPos") == 1, 5000);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.waitFor(() -> GameDriver.getInt("scrollPos") == 2, 5000);
        back(4);
        GameDriver.choose(7);
        GameDriver.waitFor(() -> GameDriver.menu() == 5, 5000);
        assertTrue(((String) GameDriver.call("getPageText", 84)).endsWith(" 1.0.0"));
        back(4);
        back(2);

        // Options, language (J2): the second pack is chosen, its strings replace the first's, and
        // the page returns to Options.
        GameDriver.choose(5);
        GameDriver.waitFor(() -> GameDriver.menu() == 3, 5000);
        GameDriver.choose(4);
        GameDriver.waitFor(() -> GameDriver.menu() == 0, 5000);
        assertEquals("T36", GameDriver.call("getPageText", 36));
        GameDriver.choose(3);
        GameDriver.waitFor(() -> GameDriver.menu() == 3, 5000);
        assertEquals(1, GameDriver.getInt("selectedLanguage"));
        assertEquals("D36", GameDriver.call("getPageText", 36));
        back(2);

        // Exit (J19), No: back on the main menu, still running.
        GameDriver.choose(7);
        GameDriver.waitFor(() -> GameDriver.menu() == 7, 5000);
        GameDriver.choose(3);
        GameDriver.waitFor(() -> GameDriver.menu() == 2, 5000);
        assertEquals(1, GameDriver.getInt("runFlags") & 1);

        // Play opens the stage select; without AC-Cheats-Enabled its 9 key (J18) opens nothing.
        GameDriver.choose(2);
        GameDriver.waitFor(() -> GameDriver.state() == 60, 15000);
        int open = GameDriver.getInt("lastUnlockedStage");
        GameDriver.press('9');
        assertEquals(open, GameDriver.getInt("lastUnlockedStage"));
    }
}
