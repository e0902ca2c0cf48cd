/*
 * Sets a sayfast section's image view to ic_playdd when its MediaPlayer completes, as long as the
 * section is not destroyed.
 */
package app.ui.dialog.phonetic.playback;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.columns.phonetic.PhoneticSayfast;

public class SayfastCompletionListener implements MediaPlayer.OnCompletionListener {
    public final PhoneticSayfast sayfast;
    public final ImageView view;

    public SayfastCompletionListener(PhoneticSayfast sayfast, ImageView view) {
        this.sayfast = sayfast;
        this.view = view;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A destroyed section's view is left unchanged.
        if(sayfast.destroyed) return;
        view.setImageResource(R.drawable.ic_playdd);
    }
}
