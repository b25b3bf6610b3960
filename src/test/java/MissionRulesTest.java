import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Mission scoring and unlocks: checkMissionObjectives with the counters a stage leaves, and where
 * the results lead on.
 */
public class MissionRulesTest {
    /** The counters of a fresh stage, as resetGame leaves them, with the given bonus. */
    private static void newStage(int stage, int bonus) throws Exception {
        GameDriver.set("stage", stage);
        for (String counter : new String[] {"stageAirKills", "stageMarkedAirKills", "stageVehicleKills", "stageTurretKills", "stageLargeTargetKills", "stageMissileKills", "stageBombKills", "stageBeamKills", "stageGunKills"}) {
            GameDriver.set(counter, 0);
        }
        GameDriver.set("primaryObjectiveMet", false);
        GameDriver.set("secondaryObjectiveMet", false);
        Flight.write("PlayerEntity.bonus", bonus);
    }

    private static void finish(int results) throws Exception {
        GameDriver.call("checkMissionObjectives");
        GameDriver.waitFor(() -> GameDriver.state() == results, 10000);
    }

    @Test
    public void medalsPerObjectiveBestKeptRankEverFiveCreditsStagesAndTheEnding() throws Exception {
        GameDriver.startToMainMenu();
        short[] best = (short[]) GameDriver.get("bestStageScores");

        // Stage 0 shows no results and adds nothing to the lifetime records.
        newStage(0, 300);
        finish(60);
        assertTrue((Boolean) GameDriver.get("firstStageCleared"));
        assertEquals(0, GameDriver.getInt("stagesCompleted"));
        assertEquals(300, GameDriver.getInt("credits"));

        // Stage 1 with both objectives: three medals, the kills counted for life, stage 2 open.
        newStage(1, 500);
        GameDriver.set("stageAirKills", 15);
        GameDriver.set("stageTurretKills", 6);
        finish(104);
        assertEquals(3, best[1]);
        assertEquals(3, GameDriver.getInt("totalMedals"));
        assertFalse((Boolean) GameDriver.get("medalUnlocked"));
        assertEquals(800, GameDriver.getInt("credits"));
        assertEquals(15, GameDriver.getInt("totalAirKills"));
        assertEquals(1, GameDriver.getInt("stagesCompleted"));
        assertEquals(2, GameDriver.getInt("lastUnlockedStage"));
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(() -> GameDriver.state() == 60, 10000);

        // A worse result keeps the best; the fifth medal (stage 2's first objective) is a rank.
        newStage(1, 0);
        finish(104);
        assertEquals(3, best[1]);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(() -> GameDriver.state() == 60, 10000);
        newStage(2, 0);
        GameDriver.set("stageMissileKills", 12);
        finish(104);
        assertEquals(2, best[2]);
        assertEquals(5, GameDriver.getInt("totalMedals"));
        assertTrue((Boolean) GameDriver.get("medalUnlocked"));
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(() -> GameDriver.state() == 106, 5000);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(() -> GameDriver.state() == 60, 10000);

        // The last stage clears the campaign: its results lead to the ending, which scrolls,
        // and then to the records.
        newStage(9, 0);
        finish(104);
        assertTrue((Boolean) GameDriver.get("allCleared"));
        assertEquals(9, GameDriver.getInt("lastUnlockedStage"));
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(() -> GameDriver.state() == 107, 5000);
        Flight.frame();
        GameDriver.press(GameDriver.DOWN);
        assertEquals(1, GameDriver.getInt("scrollPos"));
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(() -> GameDriver.state() == 52, 10000);
        assertTrue((Boolean) GameDriver.get("endingSeen"));
    }
}
