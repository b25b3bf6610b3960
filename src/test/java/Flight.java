import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Helpers for the mission jobs on top of GameDriver: reading the state of the game's other
 * classes, holding keys, flying from the main menu into a stage, and painting a frame.
 */
final class Flight {
    /** The class of the MIDlet's loader with the given name (Game, PlayerEntity, Sprite2, Unit). */
    static Class<?> type(String name) throws ClassNotFoundException {
        return GameDriver.midlet().getClass().getClassLoader().loadClass(name);
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(c.getName() + "." + name);
    }

    /**
     * Reads a path of fields: a static field of Game, or of the class named first
     * ("PlayerEntity.health"), then fields of the objects reached ("player.posX").
     */
    static Object read(String path) {
        try {
            String[] names = path.split("\\.");
            int i = 0;
            Class<?> c = type("Game");
            if (names.length > 1 && Character.isUpperCase(names[0].charAt(0))) {
                c = type(names[0]);
                i = 1;
            }
            Object value = field(c, names[i]).get(null);
            for (i++; i < names.length; i++) {
                value = field(value.getClass(), names[i]).get(value);
            }
            return value;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static int readInt(String path) {
        return ((Number) read(path)).intValue();
    }

    /** Sets a static field of the named class ("PlayerEntity.health"). */
    static void write(String path, Object value) throws Exception {
        String[] names = path.split("\\.");
        field(type(names[0]), names[1]).set(null, value);
    }

    /** The live entities of the given type. */
    static List<Object> entities(int type) throws Exception {
        List<Object> found = new ArrayList<>();
        Object[] all = (Object[]) read("entities");
        for (int i = 0; i < GameDriver.getInt("entityCount"); i++) {
            if (all[i] != null && field(all[i].getClass(), "type").getInt(all[i]) == type) {
                found.add(all[i]);
            }
        }
        return found;
    }

    static int intOf(Object o, String name) throws Exception {
        return field(o.getClass(), name).getInt(o);
    }

    static int[] paramsOf(Object o) throws Exception {
        return (int[]) field(o.getClass(), "params").get(o);
    }

    /**
     * Calls a method of a game object (or a static one of the named class when target is a
     * String) with arguments that match its parameters exactly.
     */
    static Object call(Object target, String method, Object... args) throws Exception {
        boolean isStatic = target instanceof String;
        Class<?> c = isStatic ? type((String) target) : target.getClass();
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            for (java.lang.reflect.Method m : k.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return GameDriver.invoke(m, isStatic ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(method);
    }

    private static void key(String method, int keyCode) throws Exception {
        Canvas canvas = GameDriver.game();
        GameDriver.invoke(canvas.getClass().getMethod(method, int.class), canvas, keyCode);
    }

    /** Presses a key and keeps it down until release. */
    static void hold(int keyCode) throws Exception {
        key("keyPressed", keyCode);
    }

    static void release(int keyCode) throws Exception {
        key("keyReleased", keyCode);
        Thread.sleep(150);
    }

    /** From the main menu: Play, then the first open stage's hangar. */
    static void toHangar() throws Exception {
        GameDriver.choose(2);
        GameDriver.waitFor(() -> GameDriver.state() == 60, 10000);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(() -> GameDriver.state() == 70, 5000);
    }

    /** Turns the hangar's carousel one plane and waits for the slide to end on it. */
    static void turn(int key) throws Exception {
        int from = GameDriver.getInt("selectedAircraft");
        GameDriver.press(key);
        GameDriver.waitFor(() -> GameDriver.getInt("selectedAircraft") != from && GameDriver.getInt("slideTicks") == 0, 5000);
    }

    /** The upgrade level of a plane; 0 means not owned. */
    static int level(int plane) {
        return ((byte[]) GameDriver.get("upgradeLevels"))[plane];
    }

    /** From the main menu: Play, the first open stage, the given plane of the hangar, launch. */
    static void launch(int plane) throws Exception {
        toHangar();
        for (int i = 0; i < plane; i++) {
            turn(GameDriver.RIGHT);
        }
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(() -> GameDriver.state() == 80, 5000);
        GameDriver.waitFor(() -> GameDriver.getInt("loadStep") > GameDriver.getInt("lastLoadStep"), 20000);
        GameDriver.press('5');
        GameDriver.waitFor(() -> GameDriver.state() == 90 || GameDriver.state() == 56, 5000);
    }

    /** Waits for the radio call a few ticks into the stage and turns all its pages. */
    static void closeRadioCall() throws Exception {
        GameDriver.waitFor(() -> GameDriver.state() == 56, 5000);
        turnPagesToPlay();
    }

    /** Turns the pages of the message window, each once it takes keys, until play resumes. */
    static void turnPagesToPlay() throws Exception {
        while (GameDriver.state() == 56) {
            GameDriver.waitFor(() -> GameDriver.state() != 56
                || GameDriver.getInt("transitionPhase") == 1 && GameDriver.getInt("keyDelay") == 0, 5000);
            int page = GameDriver.getInt("windowPage");
            GameDriver.press(GameDriver.SELECT);
            GameDriver.waitFor(() -> GameDriver.state() != 56 || GameDriver.getInt("windowPage") != page, 5000);
        }
        GameDriver.waitFor(() -> GameDriver.state() == 90, 5000);
    }

    /** The game's current frame, painted into an image, as ARGB pixels; a failing paint throws. */
    static int[] frame() throws Exception {
        Image image = Image.createImage(240, 320);
        Canvas canvas = GameDriver.game();
        GameDriver.invoke(canvas.getClass().getMethod("paint", Graphics.class), canvas, image.getGraphics());
        int[] pixels = new int[240 * 320];
        image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        return pixels;
    }
}
