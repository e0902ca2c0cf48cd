/*
 * Modal dialog that edits four video playback settings: text mode, original or recorded voice,
 * continuous reading, and what happens on completion. The constructor copies the caller's current
 * values into fields, checks the matching controls, and then attaches listeners that keep the
 * fields in step with the user's choices. OK saves the fields to SharedPreferences and reports
 * result 1 with them. Cancel reports result 0 with zeroed values.
 */
package app.video.player;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;

/** 视频播放设置对话框 */
public class VideoSettingsDialog implements View.OnClickListener {

    public final Context context;
    public final Dialog dialog;
    public final View view;
    public final SettingsListener listener;
    /**
     * Values map as 1 to rbEn, 2 to rbZh and 0 to rbENZH.
     */
    public int textMode;
    public boolean originalSound;
    public boolean continueRead;
    /**
     * Values map as 1 to rbRecycle, 2 to rbPlayNext and 0 to rbStop.
     */
    public int completeMode;

    /**
     * result is 1 with the chosen values after OK, and 0 with 0, false, false, 0 after Cancel.
     */
    public interface SettingsListener {
        void onSettingsResult(int result, int textMode, boolean originalSound, boolean continueRead, int completeMode);
    }

    public VideoSettingsDialog(Context context, SettingsListener listener, int currentShowTextMode, boolean currentOriginalSound, boolean currentcontinueRead, int currentcompleteMode) {
        this.context = context;
        this.listener = listener;
        view = View.inflate(context, R.layout.dialog_videosettings, null);
        dialog = new Dialog(context, R.style.DialogTools);
        final Button btOK = (Button) view.findViewById(R.id.btOK);
        Button btCancel = (Button) view.findViewById(R.id.btCancel);
        RadioGroup rgText = (RadioGroup) view.findViewById(R.id.rgText);
        RadioGroup rgVoice = (RadioGroup) view.findViewById(R.id.rgVoice);
        RadioGroup rgOnComplete = (RadioGroup) view.findViewById(R.id.rgOnComplete);
        CheckBox cbContinue = (CheckBox) view.findViewById(R.id.cbContinue);
        textMode = currentShowTextMode;
        completeMode = currentcompleteMode;
        originalSound = currentOriginalSound;
        continueRead = currentcontinueRead;
        // The checks run before any listener is attached, so seeding fires none of them. For
        // example, a textMode of 5 checks rbENZH but stays 5 until the user changes the group.
        rgText.check(textMode == 1 ? R.id.rbEn : (textMode == 2 ? R.id.rbZh : R.id.rbENZH));
        rgOnComplete.check(completeMode == 1 ? R.id.rbRecycle : (completeMode == 2 ? R.id.rbPlayNext : R.id.rbStop));
        rgVoice.check(originalSound ? R.id.rbOrigin : R.id.rbRecord);
        cbContinue.setChecked(continueRead);
        // Each listener rewrites only its own field, so unchanged groups keep their seeded values.
        rgText.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Any id other than rbEn or rbZh, rbENZH included, maps to 0.
                if (i == R.id.rbEn) { textMode = 1; }
                else if (i == R.id.rbZh) { textMode = 2; }
                else { textMode = 0; }
            }
        });
        rgOnComplete.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if (i == R.id.rbRecycle) { completeMode = 1; }
                else if (i == R.id.rbPlayNext) { completeMode = 2; }
                else { completeMode = 0; }
            }
        });
        rgVoice.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Any button other than rbOrigin counts as the recorded voice.
                originalSound = i == R.id.rbOrigin;
            }
        });
        cbContinue.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                continueRead = b;
            }
        });
        btOK.setOnClickListener(this);
        btCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btOK) {
            // Mode 0 is MODE_PRIVATE, and apply writes the edits in the background without
            // blocking the click.
            SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences("YSGZYYDCTFiles", 0).edit();
            editor.putInt("VideoShowTextMode", textMode);
            editor.putInt("OnCompleteMode", completeMode);
            editor.putBoolean("VideoOriginalSound", originalSound);
            editor.putBoolean("VideoReadTextContinue", continueRead);
            editor.apply();
            // The listener is told before the dialog closes, so it sees the values while the
            // dialog is still up.
            listener.onSettingsResult(1, textMode, originalSound, continueRead, completeMode);
            dialog.dismiss();
        }
        // After OK, dismiss on the main thread has already cleared isShowing, so this block is
        // skipped. It therefore runs only for Cancel while the dialog is showing.
        if (dialog != null && dialog.isShowing()) {
            listener.onSettingsResult(0, 0, false, false, 0);
            dialog.dismiss();
        }
    }

    public void show() {
        // Nothing is shown when the dialog has no window.
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setContentView(view);
            // Width is 0.88 of MainApp.screenWidth, e.g. 1080 gives 950.
            dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.88), android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            // Back and outside taps do not close the dialog, which leaves its two buttons to close
            // it.
            dialog.setCancelable(false);
            dialog.show();
        }
    }
}
