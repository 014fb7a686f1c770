import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The music player: track i is the MIDI resource "/" + tracks[i] + ".mid", played in a loop. A
 * track without a file, or a host that cannot play, stays silent.
 */
public class MusicPlayer {
    private String[] tracks;
    private Player player;

    public MusicPlayer(String[] tracks) {
        this.tracks = tracks;
    }

    /** 0 while nothing plays. */
    public int state() {
        return player != null && player.getState() == Player.STARTED ? 1 : 0;
    }

    public void play(int track) {
        // Any playing track is closed first, so at most one player exists. An out-of-range track
        // only stops the music.
        stop();
        if (track < 0 || track >= tracks.length)
            return;
        try {
            InputStream in = getClass().getResourceAsStream("/" + tracks[track] + ".mid");
            if (in == null)
                return;
            player = Manager.createPlayer(in, "audio/midi");
            // -1 loops without end.
            player.setLoopCount(-1);
            player.start();
        } catch (Exception e) {
            // A failure to create or start leaves no player, so state() gives 0.
            player = null;
        }
    }

    public void stop() {
        if (player == null)
            return;
        try {
            player.close();
        } catch (Exception e) {
        }
        // Cleared even when close throws.
        player = null;
    }
}
