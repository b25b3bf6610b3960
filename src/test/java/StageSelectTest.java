/*
 * Walks the stage map from Play: the highlighted stage moves with left and right, the long
 * description scrolls with up and down, select on stage 1 opens the hangar, state 70, and right
 * soft backs out twice to the main menu. With lastUnlockedStage raised to 4, selecting stage 4
 * goes straight to loading, state 80.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J9: the stage map, from the main menu's Play. */
public class StageSelectTest {
    @Test
    public void stagesTurnDescriptionScrollsSelectOpensHangarOrLoadingBackLeaves() throws Exception {
        GameDriver.startToMainMenu();
        GameDriver.choose(2);
        GameDriver.waitFor(() -> GameDriver.state() == 60, 10000);
        Flight.frame();
        // A fresh profile has stages 0 and 1 open and starts on the last one.
        assertEquals(1, GameDriver.getInt("highlightedStage"));
        // With only stages 0 and 1 open, each of these presses lands on the other stage.
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.waitFor(() -> GameDriver.getInt("highlightedStage") == 0, 5000);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.waitFor(() -> GameDriver.getInt("highlightedStage") == 1, 5000);

        // Scrolling can only be seen when the description has more lines than a page.
        assertTrue(GameDriver.getInt("lineCount") > GameDriver.getInt("linesPerPage"));
        GameDriver.press(GameDriver.DOWN);
        GameDriver.waitFor(() -> GameDriver.getInt("scrollPos") == 1, 5000);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.waitFor(() -> GameDriver.getInt("scrollPos") == 2, 5000);
        GameDriver.press(GameDriver.UP);
        GameDriver.waitFor(() -> GameDriver.getInt("scrollPos") == 1, 5000);

        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(() -> GameDriver.state() == 70, 5000);
        assertEquals(1, GameDriver.getInt("stage"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(() -> GameDriver.state() == 60, 5000);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(() -> GameDriver.state() == 50 && GameDriver.menu() == 2, 10000);

        // With stage 4 open (a profile that got that far), the bonus stage skips the hangar.
        GameDriver.set("lastUnlockedStage", 4);
        GameDriver.choose(2);
        GameDriver.waitFor(() -> GameDriver.state() == 60, 10000);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.waitFor(() -> GameDriver.getInt("highlightedStage") == 3, 5000);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.waitFor(() -> GameDriver.getInt("highlightedStage") == 4, 5000);
        GameDriver.press(GameDriver.SELECT);
        // The wait is for state 80 directly, with no hangar step between.
        GameDriver.waitFor(() -> GameDriver.state() == 80, 5000);
        assertEquals(4, GameDriver.getInt("stage"));
        // Loading has finished once loadStep passes lastLoadStep.
        GameDriver.waitFor(() -> GameDriver.getInt("loadStep") > GameDriver.getInt("lastLoadStep"), 20000);
    }
}
