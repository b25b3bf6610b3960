import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The hangar's prices and rank limits, and the fixed plane of the last stage. */
public class HangarRulesTest {
    @Test
    public void pricesRefuseShortCreditsAndStageNineFliesItsOwnPlaneAtHalfStats() throws Exception {
        GameDriver.startToMainMenu();
        GameDriver.set("credits", 1999);
        GameDriver.set("totalMedals", 5);
        Flight.toHangar();

        // Rank is enough for the third plane, but 1999 is one short of its 2000.
        Flight.turn(GameDriver.RIGHT);
        Flight.turn(GameDriver.RIGHT);
        assertEquals(9, GameDriver.getInt("leftSoftKey"));
        GameDriver.press(GameDriver.SELECT);
        assertEquals(0, Flight.level(2));
        assertEquals(1999, GameDriver.getInt("credits"));

        // The second plane's first upgrade costs 2000 too: refused, then bought at 2000.
        Flight.turn(GameDriver.LEFT);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(1, GameDriver.getInt("hangarRow"));
        assertEquals(9, GameDriver.getInt("leftSoftKey"));
        GameDriver.press(GameDriver.SELECT);
        assertEquals(1, Flight.level(1));
        GameDriver.set("credits", 2000);
        Thread.sleep(150);
        assertEquals(16, GameDriver.getInt("leftSoftKey"));
        GameDriver.press(GameDriver.SELECT);
        assertEquals(2, Flight.level(1));
        assertEquals(0, GameDriver.getInt("credits"));

        // Stage 9 offers one fixed plane: the carousel does not turn, and launch halves its
        // level-3 speeds.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(() -> GameDriver.state() == 60, 5000);
        GameDriver.set("lastUnlockedStage", 9);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.LEFT);
        assertEquals(9, GameDriver.getInt("highlightedStage"));
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(() -> GameDriver.state() == 70, 5000);
        int shown = GameDriver.getInt("selectedAircraft");
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(shown, GameDriver.getInt("selectedAircraft"));
        assertEquals(15, GameDriver.getInt("leftSoftKey"));
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(() -> GameDriver.state() == 80, 5000);
        short[] stats = ((short[][][]) GameDriver.get("aircraftStats"))[6][2];
        assertEquals((stats[0] << 10) / 2, Flight.readInt("PlayerEntity.maxTurnSpeed"));
        assertEquals(stats[3] + 20, Flight.readInt("PlayerEntity.maxHealth"));
        assertEquals(4, ((short[]) GameDriver.get("typeSetSlots"))[0]);
    }
}
