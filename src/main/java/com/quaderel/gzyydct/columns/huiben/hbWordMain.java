/*
 * Shows one picture-book word with its phonetic and meanings, and plays its audio when the screen
 * opens and on each tap of the speaker. play can spin the word first. When spelling is on, it cuts
 * each letter's clip out of Letter.data into one temp file and plays that first. The player's
 * completion listener sees the spelling flag and chains into playWord. Settings are read from
 * shared preferences on start and again whenever the settings dialog closes. Back returns to the
 * word list, previous steps GlobalState.currentIndex down and reopens this screen, and the other
 * button moves on to reading aloud.
 */
package com.quaderel.gzyydct.columns.huiben;

import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Locale;

import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.common.LetterSounds;
import app.ui.dialog.exercise.record.HbWordPlayFileTask;
import app.ui.dialog.exercise.record.SettingsDialog;
import app.ui.dialog.model.GlobalState;
import app.ui.dialog.model.GradeInfo;

/**
 * Studies the picture-book word GlobalState.gradeList[currentIndex]: its audio, after the spelled
 * letters (Letter.data) when the letter sound is on, with the word spinning when the word animation
 * is on (the picture-book settings, SettingsDialog). "跟读" goes on to hbWordRead.
 */
public class hbWordMain extends BaseFragment {
    /**
     * Refers to the same list object as GlobalState.gradeList, so changes to it show here too.
     */
    public final ArrayList<GradeInfo> words = GlobalState.gradeList;
    public GradeInfo word;
    public MediaPlayer player;
    public TextView wordView;
    /**
     * Copies of the two stored settings, refreshed by readSettings.
     */
    public boolean letterSound, wordAnimate;
    /** True while the spelled letters play; the word follows when they end. */
    public boolean spelling;

