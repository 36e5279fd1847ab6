package game;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's Headless mode inside the test JVM and reaches its
 * objects by reflection, since the emulator's class loader loaded them.
 */
public class Handset {
    /** GameCanvas's "no key" marker. */
    private static final int NO_KEY = 0x0fffffff;
    public static final int UP = 1, LEFT = 2, RIGHT = 5, DOWN = 6, SELECT = 20, SOFT_LEFT = 21, SOFT_RIGHT = 22;

    public final Object midlet;
    public final Object canvas;
    public final Object controller;

    public Handset() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Thread emulator = new Thread(() -> Headless.main(new String[] {
            "--device", "handset/device.xml", "--appclasspath", "target/classes", "game.Gamelet"}));
        emulator.setDaemon(true);
        emulator.start();
        long end = System.currentTimeMillis() + 30000;
        while (MIDletBridge.getCurrentMIDlet() == null || get(MIDletBridge.getCurrentMIDlet(), "canvas") == null) {
            if (System.currentTimeMillis() > end) {
                fail("the MIDlet did not start");
            }
            Thread.sleep(50);
        }
        midlet = MIDletBridge.getCurrentMIDlet();
        canvas = get(midlet, "canvas");
        controller = get(canvas, "controller");
        awaitState(0);
    }

    /** A handset whose game has left the title for the main menu. */
    public static Handset atMenu() throws Exception {
        Handset h = new Handset();
        h.press('1');
        h.awaitState(1);
        return h;
    }

    public static Object get(Object o, String name) throws Exception {
        return field(o.getClass(), name).get(o);
    }

    public static int num(Object o, String name) throws Exception {
        return ((Number) get(o, name)).intValue();
    }

    public static void set(Object o, String name, Object value) throws Exception {
        field(o.getClass(), name).set(o, value);
    }

    public static Field field(Class<?> c, String name) throws Exception {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    public static Object call(Object o, String name, Object... args) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(o, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    public int state() throws Exception {
        return num(controller, "state");
    }

    /** Presses and releases a key as the handset sends it, and waits until the game took both. */
    public void press(int key) throws Exception {
        hold(key);
        awaitField(canvas, "pressedKey", NO_KEY);
        release(key);
    }

    /** Holds a key down until release. */
    public void hold(int key) throws Exception {
        call(canvas, "keyPressed", key < 48 ? -key : key);
    }

    public void release(int key) throws Exception {
        call(canvas, "keyReleased", key < 48 ? -key : key);
        awaitField(canvas, "releasedKey", NO_KEY);
    }

    /** The play field (ParticleField), its runner (Creature) and its tile map. */
    public Object stage() throws Exception {
        return get(controller, "stage");
    }

    public Object runner() throws Exception {
        return get(stage(), "runner");
    }

    public Object map() throws Exception {
        return get(stage(), "tileMap");
    }

    /** From the menu: a new game, its intro skipped, level 1 running. */
    public void newGame() throws Exception {
        press(SELECT);
        awaitState(17);
        awaitField(controller, "selection", 1);
        press(SOFT_LEFT);
        awaitState(16);
    }

    public void awaitField(Object o, String name, int value) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (num(o, name) != value) {
            if (System.currentTimeMillis() > end) {
                fail(name + " is " + num(o, name) + ", expected " + value);
            }
            Thread.sleep(20);
        }
    }

    /** Waits for about n frames of the game's 70 ms loop. */
    public void frames(int n) throws InterruptedException {
        Thread.sleep(70L * n);
    }

    public void awaitState(int state) throws Exception {
        awaitField(controller, "state", state);
    }
}
