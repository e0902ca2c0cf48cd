/*
 * Runs when a sentence recording ends. It sets the host playState to 2 and resets the record
 * button, then converts the PCM file into basePath plus .wav. If that WAV exists, it creates a
 * PcmEncodeTask for scoring when the sentence has a positive maxScore, sets state 3 and plays the
 * recording back. If the WAV is missing, it sets state 0 and shows that there is no recording.
 */
package app.video.player;

import android.view.View;
import app.media.audio.util.WavUtils;

import com.quaderel.gzyydct.columns.video.videoMain;

import java.io.IOException;

import app.common.util.ui.ScreenUtils;
import app.ui.dialog.record.PcmEncodeTask;
import app.ui.dialog.record.RecordCallbacks;

/** 录音结束回调：PCM 转 WAV，启动编码任务并播放录音。 */
public class VideoRecordDoneListener implements RecordCallbacks.DoneListener {
    public final videoMain.RecordClickListener owner;
    public final String basePath;
    public final videoMain.SentenceItem sentence;
    public final String sentenceName;

    public VideoRecordDoneListener(videoMain.RecordClickListener owner, String basePath,
                  videoMain.SentenceItem sentence, String sentenceName) {
        this.owner = owner;
        this.basePath = basePath;
        this.sentence = sentence;
        this.sentenceName = sentenceName;
    }

    @Override
    public void onDone() {
        owner.host.playState = 2;
        // Widget updates go through runOnUiThread so they run on the main thread whatever thread
        // calls onDone.
        owner.host.activity.runOnUiThread(new Runnable() {
            public void run() {
                owner.host.updateProgress(owner.host.sentenceDuration, owner.host.sentenceDuration);
                owner.host.recordText.setText("点击录音");
                owner.host.recordIcon.setImageLevel(1);
            }
        });
        String pcmPath = ScreenUtils.buildPath(new StringBuilder(), basePath, "_out.pcm");
        // For example, a basePath of /x/s1 gives /x/s1.wav.
        final String wavPath = basePath + ".wav";
        WavUtils.pcmToWav(pcmPath, wavPath, true);
        // Only the presence of the WAV file decides which branch runs, not any result from
        // pcmToWav.
        if (ScreenUtils.fileExists(wavPath)) {
            if (sentence.maxScore > 0) {
                // The ScoreCallback is built with the host's pendingRecordKey as it stands now,
                // tying the score to this recording's key.
                new PcmEncodeTask(
                    sentence.audioName, sentenceName, wavPath,
                    owner.host.unitInfo._id, "pcm",
                        owner.host.new ScoreCallback(owner.host.pendingRecordKey));
            }
            owner.host.activity.runOnUiThread(new Runnable() {
                public void run() {
                    owner.host.playState = 3;
                    if (sentence.maxScore > 0) {
                        owner.host.scoreProgress.setVisibility(View.VISIBLE);
                        owner.host.scoreText.setText("");
                    }
                    // reset clears the previous source so the reused player accepts a new
                    // setDataSource.
                    owner.host.recordPlayer.reset();
                    try {
                        owner.host.recordPlayer.setDataSource(wavPath);
                        owner.host.recordPlayer.prepare();
                    } catch (IOException e) { e.printStackTrace(); owner.host.playState = 0; return; }
                    owner.host.recordPlayer.start();
                    owner.host.playRecordText.setText("点击停止");
                    owner.host.playRecordIcon.setImageLevel(0);
                }
            });
        } else {
            // Unlike state 3 above, this state is set at once on the calling thread rather than
            // posted to the UI thread.
            owner.host.playState = 0;
            owner.host.activity.runOnUiThread(new Runnable() {
                public void run() {
                    owner.host.playRecordText.setText("无录音");
                    owner.host.playRecordIcon.setImageLevel(0);
                }
            });
        }
    }
}
