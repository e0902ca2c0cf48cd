/*
 * Animation listener that hides the player activity's bottomLayout panel once an animation ends,
 * despite the general class name.
 */
package app.video.player;

import android.view.View;
import android.view.animation.Animation;

import com.quaderel.gzyydct.columns.video.FilmPlayOnActivity;

/** 动画结束后隐藏底部面板。 */
public class HideViewOnAnimEnd extends FilmPlayOnActivity.NoOpAnimationListener {
    public final FilmPlayOnActivity activity;

    public HideViewOnAnimEnd(FilmPlayOnActivity act) {
        this.activity = act;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // GONE also takes the panel out of layout.
        activity.bottomLayout.setVisibility(View.GONE);
    }
}
