/*
 * Handles the end of a word-reader recording. It converts the raw PCM to a WAV file, creates a
 * PcmEncodeTask for it, then plays the WAV back on the UI thread. The reader's state moves to 2
 * once conversion is done, to 3 when playback begins, and back to 0 if the file cannot be loaded.
 */
package app.ui.dialog.exercise.record;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.columns.huiben.hbWordRead;

import java.io.IOException;

import app.common.util.ui.ScreenUtils;
import app.media.audio.util.WavUtils;
import app.ui.dialog.record.PcmEncodeTask;
import app.ui.dialog.record.RecordCallbacks;

/**
 * 录音结束后将 PCM 转为 WAV 并回放的任务。
 */
public class RecordDoneTask implements RecordCallbacks.DoneListener {

    public final hbWordRead.RecordSession session;
    public final String recordPath;
    public final String wavPath;

    public RecordDoneTask(hbWordRead.RecordSession session, String recordPath, String wavPath) {
        this.session = session;
        this.recordPath = recordPath;
        this.wavPath = wavPath;
    }

    @Override
    public void onDone() {
        if (session.reader.activity.isFinishing() || session.reader.stopped) {
            return;
        }
        String pcmOut = ScreenUtils.buildPath(new StringBuilder(), recordPath, "_out.pcm");
        String wavOut = recordPath + ".wav";
        WavUtils.pcmToWav(pcmOut, wavOut, true);
        // State and flags change before the file check, so even a failed conversion leaves the
        // reader at state 2 with recording and converting cleared.
        session.reader.state = 2;
        session.reader.recording = false;
        session.reader.converting = false;
        if (!ScreenUtils.fileExists(wavOut)) {
            return;
        }
        new PcmEncodeTask(session.reader.inputView.getText().toString(), wavPath, wavOut, 0, "pcm", session.reader.new EncodeListener(null));
        session.reader.activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Checked again because the activity may finish, or the reader stop, before this
                // runnable runs.
                if (session.reader.activity.isFinishing() || session.reader.stopped) {
                    return;
                }
                session.reader.state = 3;
                session.reader.statusView.setText("正在播放您的录音。");
                if (session.reader.player.isPlaying()) {
                    session.reader.player.stop();
                }
                // reset returns the player to its idle state, which setDataSource needs whether
                // the player was playing, finished or never used.
                session.reader.player.reset();
                try {
                    session.reader.player.setDataSource(wavOut);
                    session.reader.player.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                    session.reader.state = 0;
                    session.reader.statusView.setText("点击录音");
                    return;
                }
                if (!session.reader.player.isPlaying()) {
                    session.reader.highlightId = R.id.rlPlayRecord;
                    session.reader.player.start();
                }
            }
        });
    }

}
