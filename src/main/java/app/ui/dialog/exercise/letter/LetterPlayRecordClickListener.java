/*
 * Replays the saved recording in filePath through the shared wordPlayer when the play-record
 * button is tapped. It only acts when recordState is 0, wordPlayer exists and the file is on disk.
 * It sets state 3 before preparing, so further taps are ignored while the clip plays. If preparing
 * fails, it restores the idle icons, auto stop, state 0 and the countdown prompt.
 */
package app.ui.dialog.exercise.letter;

import android.view.View;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.columns.letter.LetterMain;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class LetterPlayRecordClickListener implements View.OnClickListener {
    public final LetterMain letterMain;
    public final String filePath;

    public LetterPlayRecordClickListener(LetterMain letterMain, String filePath) {
        this.letterMain = letterMain;
        this.filePath = filePath;
    }

    @Override
    public void onClick(View view) {
        // Any state other than 0 ends the tap here, including the 3 set below for the length of
        // playback.
        if (letterMain.recordState != 0) return;
        if (letterMain.wordPlayer == null) return;
        File file = new File(filePath);
        if (!file.exists()) return;

        // Set before prepare so a tap arriving during the synchronous prepare is already blocked.
        letterMain.recordState = 3;
        if (letterMain.wordPlayer.isPlaying()) {
            letterMain.wordPlayer.stop();
        }
        String timeText;
        try {
            // reset clears the earlier data source, so setDataSource can be called again on the
            // reused player.
            letterMain.wordPlayer.reset();
            letterMain.wordPlayer.setDataSource(filePath);
            letterMain.wordPlayer.prepare();
        } catch (IOException e) {
            // Playback failed: go back to the idle recording state
            letterMain.recordButton.setImageResource(R.drawable.ic_record);
            letterMain.resetAudioIcon(letterMain.playRecordButton);
            letterMain.autoStopRecording = true;
            letterMain.recordState = 0;

            // With recordSeconds 10, %d becomes "10" in the prompt; the fixed locale decides how
            // the number is written.
            timeText = String.format(
                    Locale.CHINESE,
                    "点击录音，%d秒后自动结束",
                    letterMain.recordSeconds
            );
            letterMain.recordText.setText(timeText);
            return;
        }

        letterMain.playRecordButton.setImageLevel(0);
        letterMain.wordPlayer.start();
    }
}
