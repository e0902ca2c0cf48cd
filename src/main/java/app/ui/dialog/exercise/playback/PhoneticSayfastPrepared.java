package app.ui.dialog.exercise.playback;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.columns.phonetic.PhoneticSayfast;

public class PhoneticSayfastPrepared implements MediaPlayer.OnPreparedListener {
    public final PhoneticSayfast sayfast;
    public final ImageView view;

    public PhoneticSayfastPrepared(PhoneticSayfast sayfast, ImageView view) {
        this.sayfast = sayfast;
        this.view = view;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        // playIcon is set only after start(). Unlike the follow listener, this one requires a
        // non-null view.
        sayfast.playIcon = view;
        view.setImageResource(R.drawable.ic_pausedd);
    }
}
