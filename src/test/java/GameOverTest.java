/*
 * Flies a stage without defending until the plane is shot down, then checks that the death leads
 * through screen 116 to menu page 18. It retries from there, expecting full health and mode 0
 * again, and after a second death quits back to the main menu page with no player left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J16: the plane shot down, the retry page. */
public class GameOverTest {
    /**
     * Flies on without defending until the plane goes down (modes 50 and 51 play the death), then
     * waits for the retry page.
     */
    private static void shotDown() throws Exception {
        // The long wait covers the enemies wearing the plane down unaided, since nothing here
        // flies or fires.
        GameDriver.waitFor(() -> Flight.readInt("PlayerEntity.mode") >= 50, 60000);
        assertEquals(0, Flight.readInt("PlayerEntity.health"));
        GameDriver.waitFor(() -> GameDriver.state() == 116, 10000);
        GameDriver.waitFor(() -> GameDriver.state() == 50 && GameDriver.menu() == 18, 5000);
        // The cursor starts on row 2, the row choose(2) later picks to retry, while choose(3)
        // picks the quit row.
        assertEquals(2, GameDriver.getInt("menuCursor"));
        // Painting a frame throws if the retry page fails to draw.
        Flight.frame();
    }

    @Test
    public void deathPlaysThenRetryReloadsAndQuitLeaves() throws Exception {
        GameDriver.startToMainMenu();
        Flight.launch(0);
        Flight.closeRadioCall();
        shotDown();

        GameDriver.choose(2);
        GameDriver.waitFor(() -> GameDriver.state() == 85, 5000);
        Flight.closeRadioCall();
        assertEquals(Flight.readInt("PlayerEntity.maxHealth"), Flight.readInt("PlayerEntity.health"));
        assertEquals(0, Flight.readInt("PlayerEntity.mode"));

        shotDown();
        GameDriver.choose(3);
        GameDriver.waitFor(() -> GameDriver.state() == 100, 5000);
        GameDriver.waitFor(() -> GameDriver.state() == 50 && GameDriver.menu() == 2, 15000);
        assertTrue(GameDriver.get("player") == null);
    }
}
