/*
 * Playback runs synchronously on whatever thread runs this task. The task swaps main.player's
 * source to the file and starts it. Any failure, including a missing file, is printed and reported
 * through callback.onFail.
 */
package app.ui.dialog.exercise.record;

import com.quaderel.gzyydct.columns.huiben.hbWordMain;

import java.io.File;
import java.io.FileInputStream;

/**
 * 播放音频文件的任务，失败时通知回调。
 */
public class HbWordPlayFileTask implements Runnable {

    public final hbWordMain main;
    public final File file;
    public final hbWordMain.PlayCallback callback;

    @Override
    public void run() {
        // The stream is closed once start returns. Passing a descriptor to setDataSource lets the
        // caller close it after that call.
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            // A clip still playing is stopped before the source is swapped.
            if (main.player.isPlaying()) {
                main.player.stop();
            }
            main.player.reset();
            main.player.setDataSource(fileInputStream.getFD());
            main.player.prepare();
            main.player.start();
        } catch (Exception e) {
            e.printStackTrace();
            callback.onFail();
        }
    }

    public HbWordPlayFileTask(hbWordMain main, File file, hbWordMain.PlayCallback callback) {
        this.main = main;
        this.file = file;
        this.callback = callback;
    }

}
