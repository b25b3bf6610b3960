import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J12: flying a stage. */
public class FlightTest {
    /** Mean x of the white pixels of the radar (the player's marker) in a frame. */
    private static double radarMarkerX(int[] frame) {
        double sum = 0;
        int n = 0;
        for (int y = 200; y < 300; y++) {
            for (int x = 6; x < 70; x++) {
                if ((frame[y * 240 + x] & 0xFFFFFF) == 0xFFFFFF) {
                    sum += x;
                    n++;
                }
            }
        }
        return sum / n;
    }

    private static boolean differ(int[] a, int[] b, int x0, int y0, int x1, int y1) {
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                if (a[y * 240 + x] != b[y * 240 + x]) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void scrollsMovesFiresHitsCallsFlankersJamsAndTheHudFollows() throws Exception {
        GameDriver.startToMainMenu();
        Flight.launch(1);
        Flight.closeRadioCall();
        int cameraY = GameDriver.getInt("cameraY");
        int x = Flight.readInt("player.posX");
        int[] before = Flight.frame();
        Object enemy = Flight.entities(50).get(0);
        int enemyY = Flight.intOf(enemy, "posY");
        // The plane and the ground under it are on screen, not covered by the (clear) overlay.
        int px = x - GameDriver.getInt("cameraX") >> 10;
        int py = Flight.readInt("player.posY") - cameraY >> 10;
        assertTrue((before[py * 240 + px] & 0xFFFFFF) != 0);
        assertTrue((before[100 * 240 + 120] & 0xFFFFFF) != 0);

        // The arrows move the plane and bank it while held.
        Flight.hold(GameDriver.LEFT);
        Thread.sleep(400);
        GameDriver.waitFor(() -> Flight.paramsOf(Flight.read("player"))[0] == -1, 5000);
        Flight.release(GameDriver.LEFT);
        assertTrue(Flight.readInt("player.posX") < x);
        assertTrue(radarMarkerX(Flight.frame()) < radarMarkerX(before));
        Flight.hold(GameDriver.RIGHT);
        Thread.sleep(400);
        GameDriver.waitFor(() -> Flight.paramsOf(Flight.read("player"))[0] == 1, 5000);
        Flight.release(GameDriver.RIGHT);
        assertTrue(GameDriver.getInt("cameraY") < cameraY);
        assertTrue(Flight.intOf(enemy, "posY") > enemyY);

        // Select launches missiles; they hit: the target dies, the score rises on the HUD, and
        // the missile turns into an explosion. The enemies fire missiles of their own.
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(() -> {
            boolean launched = false;
            for (Object missile : Flight.entities(70)) {
                launched |= Flight.paramsOf(missile)[1] == 0;
            }
            return launched;
        }, 5000);
        boolean exploded = false;
        boolean enemyFired = false;
        long end = System.currentTimeMillis() + 20000;
        while ((Flight.readInt("PlayerEntity.bonus") == 0 || !exploded || !enemyFired) && System.currentTimeMillis() < end) {
            for (Object missile : Flight.entities(70)) {
                exploded |= Flight.intOf(missile, "spriteId") == 40;
                enemyFired |= Flight.paramsOf(missile)[1] == 4;
            }
            if (((int[]) Flight.read("PlayerEntity.cooldowns"))[0] == 0) {
                GameDriver.press(GameDriver.SELECT);
            }
            Thread.sleep(50);
        }
        assertTrue(Flight.readInt("PlayerEntity.bonus") > 0);
        assertTrue(exploded);
        assertTrue(enemyFired);
        GameDriver.waitFor(() -> GameDriver.getInt("popupCount") > 0, 3000);
        assertTrue(differ(before, Flight.frame(), 100, 0, 140, 12));
        // An arrow still held keeps the plane banked while another key is pressed and let go.
        Flight.hold(GameDriver.LEFT);
        GameDriver.waitFor(() -> Flight.paramsOf(Flight.read("player"))[0] == -1, 5000);
        GameDriver.press(GameDriver.SELECT);
        int tick = GameDriver.getInt("tickCount");
        GameDriver.waitFor(() -> GameDriver.getInt("tickCount") > tick + 20, 5000);
        assertEquals(-1, Flight.paramsOf(Flight.read("player"))[0]);
        Flight.release(GameDriver.LEFT);

        // 7 calls the two flankers in; 1 sets off the jamming spark and its recharge.
        assertEquals(8, Flight.paramsOf(Flight.read("Sprite2.leftFlanker"))[0]);
        GameDriver.press('7');
        GameDriver.waitFor(() -> Flight.paramsOf(Flight.read("Sprite2.leftFlanker"))[0] != 8, 5000);
        assertFalse(Flight.paramsOf(Flight.read("Sprite2.rightFlanker"))[0] == 8);
        assertTrue(Flight.readInt("PlayerEntity.specialCooldown") > 700);
        GameDriver.press('1');
        GameDriver.waitFor(() -> Flight.entities(15).size() == 1, 5000);
        assertTrue(Flight.readInt("PlayerEntity.launchTimer") > 60);
        assertTrue((Boolean) Flight.read("Sprite2.jammingActive"));
    }
}
