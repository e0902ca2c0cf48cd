/*
 * Handles MediaPlayer errors for a follow section by resetting the player and restoring the icon
 * of the view that was playing.
 */
package app.ui.dialog.phonetic.playback;

import android.media.MediaPlayer;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.columns.phonetic.PhoneticFollow;

public class FollowErrorListener implements MediaPlayer.OnErrorListener {
    public final PhoneticFollow follow;

    public FollowErrorListener(PhoneticFollow follow) {
        this.follow = follow;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if(follow.destroyed) return false;
        mp.reset();
        if(null!=follow.videoView){
            follow.videoView.setImageResource(follow.videoView.getId()==R.id.hf_iv?R.drawable.ic_playdd:R.drawable.ic_play_accent);
            // Clearing videoView records that no view is playing any more.
            follow.videoView = null;
        }
        // Returning false makes the MediaPlayer also invoke its completion listener.
        return false;
    }
}
