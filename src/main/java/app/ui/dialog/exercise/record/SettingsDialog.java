/*
 * Shows two switches, letter sound and word animation, in a dialog inflated from
 * dialog_abdcsettings. Each switch change is copied into its public field at once. OK saves both
 * fields to the "YSGZYYDCTFiles" shared preferences and closes the dialog, and Cancel closes it
 * without saving. No caller is notified, so the results are held only in the preferences and the
 * public fields.
 */
package app.ui.dialog.exercise.record;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.quaderel.gzyydct.R;

/**
 * 设置弹窗，保存字母发音与单词动画两个开关。
 */
public class SettingsDialog implements View.OnClickListener {

    public final Context context;

    public final Dialog dialog;
    public final View view;

    /**
     * These start with the constructor values and follow the switches, even if the dialog is later
     * cancelled.
     */
    public boolean letterSound;
    public boolean wordAnimate;

    public SettingsDialog(Context context, boolean letterSound, boolean wordAnimate) {
        this.context = context;
        view = View.inflate(context, R.layout.dialog_abdcsettings, null);
        dialog = new Dialog(context, R.style.DialogTools);

        Button ok = (Button) view.findViewById(R.id.btOK);
        Button cancel = (Button) view.findViewById(R.id.btCancel);
        Switch swLetter = (Switch) view.findViewById(R.id.swLetterSound);
        Switch swAnimate = (Switch) view.findViewById(R.id.swWordAnimate);

        this.letterSound = letterSound;
        this.wordAnimate = wordAnimate;
        swLetter.setChecked(letterSound);
        swAnimate.setChecked(wordAnimate);

        swLetter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton btn, boolean checked) {
                SettingsDialog.this.letterSound = checked;
            }
        });
        swAnimate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton btn, boolean checked) {
                SettingsDialog.this.wordAnimate = checked;
            }
        });
        ok.setOnClickListener(this);
        cancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btOK) {
            // Mode 0 is Context.MODE_PRIVATE, the same file and mode that PatternSettingsDialog
            // uses.
            SharedPreferences.Editor editor = context.getApplicationContext()
                    .getSharedPreferences("YSGZYYDCTFiles", 0).edit();
            editor.putBoolean("HBLetterSound", letterSound);
            editor.putBoolean("HBWordAnimate", wordAnimate);
            editor.apply();
            dialog.dismiss();
        }
        // Any click while the dialog still shows, such as Cancel, just closes it.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

}
