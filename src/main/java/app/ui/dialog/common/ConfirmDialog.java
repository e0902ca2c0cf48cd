package app.ui.dialog.common;

import android.app.AlertDialog;
import android.content.Context;

/**
 * A yes/no question. The listener gets id 1 for the confirm button and 0 for cancel, with the
 * content code the caller passed and the dialog's text. Without a listener it only shows a message.
 */
public class ConfirmDialog {
    public final AlertDialog dialog;

    public ConfirmDialog(Context context, String message, String title, final String text, final int content, final DialogClickListener listener) {
        dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("确定", (d, which) -> { if (listener != null) listener.onClick(1, content, text); })
                .setNegativeButton("取消", (d, which) -> { if (listener != null) listener.onClick(0, content, text); })
                .setCancelable(false)
                .create();
    }

    public void showDialog() {
        dialog.show();
    }

    public interface DialogClickListener {
        void onClick(int id, int content, String text);
    }
}
