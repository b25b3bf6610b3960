import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J11: the loading and briefing after the launch, and the reload of a restart. */
public class LoadingTest {
    @Test
    public void loadsStepByStepWaitsForFiveAndARestartReloads() throws Exception {
        GameDriver.startToMainMenu();
        GameDriver.choose(2);
        GameDriver.waitFor(() -> GameDriver.state() == 60, 10000);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(() -> GameDriver.state() == 70, 5000);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(() -> GameDriver.state() == 80, 5000);
        Object[] sheets = (Object[]) GameDriver.get("sprites");
        assertNull(sheets[3]);

        // The steps advance a few per tick, not all at once.
        int steps = 0;
        int last = -1;
        while (GameDriver.getInt("loadStep") <= GameDriver.getInt("lastLoadStep")) {
            int step = GameDriver.getInt("loadStep");
            if (step != last) {
                steps++;
                last = step;
            }
            Thread.sleep(20);
        }
        assertTrue(steps > 20);
        assertNotNull(sheets[3]);
        assertNotNull(GameDriver.get("tileImages"));
        assertEquals(1, Flight.entities(0).size());

        // The briefing stays up until 5; select does not start the stage.
        Thread.sleep(500);
        Flight.frame();
        GameDriver.press(GameDriver.SELECT);
        assertEquals(80, GameDriver.state());
        GameDriver.press('5');
        Flight.closeRadioCall();
        int startY = GameDriver.getInt("cameraY");
        GameDriver.waitFor(() -> GameDriver.getInt("cameraY") < startY, 5000);

        // Restart from the pause menu reloads the stage from its start, even one whose boss has
        // just gone down (the end countdown running) and with the stage clock back at 0.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(() -> GameDriver.state() == 50 && GameDriver.menu() == 9, 5000);
        GameDriver.set("endCountdown", 30);
        GameDriver.choose(3);
        GameDriver.waitFor(() -> GameDriver.menu() == 10, 5000);
        GameDriver.choose(2);
        GameDriver.waitFor(() -> GameDriver.state() == 85, 5000);
        GameDriver.waitFor(() -> GameDriver.state() == 56, 15000);
        assertEquals(startY, GameDriver.getInt("cameraY"), 16 << 10);
        assertEquals(Flight.readInt("PlayerEntity.maxHealth"), Flight.readInt("PlayerEntity.health"));
        assertEquals(0, GameDriver.getInt("endCountdown"));
        assertTrue(GameDriver.getInt("tickCount") < 30);
    }
}
