package com.quaderel.gzyydct.columns.phonetic;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.ui.dialog.exercise.playback.PhoneticSayfastPrepared;
import app.ui.dialog.phonetic.playback.SayfastCompletionListener;
import app.ui.dialog.phonetic.playback.SayfastErrorListener;

/**
 * 绕口令 (say-fast): the phoneme's tongue twisters (type 17 of request 139, kept as 3), each with its
 * audio; the exercise page's list with its own play icons.
 */
public class PhoneticSayfast extends PhoneticExercise {
    /** The icon of the audio that plays. */
    public ImageView playIcon;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        tag = "PhoneticSayfast";
        return view;
    }

    @Override
    public int type() {
        return 3;
    }

    @Override
    public void listen(ImageView icon) {
        mediaPlayer.setOnPreparedListener(new PhoneticSayfastPrepared(this, icon));
        mediaPlayer.setOnCompletionListener(new SayfastCompletionListener(this, icon));
        mediaPlayer.setOnErrorListener(new SayfastErrorListener(this));
    }
}
