/*
 * The constructor builds the whole layout from six hint strings, adding a text line for each
 * non-empty one. The close button dismisses the dialog directly. The listener passed in is only
 * stored, and DismissListener declares no methods, so nothing is called back on close.
 */
package app.ui.dialog.exercise.finish;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaderel.gzyydct.R;

/**
 * The crossword's hint list: one line per word ("word  hint"), empty lines left out, and a button
 * that closes it. The caller sets contentView on the dialog's window and shows it.
 */
public class HintDialog {
    public final Dialog dialog;
    public final View contentView;
    public final DismissListener listener;

    public HintDialog(Context context, String hint1, String hint2, String hint3, String hint4, String hint5, String hint6, DismissListener listener) {
        this.listener = listener;
        dialog = new Dialog(context, R.style.DialogTools);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = context.getResources().getDimensionPixelSize(R.dimen.App_size_dp12);
        layout.setPadding(pad, pad, pad, pad);
        layout.setBackgroundColor(0xFFFFFFFF);
        // The six slots are shown in argument order.
        for (String hint : new String[]{hint1, hint2, hint3, hint4, hint5, hint6}) {
            // isEmpty is called on each slot, so a null hint throws NullPointerException. Unused
            // slots must be "".
            if (hint.isEmpty()) continue;
            TextView line = new TextView(context);
            line.setText(hint);
            line.setTextColor(0xFF333333);
            // Each line gets half the panel padding above and below, so a pad of 36 px gives 18
            // px.
            line.setPadding(0, pad / 2, 0, pad / 2);
            layout.addView(line);
        }
        Button close = new Button(context);
        close.setText("知道了");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the dialog is closed here, and listener is not touched.
                dialog.dismiss();
            }
        });
        layout.addView(close);
        contentView = layout;
    }

    public interface DismissListener {
    }
}
