/*
 * Runs the read-aloud step for one picture-book word. The speaker plays the model audio, the
 * record area starts or ends a take, and the playback area replays the saved take when its .wav
 * exists. A take sets state to 1 and recording to true, starts RecordCallbacks.Holder.INSTANCE
 * with a RecordDoneTask, and runs a CountDownTimer. The timer updates the status each second and
 * stops the recorder when it expires. The click handlers, timer and player callbacks share state,
 * recording and stopped. stopped becomes true in releaseResources, after which the timer,
 * completion and score callbacks leave the views alone.
 */
package com.quaderel.gzyydct.columns.huiben;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import app.common.util.ui.ScreenUtils;
import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.exercise.record.RecordDoneTask;
import app.ui.dialog.model.GlobalState;
import app.ui.dialog.model.GradeInfo;
import app.ui.dialog.record.PcmEncodeTask;
import app.ui.dialog.record.RecordCallbacks;

/**
 * Reads the picture-book word GlobalState.gradeList[currentIndex] aloud: a take of len/12 + 2
 * seconds (or until tapped again) is scored and played back (RecordDoneTask). "拼写" goes on to
 * hbWordWrite.
 */
public class hbWordRead extends BaseFragment {
    /**
     * Same list object as GlobalState.gradeList, so hbWordMain and this screen index the same
     * words.
     */
    public final ArrayList<GradeInfo> words = GlobalState.gradeList;
    public GradeInfo word;
    public MediaPlayer player;
    public TextView inputView, statusView, scoreView, commentView;
    /** 0 idle, 1 recording, 2 converted, 3 playing back. */
    public int state;
    public boolean stopped, recording, converting;
    /** The view whose audio is playing. */
    public int highlightId;
    public String recordPath;
    public CountDownTimer countdown;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tag = "HBWordRead";
        return inflater.inflate(R.layout.fragment_hbword, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // An out-of-range index falls back to the first word, as on the study screen.
        if (GlobalState.currentIndex >= words.size() || GlobalState.currentIndex < 0) GlobalState.currentIndex = 0;
        word = words.get(GlobalState.currentIndex);
        stopped = false;
        ((TextView) rootView.findViewById(R.id.tvTitle)).setText(String.format(Locale.CHINESE,
                "单词跟读（第%d/%d个）", GlobalState.currentIndex + 1, words.size()));
        inputView = rootView.findViewById(R.id.tvWorden);
        inputView.setText(word.remark);
        ((TextView) rootView.findViewById(R.id.tvPhonetic)).setText(word.gradeName);
        ((TextView) rootView.findViewById(R.id.tvWordcn)).setText(word.gradeCode.replace("|", "\n"));
        statusView = rootView.findViewById(R.id.tvRecordText);
        scoreView = rootView.findViewById(R.id.tvScore);
        commentView = rootView.findViewById(R.id.tvComment);
        // Settings belong to the study screen, so the button is hidden here.
        rootView.findViewById(R.id.btSettings).setVisibility(View.GONE);
        String dir = ScreenUtils.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"),
                MainApp.currentBook.bookId, "/huiben/");
        new File(dir).mkdirs();
        // For example, user 7, book 12 and word "ice cream" give dir + "7_w12_icecream". The "w"
        // keeps word takes apart from the sentence takes hbMain keys as user_book_page_sentence.
        recordPath = dir + MainApp.settings.userId + "_w" + GlobalState.bookId + "_" + word.remark.replaceAll("\\W", "");
        player = new MediaPlayer();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (stopped) return;
                // Any finished playback returns to idle, clears the highlight and restores the
                // record prompt.
                state = 0;
                highlightId = 0;
                statusView.setText("点击录音");
            }
        });
        rootView.findViewById(R.id.ivAudio0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play(R.id.ivAudio0, MainApp.getProxyServer().getProxyUrl(word.shortName + "&filename=" + word.semester));
            }
        });
        rootView.findViewById(R.id.rlPlayRecord).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // length() is 0 for a missing file, so replay works only once a non-empty take
                // exists.
                if (new File(recordPath + ".wav").length() > 0) play(R.id.rlPlayRecord, recordPath + ".wav");
            }
        });
        rootView.findViewById(R.id.rlRecord).setOnClickListener(new RecordSession());
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                activity.navController.navigate(R.id.id_huibenwordmain, null, null);
            }
        });
        // Only forward navigation is offered on this step.
        rootView.findViewById(R.id.btPre).setVisibility(View.INVISIBLE);
        Button next = rootView.findViewById(R.id.btNxt);
        next.setText("拼写");
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                activity.prepareNavigation();
                activity.navController.navigate(R.id.id_hbwordwrite, null, null);
            }
        });
    }

    /** Plays path unless a take is being recorded. */
    public final void play(int viewId, String path) {
        // Playback is refused during a take (state 1) or after the player is released.
        if (state == 1 || player == null) return;
        try {
            if (player.isPlaying()) player.stop();
            player.reset();
            player.setDataSource(path);
            player.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            // A failed prepare returns before state or highlight change.
            return;
        }
        highlightId = viewId;
        state = 3;
        player.start();
    }

    @Override
    public void releaseResources() {
        super.releaseResources();
        stopped = true;
        // Cancelling the timer keeps onFinish from stopping the recorder after teardown.
        if (countdown != null) countdown.cancel();
        // The recorder is released only when a take was under way.
        if (recording) RecordCallbacks.Holder.INSTANCE.release();
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Starts a take after RECORD_AUDIO is granted, or ends the running one. */
    public class RecordSession implements View.OnClickListener {
        public final hbWordRead reader = hbWordRead.this;

        @Override
        public void onClick(View v) {
            if (recording) {
                // An early tap cancels the timer first, so it cannot call stop a second time.
                countdown.cancel();
                RecordCallbacks.Holder.INSTANCE.stop();
                return;
            }
            // A tap while state is still 1 but recording is already false starts nothing.
            if (state == 1) return;
            activity.requestPermissionsWithRationale(9, (requestCode, grantResults) -> {
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (player.isPlaying()) player.stop();
                state = 1;
                recording = true;
                converting = true;
                // Integer division: "elephant" (8 chars) gives 0 + 2 = 2 seconds, and a 24-char
                // text gives 4.
                final int seconds = word.remark.length() / 12 + 2;
                statusView.setText(String.format(Locale.CHINESE, "%d秒后结束", seconds));
                RecordCallbacks.Holder.INSTANCE.startRecording(recordPath,
                        new RecordDoneTask(this, recordPath, new File(recordPath).getName()));
                countdown = new CountDownTimer(seconds * 1000L, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Whole seconds left, truncated; for example, 1999 ms shows 1.
                        if (!stopped) statusView.setText(String.format(Locale.CHINESE, "%d秒后结束", millisUntilFinished / 1000));
                    }

                    @Override
                    public void onFinish() {
                        // Stops only a take that is still running and only while the screen is
                        // alive.
                        if (!stopped && recording) RecordCallbacks.Holder.INSTANCE.stop();
                    }
                };
                countdown.start();
            }, Manifest.permission.RECORD_AUDIO);
        }
    }

    /** Shows the take's score and comment. */
    public class EncodeListener implements PcmEncodeTask.ScoreListener {
        /**
         * The tag argument is not kept.
         */
        public EncodeListener(Object tag) {
        }

        @Override
        public void onScore(int code, String score, int stars, String comment) {
            // After teardown the score is ignored; the score string is shown as received.
            if (stopped) return;
            scoreView.setText(String.format(Locale.CHINESE, "得分：%s", score));
            commentView.setText(comment);
        }
    }
}
