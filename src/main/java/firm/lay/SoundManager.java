package firm.lay;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * MIDI music. Track n plays /res/(n + 1).mid: track 0 (title) is 1.mid and track 1 (story and play
 * screens) is 2.mid; both loop. Nothing starts while gameState.playMusic is off.
 */
public final class SoundManager {
    public Player[] players;
    public byte currentTrack;
    public GameCanvas game;

    public SoundManager(GameCanvas game) {
        this.game = game;
        this.players = new Player[2];
        this.currentTrack = -1;
    }

    public final boolean isPlaying(byte track) {
        // 400 is Player.STARTED.
        return this.currentTrack == track && this.players[track] != null && this.players[track].getState() == 400;
    }

    /**
     * A new track closes every player first, so at most one is alive; asking for the current
     * track restarts its player.
     */
    public final void play(byte track) {
        if (!this.game.gameState.playMusic) {
            return;
        }
        if (track >= 0 && this.currentTrack != track) {
            this.closeAll();
            try {
                InputStream stream = this.getClass().getResourceAsStream("/res/" + (track + 1) + ".mid");
                this.players[track] = Manager.createPlayer(stream, "audio/midi");
                this.players[track].setLoopCount(-1);
                this.players[track].realize();
                this.players[track].prefetch();
            } catch (Exception e) {
            }
        }
        if (track >= 0) {
            try {
                this.players[track].stop();
                this.players[track].start();
                this.currentTrack = track;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Stops every player; they stay in their slots, and the next play rebuilds the player.
     */
    public final void stop() {
        for (int i = 0; i < this.players.length; i++) {
            try {
                if (this.players[i] != null) {
                    this.players[i].stop();
                    this.players[i].deallocate();
                }
            } catch (Exception e) {
            }
        }
        this.currentTrack = -1;
    }

    private void closeAll() {
        for (int i = 0; i < this.players.length; i++) {
            try {
                if (this.players[i] != null) {
                    this.players[i].stop();
                    this.players[i].deallocate();
                    this.players[i].close();
                }
            } catch (Exception e) {
            }
            this.players[i] = null;
        }
        this.currentTrack = -1;
    }
}
