package app.ui.dialog.exercise.paper;

import android.widget.PopupWindow;

import com.quaderel.gzyydct.columns.tingxie.DtTextPaper;

import app.ui.dialog.fragment.AudioDownloadTask;

public class PaperProgressListener implements AudioDownloadTask.ProgressListener {
    public final DtTextPaper paper;

    public PaperProgressListener(DtTextPaper dtTextPaper) {
        this.paper = dtTextPaper;
    }

    @Override
    public void onProgress(String result) {
        // Each onProgress call counts one finished item toward totalCount.
        paper.loadedCount ++;
        paper.loadingBar.setProgress(paper.loadedCount);
        // Using >= also covers calls beyond totalCount. Nulling popupWindow keeps it from being
        // dismissed twice.
        if(paper.loadedCount >= paper.totalCount) {
            PopupWindow window = paper.popupWindow;
            if (window != null) {
                window.dismiss();
                paper.popupWindow = null;
            }
        }
    }

    @Override
    public void onProgressUpdate(Integer... values) {

    }
}
