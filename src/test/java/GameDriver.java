import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

/**
 * Starts the real MIDlet in MicroEmulator's headless host in this JVM (RMS in memory, the game's
 * classes from the test class path), presses keys on the Game canvas as a player would and reads
 * the game's static state.
 */
final class GameDriver {
    static final int SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    /** Starts the MIDlet with target/acecombat.jad plus the given descriptor lines. */
    static void start(String... extraJadLines) throws Exception {
        File jad = File.createTempFile("acecombat", ".jad");
        jad.deleteOnExit();
        StringBuilder text = new StringBuilder(new String(Files.readAllBytes(new File("target/acecombat.jad").toPath()), "UTF-8"));
        for (String line : extraJadLines) {
            text.append(line).append('\n');
        }
        try (FileWriter out = new FileWriter(jad)) {
            out.write(text.toString());
        }
        org.microemu.app.Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclassloader", "system", "--propertiesjad", jad.getPath(), "acecombat"});
        waitFor(() -> get("instance") != null, 10000);
    }

    /** Starts the MIDlet and answers the first-run language and sound pages with select. */
    static void startToMainMenu(String... extraJadLines) throws Exception {
        start(extraJadLines);
        waitFor(() -> state() == 50 && menu() == 0, 20000);
        press(SELECT);
        waitFor(() -> menu() == 1, 5000);
        press(SELECT);
        waitFor(() -> state() == 50 && menu() == 2, 30000);
    }

    static Object get(String field) {
        try {
            Field f = Class.forName("Game").getDeclaredField(field);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(String field, Object value) {
        try {
            Field f = Class.forName("Game").getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Object call(String method) throws Exception {
        Method m = Class.forName("Game").getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(null);
    }

    static int getInt(String field) {
        return ((Number) get(field)).intValue();
    }

    static int state() {
        return getInt("screenId");
    }

    static int menu() {
        return getInt("menuPage");
    }

    static Game game() {
        return (Game) get("instance");
    }

    /** Holds a key for 150 ms, as a player's press, then lets the loop see the release. */
    static void press(int keyCode) throws InterruptedException {
        game().keyPressed(keyCode);
        Thread.sleep(150);
        game().keyReleased(keyCode);
        Thread.sleep(150);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; state " + get("screenId") + ", menu " + get("menuPage"));
            }
            Thread.sleep(20);
        }
    }
}
