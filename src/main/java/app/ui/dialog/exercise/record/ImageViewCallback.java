/*
 * Shows a bitmap from an image load task in a single ImageView; the constructor ignores the hbMain
 * argument and does not store it.
 */
package app.ui.dialog.exercise.record;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.quaderel.gzyydct.columns.huiben.hbMain;

import app.ui.dialog.base.ImageLoadTask;

/**
 * 把加载好的 {@link Bitmap} 设置到 ImageView 上。
 */
public class ImageViewCallback implements ImageLoadTask.ImageLoadCallback {

    public final ImageView imageView;

    public ImageViewCallback(hbMain main, ImageView image) {
        imageView = image;
    }

    @Override
    public void onLoaded(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }

}
