package app.ui.dialog.base;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import stubs.SpeechSynthesisService;

/**
 * Speaks a text into an audio file (args: service key, service region, local path, text). The
 * callback gets the local path on success, otherwise an error text, on the main thread.
 */
public class SpeechSynthesisTask extends AsyncTask<String, Integer, String> {
    public final AudioDownloadTask.DownloadCallback callback;

    public SpeechSynthesisTask(AudioDownloadTask.DownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    public String doInBackground(String... args) {
        File file = new File(args[2]);
        try {
            byte[] audio = SpeechSynthesisService.synthesize(args[0], args[1], args[3]);
            if (file.getParentFile() != null) file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(audio);
            }
            return args[2];
        } catch (IOException e) {
            e.printStackTrace();
            file.delete();
            return e.toString();
        }
    }

    @Override
    public void onPostExecute(String result) {
        if (callback != null) callback.onComplete(result);
    }
}
