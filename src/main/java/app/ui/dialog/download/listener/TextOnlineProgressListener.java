package app.ui.dialog.download.listener;

import com.quaderel.gzyydct.columns.tingxie.DtTextOnline;

import app.ui.dialog.base.AudioDownloadTask;

/** Counts DtTextOnline's finished audio downloads on its loading bar and closes the popup after the last. */
public class TextOnlineProgressListener implements AudioDownloadTask.DownloadCallback {
    public final DtTextOnline online;

    public TextOnlineProgressListener(DtTextOnline online) {
        this.online = online;
    }

    @Override
    public void onComplete(String result) {
        online.loadedCount++;
        online.loadingBar.setProgress(online.loadedCount);
        if (online.loadedCount >= online.pendingCount && online.loadingPopup != null) {
            online.loadingPopup.dismiss();
            online.loadingPopup = null;
        }
    }
}
