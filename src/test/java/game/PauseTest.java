/*
 * Checks the tips line and the pause footer in one game started at level 1, where play is state 16
 * and the footer is state 20. The tests run in name order and share that game: t1 and t2 leave it
 * playing, and t3 leaves it at the main menu (state 1).
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The tips line and the pause footer during play. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    private static Handset h;
    private static Class<?> midiPlayer;

    @BeforeClass
    public static void start() throws Exception {
        h = Handset.atMenu();
        h.newGame();
        // The game's classes come from the emulator's class loader, so the player class is looked
        // up there to read its static volume field.
        midiPlayer = h.midlet.getClass().getClassLoader().loadClass("unnamed.MidiPlayer");
    }

    private static int selection() throws Exception {
        return Handset.num(h.controller, "selection");
    }

    @Test
    public void t1TipsLineToggles() throws Exception {
        Object stage = h.stage();
        h.press(Handset.SOFT_LEFT);
        assertTrue((Boolean) Handset.get(stage, "tipsShown"));
        // the tips cycle, one every 17 frames
        h.awaitField(stage, "tipIndex", 1);
        h.press(Handset.SOFT_LEFT);
        // A second press hides the tips without leaving play.
        assertFalse((Boolean) Handset.get(stage, "tipsShown"));
        assertEquals(16, h.state());
    }

    @Test
    public void t2PauseFooterMovesContinuesAndTogglesSound() throws Exception {
        h.press(Handset.SOFT_RIGHT);
        h.awaitState(20);
        assertEquals(0, selection());
        // left and 4 go back, right and 6 go on, as in the other menus
        h.press(Handset.LEFT);
        // Left from entry 0 wraps to entry 2, so the footer has three entries; 6 from entry 2
        // wraps back to 0.
        assertEquals(2, selection());
        h.press('6');
        assertEquals(0, selection());
        h.press(Handset.RIGHT);
        assertEquals(1, selection());
        // sound off, then on again
        h.press(Handset.SELECT);
        // Selecting entry 1 sets the volume to 0, and 5 selects it again to restore 255.
        assertEquals(0, Handset.field(midiPlayer, "volume").get(null));
        h.press('5');
        assertEquals(255, Handset.field(midiPlayer, "volume").get(null));
        h.press('4');
        assertEquals(0, selection());
        // The right soft key closes the footer back to play, as the left one does below.
        h.press(Handset.SOFT_RIGHT);
        h.awaitState(16);
        h.press(Handset.SOFT_RIGHT);
        h.awaitState(20);
        h.press(Handset.SOFT_LEFT);
        h.awaitState(16);
    }

    @Test
    public void t3PauseFooterExitsToTheMenu() throws Exception {
        h.press(Handset.SOFT_RIGHT);
        h.awaitState(20);
        h.press('4');
        assertEquals(2, selection());
        h.press(Handset.SELECT);
        h.awaitState(1);
    }
}
