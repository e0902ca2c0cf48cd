/*
 * Builds a settings screen whose three switches and two seek bars are bound to fields of the
 * shared MainApp.settings object. Each view is first set from its field, and only then are
 * listeners attached, so filling in the screen neither saves anything nor plays click sounds.
 * After that, each user change updates the in-memory field and stores it under its own key in the
 * "YSGZYYDCTFiles" preferences with apply(). Other code reading MainApp.settings therefore sees
 * the new value at once, while the disk write finishes in the background.
 */
package com.quaderel.gzyydct.columns.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;

import java.util.Locale;

import app.ui.dialog.base.BaseFragment;

/**
 * Relies on BaseFragment for the activity, rootView and tag members used below.
 */
public class SoundSetting extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle args) {
        // tag is assigned here, before the layout is inflated and before onViewCreated runs.
        tag = "SoundSetting";
        return inflater.inflate(R.layout.fragment_soundsetting, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle args) {
        super.onViewCreated(view, args);
        // Sets the host activity's two title strings for this screen.
        activity.setTitles("系统设置", "使用设置");

        Switch swSound = rootView.findViewById(R.id.swSound);
        Switch swLetterSound = rootView.findViewById(R.id.swLetterSound);
        Switch swAutoNext = rootView.findViewById(R.id.swAutonext);
        SeekBar sbInterval = rootView.findViewById(R.id.sbInterval);
        SeekBar sbRepeat = rootView.findViewById(R.id.sbRepeat);
        TextView tvInterval = rootView.findViewById(R.id.tvInterval);
        TextView tvRepeat = rootView.findViewById(R.id.tvRepeat);
        // swSound maps to settings.soundEnabled ("OpenAudio"), swLetterSound to testMode
        // ("LetterSound") and swAutoNext to enabled ("AutoNext"). Keep these pairs matched with
        // the listeners below.
        swSound.setChecked(MainApp.settings.soundEnabled);
        swLetterSound.setChecked(MainApp.settings.testMode);
        swAutoNext.setChecked(MainApp.settings.enabled);

        // The interval bar runs from 0 to 8 and its progress is used directly as the number of
        // seconds. The repeat bar runs from 0 to 4 and stands for 1 to 5 repeats.
        sbInterval.setMax(8);
        sbRepeat.setMax(4);
        sbInterval.setProgress(MainApp.settings.level);
        tvInterval.setText(String.format(Locale.CHINESE, "读音间隔：%d秒", MainApp.settings.level));
        // The repeat bar is offset by one from the stored count. For example, sessionCount 3 is
        // shown at progress 2, and the label reads 3.
        sbRepeat.setProgress(MainApp.settings.sessionCount - 1);
        tvRepeat.setText(String.format(Locale.CHINESE, "重复次数：%d次", MainApp.settings.sessionCount));

        swSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                MainApp.settings.soundEnabled = b;
                // Every listener opens the same preferences file by name. Those keys must match
                // whatever code loads MainApp.settings at startup.
                SharedPreferences preferences = activity.getApplicationContext().getSharedPreferences("YSGZYYDCTFiles", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("OpenAudio", b);
                editor.apply();
                // playClickSound is called here only after sound has just been switched on. The other
                // switches call it before storing their change.
                if (b) activity.playClickSound();
            }
        });

        swLetterSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The click sound plays first, whichever way the switch was flipped, and then the
                // new value is stored.
                activity.playClickSound();
                MainApp.settings.testMode = b;
                SharedPreferences preferences = activity.getApplicationContext().getSharedPreferences("YSGZYYDCTFiles", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("LetterSound", b);
                editor.apply();
            }
        });

        swAutoNext.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                activity.playClickSound();
                MainApp.settings.enabled = b;
                SharedPreferences preferences = activity.getApplicationContext().getSharedPreferences("YSGZYYDCTFiles", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("AutoNext", b);
                editor.apply();
            }
        });

        sbInterval.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // The seconds label, the level field and the "AutoNextInterval" key all receive
                // the same raw progress value i, from 0 to 8.
                String interval = String.format(Locale.CHINESE, "读音间隔：%d秒", i);
                tvInterval.setText(interval);
                MainApp.settings.level = i;
                SharedPreferences preferences = activity.getApplicationContext().getSharedPreferences("YSGZYYDCTFiles", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("AutoNextInterval", i);
                editor.apply();
            }

            // Both touch callbacks are empty, so the value is saved on every progress step while
            // dragging, not just when the finger lifts.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        sbRepeat.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // the bar starts at 0, the repeat count at 1
                i = i + 1;
                String interval = String.format(Locale.CHINESE, "重复次数：%d次", i);
                tvRepeat.setText(interval);
                // The shifted value is what gets stored. For example, progress 4 becomes 5 in both
                // sessionCount and "AutoNextRepeat".
                MainApp.settings.sessionCount = i;
                SharedPreferences preferences = activity.getApplicationContext().getSharedPreferences("YSGZYYDCTFiles", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("AutoNextRepeat", i);
                editor.apply();
            }

            // As with the interval bar, dragging alone triggers the saves, so nothing is needed
            // here.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }
}
