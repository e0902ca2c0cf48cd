/*
 * onGameFinish reads and updates the static GlobalState fields before calling link.restartGame, so
 * the restarted game sees the new level or unit. All three outcomes play the click sound first.
 * Purchase gating rests on MainApp.currentBook.purchased and autoNextPaused in the continuous run,
 * and on the next unit's unitId otherwise.
 */
package app.ui.dialog.exercise.exercise;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.columns.games.gameLink;

import app.ui.dialog.BeforeMainDialog;
import app.ui.dialog.exercise.finish.GameFinishDialog;
import app.ui.dialog.model.GlobalState;
import app.ui.dialog.model.UnitInfo;

/**
 * gameLink's result choice: "我还要玩" goes on to the next level (continuous run) or the next unit,
 * back returns to the unit list. Locked levels and units show the purchase dialog.
 */
public class GameLinkFinishCallback implements GameFinishDialog.GameFinishCallback {
    public final gameLink link;

    public GameLinkFinishCallback(gameLink link) {
        this.link = link;
    }

    @Override
    public void onGameFinish(boolean isMore) {
        link.activity.playClickSound();
        if (!isMore) {
            link.activity.navController.navigate(R.id.id_gameunit, null, null);
        } else if (GlobalState.mode == -100) {
            if (MainApp.currentBook.purchased || MainApp.autoNextPaused) {
                GlobalState.currentIndex++;
                link.restartGame();
            } else {
                new BeforeMainDialog(link.activity).showDialog();
            }
        } else {
            // In unit mode, mode holds the current unit's index, so the next unit is looked up at
            // mode + 1.
            UnitInfo next = GlobalState.unitList.get(GlobalState.mode + 1);
            if (next.unitId > 0) {
                // lastUnitId stores the next unit's gameType as a string, and mode takes that
                // unit's own index.
                GlobalState.lastUnitId = String.valueOf(next.gameType);
                GlobalState.mode = next.index;
                link.restartGame();
            } else {
                // The app goes back to the unit list first, so the purchase dialog opens over it.
                link.activity.navController.navigate(R.id.id_gameunit, null, null);
                new BeforeMainDialog(link.activity).showDialog();
            }
        }
    }
}
