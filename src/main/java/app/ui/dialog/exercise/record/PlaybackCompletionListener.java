/*
 * When an item's MediaPlayer finishes, clears that record item's playing flag and refreshes the
 * textbook list so its row can redraw.
 */
package app.ui.dialog.exercise.record;

import android.media.MediaPlayer;

import com.quaderel.gzyydct.columns.huiben.hbMain;

import app.ui.dialog.model.RecordItem;

/**
 * 列表项回放结束后的收尾监听器。
 */
public class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {

    public final hbMain.HuibenTextbook textbook;
    public final RecordItem item;

    public PlaybackCompletionListener(hbMain.HuibenTextbook textbook, RecordItem item) {
        this.textbook = textbook;
        this.item = item;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Only the flag is reset here; the player itself is left as it is.
        item.playing = false;
        textbook.notifyDataSetChanged();
    }

}
