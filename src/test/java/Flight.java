import java.lang.invoke.MethodHandles;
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
                    java.lang.invoke.MethodHandle handle = MethodHandles.lookup().unreflect(m);
                    if (!isStatic) {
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
            }
        }
        throw new NoSuchMethodException(method);
    }

    private static void key(String method, int keyCode) throws Exception {
        Canvas canvas = GameDriver.game();
        try {
            MethodHandles.lookup().unreflect(canvas.getClass().getMethod(method, int.class)).invoke(canvas, keyCode);
        } catch (Exception | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
    }

    /** Presses a key and keeps it down until release. */
    static void hold(int keyCode) throws Exception {
        key("keyPressed", keyCode);
    }

    static void release(int keyCode) throws Exception {
        key("keyReleased", keyCode);
        Thread.sleep(150);
    }

    /** From the main menu: Play, the first open stage, the given plane of the hangar, launch. */
    static void launch(int plane) throws Exception {
        GameDriver.choose(2);
        GameDriver.waitFor(() -> GameDriver.state() == 60, 10000);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(() -> GameDriver.state() == 70, 5000);
        for (int i = 0; i < plane; i++) {
            GameDriver.press(GameDriver.RIGHT);
            GameDriver.waitFor(() -> GameDriver.getInt("animFrame") == 0, 2000);
        }
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(() -> GameDriver.state() == 80, 5000);
        GameDriver.waitFor(() -> GameDriver.getInt("loadStep") > GameDriver.getInt("totalSteps"), 20000);
        GameDriver.press('5');
        GameDriver.waitFor(() -> GameDriver.state() == 90 || GameDriver.state() == 56, 5000);
    }

    /** Waits for the radio call a few ticks into the stage and turns all its pages. */
    static void closeRadioCall() throws Exception {
        GameDriver.waitFor(() -> GameDriver.state() == 56, 5000);
        turnPagesToPlay();
    }

    /** Turns the pages of the message window on screen until play resumes. */
    static void turnPagesToPlay() throws Exception {
        while (GameDriver.state() == 56) {
            GameDriver.press(GameDriver.SELECT);
            Thread.sleep(300);
        }
        GameDriver.waitFor(() -> GameDriver.state() == 90, 5000);
    }

    /** The game's current frame, painted into an image, as ARGB pixels; a failing paint throws. */
    static int[] frame() throws Exception {
        Image image = Image.createImage(240, 320);
        Canvas canvas = GameDriver.game();
        try {
            MethodHandles.lookup().unreflect(canvas.getClass().getMethod("paint", Graphics.class))
                    .invoke(canvas, image.getGraphics());
        } catch (Exception | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
        int[] pixels = new int[240 * 320];
        image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        return pixels;
    }
}
