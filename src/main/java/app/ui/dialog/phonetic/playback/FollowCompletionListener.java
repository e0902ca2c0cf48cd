/*
 * Resets a follow section's play icon when its MediaPlayer completes, choosing the icon by which
 * view was playing.
 */
package app.ui.dialog.phonetic.playback;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.columns.phonetic.PhoneticFollow;

public class FollowCompletionListener implements MediaPlayer.OnCompletionListener {
    public final PhoneticFollow follow;
    public final ImageView view;

    public FollowCompletionListener(PhoneticFollow follow, ImageView view) {
        this.follow = follow;
        this.view = view;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if(follow.destroyed) return;
        // The view may be null; the view with id hf_iv gets ic_playdd, and any other view gets
        // ic_play_accent.
        if(null!=view) view.setImageResource(view.getId()==R.id.hf_iv?R.drawable.ic_playdd:R.drawable.ic_play_accent);
    }
}
