/*
 * Restores the play icon on an exercise's image view when its MediaPlayer finishes, unless the
 * exercise is already marked destroyed.
 */
package app.ui.dialog.phonetic.playback;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.columns.phonetic.PhoneticExercise;

public class ExerciseCompletionListener implements MediaPlayer.OnCompletionListener {
    public final PhoneticExercise exercise;
    public final ImageView view;

    public ExerciseCompletionListener(PhoneticExercise exercise, ImageView view) {
        this.exercise = exercise;
        this.view = view;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Once the exercise is destroyed, a completion callback arriving afterwards leaves the
        // view alone.
        if(exercise.destroyed) return;
        view.setImageResource(R.drawable.ic_play_accent);
    }
}
