/*
 * Plays a file through audioPlayer, a different player from wordPlayer. It stops any current
 * playback, then resets the player, passes it the file's descriptor, prepares it synchronously and
 * starts it. Any exception, including a missing file when the stream opens, is printed and
 * reported through the callback's onPlaybackFinished.
 */
package app.ui.dialog.exercise.letter;

import com.quaderel.gzyydct.columns.letter.LetterMain;

import java.io.File;
import java.io.FileInputStream;

public class PlayFileTask implements Runnable {
    public final LetterMain activity;
    public final File file;
    public final LetterMain.PlaybackCallback fallback;

    public PlayFileTask(LetterMain letterMain, File file, LetterMain.PlaybackCallback callback) {
        this.activity = letterMain;
        this.file = file;
        this.fallback = callback;
    }

    @Override
    public void run() {
        // The stream, and with it the descriptor, closes when the try block exits, after prepare
        // and start have run.
        try (FileInputStream fis = new FileInputStream(file)) {
            if (activity.audioPlayer.isPlaying()) {
                activity.audioPlayer.stop();
            }
            activity.audioPlayer.reset();
            activity.audioPlayer.setDataSource(fis.getFD());
            activity.audioPlayer.prepare();
            activity.audioPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
            fallback.onPlaybackFinished();
        }
    }
}
