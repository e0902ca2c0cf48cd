/*
 * Error handler for a PhoneticExercise playback: resets the exercise's shared MediaPlayer to idle
 * and puts the play icon back on the given view.
 */
package app.ui.dialog.exercise.playback;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.columns.phonetic.PhoneticExercise;

public class PhoneticExerciseError implements MediaPlayer.OnErrorListener {
    public final PhoneticExercise exercise;
    public final ImageView view;

    public PhoneticExerciseError(PhoneticExercise exercise, ImageView view) {
        this.exercise = exercise;
        this.view = view;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        exercise.mediaPlayer.reset();
        view.setImageResource(R.drawable.ic_play_accent);
        // Returning false tells MediaPlayer the error was not handled, so the player's
        // OnCompletionListener is called as well.
        return false;
    }
}
