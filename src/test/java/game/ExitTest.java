package game;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The exit entry stops the loop and destroys the MIDlet. */
public class ExitTest {
    @Test
    public void exitEntryStopsTheLoop() throws Exception {
        Handset h = new Handset();
        h.press(Handset.SOFT_RIGHT);
        h.awaitState(1);
        h.press(Handset.UP);
        // the loop stops with this key: its release is never taken
        h.hold(Handset.SOFT_RIGHT);
        h.frames(10);
        assertTrue((Boolean) Handset.get(h.canvas, "stopped"));
        // the emulator has destroyed the MIDlet's context and moved on to its launcher
        assertNotSame(h.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
