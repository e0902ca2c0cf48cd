/*
 * Finishes a song-sentence recording by setting recording state 2, resetting the record button on
 * the UI thread and converting the PCM capture to WAV. If the file exists, it is sent for scoring
 * when the sentence is scorable and then played back. When no WAV appears, state returns to 0 and
 * the playback label shows that there is no recording.
 */
package app.ui.selector.role.task;

import android.view.View;

import com.quaderel.gzyydct.columns.song.songMain;

import java.io.IOException;

import app.common.util.ui.ScreenUtils;
import app.media.audio.util.WavUtils;
import app.ui.dialog.record.PcmEncodeTask;
import app.ui.dialog.record.RecordCallbacks;

public class RecordFinishTask implements RecordCallbacks.DoneListener {
    public final songMain.RecordClickListener songRef;
    public final String baseName;
    public final songMain.SentenceInfo info;
    public final String title;

    public RecordFinishTask(songMain.RecordClickListener songRef, String baseName, songMain.SentenceInfo info, String title) {
        this.songRef = songRef;
        this.baseName = baseName;
        this.info = info;
        this.title = title;
    }

    @Override
    public void onDone() {
        final songMain outer = songRef.owner;
        // A destroyed owner means its views and player can no longer be used, so the whole step is
        // skipped.
        if (outer.destroyed) return;
        outer.recordState = 2;
        outer.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                songMain main = songRef.owner;
                if (main.destroyed)
                    return;
                // Passing segmentDuration as both values fills the progress bar to its end.
                main.updateProgress(main.segmentDuration, main.segmentDuration);
                main.recordText.setText("点击录音");
                main.recordIcon.setImageLevel(1);
            }
        });
        String pcmPath = ScreenUtils.buildPath(new StringBuilder(), baseName, "_out.pcm");
        final String wavPath = baseName + ".wav";
        WavUtils.pcmToWav(pcmPath, wavPath, true);
        if (ScreenUtils.fileExists(wavPath)) {
            // Only send the recording for scoring when this entry is scorable
            if (info.scorable > 0)
                new PcmEncodeTask(info.extra, title, wavPath, outer.unitInfo._id, "pcm", outer.new ScoreResultListener(outer.currentRecordKey));
            songRef.owner.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    songMain main = songRef.owner;
                    if (main.destroyed)
                        return;
                    main.recordState = 3;
                    // The spinner appears and the score text is cleared only when a score was
                    // requested.
                    if (info.scorable > 0) {
                        main.scoreProgress.setVisibility(View.VISIBLE);
                        main.scoreText.setText("");
                    }
                    // Reset puts the player back to idle so the new WAV can be set as its source.
                    main.audioPlayer.reset();
                    try {
                        main.audioPlayer.setDataSource(wavPath);
                        main.audioPlayer.prepare();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // If the WAV cannot be opened, state drops to 0 and playback is skipped.
                        main.recordState = 0;
                        return;
                    }
                    main.audioPlayer.start();
                    main.playRecordText.setText("点击停止");
                    main.playRecordIcon.setImageLevel(0);
                }
            });
        } else {
            // State 0 here follows a failed conversion, leaving no file to play or score.
            outer.recordState = 0;
            outer.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    outer.playRecordText.setText("无录音");
                    songRef.owner.playRecordIcon.setImageLevel(0);
                }
            });
        }
    }

}
