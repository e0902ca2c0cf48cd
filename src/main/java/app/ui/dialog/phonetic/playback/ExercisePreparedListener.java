/*
 * Starts playback as soon as the MediaPlayer finishes preparing, then switches the given image
 * view to the pause icon.
 */
package app.ui.dialog.phonetic.playback;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.columns.phonetic.PhoneticExercise;

public class ExercisePreparedListener implements MediaPlayer.OnPreparedListener {
    public final ImageView view;

    public ExercisePreparedListener(PhoneticExercise exercise, ImageView view) {
        this.view = view;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        // The icon changes only after start is called, so it matches actual playback.
        view.setImageResource(R.drawable.ic_pause_accent);
    }
}
