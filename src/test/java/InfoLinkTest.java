/*
 * Adding MIDlet-Info-URL to the descriptor gives the main menu a row that one DOWN press reaches.
 * Selecting that row stops the run loop and sets finished.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InfoLinkTest {
    @Test
    public void theLinkRowShowsWithInfoUrlAndEndsTheGameAfterThePlatformRequest() throws Exception {
        GameDriver.startToMainMenu("MIDlet-Info-URL: http://localhost/acecombat");
        GameDriver.press(GameDriver.DOWN);
        GameDriver.waitFor(() -> GameDriver.getInt("menuCursor") == 3, 5000);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(() -> GameDriver.getInt("runFlags") == 0, 5000);
        assertEquals(Boolean.TRUE, GameDriver.get("finished"));
    }
}
