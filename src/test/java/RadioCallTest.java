/*
 * Launches stage 0 and checks its opening radio call, state 56: while it is up the camera holds
 * still, each select turns one page without leaving the state, and the select after the last page
 * returns to state 90, where cameraY decreases again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J13: a message window in flight, here the stage's opening radio call. */
public class RadioCallTest {
    @Test
    public void theWindowOpensHoldsPlayTurnsPagesAndPlayResumesAfterTheLast() throws Exception {
        GameDriver.startToMainMenu();
        Flight.launch(0);
        GameDriver.waitFor(() -> GameDriver.state() == 56, 5000);
        Flight.frame();
        int pages = GameDriver.getInt("pageTotal");
        assertTrue(pages > 1);
        int cameraY = GameDriver.getInt("cameraY");
        Thread.sleep(500);
        assertEquals(cameraY, GameDriver.getInt("cameraY"));

        // Page 0 shows as the window opens, so pages minus one presses reach the last page.
        for (int page = 1; page < pages; page++) {
            GameDriver.press(GameDriver.SELECT);
            int turned = page;
            GameDriver.waitFor(() -> GameDriver.getInt("windowPage") == turned, 2000);
            assertEquals(56, GameDriver.state());
        }
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(() -> GameDriver.state() == 90, 3000);
        GameDriver.waitFor(() -> GameDriver.getInt("cameraY") < cameraY, 5000);
    }
}
