/*
 * Plays one audio file through the media player held by WordMain. run stops anything already
 * playing, resets the player, loads the file by descriptor, prepares it synchronously and starts
 * it. If any step throws, the listener's onFinish is called at once.
 */
package app.word.playback;

import com.quaderel.gzyydct.columns.word.WordMain;

import java.io.File;
import java.io.FileInputStream;

public class WordPlayFileTask implements Runnable {

    public final File file;
    public final WordMain main;
    public final WordMain.PlaybackFinishListener listener;


    @Override
    public void run() {
        try (FileInputStream fis = new FileInputStream(file)) {
            // The stop happens only while playing, and reset always follows. This returns the
            // player to its idle state, so setDataSource is accepted whatever state the previous
            // clip left it in.
            if (main.mediaPlayer.isPlaying()) {
                main.mediaPlayer.stop();
            }
            main.mediaPlayer.reset();
            // Try-with-resources closes the stream after start returns. The player is given only
            // the descriptor, not the path.
            main.mediaPlayer.setDataSource(fis.getFD());
            // prepare blocks the calling thread until the source is ready or fails.
            main.mediaPlayer.prepare();
            main.mediaPlayer.start();
        } catch (Exception ex) {
            // A missing file or a failed prepare goes straight on to the finish callback.
            ex.printStackTrace();
            listener.onFinish();
        }
    }

    public WordPlayFileTask(WordMain main, File file, WordMain.PlaybackFinishListener listener) {
        this.main = main;
        this.file = file;
        this.listener = listener;
    }

}
