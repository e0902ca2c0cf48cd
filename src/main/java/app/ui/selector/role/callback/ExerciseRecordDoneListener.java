/*
 * Handles the end of an exercise recording by converting the captured PCM file to WAV and
 * resetting the owner's record flags. If the WAV was written, it starts a scoring task and
 * switches to the UI thread to show a scoring message and play the recording back. All state lives
 * on the owner reached through the holder. Each stage first checks that the activity is still
 * alive.
 */
package app.ui.selector.role.callback;

import android.view.View;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.columns.exercise.exerType8;

import java.io.IOException;

import app.common.util.ui.ScreenUtils;
import app.media.audio.util.WavUtils;
import app.ui.dialog.record.PcmEncodeTask;
import app.ui.dialog.record.RecordCallbacks;

public class ExerciseRecordDoneListener implements RecordCallbacks.DoneListener {
    public final exerType8.RecordClickListener holder;
    public final String baseName;
    public final String wavPath;

    public ExerciseRecordDoneListener(exerType8.RecordClickListener holder, String baseName, String wavPath) {
        this.holder = holder;
        this.baseName = baseName;
        this.wavPath = wavPath;
    }

    @Override
    public void onDone() {
        // Nothing is touched once the screen is finishing or destroyed, since its views and player
        // may be gone.
        if (holder.owner.activity.isFinishing() || holder.owner.destroyed)
            return;
        String pcmPath = ScreenUtils.buildPath(new StringBuilder(), baseName, "_out.pcm");
        // This local shadows the wavPath field; for baseName "rec1" it is "rec1.wav", while the
        // field is passed separately to the scoring task.
        String wavPath = baseName + ".wav";
        WavUtils.pcmToWav(pcmPath, wavPath, true);
        holder.owner.recordState = 2;
        holder.owner.answered = false;
        holder.owner.recordFinished = false;
        // Without a WAV file, no scoring or playback happens and recordState stays at 2.
        if (ScreenUtils.fileExists(wavPath)) {
            new PcmEncodeTask(
                    holder.owner.wordEnText.getText().toString(),
                    this.wavPath, wavPath,
                    holder.owner.unitInfo._id, "pcm",
                    holder.owner.new AudioScoreListener());
            holder.owner.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again because this block runs later on the UI thread.
                    if (holder.owner.activity.isFinishing() || holder.owner.destroyed)
                        return;
                    holder.owner.scoreLayout.setVisibility(View.VISIBLE);
                    holder.owner.scoreProgress.setVisibility(View.VISIBLE);
                    holder.owner.commentText.setVisibility(View.INVISIBLE);
                    holder.owner.scoreText.setText("正在评分，请稍候...");
                    holder.owner.recordState = 3;
                    holder.owner.recordText.setText("正在播放您的录音。");
                    if (holder.owner.mediaPlayer.isPlaying())
                        holder.owner.mediaPlayer.stop();
                    // Stopping and then resetting returns the player to idle so it accepts a new
                    // data source.
                    holder.owner.mediaPlayer.reset();
                    try {
                        holder.owner.mediaPlayer.setDataSource(wavPath);
                        holder.owner.mediaPlayer.prepare();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A file that cannot be opened rolls recordState back to 0 and marks the
                        // recording finished instead of playing it.
                        holder.owner.recordState = 0;
                        holder.owner.recordFinished = true;
                        return;
                    }
                    if (!holder.owner.mediaPlayer.isPlaying()) {
                        holder.owner.lastClickedId = R.id.tvPlayrecordText;
                        holder.owner.mediaPlayer.start();
                    }
                }
            });
        }
    }
}
