package app.ui.dialog.exercise.rhyme;

import android.view.View;

import java.io.IOException;

import com.quaderel.gzyydct.columns.rhyme.rhymeMain;

import app.audio.util.convert.WavConverter;
import app.common.util.ui.AudioFileUtils;
import app.ui.dialog.base.PcmEncodeTask;
import app.ui.dialog.base.RecordCallbacks;
import app.ui.dialog.config.AppConfig;

public class RecordDoneListener implements RecordCallbacks.DoneListener {
    public final rhymeMain.RecordClickListener recordListener;
    public final String recordPath;
    public final rhymeMain.ExerciseItem exercise;
    public final String name;

    @Override
    public void onDone() {
        rhymeMain rhyme = recordListener.owner;
        // Skips all work once the rhyme screen is destroyed; the UI runnables check again because
        // they run later.
        if (rhyme.isDestroyed) return;
        rhyme.recordState = 2;
        rhyme.activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                rhymeMain rhyme = recordListener.owner;
                if (rhyme.isDestroyed) return;
                int index = rhyme.currentIndex;
                rhyme.updateProgress(index, index );
                rhyme.recordText.setText("点击录音");
                rhyme.recordIcon.setImageLevel(1);
            }
        });

        String pcmPath = AudioFileUtils.joinPath(new StringBuilder(), recordPath, "_out.pcm");
        // Example: recordPath "a" gives "a.wav".
        String wavPath = recordPath + ".wav";
        WavConverter.convertToWav(pcmPath, wavPath, true);
        
        // If no WAV exists after conversion, the state drops to 0 and the play side shows no
        // recording.
        if (AudioFileUtils.exists(wavPath)) {
            // The evaluation task and the replay view are used only when the exercise count is
            // positive.
            if (exercise.count > 0) {
                new PcmEncodeTask(exercise.outputDir, name, wavPath, AppConfig.EVAL_TYPE, "pcm",
                        rhyme.new TaskCallback(rhyme.imageTarget));
            }
            rhyme.activity.runOnUiThread(new Runnable() {
                @Override public void run() {
                    rhymeMain rhyme = recordListener.owner;

                    if (rhyme.isDestroyed) return;
                    rhyme.recordState = 3;
                    if (exercise.count > 0) {
                        rhyme.replayView.setVisibility(View.VISIBLE);
                        rhyme.replayText.setText("");
                    }
                    // reset() lets the same player take each new recording as its source.
                    rhyme.player.reset();
                    try {
                        rhyme.player.setDataSource(wavPath);
                        rhyme.player.prepare();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    rhyme.player.start();
                    rhyme.playText.setText("点击停止");
                    rhyme.playIcon.setImageLevel(0);
                }
            });
        } else {
            rhyme.recordState = 0;
            rhyme.playText.setText("无录音");
            rhyme.playIcon.setImageLevel(0);
        }
    }

    public RecordDoneListener(rhymeMain.RecordClickListener recordListener, String recordPath, 
                              rhymeMain.ExerciseItem exercise, String name) {
        this.recordListener = recordListener;
        this.recordPath = recordPath;
        this.exercise = exercise;
        this.name = name;
    }
}
