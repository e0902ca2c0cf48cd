package app.ui.dialog.exercise.listener;

import android.view.View;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.columns.games.gameHome;

/**
 * gameHome's word-link tile: game type 0 (gameUnit then opens gameLink) and the game's unit list.
 */
public class WordLinkTileClickListener implements View.OnClickListener {
    public final gameHome home;

    public WordLinkTileClickListener(gameHome home) {
        this.home = home;
    }

    @Override
    public void onClick(View view) {
        MainApp.currentBook.gameType = 0;
        home.activity.navController.navigate(R.id.id_gameunit, null, null);
    }
}
