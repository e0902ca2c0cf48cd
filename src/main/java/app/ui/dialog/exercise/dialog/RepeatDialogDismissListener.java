package app.ui.dialog.exercise.dialog;

import android.content.DialogInterface;

/**
 * Closing DianduMain's follow-read dialog stops its timers, recorder and players. The dialog is
 * nulled first, so callbacks still on their way see it is gone.
 */
public class RepeatDialogDismissListener implements DialogInterface.OnDismissListener {
    public final RepeatDialog repeat;

    public RepeatDialogDismissListener(RepeatDialog repeat) {
        this.repeat = repeat;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        repeat.dialog = null;
        if (repeat.recordTimer != null) repeat.recordTimer.cancel();
        if (repeat.playbackTimer != null) repeat.playbackTimer.cancel();
        if (repeat.recordCallbacks != null) {
            repeat.recordCallbacks.release();
            repeat.recordCallbacks = null;
        }
        if (repeat.sentencePlayer != null) {
            repeat.sentencePlayer.release();
            repeat.sentencePlayer = null;
        }
        if (repeat.recordPlayer != null) {
            repeat.recordPlayer.release();
            repeat.recordPlayer = null;
        }
    }
}
