/*
 * Calls the host's lifecycle methods on the running MIDlet. After music is switched on from menu
 * page 3, pauseApp suspends the game until 5 is pressed and the same track resumes. destroyApp
 * then stops the game, and the credits set just before are read back from the first record of the
 * record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class LifecycleTest {
    @Test
    public void hostPauseResumeAndDestroy() throws Exception {
        GameDriver.startToMainMenu();
        GameDriver.choose(5);
        GameDriver.waitFor(() -> GameDriver.menu() == 3, 5000);
        GameDriver.press(GameDriver.RIGHT);                        // music on: track 32773
        GameDriver.waitFor(() -> GameDriver.getInt("currentTrackId") == 32773 && GameDriver.get("musicPlayer") != null, 5000);

        // Called directly on the MIDlet, as the host would call it. The pause shows as bit 2 of
        // runFlags.
        GameDriver.midlet().getClass().getMethod("pauseApp").invoke(GameDriver.midlet());
        assertEquals(2, GameDriver.getInt("runFlags") & 2);
        assertEquals(Boolean.TRUE, GameDriver.get("suspended"));
        GameDriver.press(GameDriver.SELECT);                       // only 5 resumes
        assertEquals(2, GameDriver.getInt("runFlags") & 2);
        GameDriver.press('5');
        GameDriver.waitFor(() -> (GameDriver.getInt("runFlags") & 2) == 0, 5000);
        assertEquals(32773, GameDriver.getInt("currentTrackId"));       // the queued music again

        GameDriver.set("credits", 4321);
        GameDriver.midlet().getClass().getMethod("destroyApp", boolean.class).invoke(GameDriver.midlet(), true);
        assertEquals(0, GameDriver.getInt("runFlags"));
        // Opening without create makes this throw if destroyApp saved no store.
        RecordStore store = RecordStore.openRecordStore("ProjectNameRMS", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        assertTrue(record.length > 7);
        // Bytes 3 to 6 hold the credits high byte first. For example, 4321 is 0x10E1, so the bytes
        // are 0, 0, 0x10, 0xE1.
        assertEquals(4321, (record[3] & 255) << 24 | (record[4] & 255) << 16 | (record[5] & 255) << 8 | record[6] & 255);
    }
}
