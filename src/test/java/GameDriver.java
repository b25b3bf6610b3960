import java.io.File;
import java.io.FileWriter;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the real MIDlet in MicroEmulator's headless host in this JVM (a 240x320 device, RMS in
 * memory, the game's classes loaded by MicroEmulator's MIDlet class loader from target/classes),
 * presses keys on the Game canvas as a player would and reads the game's static state.
 */
final class GameDriver {
    static final int SELECT = -5, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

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
        org.microemu.app.Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclasspath", "target/classes",
            "--propertiesjad", jad.getPath(), "acecombat"});
        waitFor(() -> get("instance") != null, 10000);
    }

    /** Starts the MIDlet again in the same host, on the same record store, once the last one has ended. */
    static void restart() throws Exception {
        Field instance = org.microemu.app.Common.class.getDeclaredField("instance");
        instance.setAccessible(true);
        ended = midlet;
        midlet = null;
        ((org.microemu.app.Common) instance.get(null)).initMIDlet(true);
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
        Thread.sleep(300);
    }

    /** Moves the cursor of the menu page on screen down to the given row and selects it. */
    static void choose(int row) throws Exception {
        while (getInt("menuCursor") != row) {
            int before = getInt("menuCursor");
            press(before < row ? DOWN : UP);
            waitFor(() -> getInt("menuCursor") != before, 5000);
        }
        press(SELECT);
    }

    /** The game's MIDlet last started; it stays readable after it has ended. */
    private static MIDlet midlet;
    private static MIDlet ended;

    static MIDlet midlet() {
        MIDlet current = org.microemu.MIDletBridge.getCurrentMIDlet();
        if (midlet == null && current != null && current.getClass().getName().equals("acecombat")
                && !current.equals(ended)) {
            midlet = current;
        }
        return midlet;
    }

    /** The class Game of the MIDlet. */
    static Class<?> gameClass() throws ClassNotFoundException {
        return midlet().getClass().getClassLoader().loadClass("Game");
    }

    static Object get(String field) {
        try {
            Field f = gameClass().getDeclaredField(field);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(String field, Object value) {
        try {
            Field f = gameClass().getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls a static Game method by name; the arguments must match its parameter types exactly. */
    static Object call(String method, Object... args) throws Exception {
        for (Method m : gameClass().getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return invoke(m, null, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /**
     * Calls through a method handle: core reflection would define its generated accessors in the
     * MIDlet's class loader, which cannot load them.
     */
    static Object invoke(Method m, Object target, Object... args) throws Exception {
        MethodHandle handle = MethodHandles.lookup().unreflect(m);
        if (target != null) {
            handle = handle.bindTo(target);
        }
        try {
            return handle.invokeWithArguments(args);
        } catch (Exception | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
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

    static Canvas game() {
        return (Canvas) get("instance");
    }

    /**
     * Holds a key for 150 ms, as a player's press, and on until the game loop has taken it (a pass
     * busy opening a player or loading takes it when it ends; a key let go before that is lost),
     * then lets the loop see the release.
     */
    static void press(int keyCode) throws Exception {
        Canvas canvas = game();
        invoke(canvas.getClass().getMethod("keyPressed", int.class), canvas, keyCode);
        Thread.sleep(150);
        waitFor(() -> (Long) get("pendingPresses") == 0 || (getInt("runFlags") & 1) == 0, 10000);
        invoke(canvas.getClass().getMethod("keyReleased", int.class), canvas, keyCode);
        Thread.sleep(150);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** A condition on a MIDlet that is not there yet does not hold. */
    private static boolean holds(Condition condition) throws Exception {
        try {
            return midlet() != null && condition.holds();
        } catch (IllegalStateException | NullPointerException e) {
            return false;
        }
    }

    static void waitFor(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!holds(condition)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; state " + get("screenId") + ", menu " + get("menuPage"));
            }
            Thread.sleep(20);
        }
    }
}
