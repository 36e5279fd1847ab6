/*
 * Wraps one MIDI track loaded from the classpath resource /a followed by an id. The static
 * currentPlayer remembers the last track started, so starting any track stops the previous one
 * first. The static volume only gates playback: 0 blocks it, and the value is never passed to a
 * player.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MidiPlayer
{

    public static int volume = 255;
    private Player player;
    private static Player currentPlayer;

    public MidiPlayer( int id )
    {
        try
        {

            player = Manager.createPlayer(
                new DataInputStream( ( "" ).getClass().getResourceAsStream( "/a" + id ) ),
                "audio/midi" );

        }
        catch ( Exception e )
        {
            // A missing or unreadable resource leaves player null, and canPlay then refuses to
            // play it.
            player = null;
        }
    }

    public static void stopCurrent()
    {
        if ( currentPlayer == null )
        {
            return;
        }
        // Only a started player is stopped and deallocated. If stopping
        // throws, the reference is dropped.
        if ( currentPlayer.getState() == Player.STARTED )
        {
            try
            {
                currentPlayer.stop();
                currentPlayer.deallocate();
            }
            catch ( Exception e )
            {
                currentPlayer = null;
            }
        }
    }

    /**
     * Stops the previous track only when this one can actually play.
     */
    private boolean canPlay()
    {
        if (  player == null )
        {
            return false;
        }

        if (  volume <= 0 )
        {
            return false;
        }

        stopCurrent();
        return true;
    }

    public void playLooped()
    {
        if ( volume == 0 )
        {
            return;
        }

        if ( !canPlay() )
        {
            return;
        }
        try
        {

            // currentPlayer is set only after start succeeds, so a failed start leaves it
            // unchanged.
            player.setLoopCount( 10000 );
            player.realize();
            player.prefetch();
            player.start();
            currentPlayer = player;

        }
        catch ( Exception e )
        {

        }
    }

    public void playOnce()
    {
        if ( volume == 0 )
        {
            return;
        }

        if ( !canPlay() )
        {
            return;
        }
        try
        {

            player.setLoopCount( 1 );
            player.realize();
            player.prefetch();
            player.start();
            currentPlayer = player;

        }
        catch ( Exception e )
        {

        }
    }
   
}
