/*
 * Prepared listener that sizes the video view from the media, starts playback and seeks to the
 * activity's startTime when it is non-zero. It schedules the controls to hide after five seconds,
 * shows the total duration, and starts a timer that feeds the progress handler.
 */
package app.video.player;

import android.media.MediaPlayer;

import com.quaderel.gzyydct.columns.video.FilmPlayOnActivity;

import java.util.Timer;
import java.util.TimerTask;

/** 播放器准备好后开始播放，并初始化进度条定时器。 */
public class PlayerPreparedListener implements MediaPlayer.OnPreparedListener {
    public final FilmPlayOnActivity activity;
    /**
     * Kept across calls so that a later prepare cancels the earlier timer instead of running two
     * at once.
     */
    private Timer progressTimer;

    public PlayerPreparedListener(FilmPlayOnActivity act) {
        this.activity = act;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        activity.videoView.setVideoWidth(mp.getVideoWidth());
        activity.videoView.setVideoHeight(mp.getVideoHeight());
        activity.videoView.start();
        if (activity.startTime != 0) {
            activity.videoView.seekTo(activity.startTime);
        }
        // Removing before posting leaves at most one pending hide task, so the controls hide 5000
        // ms after the latest prepare.
        activity.progressHandler.removeCallbacks(activity.hideControlsTask);
        activity.progressHandler.postDelayed(activity.hideControlsTask, 5000);
        activity.alltime.setText(activity.formatTime(activity.videoView.getDuration()));
        // Sends message 1 at once and then every second to drive the progress updates, until the
        // activity finishes or the video is prepared again.
        if (progressTimer != null) {
            progressTimer.cancel();
        }
        final Timer timer = new Timer();
        progressTimer = timer;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // A finishing activity stops its own timer here, so no further messages reach the
                // handler.
                if (activity.isFinishing()) {
                    timer.cancel();
                    return;
                }
                activity.progressHandler.sendEmptyMessage(1);
            }
        }, 0, 1000);
    }
}
