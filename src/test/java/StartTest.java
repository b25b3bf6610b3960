/*
 * From a first run with no saved language, expects the language page, menu 0, then the sound page,
 * menu 1, then the main menu, menu 2, each reached by select.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void firstRunPassesLanguageAndSoundPagesToTheMainMenu() throws Exception {
        GameDriver.start();
        GameDriver.waitFor(() -> GameDriver.state() == 50 && GameDriver.menu() == 0, 20000);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(() -> GameDriver.menu() == 1, 5000);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(() -> GameDriver.state() == 50 && GameDriver.menu() == 2, 30000);
        assertEquals(2, GameDriver.menu());
    }
}
