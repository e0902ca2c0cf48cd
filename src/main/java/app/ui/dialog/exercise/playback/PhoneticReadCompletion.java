/*
 * When a PhoneticRead clip finishes, restores the play icon, clears the item's enabled flag and
 * refreshes the list adapter so its rows redraw with the new state.
 */
package app.ui.dialog.exercise.playback;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.columns.phonetic.PhoneticRead;

import app.ui.dialog.model.TextbookInfo;

public class PhoneticReadCompletion implements MediaPlayer.OnCompletionListener {
    public final PhoneticRead read;
    public final ImageView view;
    public final TextbookInfo readItem;

    public PhoneticReadCompletion(PhoneticRead read, ImageView view, TextbookInfo readItem) {
        this.read = read;
        this.view = view;
        this.readItem = readItem;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Once the screen is destroyed, the whole callback is skipped, so no view, item or adapter
        // is touched after teardown.
        if (read.destroyed) {
            return;
        }
        view.setImageResource(R.drawable.ic_playdd);
        readItem.enabled = false;
        read.adapter.notifyDataSetChanged();
    }
}
