/*
 * Shows a bitmap delivered by an ImageLoadTask in classMain's slide image view; nothing else is
 * touched.
 */
package app.ui.dialog.exercise.view;

import android.graphics.Bitmap;

import com.quaderel.gzyydct.columns.ganhuo.classMain;

import app.ui.dialog.base.ImageLoadTask;

public class ClassMainImageCallback implements ImageLoadTask.ImageLoadCallback {
    public final classMain main;

    @Override public void onLoaded(Bitmap result) {
        // The result is passed straight through, and a null bitmap clears the view.
        main.slideImage.setImageBitmap(result);
    }

    public ClassMainImageCallback(classMain main) {
        this.main = main;
    }
}
