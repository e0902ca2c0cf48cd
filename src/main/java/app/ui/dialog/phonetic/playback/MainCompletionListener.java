/*
 * Restores a main section's icon when playback ends, using ic_play_accent for its three en play
 * icons and ic_playdd for any other view.
 */
package app.ui.dialog.phonetic.playback;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.columns.phonetic.PhoneticMain;

public class MainCompletionListener implements MediaPlayer.OnCompletionListener {
    public final PhoneticMain main;
    public final ImageView view;

    public MainCompletionListener(PhoneticMain main, ImageView view) {
        this.main = main;
        this.view = view;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if(main.destroyed) return;
        // Comparison is by reference, so only the exact ImageView objects held in enPlayIcon1 to
        // enPlayIcon3 get the accent icon.
        view.setImageResource(view==main.enPlayIcon1 || view==main.enPlayIcon2 || main.enPlayIcon3==view?R.drawable.ic_play_accent:R.drawable.ic_playdd);
    }
}
