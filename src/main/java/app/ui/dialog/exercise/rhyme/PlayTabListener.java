package app.ui.dialog.exercise.rhyme;

import android.view.View;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.columns.rhyme.rhymeMain;

public class PlayTabListener implements View.OnClickListener {
    public final rhymeMain rhyme;

    @Override 
    public void onClick(View v) {
        rhyme.playTab.setTextColor(rhyme.getResources().getColor(R.color.colorWhite));
        rhyme.playTab.setBackgroundColor(rhyme.getResources().getColor(R.color.colorPrimaryDark));
        rhyme.playPanel.setVisibility(View.VISIBLE);
        rhyme.recordTab.setTextColor(rhyme.getResources().getColor(R.color.colorLightBlack));
        rhyme.recordTab.setBackgroundColor(rhyme.getResources().getColor(R.color.colorWhite));
        rhyme.recordPanel.setVisibility(View.GONE);
    }

    public PlayTabListener(rhymeMain rhyme) {
        this.rhyme = rhyme;
    }
}
