package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Bosses, level ends, the climbing view, the ending and game over. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {
    private static Handset h;
    private static Object stage;

    @BeforeClass
    public static void start() throws Exception {
        h = Handset.atMenu();
        h.newGame();
        stage = h.stage();
    }

    private static Object runner() throws Exception {
        return h.runner();
    }

    /** Puts the runner, shot-proof, at (x, y) and waits until it stands. */
    private static void placeRunner(int x, int y) throws Exception {
        Handset.set(runner(), "pauseFrames", 1000000);
        Handset.set(runner(), "posX", x);
        Handset.set(runner(), "posY", y);
        h.awaitField(runner(), "state", 2);
    }

    @Test
    public void t1BossShotDownClearsLevel1() throws Exception {
        h.awaitField(runner(), "state", 2);
        placeRunner(56 * 16, 7 * 16);
        h.press('6');
        assertEquals(10, Handset.num(stage, "bossHealth"));
        // the boss takes hits while it waits or fires, then falls and reaches toy 0, the goal
        h.awaitState(5);
        MusicTest.awaitPlaying(h, "musicStage");
        assertTrue(Handset.num(stage, "bossHealth") < 0);
        assertEquals(3, Handset.num(stage, "lives"));
        assertTrue(Handset.num(stage, "score") >= 5000);
    }

    @Test
    public void t2NextLevelClimbsWithTheView() throws Exception {
        h.press(Handset.SOFT_RIGHT);
        h.awaitState(16);
        assertEquals(2, Handset.num(stage, "level"));
        Object runner = runner();
        h.awaitField(runner, "state", 2);
        int cameraY = Handset.num(h.map(), "cameraY");
        // up onto the platform of row 26: the view scrolls up after the runner
        h.press('2');
        h.frames(3);
        h.awaitField(runner, "state", 2);
        assertEquals(26 * 16, Handset.num(runner, "posY"));
        h.frames(15);
        assertTrue(Handset.num(h.map(), "cameraY") < cameraY - 40);
        // back down below the view: that is a hit
        Handset.set(runner, "pauseFrames", 0);
        h.hold('6');
        h.awaitField(runner, "state", 11);
        h.release('6');
        h.awaitField(runner, "state", 10);
        assertEquals(2, Handset.num(stage, "lives"));
    }

    /** Climbs to the top, where the boss acts, and shoots it down with the widest weapon. */
    private static void shootDownTheClimbingBoss() throws Exception {
        h.awaitField(runner(), "state", 2);
        placeRunner(4 * 16, 5 * 16);
        h.awaitField(h.map(), "cameraY", 0);
        Handset.set(stage, "weapon", 2);
        h.press('5');
        h.awaitState(5);
    }

    @Test
    public void t3LastLevelEndsWithTheEndingText() throws Exception {
        shootDownTheClimbingBoss();
        assertEquals(2, Handset.num(stage, "level"));
        // on to level 4
        Handset.set(stage, "level", 3);
        h.press(Handset.SOFT_RIGHT);
        h.awaitState(16);
        assertEquals(4, Handset.num(stage, "level"));
        assertEquals(30, Handset.num(stage, "bossHealth"));
        shootDownTheClimbingBoss();
        // the last level: 21 does nothing, 22 shows the ending, then the main menu
        h.press(Handset.SOFT_LEFT);
        assertEquals(5, h.state());
        h.press(Handset.SOFT_RIGHT);
        h.awaitState(18);
        h.awaitState(1);
    }

    /** Hits the runner again when a frame of the game's thread overwrote the test's hit. */
    private void hitUntilGameOver(Object runner) throws Exception {
        for (int i = 0; i < 10 && h.state() != 19; i++) {
            if (Handset.num(runner, "state") != 11) {
                Handset.call(runner, "setState", 11, 0);
            }
            h.frames(20);
        }
        h.awaitState(19);
    }

    @Test
    public void t4GameOverRestartsTheLevelOrLeaves() throws Exception {
        h.newGame();
        Object runner = runner();
        h.awaitField(runner, "state", 2);
        Handset.set(stage, "lives", 0);
        Handset.set(stage, "score", 700);
        hitUntilGameOver(runner);
        MusicTest.awaitPlaying(h, "musicOver");
        assertEquals(-1, Handset.num(stage, "lives"));
        h.press(Handset.SOFT_RIGHT);
        h.awaitState(16);
        assertEquals(2, Handset.num(stage, "lives"));
        assertEquals(0, Handset.num(stage, "score"));
        assertEquals(1, Handset.num(stage, "level"));
        h.awaitField(runner, "state", 2);
        Handset.set(stage, "lives", 0);
        hitUntilGameOver(runner);
        h.press(Handset.SOFT_LEFT);
        h.awaitState(1);
    }
}
