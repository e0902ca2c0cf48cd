/*
 * Edits four word playback settings in a modal dialog: letter sound, auto-next, interval and
 * repeat. The constructor copies the current values from MainApp.settings into the fields and
 * controls. The switch and slider listeners then change only those fields. OK writes the fields
 * back to the in-memory settings and to SharedPreferences; Cancel just closes, leaving both
 * untouched. Nothing appears until show() is called.
 */
package app.word.playback;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;

import java.util.Locale;

import app.ui.dialog.model.UserPrefs;

/**
 * 单词设置对话框，用来设置听单词读字母、自动下一个、朗读间隔、重复次数。
 */
public class WordSettingsDialog implements View.OnClickListener {
    public final Context context;
    public final View view;
    public final Dialog dialog;

    // 朗读间隔、重复次数、自动下一个、听单词读字母
    public int interval, repeat;
    public boolean autoNext;
    public boolean letterSound;

    public WordSettingsDialog(Context context) {
        this.context = context;
        // The layout is inflated without a parent. It becomes the window's content only in show().
        view = View.inflate(this.context, R.layout.dialog_wordsettings, null);
        dialog = new Dialog(this.context, R.style.DialogTools);
        final Button btOK = view.findViewById(R.id.btOK);
        final Button btCancel = view.findViewById(R.id.btCancel);
        final Switch swLetterSound = view.findViewById(R.id.swLetterSound);
        final Switch swAutonext = view.findViewById(R.id.swAutonext);
        final SeekBar sbInterval = view.findViewById(R.id.sbInterval);
        final SeekBar sbRepeat = view.findViewById(R.id.sbRepeat);
        final TextView tvInterval = view.findViewById(R.id.tvInterval);
        final TextView tvRepeat = view.findViewById(R.id.tvRepeat);

        // 读取当前的参数，并显示在控件上。
        final UserPrefs userPrefs = MainApp.settings;
        // The settings fields map by name as follows: testMode holds letterSound, enabled holds
        // autoNext, level holds interval and sessionCount holds repeat. onClick writes them back
        // in the same pairing.
        letterSound = userPrefs.testMode;
        autoNext = userPrefs.enabled;
        interval = userPrefs.level;
        repeat = userPrefs.sessionCount;
        swLetterSound.setChecked(letterSound);
        swAutonext.setChecked(autoNext);
        // The interval slider covers 0–8 seconds. The repeat slider covers 0–4, which is shown and
        // stored as 1–5.
        sbInterval.setMax(8);
        sbRepeat.setMax(4);
        // Initial progress is set before any listener is attached, so loading these values does
        // not run the listener code.
        sbInterval.setProgress(interval);
        tvInterval.setText(String.format(Locale.CHINESE, "读音间隔：%d秒", interval));
        // Repeat is stored 1-based but the slider is 0-based: a stored repeat of 3 becomes
        // progress 2.
        sbRepeat.setProgress(repeat - 1);
        tvRepeat.setText(String.format(Locale.CHINESE, "重复次数：%d次", repeat));

        // Toggling only changes the field; nothing is saved until OK is pressed.
        swLetterSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                letterSound = isChecked;
            }
        });

        swAutonext.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                autoNext = isChecked;
            }
        });

        sbInterval.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                String value = String.format(Locale.CHINESE, "读音间隔：%d秒", progress);
                tvInterval.setText(value);
                interval = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        sbRepeat.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This shifts the 0–4 slider value to the 1–5 repeat count. For example, progress
                // 2 gives repeat 3 and the label 重复次数：3次.
                progress++;
                String value = String.format(Locale.CHINESE, "重复次数：%d次", progress);
                tvRepeat.setText(value);
                repeat = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        
        // Both buttons share onClick, which branches on the view id.
        btOK.setOnClickListener(this);
        btCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btOK) {
            // OK updates the shared in-memory settings first, so readers of MainApp.settings see
            // the new values at once. apply then writes the preference file asynchronously.
            UserPrefs userPrefs = MainApp.settings;
            userPrefs.testMode = letterSound;
            userPrefs.enabled = autoNext;
            userPrefs.level = interval;
            userPrefs.sessionCount = repeat;
            // The application context is used to open the preference file, rather than the
            // dialog's own context.
            SharedPreferences.Editor ed = context.getApplicationContext()
                    .getSharedPreferences("YSGZYYDCTFiles", Context.MODE_PRIVATE)
                    .edit();
            ed.putBoolean("LetterSound", letterSound);
            ed.putBoolean("AutoNext", autoNext);
            ed.putInt("AutoNextInterval", interval);
            ed.putInt("AutoNextRepeat", repeat);
            ed.apply();
            dialog.dismiss();
        }
        // After OK has already dismissed, isShowing is false and this is skipped. For Cancel, this
        // is the only branch that runs, so the edited fields are discarded.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
    public void show() {
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setContentView(view);
            // The width is 88% of the screen, truncated to an int: a 1080-pixel screen gives 950.
            // The height wraps the content.
            dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.88), ViewGroup.LayoutParams.WRAP_CONTENT);
            // Because the dialog is not cancelable, the back key cannot close it; only OK or
            // Cancel dismiss it.
            dialog.setCancelable(false);
            dialog.show();
        }
    }

}
