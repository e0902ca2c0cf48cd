/*
 * When playback completes, resets the play button image, the elapsed-time text and the seek bar to
 * the start, then finishes the FilmPlayPortrait activity.
 */
package app.video.player2;

import android.media.MediaPlayer;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.columns.wordvideo.FilmPlayPortrait;

public class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    public final FilmPlayPortrait player;

    public PlaybackCompletionListener(FilmPlayPortrait activity) {
        this.player = activity;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Skips everything if the activity is already finishing, so its views aren't touched and
        // finish isn't called again.
        if (player.isFinishing()) {
            return;
        }
        player.playButton.setImageResource(R.drawable.video_btn_down);
        player.playTime.setText("00:00");
        player.seekBar.setProgress(0);
        player.finish();
    }
}
