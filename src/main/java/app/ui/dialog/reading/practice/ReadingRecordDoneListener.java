/*
 * Runs when a practice recording finishes. It turns the raw PCM output into a WAV file beside it
 * and resets the owning ReadingDialog's record flags. If the WAV exists, it creates a scoring task
 * and, on the UI thread, plays the recording back. All shared state lives on listener.outer, and
 * each step first checks that the activity and dialog are still alive.
 */
package app.ui.dialog.reading.practice;

import com.quaderel.gzyydct.R;

import java.io.IOException;

import app.common.util.ui.ScreenUtils;
import app.media.audio.util.WavUtils;
import app.reading.dialog.ReadingDialog;
import app.ui.dialog.record.PcmEncodeTask;
import app.ui.dialog.record.RecordCallbacks;

public class ReadingRecordDoneListener implements RecordCallbacks.DoneListener {
    public final ReadingDialog.RecordClickListener listener;
    public final String basePath;
    public final String wavPath;

    @Override
    public void onDone() {
        // Stops before any file or player work once the screen is finishing or the dialog is gone.
        if (listener.outer.activity.isFinishing() || listener.outer.dismissed) {
            return;
        }

        // Paths come from basePath; for example "/x/rec1" gives the WAV path "/x/rec1.wav", and
        // the PCM input takes the "_out.pcm" suffix.
        String pcmout = ScreenUtils.buildPath(new StringBuilder(), basePath, "_out.pcm");
        String wavout = basePath + ".wav";
        WavUtils.pcmToWav(pcmout, wavout, true);
        ReadingDialog handler = listener.outer;
        // recordState becomes 2 here, then 3 when playback begins, or 0 if the player cannot be
        // prepared.
        handler.recordState = 2;
        handler.scored = false;
        handler.playbackFinished = false;
        if (ScreenUtils.fileExists(wavout)) {
            ReadingDialog owner = listener.outer;
            // Scoring uses the current word text, the configured retry count and a new
            // ScoreCallback bound to the owning dialog.
            new PcmEncodeTask(owner.wordText.getText().toString(), wavPath, wavout, owner.config.retries, "pcm",
                    owner.new ScoreCallback());
            listener.outer.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ReadingDialog current = ReadingRecordDoneListener.this.listener.outer;
                    // Checked again because the dialog may have been dismissed before this
                    // Runnable runs.
                    if (current.activity.isFinishing() || current.dismissed) {
                        return;
                    }

                    current.recordState = 3;
                    current.recordText.setText("正在播放您的录音。");
                    if (current.mediaPlayer.isPlaying()) {
                        current.mediaPlayer.stop();
                    }
                    // reset() returns the player to its idle state, which setDataSource requires,
                    // even after an earlier playback.
                    current.mediaPlayer.reset();
                    try {
                        current.mediaPlayer.setDataSource(wavout);
                        current.mediaPlayer.prepare();
                    } catch (IOException e) {
                        e.printStackTrace();
                        current.recordState = 0;
                        // Setting playbackFinished on failure lets the dialog go on as if no
                        // playback is pending.
                        current.playbackFinished = true;
                        return;
                    }
                    if (!current.mediaPlayer.isPlaying()) {
                        current.clickedId = R.id.tvPlayrecordText;
                        current.mediaPlayer.start();
                    }
                }
            });
        }
    }

    public ReadingRecordDoneListener(ReadingDialog.RecordClickListener listener, String basePath, String wavPath) {
        this.listener = listener;
        this.basePath = basePath;
        this.wavPath = wavPath;
    }
}
