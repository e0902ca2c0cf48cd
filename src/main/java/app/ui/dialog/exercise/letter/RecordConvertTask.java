/*
 * Runs when a recording finishes and turns the PCM output into a WAV file. It marks the recording
 * state 2, starts a PcmEncodeTask on the WAV with a ScoreResultListener tied to the current word
 * id, then posts playback of the WAV to the UI thread. The callback and the posted Runnable both
 * stop if the activity is finishing or the owner is destroyed. The Runnable also stops if the word
 * has changed since.
 */
package app.ui.dialog.exercise.letter;

import app.common.util.ui.ScreenUtils;
import app.media.audio.util.WavUtils;
import app.ui.dialog.model.GlobalState;
import app.ui.dialog.record.PcmEncodeTask;
import app.ui.dialog.record.RecordCallbacks;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.columns.letter.LetterMain;

import java.io.IOException;

public class RecordConvertTask implements RecordCallbacks.DoneListener {
    public final LetterMain.RecordClickListener owner;
    public final String baseName;
    public final String recordTag;

    public RecordConvertTask(LetterMain.RecordClickListener recordClickListener, String baseName, String recordTag) {
        this.owner = recordClickListener;
        this.baseName = baseName;
        this.recordTag = recordTag;
    }

    @Override
    public void onDone() {
        if (owner.letterMain.activity.isFinishing() || owner.letterMain.destroyed) {
            return;
        }
        // For example, a baseName of /x/rec1 reads /x/rec1_out.pcm and writes /x/rec1.wav.
        String pcmPath = baseName + "_out.pcm";
        String wavPath = baseName + ".wav";
        WavUtils.pcmToWav(pcmPath, wavPath, true);
        // State 2 holds until the UI Runnable sets 3; scored is cleared so the completion listener
        // keeps the playing text.
        owner.letterMain.recordState = 2;
        owner.letterMain.scored = false;
        owner.letterMain.autoStopRecording = false;
        // If no WAV was written, the state stays 2 with auto stop off, and neither scoring nor
        // playback happens.
        if (!ScreenUtils.fileExists(wavPath)) {
            return;
        }
        // Captured before posting, so the Runnable can tell whether the user moved to another
        // word.
        int wordId = owner.letterMain.currentWord.id;
        new PcmEncodeTask(
            owner.letterMain.englishText.getText().toString(),
            recordTag,
            wavPath,
            Integer.parseInt(GlobalState.sampleRate),
            "pcm",
            owner.letterMain.new ScoreResultListener(wordId)
        );

        // Play the recording back, unless the user has moved on to another word meanwhile
        owner.letterMain.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (owner.letterMain.activity.isFinishing() || owner.letterMain.destroyed) {
                    return;
                }
                if (owner.letterMain.currentWord.id != wordId) {
                    return;
                }
                // State 3 makes LetterPlayRecordClickListener ignore taps while this clip plays.
                owner.letterMain.recordState = 3;
                owner.letterMain.recordText.setText("正在播放您的录音。");
                if (owner.letterMain.wordPlayer.isPlaying()) {
                    owner.letterMain.wordPlayer.stop();
                }
                owner.letterMain.wordPlayer.reset();
                try {
                    owner.letterMain.wordPlayer.setDataSource(wavPath);
                    owner.letterMain.wordPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                    // Back to idle; the score's arrival restores the prompt and icons.
                    owner.letterMain.recordState = 0;
                    owner.letterMain.autoStopRecording = true;
                    return;
                }
                // currentAudioId is pointed at the record text view, then playback starts, unless
                // the player is already playing.
                if (!owner.letterMain.wordPlayer.isPlaying()) {
                    owner.letterMain.currentAudioId = R.id.tvPlayrecordText;
                    owner.letterMain.wordPlayer.start();
                }
            }
        });
    }
}
