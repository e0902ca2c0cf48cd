/*
 * Completion listener that returns the play button image, the elapsed-time label and the seek bar
 * to their start state, then finishes the player activity.
 */
package app.video.player;

import android.media.MediaPlayer;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.columns.video.FilmPlayOnActivity;

/** 视频播放完成后的清理动作。 */
public class PlayerCompletionListener implements MediaPlayer.OnCompletionListener {
    public final FilmPlayOnActivity activity;

    public PlayerCompletionListener(FilmPlayOnActivity act) {
        this.activity = act;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        activity.play.setImageResource(R.drawable.video_btn_down);
        activity.playtime.setText("00:00");
        activity.skbProgress.setProgress(0);
        // The activity closes as soon as playback completes, so nothing replays here.
        activity.finish();
    }
}
