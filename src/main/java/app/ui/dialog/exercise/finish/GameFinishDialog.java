/*
 * Builds a non-cancelable end-of-game dialog that shows a time and a rate string, an animated
 * title picked at random from one of two gif sets, and a back button with an optional play-again
 * button. Each button dismisses the dialog and reports through the callback: false for back, true
 * for play again. The constructor only fills in and wires the views. show() attaches the view and
 * displays it.
 */
package app.ui.dialog.exercise.finish;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Space;
import android.widget.TextView;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.utilitis.GifView;

import java.util.Random;

import app.ui.dialog.base.GameBackgrounds;

/**
 * 游戏结束dialog
 */
public class GameFinishDialog {

    public final Dialog dialog;
    public final View view;
    public final GameFinishCallback callback;

    @SuppressLint("InflateParams")
    public GameFinishDialog(Context activity, String time, String rate, int isMoreGame, GameFinishCallback callback) {
        @SuppressLint("InflateParams")

        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_gamefinish, null);
        this.view = view;
        // The inflated view is not attached here. show() sets it as content, so the dialog has to
        // be displayed through show().
        dialog = new Dialog(activity, R.style.DialogTools);

        TextView tvTime = (TextView) view.findViewById(R.id.tvTime);
        tvTime.setText(time);
        TextView tvRate = (TextView) view.findViewById(R.id.tvRate);
        tvRate.setText(rate);
        Button btBack = (Button) view.findViewById(R.id.btBack);
        Button btNext = (Button) view.findViewById(R.id.btNext);
        // The label is set in code, replacing any text the layout gives the button.
        btNext.setText("我还要玩");
        this.callback = callback;

        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checking isShowing means only a tap while the dialog is up reaches the callback,
                // so a second tap after dismissal does not report again.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                    callback.onGameFinish(false);
                }
            }
        });
        GifView gvWin = (GifView) view.findViewById(R.id.ivTitle);
        Random random = new Random();
        int[] finishGifs;
        // -1 picks from the second gif set, every other value from the first
        if (isMoreGame == -1) {
            finishGifs = GameBackgrounds.failGifs;
        } else {
            finishGifs = GameBackgrounds.passGifs;
        }
        // nextInt(length) returns an index from 0 to length - 1, so a set of 3 gifs yields index
        // 0, 1 or 2.
        int gif = finishGifs[random.nextInt(finishGifs.length)];
        gvWin.setMovieResource(gif);
        // only 1 keeps the "play again" button
        if (isMoreGame == 1) {
            btNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                        callback.onGameFinish(true);
                    }
                }
            });

        } else {
            // GONE on both the spacer and the button removes them from layout as well as from
            // view.
            Space spMiddle = (Space) view.findViewById(R.id.spMiddle);
            spMiddle.setVisibility(View.GONE);
            btNext.setVisibility(View.GONE);
        }
    }

    /** Shows the dialog at 88% of the screen width; only its buttons close it. */
    public void show() {
        dialog.setContentView(view);
        // The width is truncated to an int, so a screenWidth of 1080 gives 950 (from 950.4). The
        // height wraps the content.
        dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.88), android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * isMore is true only from the play-again button.
     */
    public interface GameFinishCallback {
        void onGameFinish(boolean isMore);
    }
}
