package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.sound.midi.Sequencer;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One player a track, played through the stand-in audio device. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MusicTest {
    private static final int STARTED = 400;
    private static Handset h;

    @BeforeClass
    public static void start() throws Exception {
        h = new Handset();
    }

    /** The handset's Player behind one of the controller's MidiPlayers. */
    static Object player(Handset h, String track) throws Exception {
        return Handset.get(Handset.get(h.controller, track), "player");
    }

    static boolean playing(Handset h, String track) throws Exception {
        Object player = player(h, track);
        return (Integer) Handset.call(player, "getState") == STARTED
            && ((Sequencer) Handset.get(player, "sequencer")).isRunning();
    }

    /** Opens the pause footer, which stops the music, toggles the sound, and goes on playing. */
    private static void toggleSoundAndGoOn() throws Exception {
        h.press(Handset.SOFT_RIGHT);
        h.awaitState(20);
        assertNotEquals(STARTED, Handset.call(player(h, "musicIntro"), "getState"));
        h.press(Handset.RIGHT);
        h.press(Handset.SELECT);
        h.press(Handset.SOFT_LEFT);
        h.awaitState(16);
        h.frames(3);
    }

    /** Waits, a few frames at most, for a track that a state starts as it is applied. */
    static void awaitPlaying(Handset h, String track) throws Exception {
        for (int i = 0; i < 50 && !playing(h, track); i++) {
            h.frames(1);
        }
        assertTrue(track, playing(h, track));
    }

    @Test
    public void t1TitleLoopsTheIntroTrackAndTheMenuStopsIt() throws Exception {
        awaitPlaying(h, "musicIntro");
        h.frames(30);
        assertTrue(playing(h, "musicIntro"));
        h.press('1');
        h.awaitState(1);
        assertFalse(playing(h, "musicIntro"));
    }

    @Test
    public void t2PlayStartsItAgainUnlessTheSoundIsOff() throws Exception {
        h.newGame();
        awaitPlaying(h, "musicIntro");
        // pause footer: entry 1 turns the sound off; going on starts no track
        toggleSoundAndGoOn();
        assertFalse(playing(h, "musicIntro"));
        // on again: the next state starts it
        toggleSoundAndGoOn();
        awaitPlaying(h, "musicIntro");
        assertEquals(1, Handset.num(h.stage(), "level"));
    }
}
