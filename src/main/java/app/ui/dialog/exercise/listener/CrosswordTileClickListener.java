package app.ui.dialog.exercise.listener;

import android.view.View;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.columns.games.gameHome;

/**
 * gameHome's crossword tile: game type 1 (gameUnit then opens gameCross) and the game's unit list.
 */
public class CrosswordTileClickListener implements View.OnClickListener {
    public final gameHome home;

    public CrosswordTileClickListener(gameHome home) {
        this.home = home;
    }

    @Override
    public void onClick(View view) {
        MainApp.currentBook.gameType = 1;
        home.activity.navController.navigate(R.id.id_gameunit, null, null);
    }
}
