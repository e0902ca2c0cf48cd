/*
 * Lets the user pick text display, voice source, on-complete behaviour and a continue flag in a
 * dialog inflated from dialog_videosettings. The constructor sets each control from its arguments,
 * then attaches listeners that copy every change into the public fields. OK writes those fields to
 * the "YSGZYYDCTFiles" shared preferences and passes them to the listener with action 1. The
 * hbMain constructor leaves view, dialog, context and listener null, so clicks on that instance
 * return at once.
 */
package app.ui.dialog.exercise.record;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.columns.huiben.hbMain;

/**
 * The pattern settings dialog for text, voice, on-complete and continue options. Choices live in
 * the public fields until OK saves them and reports them to the listener. Built for hbMain, it is
 * only a click listener that does nothing.
 */
public class PatternSettingsDialog implements View.OnClickListener {
    public final View view;
    public final Dialog dialog;
    public int showTextMode; // 0: En+Zh 1: En 2: Zh
    /**
     * True when rbOrigin is chosen and false for rbRecord.
     */
    public boolean originalSound;
    /**
     * Follows the cbContinue check box.
     */
    public boolean readTextContinue;

    public final Context context;
    public final PatternSettingsDialog.SettingsListener listener;
    public int completeMode; // 0: Stop 1: Recycle 2: Play next

    public PatternSettingsDialog(hbMain main) {
        this.view = null;
        this.dialog = null;
        this.context = null;
        this.listener = null;
    }

    public PatternSettingsDialog(Context context,
                             PatternSettingsDialog.SettingsListener listener,
                             int showTextMode, boolean originalSound, boolean readTextContinue, int completeMode) {
        this.context = context;
        this.listener = listener;

        this.view = View.inflate(context, R.layout.dialog_videosettings, null);
        this.dialog = new Dialog(context, R.style.DialogTools);

        Button btOK = (Button) view.findViewById(R.id.btOK);
        Button btCancel = (Button) view.findViewById(R.id.btCancel);

        RadioGroup rgText = (RadioGroup) view.findViewById(R.id.rgText);
        RadioGroup rgVoice = (RadioGroup) view.findViewById(R.id.rgVoice);
        RadioGroup rgOnComplete = (RadioGroup) view.findViewById(R.id.rgOnComplete);
        CheckBox cbContinue = (CheckBox) view.findViewById(R.id.cbContinue);
        RadioButton rbPlayNext = (RadioButton) view.findViewById(R.id.rbPlayNext);
        // Play next is hidden. A completeMode of 2 passed in still checks this hidden button
        // below, and that value is kept until the user picks another option.
        rbPlayNext.setVisibility(View.GONE);

        this.showTextMode = showTextMode;
        this.completeMode = completeMode;
        this.originalSound = originalSound;
        this.readTextContinue = readTextContinue;

        // Any showTextMode other than 1 or 2 shows rbENZH. The listeners are attached only after
        // these calls, so setting the controls does not rewrite the fields. A value of 5 passed in
        // still displays rbENZH, but the field stays 5 and is saved as 5 on OK unless the user
        // changes the choice.
        rgText.check(
                this.showTextMode == 1 ? R.id.rbEn :
                        this.showTextMode == 2 ? R.id.rbZh : /* default */ R.id.rbENZH);
        rgOnComplete.check(
                this.completeMode == 1 ? R.id.rbRecycle :
                        this.completeMode == 2 ? R.id.rbPlayNext : /* default */ R.id.rbStop);
        rgVoice.check(this.originalSound ? R.id.rbOrigin : R.id.rbRecord);

        cbContinue.setChecked(this.readTextContinue);


        // Maps the checked button back to the field; any id other than rbEn or rbZh gives 0.
        rgText.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rbEn) {
                    PatternSettingsDialog.this.showTextMode = 1;
                } else if (checkedId == R.id.rbZh) {
                    PatternSettingsDialog.this.showTextMode = 2;
                } else {
                    PatternSettingsDialog.this.showTextMode = 0;
                }
            }
        });
        rgOnComplete.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rbRecycle) {
                    PatternSettingsDialog.this.completeMode = 1;
                } else if (checkedId == R.id.rbPlayNext) {
                    PatternSettingsDialog.this.completeMode = 2;
                } else {
                    PatternSettingsDialog.this.completeMode = 0;
                }
            }
        });
        rgVoice.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                PatternSettingsDialog.this.originalSound = (checkedId == R.id.rbOrigin);
            }
        });
        cbContinue.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PatternSettingsDialog.this.readTextContinue = isChecked;
            }
        });

        // Both buttons share onClick, which tells them apart by view id.
        btOK.setOnClickListener(PatternSettingsDialog.this);
        btCancel.setOnClickListener(PatternSettingsDialog.this);
    }

    /**
     * Empty body for the (hbMain) listener: setting it makes the view clickable, so taps end here.
     */
    @Override
    public void onClick(View v) {
        // Only the instance built from hbMain has a null dialog.
        if (dialog == null) return;
        int index = v.getId();
        if (index == R.id.btOK) {
            // OK saves all four choices under fixed keys. apply updates the in-memory preferences
            // at once and writes them to disk in the background.
            SharedPreferences gameConf = context.getApplicationContext().getSharedPreferences("YSGZYYDCTFiles", Context.MODE_PRIVATE);
            SharedPreferences.Editor gameEdit = gameConf.edit();
            gameEdit.putInt("PatternShowTextMode", this.showTextMode);
            gameEdit.putInt("PatternCompleteMode", this.completeMode);
            gameEdit.putBoolean("PatternOriginalSound", originalSound);
            gameEdit.putBoolean("PatternReadTextContinue", readTextContinue);

            gameEdit.apply();

            // Action 1 carries the current field values, including any control changes made since
            // the dialog was built.
            this.listener.onSettingsChanged(1,
                    showTextMode, originalSound, readTextContinue, completeMode);

            dialog.dismiss();
        }
        // cancel: report no change while the dialog is still open
        if (dialog != null && dialog.isShowing()) {
            this.listener.onSettingsChanged(0, 0, false, false, 0);
            dialog.dismiss();
        }
    }

    /**
     * action is 1 when OK saved the values and 0 when the dialog was closed without saving; with
     * 0, every other argument is zero or false.
     */
    public interface SettingsListener {
        void onSettingsChanged(int action, int showTextMode, boolean originalSound,
                               boolean readTextContinue, int completeMode);
    }
}
