package com.quaderel.gzyydct.utilitis;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The rotating cover shown while audio plays: setImages gives the frames (drawable ids); start()
 * shows the first and, when autoPlay is set, moves to the next every INTERVAL ms, starting over
 * after the last when loop is set; stop() halts it.
 */
public class AutoSwitchImageView extends AppCompatImageView {
    public static final long INTERVAL = 500;
    public int[] images = new int[0];
    public boolean loop, autoPlay;
    public int index;
    public final Runnable next = new Runnable() {
        @Override
        public void run() {
            if (index + 1 >= images.length && !loop) return;
            index = (index + 1) % images.length;
            setImageResource(images[index]);
            postDelayed(this, INTERVAL);
        }
    };

    public AutoSwitchImageView(Context context) {
        super(context);
    }

    public AutoSwitchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImages(int[] images) {
        stop();
        this.images = images;
    }

    public void start() {
        stop();
        if (images.length == 0) return;
        index = 0;
        setImageResource(images[0]);
        if (autoPlay) postDelayed(next, INTERVAL);
    }

    public void stop() {
        removeCallbacks(next);
    }

    @Override
    public void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }
}
