/*
 * Sets options and progress, leaves through Exit and Yes so the profile is written, then restarts
 * and checks each value is read back. The restart skips the language page, landing on menu 1,
 * because a saved language now exists.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveLoadTest {
    @Test
    public void progressWrittenOnExitIsReadBackOnTheNextStart() throws Exception {
        GameDriver.startToMainMenu();
        // Credits start at 0 here, so the 12345 seen after the restart can only come from the
        // saved record.
        assertEquals(0, GameDriver.getInt("credits"));
        GameDriver.choose(5);                                      // Options
        GameDriver.waitFor(() -> GameDriver.menu() == 3, 5000);
        GameDriver.press(GameDriver.RIGHT);                        // sound: music
        GameDriver.waitFor(() -> GameDriver.getInt("soundOption") == 1 && GameDriver.get("musicPlayer") != null, 5000);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.waitFor(() -> GameDriver.getInt("menuCursor") == 3, 5000);
        GameDriver.press(GameDriver.RIGHT);                        // vibration on
        GameDriver.waitFor(() -> GameDriver.get("vibrationOn") == Boolean.TRUE, 5000);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(() -> GameDriver.menu() == 2, 5000);
        // What a campaign would have earned.
        GameDriver.set("credits", 12345);
        GameDriver.set("totalMissileKills", 7);
        GameDriver.set("rankLevel", (byte) 3);
        GameDriver.set("lastUnlockedStage", 5);
        ((byte[]) GameDriver.get("stageClearFlags"))[2] = 1;
        ((byte[]) GameDriver.get("upgradeLevels"))[3] = 2;
        ((short[]) GameDriver.get("bestStageScores"))[1] = 3;
        GameDriver.choose(7);                                      // Exit, then Yes
        GameDriver.waitFor(() -> GameDriver.menu() == 7, 5000);
        GameDriver.choose(2);
        // The run has ended once runFlags reaches 0; restarting earlier could race the exit.
        GameDriver.waitFor(() -> GameDriver.getInt("runFlags") == 0, 5000);

        GameDriver.restart();
        // The language is known now, so the start goes straight to the sound page.
        GameDriver.waitFor(() -> GameDriver.state() == 50 && GameDriver.menu() == 1, 20000);
        // Both options were set through the Options page before the exit, not by writing fields.
        assertEquals(1, GameDriver.getInt("soundOption"));
        assertEquals(Boolean.TRUE, GameDriver.get("vibrationOn"));
        // The language was never changed, so the saved value is the default 0.
        assertEquals(0, GameDriver.getInt("selectedLanguage"));
        assertEquals(12345, GameDriver.getInt("credits"));
        assertEquals(7, GameDriver.getInt("totalMissileKills"));
        assertEquals(3, GameDriver.getInt("rankLevel"));
        assertEquals(5, GameDriver.getInt("lastUnlockedStage"));
        // The whole array is compared, so the flags left at 0 must also come back as 0.
        assertArrayEquals(new byte[] {0, 0, 1, 0, 0, 0, 0}, (byte[]) GameDriver.get("stageClearFlags"));
        assertEquals(2, ((byte[]) GameDriver.get("upgradeLevels"))[3]);
        assertEquals(3, ((short[]) GameDriver.get("bestStageScores"))[1]);
        // Plane 0's level was never written by the test, so a value above 0 shows untouched
        // entries keep their loaded level.
        assertTrue(((byte[]) GameDriver.get("upgradeLevels"))[0] > 0);
    }
}
