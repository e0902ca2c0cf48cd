/*
 * Handles taps on the video settings button. It greys the button's icon and opens a settings
 * dialog seeded with the player's current values, and on a non-zero result it copies the chosen
 * values back into the shared videoMain fields.
 */
package com.quaderel.gzyydct.columns.video;

import android.view.View;
import android.widget.Button;

import com.quaderel.gzyydct.R;

import app.video.player.VideoSettingsDialog;

public class SettingsClickListener implements View.OnClickListener {
    private final videoMain main;
    private final Button button;
    public SettingsClickListener(videoMain main, Button button) {
        this.main = main;
        this.button = button;
    }

    @Override
    public void onClick(View view) {
        // The disabled icon marks the dialog as open. The callback always restores the grey icon
        // first, whether or not the result is applied.
        button.setCompoundDrawablesWithIntrinsicBounds(null, main.getResources().getDrawable(R.drawable.ic_settings_dis), null, null);
        VideoSettingsDialog dialog=new VideoSettingsDialog(
                main.activity,
                new VideoSettingsDialog.SettingsListener() {
                    @Override
                    public void onSettingsResult(int status, int textMode, boolean originalSound, boolean continueReading, int onCompleteMode) {
                        button.setCompoundDrawablesWithIntrinsicBounds(null, main.getResources().getDrawable(R.drawable.ic_settings_gray), null, null);
                        // A status of 0 leaves every setting untouched.
                        if (status == 0) return;
                        main.originalSound = originalSound;
                        main.onCompleteMode = onCompleteMode;
                        main.continueReading=continueReading;
                        // Only a changed mode rewrites the sentences' types. Just the first
                        // sentenceCount entries are updated before the adapter is told to redraw.
                        if (textMode != main.showTextMode) {
                            main.showTextMode = textMode;
                            for(int i=0;i< main.sentenceCount;i++){
                                main.sentences.get(i).type=main.showTextMode;
                            }
                            main.sentenceAdapter.notifyDataSetChanged();
                        }
                    }
                },
                main.showTextMode,
                main.originalSound,
                main.continueReading,main.onCompleteMode
        );
        dialog.show();
    }
}