    /** The spelled letters could not be played. */
    public interface PlayCallback {
        void onFail();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tag = "HBWordMain";
        return inflater.inflate(R.layout.fragment_hbword, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // An index outside the list falls back to the first word; for example, index 5 in a list
        // of 5 words becomes 0.
        if (GlobalState.currentIndex >= words.size() || GlobalState.currentIndex < 0) GlobalState.currentIndex = 0;
        word = words.get(GlobalState.currentIndex);
        readSettings();
        ((TextView) rootView.findViewById(R.id.tvTitle)).setText(String.format(Locale.CHINESE,
                "单词学习（第%d/%d个）", GlobalState.currentIndex + 1, words.size()));
        wordView = rootView.findViewById(R.id.tvWorden);
        wordView.setText(word.remark);
        ((TextView) rootView.findViewById(R.id.tvPhonetic)).setText(word.gradeName);
        ((TextView) rootView.findViewById(R.id.tvWordcn)).setText(Html.fromHtml(word.gradeCode.replace("|", "<br>")));
        rootView.findViewById(R.id.llRecord).setVisibility(View.GONE);
        player = new MediaPlayer();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Chains only after the spelled letters. Once the word itself ends, spelling is
                // already false, so playback stops there.
                if (destroyed || !spelling) return;
                spelling = false;
                playWord();
            }
        });
        rootView.findViewById(R.id.ivAudio0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play();
            }
        });
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                activity.navController.navigate(R.id.id_huibenwordlist, null, null);
            }
        });
        rootView.findViewById(R.id.btSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                SettingsDialog settings = new SettingsDialog(activity, letterSound, wordAnimate);
                settings.dialog.getWindow().setContentView(settings.view);
                // Dialog width is 88% of the screen; for example, 1080 px gives 950.
                settings.dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.88), ViewGroup.LayoutParams.WRAP_CONTENT);
                settings.dialog.setCancelable(false);
                settings.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Settings are re-read on dismiss, so any change takes effect on the next
                        // play.
                        readSettings();
                    }
                });
                settings.dialog.show();
            }
        });
        Button prev = rootView.findViewById(R.id.btPre), next = rootView.findViewById(R.id.btNxt);
        // Hidden on the first word, so the decrement below never goes under 0 from here.
        prev.setVisibility(GlobalState.currentIndex == 0 ? View.INVISIBLE : View.VISIBLE);
        next.setText("跟读");
        View.OnClickListener navListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                activity.prepareNavigation();
                if (v.getId() == R.id.btPre) {
                    // Navigating to this same screen makes the new view read the decremented index
                    // in onViewCreated.
                    GlobalState.currentIndex--;
                    activity.navController.navigate(R.id.id_huibenwordmain, null, null);
                } else {
                    activity.navController.navigate(R.id.id_huibenwordread, null, null);
                }
            }
        };
        prev.setOnClickListener(navListener);
        next.setOnClickListener(navListener);
        play();
    }

    public final void readSettings() {
        // Mode 0 is private mode; both flags default to true when never stored.
        SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences("YSGZYYDCTFiles", 0);
        letterSound = prefs.getBoolean("HBLetterSound", true);
        wordAnimate = prefs.getBoolean("HBWordAnimate", true);
    }

    /** Spins the word (animation on), then spells its letters (letter sound on) before the word. */
    public final void play() {
        if (player == null) return;
        if (wordAnimate) {
            // A large camera distance keeps the Y-axis spin from distorting the text.
            wordView.setCameraDistance(60000f);
            ObjectAnimator spin = ObjectAnimator.ofFloat(wordView, "rotationY", 0f, 360f);
            spin.setDuration(2000);
            spin.start();
        }
        // Non-letters are dropped and the rest uppercased; for example, "ice-cream" gives
        // "ICECREAM". A word with no letters goes straight to its audio.
        String letters = word.remark.replaceAll("[^a-zA-Z]", "").toUpperCase();
        if (!letterSound || letters.isEmpty()) {
            playWord();
            return;
        }
        try {
            // The clips of the letters joined in one file: group 0 inside the word, group 1 the last letter.
            byte[] data = Files.readAllBytes(new File(MainApp.filesDir + "/Letter.data").toPath());
            File temp = new File(MainApp.filesDir + "/TempLetter");
            try (FileOutputStream out = new FileOutputStream(temp)) {
                for (int n = 0; n < letters.length(); n++) {
                    // Clips 0–25 are letters inside the word and 26–51 the final letter. For
                    // example, "CAT" uses clips 2, 0 and 26+19=45, each cut from offsets[clip] to
                    // offsets[clip+1].
                    int clip = (n == letters.length() - 1 ? 26 : 0) + letters.charAt(n) - 'A';
                    out.write(data, LetterSounds.offsets[clip], LetterSounds.offsets[clip + 1] - LetterSounds.offsets[clip]);
                }
            }
            // Set before the temp file is played, so the completion listener knows to follow with
            // the word.
            spelling = true;
            new Handler().post(new HbWordPlayFileTask(this, temp, new PlayCallback() {
                @Override
                public void onFail() {
                    // If the spelled file cannot be played, the flag is cleared and the word plays
                    // at once.
                    spelling = false;
                    playWord();
                }
            }));
        } catch (IOException | IndexOutOfBoundsException e) {
            e.printStackTrace();
            playWord();
        }
    }

    /** The word's audio, from the video cache when it is there, else streamed. */
    public final void playWord() {
        if (player == null) return;
        // Cache name is the book id, "_" and the word's file name; for example, book 12 and
        // "apple.mp3" give "12_apple.mp3".
        File cached = new File(MainApp.videoCacheDir + MainApp.currentBook.bookId + "_" + word.semester);
        try {
            if (player.isPlaying()) player.stop();
            player.reset();
            // A missing or empty cache file (length 0) falls back to streaming through the proxy.
            player.setDataSource(cached.length() > 0 ? cached.getPath()
                    : MainApp.getProxyServer().getProxyUrl(word.shortName + "&filename=" + word.semester));
            player.prepare();
            player.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void releaseResources() {
        super.releaseResources();
        if (player != null) {
            player.release();
            // Nulled so play and playWord return instead of using a released player.
            player = null;
        }
    }
}
