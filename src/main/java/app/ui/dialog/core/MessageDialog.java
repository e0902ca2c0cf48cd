package app.ui.dialog.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A message dialog: a title, a body and the buttons of its ButtonType.
 * OK calls onConfirm, Cancel calls onButtonClick with 1 (the button's index), and Back,
 * when cancelable, calls onCancel. The tag is handed to every callback.
 */
public class MessageDialog {
    public enum ButtonType { OK, OK_CANCEL }

    public interface DialogListener {
        void onConfirm(Dialog dialog, Object object);

        void onButtonClick(Dialog dialog, int which, Object object);

        void onCancel(Dialog dialog, int which, Object object);
    }

    public final AlertDialog dialog;

    public MessageDialog(Context context, String title, String body, ButtonType buttonType,
                              final DialogListener listener, boolean cancelable,
                              boolean cancelOnTouchOutside, final Object tag) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(body)
                .setCancelable(cancelable);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                listener.onConfirm(dialog, tag);
            }
        });
        if (buttonType == ButtonType.OK_CANCEL) {
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    listener.onButtonClick(dialog, 1, tag);
                }
            });
        }
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                listener.onCancel(dialog, -1, tag);
            }
        });
        dialog = builder.create();
        // A touch outside cancels only a cancelable dialog (the platform call would make it cancelable).
        dialog.setCanceledOnTouchOutside(cancelable && cancelOnTouchOutside);
    }

    public void show() {
        dialog.show();
    }
}
