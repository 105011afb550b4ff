/*
 * Wraps one MMAPI player over a resource file so the game can load, start, stop and free a sound.
 * load must succeed before play or stop. It opens the stream through GameCanvas.openResource, then
 * builds, realizes and prefetches the player. play sets the loop count and volume, then starts the
 * player. A failed start is recorded in mediaError, and close releases the player.
 */
package MILE;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// an MMAPI player over a resource file
final class SoundPlayer {

    String fileName;

    // 1 once a start has failed: GameCanvas.playTrack closes, reloads and tries again
    int mediaError = 0;

    Player player;

    final boolean load() {
        mediaError = 0;
        InputStream in = null;
        try {
            in = GameCanvas.openResource(fileName);
            // The MIME type comes only from the extension: a name ending in ".mid" plays as MIDI,
            // and any other name as WAV.
            player = Manager.createPlayer(in, fileName.endsWith(".mid") ? "audio/midi" : "audio/x-wav");
            // Realize and prefetch make the player take its resources now, so a later start is not
            // held up by loading.
            player.realize();
            player.prefetch();
            return true;
        } catch (Exception e) {
            // Any failure throws away a half-built player. If openResource itself failed, in is
            // still null, and the NullPointerException from in.close is swallowed below.
            close();
            try {
                in.close();
            } catch (Exception closing) {
            }
            return false;
        }
    }

    final boolean play(int loop, int volume) {
        try {
            // The loop count can only be set while the player is stopped; on a running player this
            // throws and counts as a failed start.
            player.setLoopCount(loop);
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                // Scales a 0 - 255 volume to the 0 - 100 level range, for example 255 gives 100
                // and 128 gives 12800 / 255 = 50. Without a VolumeControl the sound plays at the
                // player's own level.
                control.setLevel(volume * 100 / 255);
            }
            player.start();
            return true;
        } catch (Exception e) {
            mediaError = 1;
            return false;
        }
    }

    final void stop() {
        try {
            // Errors are ignored, including a null player after a failed load.
            player.stop();
        } catch (Exception e) {
        }
    }

    final void close() {
        if (player != null) {
            player.close();
            player = null;
        }
    }
}
