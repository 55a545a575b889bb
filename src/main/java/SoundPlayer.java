import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays five numbered sound clips. play() either starts a clip at once or leaves its index in
 * pendingSound for run() to start on a separate thread.
 */
public final class SoundPlayer implements Runnable
{


    private static boolean[] soundFlags    = {false,true,true ,true ,false};// true = start at once, false = hand over to the player thread
    private static boolean[] vibrateFlags  = {false,true,true ,true ,false};// which sounds also vibrate
    private static final Player[] amrPlayers = new Player[5];
    private static final Player[] midiPlayers = new Player[5];
    private static int pendingSound = -1;  // which sound to play next (-1 = none)
    private static long quietUntil;        // timestamp: suppress queuing until this time


    /** Load all AMR and MIDI audio clips into memory. */
    public static final void loadPlayers()
    {
        for ( int i = 0; i < 5; i++ )
        {
            try
            {
                // Resources are named "/0.amr" to "/4.amr". A missing or unplayable clip leaves
                // its slot null, and the exception is swallowed.
                final InputStream is = Globals.instance.getClass().getResourceAsStream("/" + i + ".amr");
                amrPlayers[i] = Manager.createPlayer(is, "audio/amr");
                amrPlayers[i].realize();
            }
            catch (final Exception x) {}
        }
        for ( int i = 0; i < 5; i++ )
        {
            try
            {
                final InputStream is = Globals.instance.getClass().getResourceAsStream("/" + i + ".mid");
                midiPlayers[i] = Manager.createPlayer(is, "audio/midi");
                midiPlayers[i].realize();
            }
            catch (final Exception x) {}
        }
    }

    /**
     * Start the player at the given index (AMR first, MIDI as fallback),
     * deallocating the other players of the same set first. Synchronized, as both play() and the
     * sound thread call it on the same players.
     *
     * @param i  player index to start
     */
    private static final synchronized void startOnly(final int i)
    {
        Player pl;
        Player[] all;
        // An AMR clip takes precedence. The MIDI clip at the same index is used only when the AMR
        // slot is null.
        if ( (pl = amrPlayers[i]) != null )
        {
            all = amrPlayers;
        }
        else
        {
            if ( (pl = midiPlayers[i]) == null )
            {
                return;
            }
            all = midiPlayers;
        }
        // a realized-but-not-started AMR player is kept, everything else is released
        final int keep = all == amrPlayers && pl.getState() != Player.STARTED ? i : -1;
        for ( int j = 0; j < 5; j++ )
        {
            if ( j != keep )
            {
                try
                {
                    // Null entries throw here, and the catch absorbs that, so empty slots are
                    // skipped.
                    all[j].deallocate();
                }
                catch (final Exception x) {}
            }
        }
        // Yields so the deallocations can take effect before the new clip starts.
        Thread.yield();
        try
        {
            pl.start();
            // Opens a 600 ms window, measured from this start, in which play() queues nothing new.
            quietUntil = System.currentTimeMillis() + 600L;
        }
        catch (final Exception x) {}
    }

    /** Play a sound effect by index (checks sound/vibrate settings). */
    public static final void play(final int index)
    {
        if ( Settings.soundOn )
        {
            try
            {
                // index must be 0 to 4. The vibrateFlags lookup below is outside any try, so an
                // out-of-range index throws there.
                if ( soundFlags[index] )
                {
                    startOnly(index);
                }
                else if ( System.currentTimeMillis() > quietUntil )
                {
                    pendingSound = index;
                }
            }
            catch (final Exception x) {}
        }
        if ( Settings.vibrateOn && vibrateFlags[index] )
        {
            try
            {
                Display.getDisplay(Mid.ins).vibrate(500);
            }
            catch (final Exception x) {}
        }
    }

    /**
     * Polls pendingSound in an endless loop, yielding between checks. It must run on its own
     * thread.
     */
    public final void run()
    {
        while ( true )
        {
            if ( pendingSound >= 0 )
            {
                startOnly(pendingSound);
                // Cleared only after startOnly returns, so an index queued while the clip was
                // starting is discarded.
                pendingSound = -1;
            }
            Thread.yield();
        }
    }

    /** Release all audio resources. */
    public static final void releaseAll()
    {
        // Each deallocate has its own try, so a null or failing AMR player does not stop the MIDI
        // player at the same index from being released.
        for ( int i = 0; i < 5; i++ )
        {
            try
            {
                amrPlayers[i].deallocate();
            }
            catch (final Exception x) {}
            try
            {
                midiPlayers[i].deallocate();
            }
            catch (final Exception x) {}
        }
    }
}
