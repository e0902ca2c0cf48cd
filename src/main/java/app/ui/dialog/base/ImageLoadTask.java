/*
 * The image is fetched through RequestTask.open and read fully into memory, and that one byte
 * array is both saved and decoded. The decode runs in the background and the result reaches
 * onLoaded on the main thread.
 */
package app.ui.dialog.base;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Loads an image from a URL (args: url, local path), keeps it at the local path when asked, and
 * hands the bitmap (null on failure) to the callback on the main thread.
 */
public class ImageLoadTask extends AsyncTask<String, Integer, Bitmap> {
    public final ImageLoadCallback callback;
    public final boolean save;

    public ImageLoadTask(ImageLoadCallback callback, boolean save) {
        this.callback = callback;
        this.save = save;
    }

    @Override
    public Bitmap doInBackground(String... args) {
        try {
            HttpURLConnection conn = RequestTask.open(args[0]);
            byte[] data;
            try (InputStream in = conn.getInputStream()) {
                data = RequestTask.readBytes(in);
            } finally {
                conn.disconnect();
            }
            // Saving needs both the save flag and a second argument, so a call with only a URL
            // just decodes.
            if (save && args.length > 1) {
                File file = new File(args[1]);
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    out.write(data);
                }
            }
            // decodeByteArray also returns null when the bytes are not an image, so the callback
            // gets null then too.
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onPostExecute(Bitmap bitmap) {
        if (callback != null) callback.onLoaded(bitmap);
    }

    public interface ImageLoadCallback {
        void onLoaded(Bitmap bitmap);
    }
}
