package app.ui.dialog.exercise.record;

import android.view.View;

import com.quaderel.gzyydct.columns.huiben.hbMain;

/**
 * 不做任何处理的点击监听器。
 */
public class NoOpClickListener implements View.OnClickListener {

    public NoOpClickListener(hbMain main) {
    }

    /**
     * Empty body: setting this listener makes the view clickable, so taps end here.
     */
    @Override
    public void onClick(View view) {
    }

}
