/*
 * Wraps one MMAPI Player built from a resource stream. The constructor realizes and prefetches the
 * player so that it can start quickly, and replay rewinds and restarts it. toggleMute and the
 * listener callback switch the enabled and deviceAvailable flags that startPlayback checks before
 * starting. Every method tolerates a player that could not be created.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays a sound resource through J2ME's Mobile Media API (MMAPI).
 * Each instance wraps a single sound resource played once per start.
 * {@link #enabled} turns playback of this instance on or off.
 * {@link #deviceAvailable} tracks whether the audio hardware is usable;
 * when a device-unavailable event fires, both flags are cleared until a
 * device-available event sets them again.
 */
public final class SoundPlayer implements PlayerListener
{

    /** MMAPI Player instance; null until the resource is successfully opened. */
    private Player player;
    /** Volume control obtained after realizing the player; null if unavailable. */
    private VolumeControl volumeControl;
    /** Jar resource path of the sound. */
    private String resourcePath;
    /** Media type string passed to Manager.createPlayer. */
    private String mimeType;
    /** When false, {@link #replay} does not start playback. */
    public boolean enabled;
    /** False after an audio-device-unavailable event; set back to true on device-available event. */
    private boolean deviceAvailable;


    public SoundPlayer(String path, String mime)
    {
        resourcePath = path;
        mimeType = mime;

        InputStream is = getClass().getResourceAsStream(resourcePath);

        try
        {
            player = Manager.createPlayer(is, mimeType);
            if (player != null)
            {
                // Realize then prefetch moves the player to PREFETCHED before any start is
                // requested; a loop count of 1 plays the sound once per start.
                player.realize();
                player.prefetch();
                player.setLoopCount(1);
            }
        }
        catch (Exception e)
        {
            // player stays null if it cannot be created
        }

        if (player != null)
        {
            // The listener is registered only for a created player, so device events never reach a
            // SoundPlayer whose creation failed.
            player.addPlayerListener(this);
        }

        try
        {
            // With a null player this call throws and volumeControl stays null.
            volumeControl = (VolumeControl) player.getControl("VolumeControl");
        }
        catch (Exception e)
        {
            // volume control is optional
        }

        enabled = true;
        deviceAvailable = true;
    }

    /** Sets the playback volume level (0-100). Returns the actual level set, or 0 on failure. */
    public final int setVolume(int level)
    {
        try
        {
            // With no volume control the NullPointerException is caught and 0 is returned.
            return volumeControl.setLevel(level);
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    /** Rewinds to time 0 and stops playback if the player is in STARTED state. */
    public final void stopPlayback()
    {
        // A player that is not playing is left as it is.
        if (player != null && player.getState() == Player.STARTED)
        {
            try
            {
                // Rewinding before stopping makes the next start play from the beginning; if
                // rewinding throws, the player is still stopped.
                player.setMediaTime(0L);
                player.stop();
            }
            catch (Exception e)
            {
                try
                {
                    player.stop();
                }
                catch (Exception ignored) {}
            }
        }
    }

    /** Stops any current playback and immediately starts from the beginning. */
    public final void replay()
    {
        try
        {
            stopPlayback();
            startPlayback();
        }
        catch (Exception e) {}
    }

    /**
     * Stops any current playback and toggles {@link #enabled}.
     * Does not restart playback when re-enabled -- the caller must explicitly
     * replay.
     */
    public final void toggleMute()
    {
        stopPlayback();
        enabled = !enabled;
    }

    /**
     * Starts playback if the player is realized or prefetched,
     * playback is enabled and the audio device is available.
     */
    private void startPlayback()
    {
        if (player != null && enabled && deviceAvailable)
        {
            try
            {
                // PREFETCHED and REALIZED are the states from which start is issued here; a
                // closed or unrealized player is skipped.
                if (player.getState() == Player.PREFETCHED || player.getState() == Player.REALIZED)
                {
                    player.start();
                }
            }
            catch (MediaException e)
            {
                // playback failed
            }
        }
    }

    /**
     * PlayerListener callback. Event names are compared by reference (==)
     * against the string constants.
     */
    public final void playerUpdate(Player p, String event, Object eventData)
    {
        // The constants are interned strings, so a match requires the event to be that same
        // interned string; other events, such as end of media, are ignored.
        if (event == DEVICE_UNAVAILABLE)
        {
            // audio hardware lost
            enabled = false;
            deviceAvailable = false;
        }
        else if (event == DEVICE_AVAILABLE)
        {
            // audio hardware restored
            enabled = true;
            deviceAvailable = true;
        }
    }
}
