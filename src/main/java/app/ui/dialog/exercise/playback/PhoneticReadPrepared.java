/*
 * Starts PhoneticRead audio once the player is prepared and switches the given icon to ic_pausedd,
 * the counterpart of PhoneticReadCompletion restoring ic_playdd.
 */
package app.ui.dialog.exercise.playback;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.columns.phonetic.PhoneticRead;

public class PhoneticReadPrepared implements MediaPlayer.OnPreparedListener {
    public final ImageView view;

    public PhoneticReadPrepared(PhoneticRead read, ImageView view) {
        this.view = view;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        view.setImageResource(R.drawable.ic_pausedd);
    }
}
