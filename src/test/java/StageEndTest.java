import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** J15: the stage's end, its results, tally and rank-up, and the saved progress. */
public class StageEndTest {
    /** Fires whenever a missile is ready until the stage's end message opens. */
    static void flyToTheEnd() throws Exception {
        GameDriver.waitFor(() -> {
            if (GameDriver.state() == 90 && ((int[]) Flight.read("PlayerEntity.cooldowns"))[0] == 0) {
                GameDriver.press(GameDriver.SELECT);
            }
            return GameDriver.state() == 56;
        }, 60000);
    }

    @Test
    public void bossDownFlightOutResultsTallyRankUpAndSave() throws Exception {
        GameDriver.startToMainMenu();
        // A profile one medal short of the first rank.
        short[] best = (short[]) GameDriver.get("bestStageScores");
        best[5] = 3;
        best[6] = 1;
        GameDriver.set("totalMedals", 4);
        Flight.launch(1);
        Flight.closeRadioCall();

        // The boss's wreck ends the stage: a message, then the plane flies out over the top.
        flyToTheEnd();
        Flight.turnPagesToPlay();
        GameDriver.waitFor(() -> (Boolean) Flight.read("PlayerEntity.isAi"), 3000);
        GameDriver.waitFor(() -> GameDriver.state() == 104, 30000);
        Flight.frame();

        // One medal for the clear, which makes the first rank; the bonus goes to the credits,
        // the next stage opens, and all of it is saved.
        int bonus = Flight.readInt("PlayerEntity.bonus");
        assertTrue(bonus >= 2000);
        assertEquals(bonus, GameDriver.getInt("credits"));
        assertEquals(1, best[1]);
        assertEquals(5, GameDriver.getInt("totalMedals"));
        assertEquals(2, GameDriver.getInt("lastUnlockedStage"));
        RecordStore store = RecordStore.openRecordStore("ProjectNameRMS", false);
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        record.skipBytes(3);
        assertEquals(bonus, record.readInt());

        GameDriver.press('0');
        GameDriver.waitFor(() -> GameDriver.state() == 105, 5000);
        Flight.frame();
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(() -> GameDriver.state() == 104, 5000);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(() -> GameDriver.state() == 106, 5000);
        Flight.frame();
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(() -> GameDriver.state() == 60, 10000);
        assertEquals(2, GameDriver.getInt("highlightedStage"));
    }
}
