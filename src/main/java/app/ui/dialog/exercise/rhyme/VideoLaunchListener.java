/*
 * Opens the current rhyme video in FilmPlayOnActivity, passing the title, the video path and, once
 * playback has advanced, the current position. The launched activity's result is delivered to
 * rhymeMain under request code 11. resultPending is only ever set by this listener.
 */
package app.ui.dialog.exercise.rhyme;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.quaderel.gzyydct.columns.rhyme.rhymeMain;
import com.quaderel.gzyydct.columns.video.FilmPlayOnActivity;

public class VideoLaunchListener implements View.OnClickListener {
    public final rhymeMain rhyme;
    public final String title;

    @Override 
    public void onClick(View v) {
        // resultPending blocks repeated taps from launching a second player. It is set before the
        // activity starts and is not cleared here.
        if (rhyme.resultPending) return;
        // An empty path returns before resultPending is set, so a later tap can still launch once
        // a path exists.
        if (TextUtils.isEmpty(rhyme.videoView.videoPath)) return;

        rhyme.resultPending = true;
        Intent intent = new Intent(rhyme.activity, FilmPlayOnActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", rhyme.videoView.videoPath);
        // A position of 0, such as for an unstarted video, leaves out the time extra.
        if (rhyme.videoView.getCurrentPosition() > 0) {
            intent.putExtra("time", rhyme.videoView.getCurrentPosition());
        }
        rhyme.startActivityForResult(intent, 11);
    }

    public VideoLaunchListener(rhymeMain rhyme, String title) {
        this.rhyme = rhyme;
        this.title = title;
    }
}
