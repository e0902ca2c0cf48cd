/*
 * Builds the settings panel in code as a vertical layout holding a speed label and slider, two
 * check boxes and two buttons. The slider writes into speed as it moves, and only the OK and
 * cancel buttons read the final state back out. Each button dismisses the dialog before it calls
 * Callback, so the caller gets the values after the window has closed.
 */
package app.ui.dialog.exercise.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quaderel.gzyydct.R;

import java.util.Locale;

/**
 * DianduMain's play settings: speed (5-20 tenths, 10 = normal), show the Chinese lines, play the
 * original sound instead of the user's recordings. OK saves them ("Diandu2Speed",
 * "Diandu2ShowCN", "Diandu2OriginalSound") and reports them with saveChanges 1; cancel reports 0.
 * The caller sets view on the dialog's window and shows it.
 */
public class SettingDialog {
    public final Dialog dialog;
    public final View view;
    public final Callback callback;
    /**
     * Both buttons report this field, so it holds the slider's latest value rather than the
     * playbackSpeed passed in.
     */
    public int speed;

    public SettingDialog(final Context context, final Callback callback, int playbackSpeed, final int showMode, boolean originalSound) {
        this.callback = callback;
        this.speed = playbackSpeed;
        dialog = new Dialog(context, R.style.DialogTools);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = context.getResources().getDimensionPixelSize(R.dimen.App_size_dp12);
        layout.setPadding(pad, pad, pad, pad);
        layout.setBackgroundColor(0xFFFFFFFF);

        final TextView speedText = new TextView(context);
        // Tenths are shown with one decimal, so a speed of 12 reads "语速：1.2".
        speedText.setText(String.format(Locale.CHINESE, "语速：%.1f", speed / 10.0f));
        layout.addView(speedText);
        SeekBar speedBar = new SeekBar(context);
        // A maximum of 15 with an offset of 5 maps progress 0..15 to speeds 5..20. For example,
        // speed 10 sets progress 5.
        speedBar.setMax(15);
        speedBar.setProgress(speed - 5);
        speedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                speed = progress + 5;
                speedText.setText(String.format(Locale.CHINESE, "语速：%.1f", speed / 10.0f));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        layout.addView(speedBar);
        final CheckBox showCn = new CheckBox(context);
        showCn.setText("显示中文");
        // Only showMode 1 means the Chinese lines are hidden, and every other mode starts with the
        // box checked.
        showCn.setChecked(showMode != 1);
        layout.addView(showCn);
        final CheckBox original = new CheckBox(context);
        original.setText("播放原音");
        original.setChecked(originalSound);
        layout.addView(original);

        Button ok = new Button(context);
        ok.setText("确定");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the box is checked, a hidden mode 1 becomes 0 and any other existing mode
                // is kept, so showMode 2 stays 2. When it is unchecked, the mode is always 1.
                int mode = showCn.isChecked() ? (showMode == 1 ? 0 : showMode) : 1;
                // apply writes asynchronously, so the callback below can run before the values
                // reach disk.
                SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences("YSGZYYDCTFiles", Context.MODE_PRIVATE).edit();
                editor.putInt("Diandu2Speed", speed);
                editor.putInt("Diandu2ShowCN", mode);
                editor.putBoolean("Diandu2OriginalSound", original.isChecked());
                editor.apply();
                dialog.dismiss();
                callback.onSettingsChanged(1, speed, mode, original.isChecked());
            }
        });
        layout.addView(ok);
        Button cancel = new Button(context);
        cancel.setText("取消");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Cancel saves nothing and returns the incoming showMode. It still passes the
                // current slider speed and check-box state.
                callback.onSettingsChanged(0, speed, showMode, original.isChecked());
            }
        });
        layout.addView(cancel);
        view = layout;
    }

    public interface Callback {
        void onSettingsChanged(int saveChanges, int playbackSpeed, int showMode, boolean originalSound);
    }
}
