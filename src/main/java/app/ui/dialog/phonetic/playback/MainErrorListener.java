/*
 * Resets the MediaPlayer on any error and returns false, so the player's completion listener is
 * still called.
 */
package app.ui.dialog.phonetic.playback;

import android.media.MediaPlayer;

import com.quaderel.gzyydct.columns.phonetic.PhoneticMain;

public class MainErrorListener implements MediaPlayer.OnErrorListener {
    public MainErrorListener(PhoneticMain main) {

    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        mp.reset();
        return false;
    }
}
