/*
 * Plays MIDI tracks loaded from numbered resources, in an eight-slot player array indexed by
 * track. playMusic does nothing unless the host's gameState.musicOn is true. Before building a new
 * player it closes every existing one, so only one track is live at a time. currentTrack records
 * the track last started, or -1 after dispose or stopAll, so a later playMusic call rebuilds the
 * player.
 */
package task;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * MIDI music playback.
 */
public final class MusicPlayer {

    public Player[] players;
    public byte currentTrack;
    public GameCanvas host;

    public MusicPlayer(GameCanvas host) {
        this.host = host;
        players = new Player[8];
        currentTrack = -1;
    }

    public final boolean isPlaying(byte index) {
        // State 400 is Player.STARTED, so this is true only for the current track while it is
        // actually running.
        if (((currentTrack == index) && (players[index] != null)) && (players[index].getState() == 400)) {
            return true;
        } else {
            return false;
        }
    }

    public final void dispose() {
        for (byte i = 0; i < players.length; i++) { closePlayer(i); }
        currentTrack = -1;
    }

    private void closePlayer(byte index) {
        try {
            if (players[index] != null) {
                players[index].stop();
                players[index].deallocate();
                players[index].close();
                players[index] = null;
            }
        } catch (Exception ignored) {}
    }

    private void createPlayer(byte index) {
        InputStream stream = null;
        try {
            // Track index 0 loads /res/1.mid, so the resources are numbered from 1.
            stream = getClass().getResourceAsStream("/res/" + (index + 1) + ".mid");
            players[index] = Manager.createPlayer(stream, "audio/midi");
        } catch (Exception e) {
            System.out.println("DDGAudio Constructor: " + e);
        }
        // Loop settings
        if ((index == 0) || (index == 1) || (index == 6) || (index == 7)) {
            // Tracks 0, 1, 6 and 7 repeat forever (-1); the others play once. If loading failed,
            // the slot is null and this line throws, which playMusic's try block absorbs.
            players[index].setLoopCount(-1);
        } else {
            players[index].setLoopCount(1);
        }
    }

    public final void playMusic(byte index) {
        if (host.gameState.musicOn) {
            if (index >= 0 && currentTrack != index) {
                dispose();
                try {
                    createPlayer(index);
                    players[index].realize();
                    players[index].prefetch();
                } catch (Exception ignored) {}
            }
            if (index >= 0) {
                try {
                    // When playMusic is called for the track that is already current, it skips
                    // reloading and just stops and starts the existing player.
                    players[index].stop();
                    players[index].start();
                    currentTrack = index;
                } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Unlike dispose, this only stops and deallocates the players; it does not close them.
     * Resetting currentTrack still makes the next playMusic discard and recreate them.
     */
    public final void stopAll() {
        for (byte i = 0; i < players.length; i++) { stopPlayer(i); }
        currentTrack = -1;
    }

    private void stopPlayer(byte index) {
        try {
            if (players[index] != null) {
                players[index].stop();
                players[index].deallocate();
            }
        } catch (Exception ignored) {}
    }
}
