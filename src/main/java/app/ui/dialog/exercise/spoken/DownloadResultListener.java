/*
 * Handles an audio download for the spoken screen: the progress bar is updated while downloading,
 * and on completion both bars are hidden and the file is played or an error toast is shown.
 */
package app.ui.dialog.exercise.spoken;

import android.view.View;
import android.widget.Toast;

import com.quaderel.gzyydct.columns.spoken.spokenMain;

import app.ui.dialog.base.AudioDownloadTask;

public class DownloadResultListener implements AudioDownloadTask.DownloadCallback {
    public final spokenMain spoken;
    public final String videoPath;

    @Override 
    public void onComplete(String result) {
        spoken.progressBar.setVisibility(View.GONE);
        spoken.loadingBar.setVisibility(View.GONE);
        // Success is recognised only when the result string equals the expected local path. Any
        // other string is shown to the user as the error text.
        if (!result.equals(videoPath)) {
            Toast.makeText(spoken.activity, "Download error: " + result, Toast.LENGTH_LONG).show();
        } else {
            spoken.videoView.setVideoPath(videoPath);
            spoken.videoView.requestFocus();
            spoken.videoView.start();
        }
    }

    @Override public void onProgress(Integer... progress) {
        // Each update is treated as a percentage on a 0–100 scale, and only the first value passed
        // is used.
        spoken.progressBar.setMax(100);
        spoken.progressBar.setProgress(progress[0]);
    }

    public DownloadResultListener(spokenMain spoken, String videoPath) {
        this.spoken = spoken;
        this.videoPath = videoPath;
    }
}
