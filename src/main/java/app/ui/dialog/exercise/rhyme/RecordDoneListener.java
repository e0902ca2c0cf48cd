/*
 * Finishes a rhyme recording by converting its raw PCM output to WAV, optionally sending the WAV
 * for scoring, then playing it back. onDone does the file work on its calling thread and posts
 * every view change through runOnUiThread. Each posted Runnable rechecks destroyed because the
 * screen may have closed before it runs. playState moves to 2 and then to 3, or back to 0 when no
 * WAV exists or the player fails to prepare.
 */
package app.ui.dialog.exercise.rhyme;

import android.view.View;

import java.io.IOException;

import com.quaderel.gzyydct.columns.rhyme.rhymeMain;

import app.media.audio.util.WavUtils;
import app.common.util.ui.ScreenUtils;
import app.ui.dialog.record.PcmEncodeTask;
import app.ui.dialog.record.RecordCallbacks;

public class RecordDoneListener implements RecordCallbacks.DoneListener {
    public final rhymeMain.RecordClickListener recordListener;
    public final String recordPath;
    public final rhymeMain.Sentence exercise;
    public final String name;

    @Override
    public void onDone() {
        rhymeMain rhyme = recordListener.owner;
        // An already destroyed screen skips everything, including the conversion.
        if (rhyme.destroyed) return;
        rhyme.playState = 2;
        rhyme.activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                rhymeMain rhyme = recordListener.owner;
                if (rhyme.destroyed) return;
                // The recording length is passed as both arguments to updateProgress.
                int index = rhyme.recordDuration;
                rhyme.updateProgress(index, index );
                rhyme.recordText.setText("点击录音");
                rhyme.recordIcon.setImageLevel(1);
            }
        });

        String pcmPath = ScreenUtils.buildPath(new StringBuilder(), recordPath, "_out.pcm");
        // The WAV sits next to the recording with ".wav" appended; for example, a recordPath of
        // "a/b" gives "a/b.wav".
        String wavPath = recordPath + ".wav";
        WavUtils.pcmToWav(pcmPath, wavPath, true);
        
        // Whether the WAV file exists is the only success test for the conversion.
        if (ScreenUtils.fileExists(wavPath)) {
            // Only sentences whose flag is positive are scored. The result listener is built with
            // the expectedRecordId current at this moment.
            if (exercise.flag > 0) {
                new PcmEncodeTask(exercise.text, name, wavPath, 0, "pcm",
                        rhyme.new ScoreResultListener(rhyme.expectedRecordId));
            }
            rhyme.activity.runOnUiThread(new Runnable() {
                @Override public void run() {
                    rhymeMain rhyme = recordListener.owner;

                    if (rhyme.destroyed) return;
                    rhyme.playState = 3;
                    if (exercise.flag > 0) {
                        rhyme.scoreProgress.setVisibility(View.VISIBLE);
                        rhyme.scoreText.setText("");
                    }
                    // recordPlayer is reused, and MediaPlayer rejects setDataSource unless it is
                    // idle, so reset must come first.
                    rhyme.recordPlayer.reset();
                    try {
                        rhyme.recordPlayer.setDataSource(wavPath);
                        rhyme.recordPlayer.prepare();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // If prepare fails, the state returns to 0 and the playback label stays
                        // unchanged.
                        rhyme.playState = 0;
                        return;
                    }
                    rhyme.recordPlayer.start();
                    rhyme.playRecordText.setText("点击停止");
                    rhyme.playRecordIcon.setImageLevel(0);
                }
            });
        } else {
            rhyme.playState = 0;
            rhyme.activity.runOnUiThread(new Runnable() {
                @Override public void run() {
                    rhymeMain rhyme = recordListener.owner;
                    if (rhyme.destroyed) return;
                    rhyme.playRecordText.setText("无录音");
                    rhyme.playRecordIcon.setImageLevel(0);
                }
            });
        }
    }

    public RecordDoneListener(rhymeMain.RecordClickListener recordListener, String recordPath, 
                              rhymeMain.Sentence exercise, String name) {
        this.recordListener = recordListener;
        this.recordPath = recordPath;
        this.exercise = exercise;
        this.name = name;
    }
}
