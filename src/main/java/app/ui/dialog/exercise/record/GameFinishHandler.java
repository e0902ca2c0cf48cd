package app.ui.dialog.exercise.record;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.columns.pattern.patternMain;

import java.io.IOException;

import app.common.util.audio.AudioFileUtils;
import app.common.util.ui.ScreenUtils;
import app.ui.dialog.record.PcmEncodeTask;
import app.ui.dialog.record.RecordCallbacks;

/**
 * Finishes a main-pattern recording: converts the PCM to WAV, starts encoding, then plays the WAV
 * back.
 */
public class GameFinishHandler
        implements RecordCallbacks.DoneListener {

    public final patternMain.RecordClickListener clickListener;
    public final String path;
    public final String outputPath;

    public GameFinishHandler(patternMain.RecordClickListener clickListener, String path, String outputPath) {
        this.clickListener = clickListener;
        this.path = path;
        this.outputPath = outputPath;
    }

    @Override
    public void onDone() {
        // Nothing is converted once the activity is finishing or the screen is destroyed.
        if (clickListener.main.activity.isFinishing()
                || clickListener.main.destroyed) {
            return;
        }

        // converting to wav now...
        String pcmPath = AudioFileUtils.concat(new StringBuilder(), path, "_out.pcm");
        final String wavPath = path + ".wav";
        ScreenUtils.pcmToWav(pcmPath,
                wavPath, true);

        // These values are set whether or not the conversion produced a file.
        clickListener.main.state = 2;
        clickListener.main.playEnabled = false;
        clickListener.main.recordEnabled = false;

        if (!AudioFileUtils.fileExists(wavPath)) {
            return;
        }

        // Encodes from the main recording's PCM path with id 0.
        new PcmEncodeTask(clickListener.main.recording.pcmPath,
                outputPath, wavPath, 0, "pcm", clickListener.main.new role());

        clickListener.main.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The activity may have finished between posting and running this, so it is
                // checked again.
                if (clickListener.main.activity.isFinishing()
                        || clickListener.main.destroyed) {
                    return;
                }

                clickListener.main.state = 3;

                clickListener.main.statusText.setText("正在播放您的录音。");
                // Any current playback is stopped before the player is reset for the new file.
                if (clickListener.main.player.isPlaying()) {
                    clickListener.main.player.stop();
                }

                clickListener.main.player.reset();
                try {
                    clickListener.main.player.setDataSource(wavPath);
                    clickListener.main.player.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (!clickListener.main.player.isPlaying()) {
                    // Marks the recording row as the playback target before starting.
                    clickListener.main.playTargetId = R.id.rlPlayRecord;
                    clickListener.main.player.start();
                }
            }
        });
    }
}
