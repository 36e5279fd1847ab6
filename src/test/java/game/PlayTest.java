package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game, and the runner on the keypad in level 1. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    private static Handset h;
    private static Object runner;

    @BeforeClass
    public static void start() throws Exception {
        h = Handset.atMenu();
    }

    private static int x() throws Exception {
        return Handset.num(runner, "posX");
    }

    private static int y() throws Exception {
        return Handset.num(runner, "posY");
    }

    private static int state() throws Exception {
        return Handset.num(runner, "state");
    }

    /** Holds a key until the runner's x stops changing; returns that x. */
    private static int holdUntilStill(int key) throws Exception {
        h.hold(key);
        int last = Integer.MIN_VALUE;
        while (x() != last) {
            last = x();
            h.frames(4);
        }
        h.release(key);
        return last;
    }

    @Test
    public void t1NewGameTypesTheIntroAndSkipsToLevel1() throws Exception {
        h.press(Handset.SELECT);
        h.awaitState(17);
        h.awaitField(h.controller, "selection", 1);
        assertTrue(Handset.num(Handset.get(h.controller, "textLines"), "count") > 9);
        h.press(Handset.SOFT_LEFT);
        h.awaitState(16);
        assertEquals(1, Handset.num(h.stage(), "level"));
        assertEquals(2, Handset.num(h.stage(), "lives"));
        assertEquals(0, Handset.num(h.stage(), "score"));
        runner = h.runner();
        // the start: state 12, then standing on the ground row 7
        h.awaitField(runner, "state", 2);
        assertEquals(7 * 16, y());
        // no hurt in these tests
        Handset.set(runner, "pauseFrames", 1000000);
    }

    @Test
    public void t2WalksWhileHeldAndIsStoppedByTheWall() throws Exception {
        int start = x();
        h.hold('6');
        h.frames(8);
        assertEquals(3, state());
        assertTrue(x() > start + 12);
        // the wall is column 20: the right probe stops on the pixel before it
        assertEquals(20 * 16 - 5, holdUntilStill('6'));
        h.awaitField(runner, "state", 2);
        // the view followed the runner to the right
        assertTrue(Handset.num(h.map(), "cameraX") > 100);
        h.hold('4');
        h.frames(5);
        h.release('4');
        assertTrue(x() < 20 * 16 - 5);
        assertEquals(2, Handset.num(runner, "facing"));
    }

    @Test
    public void t3JumpsUpAndLandsOnTheGround() throws Exception {
        h.press('2');
        int top = y();
        while (state() != 2) {
            top = Math.min(top, y());
            Thread.sleep(10);
        }
        assertTrue("peak " + top, top <= 7 * 16 - 48);
        assertEquals(7 * 16, y());
    }

    @Test
    public void t4JumpsOverTheWallOntoAPlatformAndFallsOff() throws Exception {
        h.press('3');
        h.awaitField(runner, "state", 2);
        assertTrue(x() > 21 * 16);
        assertEquals(7 * 16, y());
        // under the platform of row 4 (columns 28-33), jump up through it and land on it
        h.hold('6');
        while (x() < 30 * 16) {
            Thread.sleep(10);
        }
        h.release('6');
        h.awaitField(runner, "state", 2);
        h.press('2');
        h.frames(3);
        h.awaitField(runner, "state", 2);
        assertEquals(4 * 16, y());
        // walking off its end: falling, then landing on the ground
        holdUntilStill('6');
        h.awaitField(runner, "state", 2);
        assertEquals(7 * 16, y());
    }

    @Test
    public void t5FiresByItselfTowardItsAim() throws Exception {
        Object stage = h.stage();
        h.press('8');
        h.frames(6);
        assertTrue(shots(stage, 1, 0) > 0);
        h.press('5');
        h.frames(8);
        assertTrue(shots(stage, 0, -1) > 0);
    }

    @Test
    public void t6JumpsRightAtTheMapsEndAndStaysOnTheMap() throws Exception {
        Handset.set(runner, "posX", 60 * 16);
        h.awaitField(runner, "state", 2);
        // the map's last column is a wall: the runner stops before it, and a jump slides down it
        assertEquals(63 * 16 - 5, holdUntilStill('6'));
        h.press('3');
        h.frames(3);
        h.awaitField(runner, "state", 2);
        assertEquals(63 * 16 - 5, x());
        assertEquals(7 * 16, y());
    }

    /** Counts the runner's live shots moving with the signs of dx and dy. */
    private static int shots(Object stage, int dx, int dy) throws Exception {
        byte[] kind = (byte[]) Handset.get(stage, "kind");
        byte[] flags = (byte[]) Handset.get(stage, "flags");
        short[] dxs = (short[]) Handset.get(stage, "dxs");
        short[] dys = (short[]) Handset.get(stage, "dys");
        int n = 0;
        for (int i = 0; i < kind.length; i++) {
            if (kind[i] > 0 && !(Boolean) Handset.call(stage, "isFlagClear", flags, i) && Integer.signum(dxs[i]) == dx && Integer.signum(dys[i]) == dy) {
                n++;
            }
        }
        return n;
    }
}
