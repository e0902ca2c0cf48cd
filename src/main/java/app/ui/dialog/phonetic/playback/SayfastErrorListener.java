/*
 * Handles MediaPlayer errors for a sayfast section: resets the player, restores the icon of
 * playIcon if it is set, then clears playIcon.
 */
package app.ui.dialog.phonetic.playback;

import android.media.MediaPlayer;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.columns.phonetic.PhoneticSayfast;

public class SayfastErrorListener implements MediaPlayer.OnErrorListener {
    public final PhoneticSayfast sayfast;

    public SayfastErrorListener(PhoneticSayfast sayfast) {
        this.sayfast = sayfast;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if(sayfast.destroyed) return false;
        mp.reset();
        if(null!=sayfast.playIcon){
            // The view with id hf_iv gets ic_playdd; any other view gets ic_play_accent.
            sayfast.playIcon.setImageResource(sayfast.playIcon.getId()==R.id.hf_iv?R.drawable.ic_playdd:R.drawable.ic_play_accent);
            sayfast.playIcon = null;
        }
        // Returning false still lets the completion listener run.
        return false;
    }
}
