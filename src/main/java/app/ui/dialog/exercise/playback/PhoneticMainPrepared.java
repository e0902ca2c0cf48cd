/*
 * Starts PhoneticMain audio once the player is prepared and swaps the tapped icon to a pause
 * drawable.
 */
package app.ui.dialog.exercise.playback;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.columns.phonetic.PhoneticMain;

public class PhoneticMainPrepared implements MediaPlayer.OnPreparedListener {
    public final PhoneticMain main;
    public final ImageView view;

    public PhoneticMainPrepared(PhoneticMain main, ImageView view) {
        this.main = main;
        this.view = view;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        // Views are compared by reference: any of the three enPlayIcon views gets the accent pause
        // drawable, and any other view gets ic_pausedd.
        view.setImageResource(view == main.enPlayIcon1 || view == main.enPlayIcon2 || view == main.enPlayIcon3 ? R.drawable.ic_pause_accent : R.drawable.ic_pausedd);
    }
}
