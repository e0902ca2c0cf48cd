/*
 * After a recording finishes, converts the raw PCM output into a WAV file next to basePath. It
 * hands that file to a PcmEncodeTask, whose score callback updates the record and refreshes the
 * adapter, and it plays the WAV back on the UI thread. Each stage first checks follow.destroyed,
 * so nothing touches the adapter or views once the follow screen is gone.
 */
package app.ui.dialog.exercise.playback;

import android.text.TextUtils;
import android.widget.ImageView;

import com.quaderel.gzyydct.columns.phonetic.PhoneticFollow;

import app.common.util.ui.ScreenUtils;
import app.media.audio.util.WavUtils;
import app.ui.dialog.record.PcmEncodeTask;
import app.ui.dialog.record.RecordCallbacks;
import app.ui.dialog.model.LessonRecord;

public class PhoneticFollowRecordDoneListener implements RecordCallbacks.DoneListener {

    public final PhoneticFollow.FollowAdapter adapter;
    public final String basePath;
    public final LessonRecord record;
    public final String sourceName;
    public final ImageView view;

    public PhoneticFollowRecordDoneListener(PhoneticFollow.FollowAdapter adapter, String basePath, LessonRecord record, String sourceName, ImageView view) {
        this.adapter = adapter;
        this.basePath = basePath;
        this.record = record;
        this.sourceName = sourceName;
        this.view = view;
    }

    @Override
    public void onDone() {
        if (adapter.follow.destroyed) {
            return;
        }
        String outPcm = ScreenUtils.buildPath(new StringBuilder(), basePath, "_out.pcm");
        String tempWave = basePath + ".wav";
        WavUtils.pcmToWav(outPcm, tempWave, true);
        // If the conversion left no file, nothing else happens: no scoring, no wavPath update and
        // no playback.
        if (ScreenUtils.fileExists(tempWave)) {
            new PcmEncodeTask(PhoneticFollowRecordDoneListener.this.record.chapterName, sourceName, tempWave, 0, "pcm", new PcmEncodeTask.ScoreListener() {
                @Override
                public void onScore(int code, String score, int stars, String comment) {
                    // The score arrives later through the task, so destroyed is checked again
                    // before the record and the adapter are touched.
                    if (adapter.follow.destroyed) {
                        return;
                    }
                    // A null or empty score counts as 0.0. The value is floored into lessonId,
                    // so "3.7" gives 3, and non-numeric text throws NumberFormatException.
                    String pro = TextUtils.isEmpty(score) ? "0.0" : score;
                    record.lessonId = (int) Math.floor(Float.parseFloat(pro));
                    adapter.notifyDataSetChanged();
                }
            });
            record.wavPath = tempWave;
            // The flag change and playback are posted to the activity's UI thread. destroyed is
            // checked once more there, because the screen can be torn down between posting and
            // running.
            adapter.follow.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (adapter.follow.destroyed) {
                        return;
                    }
                    record.downloaded = false;
                    PhoneticFollow.playRecord(adapter.follow, tempWave, view);
                }
            });

        }
    }
}
