/*
 * On a MediaPlayer error in a read section, resets the player, disables the textbook entry and
 * refreshes the list so the change shows.
 */
package app.ui.dialog.phonetic.playback;

import android.media.MediaPlayer;

import com.quaderel.gzyydct.columns.phonetic.PhoneticRead;

import app.ui.dialog.model.TextbookInfo;

public class ReadErrorListener implements MediaPlayer.OnErrorListener {
    public final PhoneticRead read;
    public final TextbookInfo textbook;

    public ReadErrorListener(PhoneticRead read, TextbookInfo textbook) {
        this.read = read;
        this.textbook = textbook;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if(read.destroyed) return false;
        mp.reset();
        // Clearing videoView records that no view is playing any more.
        read.videoView = null;
        textbook.enabled = false;
        // Refreshing the whole adapter redraws the rows after enabled becomes false.
        read.adapter.notifyDataSetChanged();
        return false;
    }
}
