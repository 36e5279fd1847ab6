/*
 * Drives one emulated handset through the start, title and menus. The tests run in name order and
 * share it, each starting where the previous one left off, so t1 must reach the main menu and t3
 * must return to it before t4. Keys below 48 are sent as negative game codes, the others as keypad
 * characters.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start, the title, the main menu, help and about. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    private static Handset h;

    @BeforeClass
    public static void start() throws Exception {
        h = new Handset();
    }

    /**
     * Reads the controller's highlighted menu entry, 0 being the first.
     */
    private static int selection() throws Exception {
        return Handset.num(h.controller, "selection");
    }

    @Test
    public void t1StartLoadsThenShowsTitle() throws Exception {
        // the loading sequence has handed over (-100) and the title (state 0) is up
        assertEquals(-100, Handset.num(h.canvas, "state"));
        assertEquals(0, h.state());
        h.press('7');
        h.awaitState(1);
        assertEquals(0, selection());
    }

    @Test
    public void t2MenuMovesAndWraps() throws Exception {
        // Up from entry 0 wraps to entry 3, so the menu has four entries.
        h.press(Handset.UP);
        assertEquals(3, selection());
        h.press(Handset.DOWN);
        assertEquals(0, selection());
        h.press('8');
        h.press('8');
        assertEquals(2, selection());
        h.press('2');
        assertEquals(1, selection());
    }

    @Test
    public void t3HelpPagesStopAtBothEnds() throws Exception {
        h.press(Handset.SELECT);
        h.awaitState(4);
        int pages = Handset.num(h.canvas, "pageCount");
        assertEquals(3, pages);
        // Left on page 0 stays on page 0, and pressing 6 once per page stops on the last page.
        h.press(Handset.LEFT);
        assertEquals(0, Handset.num(h.canvas, "page"));
        for (int i = 0; i < pages; i++) {
            h.press('6');
        }
        assertEquals(pages - 1, Handset.num(h.canvas, "page"));
        h.press('4');
        assertEquals(pages - 2, Handset.num(h.canvas, "page"));
        h.press(Handset.SOFT_LEFT);
        h.awaitState(1);
    }

    @Test
    public void t4AboutShowsAndReturns() throws Exception {
        // the menu opens on its first entry again
        assertEquals(0, selection());
        h.press(Handset.DOWN);
        h.press(Handset.DOWN);
        h.press('5');
        h.awaitState(3);
        // The right soft key keeps the about screen open; only the left one returns to the menu.
        h.press(Handset.SOFT_RIGHT);
        assertEquals(3, h.state());
        h.press(Handset.SOFT_LEFT);
        h.awaitState(1);
    }
}
