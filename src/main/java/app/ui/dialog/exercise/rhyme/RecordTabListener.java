/*
 * Switches the rhyme screen to its intro tab on click: the intro tab is highlighted and the intro
 * text shown, while the lyric tab is dimmed and the track list hidden. This is the inverse of
 * PlayTabListener's click.
 */
package app.ui.dialog.exercise.rhyme;

import android.view.View;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.columns.rhyme.rhymeMain;

public class RecordTabListener implements View.OnClickListener {
    public final rhymeMain rhyme;

    @Override public void onClick(View v) {
        // Every view is set outright rather than toggled, so repeated taps leave the same state.
        rhyme.introTab.setTextColor(rhyme.getResources().getColor(R.color.colorWhite));
        rhyme.introTab.setBackgroundColor(
            rhyme.getResources().getColor(R.color.colorPrimaryDark));
        rhyme.introText.setVisibility(View.VISIBLE);
        rhyme.lyricTab.setTextColor(
            rhyme.getResources().getColor(R.color.colorLightBlack));
        rhyme.lyricTab.setBackgroundColor(
            rhyme.getResources().getColor(R.color.colorWhite));
        rhyme.trackList.setVisibility(View.GONE);
    }

    public RecordTabListener(rhymeMain rhyme) {
        this.rhyme = rhyme;
    }
}
