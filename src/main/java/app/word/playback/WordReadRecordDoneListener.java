/*
 * Runs when a recording finishes. It converts the recorded PCM into a WAV file and resets
 * WordRead's scoring flags. If the WAV exists, it starts a PCM encode task carrying the word text,
 * the title and a ScoreCallback. It then plays the WAV back on the UI thread. Throughout, it
 * writes WordRead's playState: 2 after conversion, 3 during playback, and 0 if loading fails.
 */
package app.word.playback;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.columns.word.WordRead;

import java.io.IOException;

import app.common.util.ui.ScreenUtils;
import app.media.audio.util.WavUtils;
import app.ui.dialog.record.PcmEncodeTask;
import app.ui.dialog.record.RecordCallbacks;

public class WordReadRecordDoneListener implements RecordCallbacks.DoneListener {
    public final WordRead.RecordClickListener clickListener;
    public final String baseName;
    public final String title;

    @Override
    public void onDone() {
        // When the activity is finishing or the screen is destroyed, nothing is converted and no
        // state is touched.
        if (clickListener.wordRead.activity.isFinishing() || clickListener.wordRead.destroyed) return;
        final String outPcm = ScreenUtils.buildPath(new StringBuilder(), baseName, "_out.pcm");
        // The WAV sits beside the recording: a baseName of "/x/rec" gives "/x/rec.wav".
        final String outWav = baseName + ".wav";
        WavUtils.pcmToWav(outPcm, outWav, true);
        // These flags are reset before the existence check. They stay reset even when no WAV was
        // produced, in which case playState remains 2.
        clickListener.wordRead.playState = 2;
        clickListener.wordRead.scored = false;
        clickListener.wordRead.autoEndPending = false;
        if (ScreenUtils.fileExists(outWav)) {
            // The task's object is not stored. It gets a ScoreCallback that is an inner instance
            // bound to this particular WordRead.
            new PcmEncodeTask(
                    clickListener.wordRead.wordText.getText().toString(),
                    title, outWav,
                    clickListener.wordRead.unitInfo._id,
                    "pcm", clickListener.wordRead.new ScoreCallback()
            );
            // The hint text and player are touched only inside this posted runnable. The finishing
            // and destroyed checks are repeated because either can change between posting and
            // running.
            clickListener.wordRead.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (clickListener.wordRead.activity.isFinishing()) return;
                    if (clickListener.wordRead.destroyed) return;
                    clickListener.wordRead.playState = 3;
                    String tips = "正在播放您的录音。";
                    clickListener.wordRead.recordHintText.setText(tips);
                    // Stop-if-playing followed by reset leaves the player idle, so the new data
                    // source is accepted.
                    if (clickListener.wordRead.player.isPlaying()) {
                        clickListener.wordRead.player.stop();
                    }
                    clickListener.wordRead.player.reset();
                    try {
                        clickListener.wordRead.player.setDataSource(outWav);
                        clickListener.wordRead.player.prepare();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        clickListener.wordRead.playState = 0;
                        clickListener.wordRead.autoEndPending = true;
                        return;
                    }
                    if (!clickListener.wordRead.player.isPlaying()) {
                        // lastPlayViewId records that this playback came from the play-recording
                        // view.
                        clickListener.wordRead.lastPlayViewId = R.id.tvPlayrecordText;
                        clickListener.wordRead.player.start();
                    }
                }
            });
        }
    }

    public WordReadRecordDoneListener(WordRead.RecordClickListener clickListener, String baseName, String title) {
        this.clickListener = clickListener;
        this.baseName = baseName;
        this.title = title;
    }

}
