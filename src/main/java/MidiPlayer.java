/*
 * Plays looping background music from the /mid/ resources through MMAPI players kept in one static
 * array that is indexed like midiFiles. The constructor loads and realizes each track, so an
 * instance must be built before the static methods have any players to work on. play stops every
 * track before it prefetches and starts the chosen one. stop also deallocates, which is why play
 * prefetches again each time, and closeAll releases the players for good.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MidiPlayer {
    static String[] midiFiles = {"menu.mid", "g1.mid", "g2.mid", "shulin.mid", "end.mid"};
    static String[] mimeTypes = {"audio/midi", "audio/midi", "audio/midi", "audio/midi"};

    private static Player[] players = new Player[midiFiles.length];

    static boolean soundEnabled = true;
    static boolean musicEnabled = true;

    public MidiPlayer() {
        // Each track is loaded and realized up front. A track that fails to load leaves a null
        // slot: play and stop swallow the exception this causes, and closeAll skips it.
        for (int i = 0; i < players.length; i++) {
            InputStream stream = this.getClass().getResourceAsStream("/mid/" + midiFiles[i]);
            try {
                players[i] = Manager.createPlayer(stream, "audio/midi");
                players[i].realize();
                // A loop count of -1 repeats the track until it is stopped.
                players[i].setLoopCount(-1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * When soundEnabled is false this returns at once and leaves any current music playing; an id
     * out of range or a null slot fails inside the try, so nothing plays.
     */
    public static void play(int id) {
        if (soundEnabled) {
            stopAll();
            try {
                players[id].prefetch();
                players[id].start();
            } catch (Exception e) {
            }
        }
    }

    public static final void stop(int id) {
        try {
            players[id].stop();
            players[id].deallocate();
        } catch (Exception e) {
        }
    }

    /**
     * If keep lies outside 0 to 4, every track is stopped.
     */
    public static final void stopOthers(int keep) {
        for (int i = 0; i < players.length; i++) {
            if (i != keep) {
                stop(i);
            }
        }
    }

    public static final void stopAll() {
        for (int i = 0; i < players.length; i++) {
            stop(i);
        }
    }

    public static final void closeAll() {
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null)
                players[i].close();
        }
    }
}
