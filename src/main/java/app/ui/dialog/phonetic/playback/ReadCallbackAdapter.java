/*
 * Accepts download completion and progress callbacks for a read section; neither the constructor
 * nor either callback acts on its arguments.
 */
package app.ui.dialog.phonetic.playback;

import com.quaderel.gzyydct.columns.phonetic.PhoneticRead;

import app.ui.dialog.base.AudioDownloadTask;

public class ReadCallbackAdapter implements AudioDownloadTask.DownloadCallback {
    public ReadCallbackAdapter(PhoneticRead read) {

    }

    @Override
    public void onComplete(String result) {

    }

    @Override
    public void onProgress(Integer... scores) {

    }
}
