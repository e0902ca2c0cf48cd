/*
 * Counts finished downloads for an AppMarket. When the count reaches the market's total, it closes
 * the loading popup and refreshes the list. Progress updates are ignored.
 */
package app.ui.dialog.exercise;

import com.quaderel.gzyydct.columns.AppMarket;

import app.ui.dialog.base.AudioDownloadTask;

public class MarketRefreshTask implements AudioDownloadTask.DownloadCallback {
    public final AppMarket market;

    public MarketRefreshTask(AppMarket market2) {
        this.market = market2;
    }

    @Override
    public void onProgress(Integer... values) {
    }

    // Once every download has finished, close the loading popup and refresh the list
    @Override
    public void onComplete(String errorMessage) {
        AppMarket appMarket = this.market;
        // The count rises whether or not errorMessage is set, so failed downloads count too. With
        // totalCount 3, the third call triggers the refresh, and because the test is >=, any later
        // call refreshes again.
        if (++appMarket.loadedCount >= appMarket.totalCount) {
            if (this.market.loadingPopup != null) {
                this.market.loadingPopup.dismiss();
                // Nulled so that a later completion does not dismiss the same popup twice.
                this.market.loadingPopup = null;
            }
            this.market.adapter.notifyDataSetChanged();
        }
    }
}
