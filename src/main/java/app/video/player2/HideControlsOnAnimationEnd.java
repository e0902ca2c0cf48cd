/*
 * Animation listener that sets the player's topLayout to GONE when the animation ends. It keeps
 * its own reference to the same FilmPlayPortrait that it passes to the superclass.
 */
package app.video.player2;

import android.view.View;
import android.view.animation.Animation;

import com.quaderel.gzyydct.columns.wordvideo.FilmPlayPortrait;

public class HideControlsOnAnimationEnd extends FilmPlayPortrait.OptionAnimationListener {
    public final FilmPlayPortrait player;

    public HideControlsOnAnimationEnd(FilmPlayPortrait activity) {
        super(activity);
        this.player = activity;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        player.topLayout.setVisibility(View.GONE);
    }
}
