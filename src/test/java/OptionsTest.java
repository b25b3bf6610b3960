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
        assertEquals(1, GameDriver.getInt("soundOption"));
        assertEquals(87, GameDriver.getInt("soundTextId"));
        assertEquals(32773, GameDriver.getInt("currentId"));
        GameDriver.waitFor(() -> GameDriver.get("musicPlayer") != null, 3000);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(2, GameDriver.getInt("soundOption"));
        assertEquals(88, GameDriver.getInt("soundTextId"));
        assertEquals(8209, GameDriver.getInt("currentId"));
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(0, GameDriver.getInt("soundOption"));

        // Vibration toggles on, with a test buzz through Display.vibrate, and off again.
        Device device = DeviceFactory.getDevice();
        int[] buzz = {0};
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {Device.class},
            (proxy, method, args) -> {
                if (method.getName().equals("vibrate")) {
                    buzz[0] = (Integer) args[0];
                }
                return method.invoke(device, args);
            }));
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.SELECT);
        DeviceFactory.setDevice(device);
        assertEquals(Boolean.TRUE, GameDriver.get("flagZ"));
        assertEquals(500, buzz[0]);
        GameDriver.press(GameDriver.LEFT);
        assertEquals(Boolean.FALSE, GameDriver.get("flagZ"));

        // Reset progress: No is preselected; Yes clears the progress and returns to Options.
        GameDriver.set("credits", 999);
        GameDriver.set("rankLevel", (byte) 2);
        ((byte[]) GameDriver.get("upgradeLevels"))[4] = 3;
        ((short[]) GameDriver.get("bestStageScores"))[2] = 3;
        GameDriver.choose(5);
        GameDriver.waitFor(() -> GameDriver.menu() == 15, 5000);
        assertEquals(3, GameDriver.getInt("counterBl"));
        GameDriver.choose(2);
        GameDriver.waitFor(() -> GameDriver.menu() == 3, 5000);
        assertEquals(0, GameDriver.getInt("credits"));
        assertEquals(0, GameDriver.getInt("rankLevel"));
        assertArrayEquals(new byte[] {1, 1, 0, 0, 0, 0, 0}, (byte[]) GameDriver.get("upgradeLevels"));
        assertEquals(0, ((short[]) GameDriver.get("bestStageScores"))[2]);
    }
}
