package app.ui.dialog.exercise.playback;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.columns.phonetic.PhoneticFollow;

public class PhoneticFollowPrepared implements MediaPlayer.OnPreparedListener {
    public final PhoneticFollow follow;
    public final ImageView view;

    public PhoneticFollowPrepared(PhoneticFollow follow, ImageView view) {
        this.follow = follow;
        this.view = view;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        // A null view still starts playback but leaves videoView (the playing icon) and the icon unchanged. Only
        // hf_iv gets ic_pausedd; any other view gets the accent pause drawable.
        if (view != null) {
            follow.videoView = view;
            view.setImageResource(view.getId() == R.id.hf_iv ? R.drawable.ic_pausedd : R.drawable.ic_pause_accent);
        }

    }
}
