/*
 * Handles the finish dialog's choice for an hbGameLink game. Both branches call prepareNavigation
 * first, then either start a new game on the same link or navigate to the id_huibenwordlist
 * destination.
 */
package app.ui.dialog.exercise.finish;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.columns.huiben.hbGameLink;

public class HbGameLinkFinishCallback implements GameFinishDialog.GameFinishCallback {
    public final hbGameLink link;


    public void onGameFinish(boolean isMore) {
        if (isMore) {
            //游戏结束，再来一组

            link.activity.prepareNavigation();
            link.startNewGame();
        } else {
            //游戏结束，退出游戏
            link.activity.prepareNavigation();
            link.activity.navController.navigate(R.id.id_huibenwordlist, null, null);


        }
    }

    public HbGameLinkFinishCallback(hbGameLink link) {
        this.link = link;
    }

}
