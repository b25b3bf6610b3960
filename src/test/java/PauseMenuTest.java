import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J14: the pause menu of a stage, on the right soft key. */
public class PauseMenuTest {
    private static void pause() throws Exception {
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(() -> GameDriver.state() == 50 && GameDriver.menu() == 9, 5000);
    }

    @Test
    public void resumeSoundVibrationRestartAndQuit() throws Exception {
        GameDriver.startToMainMenu();
        Flight.launch(0);
        Flight.closeRadioCall();

        // Resume is preselected; the stage holds while the menu is up and goes on after.
        pause();
        assertEquals(2, GameDriver.getInt("menuCursor"));
        int cameraY = GameDriver.getInt("cameraY");
        Thread.sleep(500);
        assertEquals(cameraY, GameDriver.getInt("cameraY"));
        GameDriver.choose(2);
        GameDriver.waitFor(() -> GameDriver.state() == 90, 5000);
        GameDriver.waitFor(() -> GameDriver.getInt("cameraY") < cameraY, 5000);

        // The sound and vibration rows change with left and right.
        pause();
        GameDriver.press(GameDriver.DOWN);
        GameDriver.waitFor(() -> GameDriver.getInt("menuCursor") == 3, 5000);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.waitFor(() -> GameDriver.getInt("menuCursor") == 4, 5000);
        int sound = GameDriver.getInt("soundOption");
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.waitFor(() -> GameDriver.getInt("soundOption") != sound, 5000);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.waitFor(() -> GameDriver.getInt("menuCursor") == 5, 5000);
        Object vibration = GameDriver.get("vibrationOn");
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.waitFor(() -> GameDriver.get("vibrationOn") != vibration, 5000);

        // Restart asks first, with No preselected, which goes back to the pause menu (Yes is in
        // LoadingTest).
        GameDriver.choose(3);
        GameDriver.waitFor(() -> GameDriver.menu() == 10, 5000);
        assertEquals(3, GameDriver.getInt("menuCursor"));
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(() -> GameDriver.menu() == 9, 5000);

        // Quit asks too, then leaves for the main menu.
        GameDriver.choose(7);
        GameDriver.waitFor(() -> GameDriver.menu() == 8, 5000);
        GameDriver.choose(2);
        GameDriver.waitFor(() -> GameDriver.state() == 100, 5000);
        GameDriver.waitFor(() -> GameDriver.state() == 50 && GameDriver.menu() == 2, 15000);
    }
}
