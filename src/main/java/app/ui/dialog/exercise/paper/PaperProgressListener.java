package app.ui.dialog.exercise.paper;

import android.widget.PopupWindow;

import com.quaderel.gzyydct.columns.tingxie.DtTextPaper;

import app.ui.dialog.base.AudioDownloadTask;

public class PaperProgressListener implements AudioDownloadTask.DownloadCallback {
    public final DtTextPaper paper;

    public PaperProgressListener(DtTextPaper dtTextPaper) {
        this.paper = dtTextPaper;
    }

    @Override
    public void onComplete(String result) {
        // Each onComplete call counts one finished item toward totalCount.
        paper.loadedCount ++;
        paper.pbLoading.setProgress(paper.loadedCount);
        // Using >= also covers calls beyond totalCount. Nulling loadingPopup keeps it from being
        // dismissed twice.
        if(paper.loadedCount >= paper.totalCount) {
            PopupWindow window = paper.loadingPopup;
            if (window != null) {
                window.dismiss();
                paper.loadingPopup = null;
            }
        }
    }

    @Override
    public void onProgress(Integer... values) {

    }
}
