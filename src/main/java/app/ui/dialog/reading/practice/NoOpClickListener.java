package app.ui.dialog.reading.practice;

import com.quaderel.gzyydct.R;

import java.io.IOException;

import app.audio.util.wav.WavUtils;
import app.common.util.ui.ScreenUtils;
import app.ui.dialog.record.PcmEncodeTask;
import app.ui.dialog.record.RecordCallbacks;

/**
 * Runs when recording finishes. It converts the PCM output to WAV, starts encoding it, and plays
 * it back on the UI thread.
 */
public class NoOpClickListener implements RecordCallbacks.DoneListener {
    public final GameFinishHandler.RecordClickListener listener;
    public final String basePath;
    public final String wavPath;

    @Override
    public void onDone() {
        // Skip all work once the activity is closing or the handler was stopped.
        if (listener.this$0.activity.isFinishing() || listener.this$0.stopped) {
            return;
        }

        String pcmout = ScreenUtils.buildPath(new StringBuilder(), basePath, "_out.pcm");
        // For example, basePath "rec1" gives "rec1.wav".
        String wavout = basePath + ".wav";
        WavUtils.pcmToWav(pcmout, wavout, true);
        GameFinishHandler handler = listener.this$0;
        // The recording and playback flags are cleared even when no WAV file is produced.
        handler.state = 2;
        handler.isRecord = false;
        handler.isPlayBack = false;
        // Encoding and playback run only if the conversion left a WAV file.
        if (ScreenUtils.exists(wavout)) {
            GameFinishHandler owner = listener.this$0;
            new PcmEncodeTask(owner.correctName.getText().toString(), wavPath, wavout, owner.appConfig.sampleRate, "pcm",
                    owner.new AudioLoadCallback());
            listener.this$0.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GameFinishHandler current = NoOpClickListener.this.listener.this$0;
                    // Checked again because the activity may close between posting and running.
                    if (current.activity.isFinishing() || current.stopped) {
                        return;
                    }

                    current.state = 3;
                    current.label_txt.setText("正在播放您的录音。");
                    // Stop and reset so a player still holding earlier audio can take the new
                    // source.
                    if (current.player.isPlaying()) {
                        current.player.stop();
                    }
                    current.player.reset();
                    try {
                        current.player.setDataSource(wavout);
                        current.player.prepare();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (!current.player.isPlaying()) {
                        current.selectedId = R.id.tvPlayrecordText;
                        current.player.start();
                    }
                }
            });
        }
    }

    public NoOpClickListener(GameFinishHandler.RecordClickListener listener, String basePath, String wavPath) {
        this.listener = listener;
        this.basePath = basePath;
        this.wavPath = wavPath;
    }
}
