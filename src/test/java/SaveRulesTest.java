import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The save record's layout, the defaults of a fresh store and a write that fails. */
public class SaveRulesTest {
    private static void saveByChoosingTheLanguage() throws Exception {
        GameDriver.choose(5);
        GameDriver.waitFor(() -> GameDriver.menu() == 3, 5000);
        GameDriver.choose(4);
        GameDriver.waitFor(() -> GameDriver.menu() == 0, 5000);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(() -> GameDriver.menu() == 3 || GameDriver.getInt("saveErrorState") != 0, 5000);
    }

    private static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("ProjectNameRMS", false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    @Test
    public void recordLayoutFreshDefaultsAndFailedWrite() throws Exception {
        GameDriver.startToMainMenu();
        // A fresh store gets the default profile: the first two planes owned, nothing earned.
        assertArrayEquals(new byte[] {1, 1, 0, 0, 0, 0, 0}, (byte[]) GameDriver.get("upgradeLevels"));
        assertEquals(0, GameDriver.getInt("credits"));
        assertEquals(1, GameDriver.getInt("lastUnlockedStage"));

        GameDriver.set("credits", 70000);
        GameDriver.set("totalVehicleKills", 11);
        GameDriver.set("totalBonus", 99);
        GameDriver.set("rankLevel", (byte) 4);
        GameDriver.set("allCleared", true);
        ((byte[]) GameDriver.get("stageClearFlags"))[6] = 1;
        System.arraycopy(new byte[] {1, 1, 2, 3, 0, 1, 0}, 0, GameDriver.get("upgradeLevels"), 0, 7);
        ((short[]) GameDriver.get("bestStageScores"))[3] = 2;
        saveByChoosingTheLanguage();
        byte[] record = record();
        assertEquals(72, record.length);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        assertEquals(0, in.readByte());                            // sound off
        assertEquals(0, in.readByte());                            // vibration off
        assertEquals(0, in.readByte());                            // language 0
        assertEquals(70000, in.readInt());
        in.readInt();
        assertEquals(11, in.readInt());                            // statistic 2
        in.skipBytes(28);
        assertEquals(99, in.readInt());                            // statistic 10
        assertEquals(4, in.readByte());                            // rank
        in.skipBytes(6);
        assertEquals(1, in.readByte());                            // seventh stage flag
        assertEquals(1, in.readInt());                             // highest open stage
        in.readInt();
        in.readByte();
        assertEquals(1, in.readByte());                            // campaign cleared
        in.readByte();
        assertEquals(1 | 1 << 2 | 2 << 4 | 3 << 6, in.readByte() & 255);  // plane levels, 2 bits each
        assertEquals(1 << 2, in.readByte());
        assertEquals(2 << 6, in.readInt());                        // medals, 2 bits per stage

        // With record 1 gone the next write fails: the error screen shows until OK, and storage
        // stays off, so the record is never written again.
        RecordStore store = RecordStore.openRecordStore("ProjectNameRMS", false);
        store.deleteRecord(1);
        store.closeRecordStore();
        GameDriver.press(GameDriver.RIGHT_SOFT);
        saveByChoosingTheLanguage();
        GameDriver.waitFor(() -> GameDriver.getInt("saveErrorState") == 2, 5000);
        GameDriver.press('5');
        GameDriver.waitFor(() -> GameDriver.getInt("saveErrorState") == 0, 5000);
        assertEquals(Boolean.TRUE, GameDriver.get("storageDisabled"));
    }
}
