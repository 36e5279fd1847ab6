package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 1: a pickup, the walker, the turret and their shots, and a death by them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ItemsTest {
    private static Handset h;
    private static Object stage;
    private static Object runner;

    @BeforeClass
    public static void start() throws Exception {
        h = Handset.atMenu();
        h.newGame();
        stage = h.stage();
        runner = h.runner();
        h.awaitField(runner, "state", 2);
    }

    /** True once item i showed toy 0: its flag's high bit is set. */
    private static boolean done(int item) throws Exception {
        return ((byte[]) Handset.get(Handset.get(stage, "objects"), "flags"))[item] < 0;
    }

    @Test
    public void t1PickupGivesWeaponStepAndPoints() throws Exception {
        h.hold('6');
        while (!done(0)) {
            Thread.sleep(10);
        }
        h.release('6');
        assertEquals(1, Handset.num(stage, "weapon"));
        assertEquals(500, Handset.num(stage, "score"));
    }

    @Test
    public void t2WalkerHurtsOnTouchAndALifeIsSpent() throws Exception {
        // faces left, aiming away from the turret; then meets the walker while it walks (sprite 0)
        h.press('7');
        Object items = Handset.get(stage, "enemies");
        while (((byte[]) Handset.get(items, "spriteIds"))[1] != 0) {
            Thread.sleep(5);
        }
        Handset.set(runner, "posX", ((int[]) Handset.get(items, "xPositions"))[1]);
        h.awaitField(runner, "state", 11);
        // falls off the screen, spends a life and drops in again with its grace frames
        h.awaitField(runner, "state", 10);
        assertEquals(1, Handset.num(stage, "lives"));
        assertEquals(0, Handset.num(stage, "weapon"));
        assertTrue(Handset.num(runner, "pauseFrames") > 30);
        h.awaitField(runner, "state", 2);
        assertEquals(7 * 16, Handset.num(runner, "posY"));
    }

    @Test
    public void t3TurretAimsAndItsShotHurtsTheRunner() throws Exception {
        // beyond the wall, left of the turret of column 25, facing away from it
        Handset.set(runner, "posX", 23 * 16);
        h.awaitField(runner, "pauseFrames", 0);
        boolean shot = false;
        while (Handset.num(runner, "state") != 11) {
            byte[] kind = (byte[]) Handset.get(stage, "kind");
            byte[] flags = (byte[]) Handset.get(stage, "flags");
            for (int i = 0; i < kind.length; i++) {
                shot |= kind[i] == 2 && (Boolean) Handset.call(stage, "isFlagClear", flags, i);
            }
            Thread.sleep(5);
        }
        assertTrue(shot);
        // the turret aimed at keypad zone 4 (left, level): frame 3
        assertEquals(3, ((byte[]) Handset.get(Handset.get(stage, "enemies"), "frames"))[2]);
        h.awaitField(runner, "state", 10);
        assertEquals(0, Handset.num(stage, "lives"));
    }

    @Test
    public void t4RunnerShootsTheTurretDownForPoints() throws Exception {
        h.awaitField(runner, "state", 2);
        Handset.set(runner, "pauseFrames", 1000000);
        int score = Handset.num(stage, "score");
        Handset.set(runner, "posX", 23 * 16);
        h.press('6');
        while (!done(2)) {
            Thread.sleep(10);
        }
        assertEquals(score + 200, Handset.num(stage, "score"));
    }
}
