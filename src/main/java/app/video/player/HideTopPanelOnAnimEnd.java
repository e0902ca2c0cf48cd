/*
 * Animation listener that hides the player activity's top panel once an animation ends, as for a
 * slide-out of the controls.
 */
package app.video.player;

import android.view.View;
import android.view.animation.Animation;

import com.quaderel.gzyydct.columns.video.FilmPlayOnActivity;

/** 动画结束后隐藏顶部面板。 */
public class HideTopPanelOnAnimEnd extends FilmPlayOnActivity.NoOpAnimationListener {
    public final FilmPlayOnActivity activity;

    public HideTopPanelOnAnimEnd(FilmPlayOnActivity act) {
        this.activity = act;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // GONE also takes the panel out of layout.
        activity.topLayout.setVisibility(View.GONE);
    }
}
