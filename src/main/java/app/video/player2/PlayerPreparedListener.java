/*
 * Runs when the MediaPlayer is prepared. It passes the video size to videoView, starts playback,
 * and resumes at player.savedTime if that is nonzero. It then schedules the controls to hide after
 * 5 seconds, shows the total duration, and starts a timer that sends message 1 to progressHandler
 * every second.
 */
package app.video.player2;

import android.media.MediaPlayer;

import com.quaderel.gzyydct.columns.wordvideo.FilmPlayPortrait;

import java.util.Timer;
import java.util.TimerTask;

public class PlayerPreparedListener implements MediaPlayer.OnPreparedListener {
    public final FilmPlayPortrait player;
    /**
     * Kept so that a repeated onPrepared cancels the previous timer instead of adding a second
     * one-second tick.
     */
    private Timer timer;

    public PlayerPreparedListener(FilmPlayPortrait activity) {
        this.player = activity;
    }

    @Override
    public void onPrepared(MediaPlayer mPlayer) {
        // 获取视频的宽高
        int videoWidth = mPlayer.getVideoWidth();
        int videoHeight = mPlayer.getVideoHeight();

        player.videoView.setVideoWidth(videoWidth);
        player.videoView.setVideoHeight(videoHeight);
        player.videoView.start(); // 开始播放

        int position = player.savedTime;
        // A saved time of 0 counts as no saved position, so playback starts at the beginning.
        if (position != 0) {
            player.videoView.seekTo(position);
        }

        // Removing before posting keeps only one pending hide; it fires 5000 ms after preparation.
        player.progressHandler.removeCallbacks(player.hideControlsRunnable);
        player.progressHandler.postDelayed(player.hideControlsRunnable, 5000);

        // 设置视频总时间
        String totaltime = player.formatTime(player.videoView.getDuration());
        player.totalTime.setText(totaltime);

        // 每秒向 Handler 发送消息 1
        if (timer != null) {
            timer.cancel();
        }
        final Timer t = new Timer();
        timer = t;
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                // Stops the timer once the activity is finishing, so no more messages reach
                // progressHandler after exit.
                if (player.isFinishing()) {
                    t.cancel();
                    return;
                }
                // run executes on the Timer's background thread; sending the message passes the
                // progress update to progressHandler's thread.
                player.progressHandler.sendEmptyMessage(1);
            }
        }, 0, 1000);
    }
}
