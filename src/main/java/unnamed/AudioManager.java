package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** Music: one song at a time through MMAPI, silent while music is off. */
public final class AudioManager {

    public static boolean musicEnabled;

    private static String contentType;
    /** Row s = {file number}: song s is /audio/<file number>.mid. */
    private static int[][] songs;
    private static Player player;
    private static int song = -1;
    /** The song was stopped by pause(). */
    private static boolean paused;

    private AudioManager() {
    }

    /** Songs of the game; group is the resource group of the music. */
    public static final synchronized void init(String type, int[][] songTable, int group) {
        contentType = type;
        songs = songTable;
    }

    /**
     * Plays song id loops times (-1 = for ever). A song that is playing already goes on.
     * The second and fourth arguments change nothing.
     */
    public static final synchronized void play(int id, int channel, int loops, boolean wait) {
        if (!musicEnabled || songs == null || id < 0 || id >= songs.length || songs[id] == null) {
            return;
        }
        if (id == song && player != null && player.getState() == Player.STARTED) {
            return;
        }
        stop();
        try {
            player = Manager.createPlayer(ImageLoader.openStream(new StringBuffer("/audio/")
                    .append(songs[id][0]).append(".mid").toString(), false, false), contentType);
            player.realize();
            player.setLoopCount(loops);
            player.start();
            song = id;
        } catch (Exception e) {
            stop();
        }
    }

    public static final synchronized void pause() {
        if (player != null && player.getState() == Player.STARTED) {
            try {
                player.stop();
                paused = true;
            } catch (Exception e) {
            }
        }
    }

    public static final synchronized void resume() {
        if (paused && musicEnabled && player != null) {
            try {
                player.start();
            } catch (Exception e) {
            }
        }
        paused = false;
    }

    public static final synchronized void stop() {
        if (player != null) {
            player.close();
            player = null;
        }
        song = -1;
        paused = false;
    }
}
