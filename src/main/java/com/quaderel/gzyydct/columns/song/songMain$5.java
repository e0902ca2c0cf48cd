/*
 * Click handler for a settings button in songMain: it swaps the button icon to ic_settings_dis
 * while the dialog is open, then shows VideoSettingsDialog seeded with songMain's current text
 * mode, sound, continue-reading and completion settings, passing songMain$5$1 to apply the result.
 */
package com.quaderel.gzyydct.columns.song;

import android.view.View;
import android.widget.Button;

import com.quaderel.gzyydct.R;

import app.video.player.VideoSettingsDialog;

public class songMain$5 implements View.OnClickListener {
    public final songMain this$0;
    public final Button val$button;

    @Override
    public void onClick(View v) {
        val$button.setCompoundDrawablesWithIntrinsicBounds(null, this$0.getResources().getDrawable(R.drawable.ic_settings_dis), null, null);
        songMain main = this$0;
        new VideoSettingsDialog(main.activity, new songMain$5$1(this), main.textMode, main.originalSound, main.readContinue, main.onCompleteMode).show();
    }

    public songMain$5(songMain main, Button button) {
        this$0 = main;
        val$button = button;
    }
}
