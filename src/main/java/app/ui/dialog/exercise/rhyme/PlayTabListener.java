/*
 * Switches the rhyme screen to its lyric tab on click: the lyric tab is highlighted and the track
 * list shown, while the intro tab is dimmed and the intro text hidden. All views belong to the
 * shared rhymeMain.
 */
package app.ui.dialog.exercise.rhyme;

import android.view.View;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.columns.rhyme.rhymeMain;

public class PlayTabListener implements View.OnClickListener {
    public final rhymeMain rhyme;

    @Override 
    public void onClick(View v) {
        // RecordTabListener sets the opposite state. Each click rewrites all four views, so
        // tapping the active tab again changes nothing.
        rhyme.lyricTab.setTextColor(rhyme.getResources().getColor(R.color.colorWhite));
        rhyme.lyricTab.setBackgroundColor(rhyme.getResources().getColor(R.color.colorPrimaryDark));
        rhyme.trackList.setVisibility(View.VISIBLE);
        rhyme.introTab.setTextColor(rhyme.getResources().getColor(R.color.colorLightBlack));
        rhyme.introTab.setBackgroundColor(rhyme.getResources().getColor(R.color.colorWhite));
        rhyme.introText.setVisibility(View.GONE);
    }

    public PlayTabListener(rhymeMain rhyme) {
        this.rhyme = rhyme;
    }
}
