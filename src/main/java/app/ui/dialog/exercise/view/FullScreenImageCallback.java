/*
 * Shows a bitmap delivered by an ImageLoadTask in FullScreenClass's slide image view; nothing else
 * is touched.
 */
package app.ui.dialog.exercise.view;

import android.graphics.Bitmap;

import com.quaderel.gzyydct.columns.ganhuo.FullScreenClass;

import app.ui.dialog.base.ImageLoadTask;

public class FullScreenImageCallback implements ImageLoadTask.ImageLoadCallback {
    public final FullScreenClass screen;

    @Override public void onLoaded(Bitmap result) {
        // The result is used as given, so a null bitmap empties the view.
        screen.slideImageView.setImageBitmap(result);
    }

    public FullScreenImageCallback(FullScreenClass fsc) {
        screen = fsc;
    }
}
