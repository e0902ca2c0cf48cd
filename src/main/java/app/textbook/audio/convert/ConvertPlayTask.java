/*
 * Runs once encoding reports done: it converts the encoded PCM beside baseName into a WAV, then
 * either hands the WAV to a new PcmEncodeTask (selector mode) or flags loading and sets the cache
 * icons, and finally loads the WAV into the player on the UI thread. Every step reads and writes
 * fields of the holder's owning TextbookMain, whose state moves through 2, then 0 in some cases,
 * then 3 or back to 0 if loading fails. Each block first checks destroyed and stops if the owner
 * is gone.
 */
package app.textbook.audio.convert;

import android.view.View;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.columns.textbook.TextbookMain;

import java.io.File;
import java.io.IOException;

import app.common.util.ui.ScreenUtils;
import app.media.audio.util.WavUtils;
import app.ui.dialog.model.ServerConfig;
import app.ui.dialog.record.PcmEncodeTask;
import app.ui.dialog.record.RecordCallbacks;

/**
 * 编码完成后转换并播放
 */
public class ConvertPlayTask implements RecordCallbacks.DoneListener {
    /**
     * The owner is read from this holder on every step rather than cached, so each check sees its
     * current destroyed flag.
     */
    public final TextbookMain.TextbookHolder holder;
    public final String baseName, wavFile;

    public ConvertPlayTask(TextbookMain.TextbookHolder holder, String baseName, String wavFile) {
        this.holder = holder;
        this.baseName = baseName;
        this.wavFile = wavFile;
    }

    @Override
    public void onDone() {
        TextbookMain self = holder.owner;
        if (self.destroyed) return;

        self.state = 2;
        self.loading = false;
        // autoPlay is copied and then cleared, so only this done event can use the auto-play
        // request.
        boolean autoPlay = self.autoPlay;
        self.autoPlay = false;

        self.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The runnable may run after the screen is destroyed, so the flag is checked again
                // here.
                TextbookMain self = holder.owner;
                if (self.destroyed) return;

                self.titleView.setText(self.nameView.getText());
                self.progressBar.setProgress(self.progress);
            }
        });

        String pcmPath = ScreenUtils.buildPath(new StringBuilder(), baseName, "_out.pcm");
        // For example, baseName "x" gives "x.wav" as the target the player later loads.
        String wavPath = baseName + ".wav";
        // 将 pcm 转换为 wav
        WavUtils.pcmToWav(pcmPath, wavPath, true);

        // Playback is set up only when the WAV file exists. Otherwise the state stays at 2.
        if (ScreenUtils.fileExists(wavPath)) {
            // The encode task is configured from the server settings at currentIndex, and it
            // reports back through an inner callback of the owner.
            if (self.isSelectorMode) {
                ServerConfig settings = self.settingsList.get(self.currentIndex);
                new PcmEncodeTask(settings.region, wavFile, wavPath, self.unitInfo._id, "pcm", self.new PcmCallback());
            } else {
                self.loading = true;
                if (autoPlay) {
                    self.cacheIcon.setImageLevel(1);
                    // The cached file name is cacheDir, then userId and "_", then fileName, then
                    // ".wav". The status icon shows level 1 only for an existing, non-empty
                    // regular file.
                    File file = new File(ScreenUtils.buildPath(new StringBuilder().append(self.cacheDir).append(MainApp.settings.userId).append("_"), self.fileName, ".wav"));
                    if (file.exists() && file.isFile() && file.length() > 0) {
                        self.statusIcon.setImageLevel(1);
                    } else {
                        self.statusIcon.setImageLevel(0);
                    }
                    self.state = 0;
                }
            }
            self.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TextbookMain self = holder.owner;
                    if (self.destroyed) return;

                    self.converting = false;
                    self.state = 3;
                    if (self.isSelectorMode) {
                        self.progressView.setVisibility(View.VISIBLE);
                        self.timeText.setText("");
                    }
                    if (self.player.isPlaying()) {
                        self.player.pause(); // 暂停掉正在播放的
                        self.playButton.setImageResource(R.drawable.ic_bottom_play);
                    }
                    // The player is reset after any pause so it can accept the new data source.
                    self.player.reset();
                    try {
                        self.currentPath = wavPath;
                        self.player.setDataSource(wavPath); //准备播放
                        self.player.prepare();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // If loading fails, state goes back to 0, and the seek bar and icon are
                        // left untouched.
                        self.state = 0;
                        return;
                    }
                    // The value from getPosition(0, 0) is used as the duration that sizes the seek
                    // bar.
                    long duration = self.getPosition(0, 0);   //更新播放进度条
                    self.updateSeekBar(duration);

                    (self.currentIcon = self.statusIcon).setImageLevel(0);
                }
            });
        }
    }
}
