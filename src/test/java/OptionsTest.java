/*
 * Drives the Options page, menu 3, reached from the main menu, through its sound, vibration and
 * reset rows and checks the game's fields after each key. Right steps soundOption from 0 to 1 to 2
 * and back to 0, with soundTextId and currentTrackId following it. Vibration is checked by
 * swapping the emulator's Device for a reflective proxy that records the vibrate duration and
 * forwards every call to the real device. Reset seeds progress fields, confirms with Yes and
 * expects the fresh-profile values.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

public class OptionsTest {
    @Test
    public void soundVibrationAndResetWorkFromTheOptionsPage() throws Exception {
        GameDriver.startToMainMenu();
        GameDriver.choose(5);
        GameDriver.waitFor(() -> GameDriver.menu() == 3, 5000);

        // Sound: Off, then Music (the option text follows, and music track a5 is opened), SFX.
        assertEquals(0, GameDriver.getInt("soundOption"));
        assertEquals(86, GameDriver.getInt("soundTextId"));
        GameDriver.press(GameDriver.RIGHT);
        // The player field is waited on as well as the option, so the track assertion below runs
        // only after a player exists.
        GameDriver.waitFor(() -> GameDriver.getInt("soundOption") == 1 && GameDriver.get("musicPlayer") != null, 5000);
        assertEquals(87, GameDriver.getInt("soundTextId"));
        assertEquals(32773, GameDriver.getInt("currentTrackId"));
        GameDriver.press(GameDriver.RIGHT);
        // The wait is on the track id rather than the option, since the track changing is what
        // shows the second step took effect.
        GameDriver.waitFor(() -> GameDriver.getInt("currentTrackId") == 8209, 5000);
        assertEquals(2, GameDriver.getInt("soundOption"));
        assertEquals(88, GameDriver.getInt("soundTextId"));
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.waitFor(() -> GameDriver.getInt("soundOption") == 0, 5000);

        // Vibration toggles on, with a test buzz through Display.vibrate, and off again.
        Device device = DeviceFactory.getDevice();
        // A one-element array lets the lambda write the duration, as a captured local must stay
        // effectively final.
        int[] buzz = {0};
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {Device.class},
            (proxy, method, args) -> {
                if (method.getName().equals("vibrate")) {
                    buzz[0] = (Integer) args[0];
                }
                // Every call, vibrate included, still reaches the real device, so the emulator
                // keeps working while the proxy only observes.
                return method.invoke(device, args);
            }));
        GameDriver.press(GameDriver.DOWN);
        GameDriver.waitFor(() -> GameDriver.getInt("menuCursor") == 3, 5000);
        GameDriver.press(GameDriver.SELECT);
        // Both conditions must hold, so the proxy is removed only after it has recorded a nonzero
        // duration.
        GameDriver.waitFor(() -> GameDriver.get("vibrationOn") == Boolean.TRUE && buzz[0] != 0, 5000);
        // Restoring before the assertion keeps a failing check from leaving the proxy installed
        // for later code.
        DeviceFactory.setDevice(device);
        assertEquals(500, buzz[0]);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.waitFor(() -> GameDriver.get("vibrationOn") == Boolean.FALSE, 5000);

        // Reset progress: No is preselected; Yes clears the progress and returns to Options.
        GameDriver.set("credits", 999);
        // The cast makes the boxed value a Byte rather than an Integer.
        GameDriver.set("rankLevel", (byte) 2);
        ((byte[]) GameDriver.get("upgradeLevels"))[4] = 3;
        ((short[]) GameDriver.get("bestStageScores"))[2] = 3;
        GameDriver.choose(5);
        GameDriver.waitFor(() -> GameDriver.menu() == 15, 5000);
        // Cursor 3 is the No row, preselected; choose(2) then picks Yes.
        assertEquals(3, GameDriver.getInt("menuCursor"));
        GameDriver.choose(2);
        GameDriver.waitFor(() -> GameDriver.menu() == 3, 5000);
        assertEquals(0, GameDriver.getInt("credits"));
        assertEquals(0, GameDriver.getInt("rankLevel"));
        assertArrayEquals(new byte[] {1, 1, 0, 0, 0, 0, 0}, (byte[]) GameDriver.get("upgradeLevels"));
        assertEquals(0, ((short[]) GameDriver.get("bestStageScores"))[2]);
    }
}
