/*
 * Finishes a recording for one list item: it converts the PCM output to a WAV file, creates a
 * PcmEncodeTask whose score callback fills the item's duration, marks the item converted and
 * playable, and calls onAudioReady on the UI thread. The host's destroyed flag is checked both
 * here and in the score callback, so the item is left alone once the host is gone.
 */
package app.ui.dialog.exercise.record;

import android.text.TextUtils;

import com.quaderel.gzyydct.columns.huiben.hbMain;

import app.common.util.ui.ScreenUtils;
import app.media.audio.util.WavUtils;
import app.ui.dialog.record.PcmEncodeTask;
import app.ui.dialog.record.RecordCallbacks;
import app.ui.dialog.model.RecordItem;

/**
 * 录音完成后转码为 WAV 并刷新列表项的任务。
 */
public class HuibenRecordDoneListener implements RecordCallbacks.DoneListener {

    public final hbMain.HuibenTextbook textbook;
    public final String baseName;
    public final RecordItem item;
    public final String pcmPath;

    public HuibenRecordDoneListener(hbMain.HuibenTextbook textbook, String baseName, RecordItem item, String pcmPath) {
        this.textbook = textbook;
        this.baseName = baseName;
        this.item = item;
        this.pcmPath = pcmPath;
    }

    @Override
    public void onDone() {
        if (textbook.host.destroyed) {
            return;
        }
        // The WAV goes next to the recording as baseName plus ".wav". If it is missing afterwards,
        // the item's encoding and converted flags stay unchanged.
        String pcmOut = ScreenUtils.buildPath(new StringBuilder(), baseName, "_out.pcm");
        String wavOut = baseName + ".wav";
        WavUtils.pcmToWav(pcmOut, wavOut, true);
        if (!ScreenUtils.fileExists(wavOut)) {
            return;
        }
        new PcmEncodeTask(item.text, pcmPath, wavOut, 0, "pcm", new PcmEncodeTask.ScoreListener() {
            @Override
            public void onScore(int code, String score, int stars, String comment) {
                if (textbook.host.destroyed) {
                    return;
                }
                // A null or empty score becomes "0.0". A score of "3.7" floors to a durationSec of
                // 3.
                String safe = TextUtils.isEmpty(score) ? "0.0" : score;
                item.durationSec = (int) Math.floor(Float.parseFloat(safe));
                item.durationKnown = true;
                textbook.notifyDataSetChanged();
            }
        });
        // These assignments run right after the task is built, not after a score arrives.
        item.encoding = false;
        item.converted = true;
        item.playPath = wavOut;
        textbook.outer.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hbMain.HuibenTextbook.onAudioReady(textbook);
            }
        });
    }

}
