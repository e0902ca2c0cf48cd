/*
 * Runs when a follow-along recording finishes. It turns the raw capture into a WAV file, updates
 * the shared follow object's state and widgets, starts a PcmEncodeTask when the source record has
 * frames, and plays the WAV back. The conversion and file check run on whichever thread calls
 * onDone. All widget and player work is posted to the activity's UI thread. The destroyed flag is
 * checked on entry and again inside the playback runnable, because the dialog can be torn down
 * between posting and running.
 */
package app.ui.dialog.exercise.record;

import android.view.View;

import com.quaderel.gzyydct.columns.pattern.patternFollow;

import java.io.IOException;

import app.common.util.ui.ScreenUtils;
import app.media.audio.util.WavUtils;
import app.ui.dialog.record.PcmEncodeTask;
import app.ui.dialog.record.RecordCallbacks;

public class FollowRecordDoneListener
        implements RecordCallbacks.DoneListener {

    public final patternFollow.FollowListener host;
    public final String path;
    public final patternFollow.PcmRecord info;
    public final String outputPath;

    public FollowRecordDoneListener(patternFollow.FollowListener host,
                                    String path, patternFollow.PcmRecord info, String outputPath) {
        this.host = host;
        this.path = path;
        this.info = info;
        this.outputPath = outputPath;
    }

    @Override
    public void onDone() {
        // Everything below reads and writes this shared follow object, so its state field and
        // views are the hand-off point with the rest of the dialog.
        final patternFollow follow = host.follow;
        if (follow.destroyed) {
            return;
        }
        // State goes to 2 here. It then ends at 0 if conversion or prepare fails, or at 3 once
        // playback is being set up.
        follow.state = 2;

        follow.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                follow.resetProgress(follow.timeLimit, follow.timeLimit);

                follow.recordText.setText("点击录音");

                follow.recordIcon.setImageLevel(1);
            }
        });

        // converting pcm file to wav file...
        String pcmPath = ScreenUtils.buildPath(new StringBuilder(), path, "_out.pcm");
        // The WAV is written next to the recording as path plus ".wav". The same path is checked
        // below, passed to the encode task and used as the player source.
        final String wavPath = path + ".wav";
        WavUtils.pcmToWav(pcmPath,
                wavPath, true);

        // The file's existence is the only sign of a failed conversion. In that case state returns
        // to 0, the play label changes and playback is skipped.
        if (!ScreenUtils.fileExists(wavPath)) {
            follow.state = 0;
            follow.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    follow.playText.setText("无录音");

                    follow.playIcon.setImageLevel(0);
                }
            });
            return;
        }

        // background task only when the source record has frames
        if (info.frameCount > 0) {
            // The encode result goes to a RecordDoneListener bound to the pending record,
            // separately from the local playback below.
            new PcmEncodeTask(info.sourcePath,
                    outputPath, wavPath, follow.unitInfo._id,
                    "pcm", follow.new RecordDoneListener(follow.pendingRecord));
        }

        follow.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The runnable may run after the dialog is destroyed, so the check is repeated
                // before touching the player.
                if (follow.destroyed) {
                    return;
                }
                follow.state = 3;
                if (info.frameCount > 0) {
                    follow.playLayout.setVisibility(View.VISIBLE);
                    follow.durationText.setText("");
                }
                // Reset clears any earlier source so setDataSource can be called on the reused
                // player.
                follow.player.reset();
                try {
                    follow.player.setDataSource(wavPath);
                    follow.player.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                    // On prepare failure, state drops to 0 and the play label and icon keep their
                    // previous values.
                    follow.state = 0;
                    return;
                }
                follow.player.start();

                follow.playText.setText("点击停止");

                follow.playIcon.setImageLevel(0);
            }
        });
    }

}
