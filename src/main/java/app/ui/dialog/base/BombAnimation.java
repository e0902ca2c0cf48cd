package app.ui.dialog.base;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Looper;

/**
 * A one-shot frame animation (a matched game tile exploding) that tells its listener when it
 * starts and, after the total duration, when it ends.
 */
public class BombAnimation extends AnimationDrawable {
    public final AnimationListener listener;
    public int totalDuration;

    public BombAnimation(AnimationListener listener) {
        this.listener = listener;
        setOneShot(true);
    }

    public void setTotalDuration(int millis) {
        totalDuration = millis;
    }

    @Override
    public void start() {
        super.start();
        listener.onAnimationStart();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onAnimationEnd();
            }
        }, totalDuration);
    }

    public interface AnimationListener {
        void onAnimationStart();

        void onAnimationEnd();
    }
}
