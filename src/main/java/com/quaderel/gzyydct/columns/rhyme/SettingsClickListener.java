/*
 * Handles a tap on a settings button. It swaps the button's top icon while a VideoSettingsDialog
 * is open and seeds the dialog with the current rhymeMain fields. When the dialog returns a
 * non-zero code, it writes the chosen values back into those fields.
 */
package com.quaderel.gzyydct.columns.rhyme;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;

import com.quaderel.gzyydct.R;

import app.video.player.VideoSettingsDialog;

public class SettingsClickListener implements View.OnClickListener {
    private final rhymeMain main;
    private final Button button;

    public SettingsClickListener(rhymeMain main, Button button) {
        this.main = main;
        this.button = button;
    }

    @Override
    public void onClick(View view) {
        // The callback resets the icon to ic_settings_gray before checking the code, so the icon
        // is restored on every result, cancelled or not.
        Drawable drawable = main.getResources().getDrawable(R.drawable.ic_settings_dis);
        button.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);

        VideoSettingsDialog dialog = new VideoSettingsDialog(main.activity, new VideoSettingsDialog.SettingsListener() {
            @Override
            public void onSettingsResult(int code, int session, boolean sound, boolean subtitle, int speed) {
                Drawable drawable = main.getResources().getDrawable(R.drawable.ic_settings_gray);
                button.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                // A code of 0 leaves every rhymeMain field unchanged.
                if (code == 0) return;
                main.originalSound = sound;
                main.onCompleteMode = speed;
                main.continueAfterText = subtitle;
                // The first sentenceCount sentences are rewritten and the adapter refreshed only
                // when the mode actually differs. For example, if the current mode is 1 and
                // session 1 comes back, both steps are skipped.
                if (session != main.showTextMode) {
                    main.showTextMode = session;
                    for (int i = 0; i < main.sentenceCount; i++) {
                        main.sentences.get(i).mode = main.showTextMode;
                    }
                    main.adapter.notifyDataSetChanged();
                }
            }
        }, main.showTextMode, main.originalSound, main.continueAfterText, main.onCompleteMode);
        dialog.show();
    }
}
