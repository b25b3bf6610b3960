import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J10: the hangar between the stage map and the loading. */
public class HangarTest {
    @Test
    public void buyWithinRankUpgradeToThreeAndLaunchWithThePlanesStats() throws Exception {
        GameDriver.startToMainMenu();
        // A profile with credits and one rank (5 medals) from earlier missions.
        GameDriver.set("credits", 12000);
        GameDriver.set("totalMedals", 5);
        Flight.toHangar();

        Flight.frame();
        // The fourth plane needs two ranks: no buy label, and select buys nothing.
        Flight.turn(GameDriver.RIGHT);
        Flight.turn(GameDriver.RIGHT);
        Flight.turn(GameDriver.RIGHT);
        assertEquals(3, GameDriver.getInt("selectedAircraft"));
        assertEquals(9, GameDriver.getInt("leftSoftKey"));
        GameDriver.press(GameDriver.SELECT);
        assertEquals(0, Flight.level(3));
        assertEquals(12000, GameDriver.getInt("credits"));

        // The third plane needs one rank and costs 2000.
        Flight.turn(GameDriver.LEFT);
        assertEquals(17, GameDriver.getInt("leftSoftKey"));
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(() -> Flight.level(2) == 1, 5000);
        assertEquals(10000, GameDriver.getInt("credits"));

        // The upgrade row: 3000 to level 2 and 6000 to level 3, then the row is gone.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.waitFor(() -> GameDriver.getInt("leftSoftKey") == 16, 5000);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(() -> Flight.level(2) == 2, 5000);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(() -> Flight.level(2) == 3, 5000);
        assertEquals(1000, GameDriver.getInt("credits"));
        assertEquals(0, GameDriver.getInt("hangarRow"));
        assertEquals(15, GameDriver.getInt("leftSoftKey"));

        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(() -> GameDriver.state() == 80, 5000);
        short[] stats = ((short[][][]) GameDriver.get("aircraftStats"))[2][2];
        assertEquals(stats[0] << 10, Flight.readInt("PlayerEntity.maxTurnSpeed"));
        assertEquals(stats[3] + 20, Flight.readInt("PlayerEntity.maxHealth"));
        assertEquals(stats[4], Flight.readInt("PlayerEntity.fireRateLevel"));
        GameDriver.waitFor(() -> GameDriver.getInt("loadStep") > GameDriver.getInt("lastLoadStep"), 20000);
        GameDriver.press('5');
        GameDriver.waitFor(() -> GameDriver.state() == 90 || GameDriver.state() == 56, 5000);
        int sheet = ((int[]) Flight.read("PlayerEntity.aircraftSheets"))[2];
        assertEquals(sheet, Flight.readInt("player.spriteId"));
        assertEquals(stats[3] + 20, Flight.readInt("PlayerEntity.health"));
    }
}
