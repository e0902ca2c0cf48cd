/*
 * Holds a settings dialog with two switches, for letter sound and word animation, seeded from the
 * caller's values. Each switch writes its new state straight into the matching public field. The
 * OK button saves both fields to private SharedPreferences, while Cancel only closes the dialog.
 */
package app.ui.dialog.reading.practice;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.quaderel.gzyydct.R;

public class AbdcSettingsDialog implements View.OnClickListener {

    public final Context context;
    public final View rootView;
    public final Dialog dialog;

    /**
     * These are a working copy of the switch states; nothing is stored until OK is pressed, so
     * cancelling throws away any toggles.
     */
    public boolean letterSound;
    public boolean wordAnimate;

    public AbdcSettingsDialog(Context context, boolean letterSound, boolean wordAnimate) {
        this.context = context;

        rootView = View.inflate(context, R.layout.dialog_abdcsettings, null);
        dialog = new Dialog(this.context, R.style.DialogTools);

        Button btOK = rootView.findViewById(R.id.btOK);
        Button btCancel = rootView.findViewById(R.id.btCancel);
        Switch swLetterSound = rootView.findViewById(R.id.swLetterSound);
        Switch swWordAnimate = rootView.findViewById(R.id.swWordAnimate);

        this.letterSound = letterSound;
        this.wordAnimate = wordAnimate;
        // The initial states are set before the listeners are attached, so seeding the switches
        // cannot fire a listener.
        swLetterSound.setChecked(this.letterSound);
        swWordAnimate.setChecked(this.wordAnimate);
        swLetterSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AbdcSettingsDialog.this.letterSound = isChecked;
            }
        });
        swWordAnimate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AbdcSettingsDialog.this.wordAnimate = isChecked;
            }
        });

        btOK.setOnClickListener(this);
        btCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // OK saves both flags under fixed keys in the private preferences file; apply() writes to
        // disk asynchronously, so a reader on the same preferences object sees the new values at
        // once.
        if (view.getId() == R.id.btOK) {

            Context appcontext = context.getApplicationContext();
            SharedPreferences settings = appcontext.getSharedPreferences("YSGZYYDCTFiles", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("AbdcLetterSound", letterSound);
            editor.putBoolean("AbdcWordAnimate", wordAnimate);
            editor.apply();

            dialog.dismiss();
        }

        // Cancel closes the dialog here; after OK the dialog is already dismissed, so isShowing()
        // is false and it is not dismissed a second time.
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

}
