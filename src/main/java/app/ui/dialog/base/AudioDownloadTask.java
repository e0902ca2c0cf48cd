package app.ui.dialog.base;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Downloads a file (args: url, local path) to the local path, reporting percent progress. The
 * result handed to the callback on the main thread is the local path on success, otherwise an
 * error text. The callback may be null.
 */
public class AudioDownloadTask extends AsyncTask<String, Integer, String> {
    public final DownloadCallback callback;

    public AudioDownloadTask(DownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    public String doInBackground(String... args) {
        File file = new File(args[1]);
        File part = new File(args[1] + ".part");
        try {
            HttpURLConnection conn = RequestTask.open(args[0]);
            try {
                int code = conn.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) return "HTTP " + code + " " + args[0];
                long total = conn.getContentLengthLong();
                if (file.getParentFile() != null) file.getParentFile().mkdirs();
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    int percent = -1, n;
                    while ((n = in.read(buffer)) > 0) {
                        if (isCancelled()) return "cancelled";
                        out.write(buffer, 0, n);
                        done += n;
                        if (total > 0 && (int) (done * 100 / total) != percent) {
                            percent = (int) (done * 100 / total);
                            publishProgress(percent);
                        }
                    }
                }
            } finally {
                conn.disconnect();
            }
            if (file.exists()) file.delete();
            if (!part.renameTo(file)) return "cannot write " + args[1];
            return args[1];
        } catch (IOException e) {
            e.printStackTrace();
            return e.toString();
        } finally {
            part.delete();
        }
    }

    @Override
    public void onProgressUpdate(Integer... values) {
        if (callback != null) callback.onProgress(values);
    }

    @Override
    public void onPostExecute(String result) {
        if (callback != null) callback.onComplete(result);
    }

    public interface DownloadCallback {
        /** The local path on success, otherwise an error text. */
        default void onComplete(String result) {
        }

        /** Percent done, in values[0]. */
        default void onProgress(Integer... values) {
        }
    }
}
