package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the game's sounds, /snd/index.wav, through MMAPI. A phone that cannot play is no fault:
 * every failure is ignored.
 */
public final class AudioPlayer {
    private Player player;
    private int volume;

    /** Plays sound index, looping it when asked, after stopping the one before. */
    public void play(int index, boolean loop, boolean emulated) {
        // Closing the player before first keeps at most one player open.
        stop();
        try {
            InputStream in = AudioPlayer.class.getResourceAsStream("/snd/" + index + ".wav");
            player = Manager.createPlayer(in, "audio/x-wav");
            player.realize();
            // A loop count of -1 repeats the sound without end; 1 plays it once.
            player.setLoopCount(loop ? -1 : 1);
            // The stored level is set before start, so the sound begins at it.
            applyVolume();
            player.start();
        } catch (Throwable t) {
            player = null;
        }
    }

    /** Sets the volume, 0 to 100, from the louder channel. */
    public void setVolume(int left, int right) {
        volume = Math.max(left, right);
        applyVolume();
    }

    private void applyVolume() {
        try {
            // With no player this throws and the level is dropped; the kept volume is applied
            // again at the next play.
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            control.setLevel(volume);
        } catch (Throwable t) {
        }
    }

    public void stop() {
        try {
            // With no player the call throws, which is ignored, so stop may be called any time.
            player.close();
        } catch (Throwable t) {
        }
        player = null;
    }
}
