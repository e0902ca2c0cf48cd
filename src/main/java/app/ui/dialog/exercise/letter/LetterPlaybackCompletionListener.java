/*
 * Puts the recording controls back to idle when wordPlayer finishes playing. It resets the player,
 * sets state 0, restores the record and play icons and turns auto stop back on. It does nothing
 * once the owner is destroyed or its player is gone.
 */
package app.ui.dialog.exercise.letter;

import android.media.MediaPlayer;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.columns.letter.LetterMain;

public class LetterPlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    public final LetterMain activity;
    public final String idleText;

    public LetterPlaybackCompletionListener(LetterMain letterMain, String idleText) {
        this.activity = letterMain;
        this.idleText = idleText;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (activity.destroyed) return;
        if (activity.wordPlayer == null) return;

        // The player is reset here so the next setDataSource call on it is accepted.
        activity.wordPlayer.reset();
        activity.recordState = 0;
        activity.recordButton.setImageResource(R.drawable.ic_record);
        activity.resetAudioIcon(activity.playRecordButton);
        activity.autoStopRecording = true;

        // RecordConvertTask clears scored before its playback, so an unscored clip keeps the
        // current text rather than the idle prompt.
        if (activity.scored) {
            activity.recordText.setText(idleText);
        }
    }
}
