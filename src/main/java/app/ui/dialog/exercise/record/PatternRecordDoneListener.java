/*
 * Handles the end of a recording on the pattern screen. It converts the PCM capture to a WAV file
 * and resets the screen's record flags. If the WAV exists, it starts a PcmEncodeTask against the
 * pattern's address with a ScoreCallback, then replays the user's recording on the UI thread. Both
 * onDone and the posted runnable return early when the activity is finishing or the screen is
 * destroyed.
 */
package app.ui.dialog.exercise.record;

import com.quaderel.gzyydct.R;
import app.media.audio.util.WavUtils;
import com.quaderel.gzyydct.columns.pattern.patternMain;

import java.io.IOException;

import app.common.util.ui.ScreenUtils;
import app.ui.dialog.record.PcmEncodeTask;
import app.ui.dialog.record.RecordCallbacks;

public class PatternRecordDoneListener
        implements RecordCallbacks.DoneListener {

    public final patternMain.RecordClickListener clickListener;
    public final String path;
    public final String outputPath;

    public PatternRecordDoneListener(patternMain.RecordClickListener clickListener, String path, String outputPath) {
        this.clickListener = clickListener;
        this.path = path;
        this.outputPath = outputPath;
    }

    @Override
    public void onDone() {
        if (clickListener.main.activity.isFinishing()
                || clickListener.main.destroyed) {
            return;
        }

        // converting to wav now...
        String pcmPath = ScreenUtils.buildPath(new StringBuilder(), path, "_out.pcm");
        final String wavPath = path + ".wav";
        WavUtils.pcmToWav(pcmPath,
                wavPath, true);

        // The flags are set before the file check, so a failed conversion still leaves recordState
        // at 2 and both recorded and scored false.
        clickListener.main.recordState = 2;
        clickListener.main.recorded = false;
        clickListener.main.scored = false;

        if (!ScreenUtils.fileExists(wavPath)) {
            return;
        }

        // Id 0 and the pattern address go to the task. The score comes back through a new
        // ScoreCallback on the main screen.
        new PcmEncodeTask(clickListener.main.pattern.address,
                outputPath, wavPath, 0, "pcm", clickListener.main.new ScoreCallback());

        clickListener.main.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (clickListener.main.activity.isFinishing()
                        || clickListener.main.destroyed) {
                    return;
                }

                clickListener.main.recordState = 3;

                clickListener.main.recordText.setText("正在播放您的录音。");
                // A running clip is stopped before reset so the recording replaces it.
                if (clickListener.main.mediaPlayer.isPlaying()) {
                    clickListener.main.mediaPlayer.stop();
                }

                clickListener.main.mediaPlayer.reset();
                try {
                    clickListener.main.mediaPlayer.setDataSource(wavPath);
                    clickListener.main.mediaPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                    // Back to idle; the score's arrival restores the prompt and icons.
                    clickListener.main.recordState = 0;
                    clickListener.main.recorded = true;
                    return;
                }
                // The start is guarded by isPlaying. clickedId marks the play-record control as
                // the playback owner.
                if (!clickListener.main.mediaPlayer.isPlaying()) {
                    clickListener.main.clickedId = R.id.rlPlayRecord;
                    clickListener.main.mediaPlayer.start();
                }
            }
        });
    }
}
