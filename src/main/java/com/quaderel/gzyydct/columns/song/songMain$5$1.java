/*
 * Receives the result of the VideoSettingsDialog that songMain$5 opens and applies it to songMain.
 * It first restores the gray settings icon that songMain$5 replaced on click; a switchMode of 0
 * then returns with every setting unchanged. Otherwise it copies the sound, continue-reading and
 * completion options, and only when the text mode changes does it update each sentence's
 * displayType and refresh the adapter.
 */
package com.quaderel.gzyydct.columns.song;

import com.quaderel.gzyydct.R;

import app.video.player.VideoSettingsDialog;

public class songMain$5$1 implements VideoSettingsDialog.SettingsListener {
    public final songMain$5 this$1;

    @Override
    public void onSettingsResult(int switchMode, int sMode, boolean bOriginalSound, boolean bContinueReading, int onCompleteMode) {
        this$1.val$button.setCompoundDrawablesWithIntrinsicBounds(null, this$1.this$0.getResources().getDrawable(R.drawable.ic_settings_gray), null, null);
        if(switchMode == 0) return;
        songMain main = this$1.this$0;
        main.originalSound = bOriginalSound;
        main.onCompleteMode = onCompleteMode;
        main.readContinue = bContinueReading;

        if(sMode != main.textMode) {
            main.textMode = sMode;
            // Only the first sentenceCount entries of sentences are updated.
            for (int i = 0; i < main.sentenceCount; i++) {
                main.sentences.get(i).displayType = main.textMode;
            }
            main.sentenceAdapter.notifyDataSetChanged();
        }
    }

    public songMain$5$1(songMain$5 listener) {
        this$1 = listener;
    }
}
