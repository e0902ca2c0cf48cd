/*
 * Runs one follow-along round for the pattern at the current unit's StudyingIndex. A video plays,
 * the reader records the sentence, and the take or the original audio can be played back. The
 * field state links the parts: FollowListener sets it to 1 when a take starts, playBack and the
 * player's completion listener move it between 0 and 3, and the video's completion listener starts
 * a take only while it is 0. Settings are read from shared preferences at start and replaced from
 * PatternSettingsDialog while the page is open; this class only reads the preferences.
 * releaseResources cancels the timer, releases the recorder during a take, and frees the player.
 */
package com.quaderel.gzyydct.columns.pattern;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.userdata.BookInfo;
import com.quaderel.gzyydct.utilitis.CustomVideoView;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import app.common.util.ui.ScreenUtils;
import app.ui.dialog.exercise.record.FollowRecordDoneListener;
import app.ui.dialog.exercise.record.PatternSettingsDialog;
import app.ui.dialog.model.Profile;
import app.ui.dialog.record.PcmEncodeTask;
import app.ui.dialog.record.RecordCallbacks;
import app.ui.dialog.base.BaseFragment;

/**
 * Follows the current pattern's video: the reader records the sentence (timeLimit seconds, or
 * until tapped again), the take is scored and played back (FollowRecordDoneListener). The pattern
 * settings (PatternSettingsDialog) choose the text shown, what the video does when it ends (stop or
 * loop; with "continue", the recording starts), and whether the play button gives the original
 * audio or the recording.
 */
public class patternFollow extends BaseFragment {
    /**
     * Read once at construction, so the page keeps the unit that was current when it was created.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;
    public Profile pattern;
    public String patternDir, recordPath;
    /** 0 idle, 1 recording, 2 converting, 3 playing back. */
    public int state;
    public int timeLimit;
    public PcmRecord pendingRecord;
    public CountDownTimer countdown;
    public MediaPlayer player;
    public CustomVideoView videoView;
    public ProgressBar progressBar;
    public TextView recordText, playText, durationText, scoreText, commentText, textEn, textCn;
    public ImageView recordIcon, playIcon;
    public View playLayout;
    public int showTextMode, completeMode;
    public boolean originalSound, readTextContinue;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tag = "PatternFollow";
        return inflater.inflate(R.layout.fragment_patternfollow, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pattern = unitInfo.m_patternlist.get(unitInfo.StudyingIndex);
        activity.setTitles("重点句型", unitInfo.unitname);
        patternDir = ScreenUtils.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"),
                MainApp.currentBook.bookId, "/pattern/");
        new File(patternDir).mkdirs();
        // The base path is built from the user id and the pattern's gender, not the pattern id.
        // Readers of the take append ".wav" to it.
        recordPath = patternDir + MainApp.settings.userId + "_f" + pattern.gender;
        SharedPreferences prefs = activity.getSharedPreferences("YSGZYYDCTFiles", 0);
        showTextMode = prefs.getInt("PatternShowTextMode", 0);
        completeMode = prefs.getInt("PatternCompleteMode", 0);
        originalSound = prefs.getBoolean("PatternOriginalSound", false);
        readTextContinue = prefs.getBoolean("PatternReadTextContinue", false);

        textEn = rootView.findViewById(R.id.tvEn);
        textCn = rootView.findViewById(R.id.tvCn);
        textEn.setText(pattern.address);
        textCn.setText(pattern.displayName);
        showText();
        scoreText = rootView.findViewById(R.id.tvScore);
        commentText = rootView.findViewById(R.id.tvComment);
        progressBar = rootView.findViewById(R.id.pbProgress);
        recordText = rootView.findViewById(R.id.tvRecordText);
        recordIcon = rootView.findViewById(R.id.ivRecord);
        playText = rootView.findViewById(R.id.tvPlayrecordText);
        playIcon = rootView.findViewById(R.id.ivPlayrecord);
        playLayout = rootView.findViewById(R.id.rlPlayRecord);
        durationText = rootView.findViewById(R.id.tvDuration);
        // As in patternMain: one second for every 12 characters, plus 2.
        timeLimit = pattern.address.length() / 12 + 2;
        // The bar starts full, and the countdown lowers it once a second while a take runs.
        resetProgress(timeLimit, timeLimit);
        // File.length() is 0 for a missing file, so the playback control appears only when a
        // non-empty take already exists.
        playLayout.setVisibility(new File(recordPath + ".wav").length() > 0 ? View.VISIBLE : View.GONE);

        player = new MediaPlayer();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // destroyed stops callbacks that arrive after the page is gone from touching its
                // views.
                if (destroyed) return;
                state = 0;
                playText.setText("点击播放");
                playIcon.setImageLevel(1);
            }
        });
        final FollowListener followListener = new FollowListener();
        rootView.findViewById(R.id.rlRecord).setOnClickListener(followListener);
        playLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playBack();
            }
        });
        rootView.findViewById(R.id.btSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                PatternSettingsDialog settings = new PatternSettingsDialog(activity, new PatternSettingsDialog.SettingsListener() {
                    @Override
                    public void onSettingsChanged(int action, int textMode, boolean original, boolean readContinue, int onComplete) {
                        // Only action 1 applies the new values; any other action keeps the current
                        // settings.
                        if (action != 1) return;
                        showTextMode = textMode;
                        originalSound = original;
                        readTextContinue = readContinue;
                        completeMode = onComplete;
                        showText();
                    }
                }, showTextMode, originalSound, readTextContinue, completeMode);
                settings.dialog.getWindow().setContentView(settings.view);
                settings.dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.88), ViewGroup.LayoutParams.WRAP_CONTENT);
                settings.dialog.setCancelable(false);
                settings.dialog.show();
            }
        });

        videoView = rootView.findViewById(R.id.vvPattern);
        videoView.attachController();
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (destroyed) return;
                videoView.completed = true;
                // completeMode 1 restarts the video, so it loops. Otherwise, if readTextContinue
                // is set and nothing is recording or playing, a take starts just as if the record
                // button had been tapped.
                if (completeMode == 1) videoView.start();
                else if (readTextContinue && state == 0) followListener.onClick(null);
            }
        });
        // patternMain fetched the video into the cache ahead; until it is there it streams.
        File cached = new File(MainApp.videoCacheDir + MainApp.currentBook.bookId + "_" + pattern.location);
        // A cached file with a non-zero length is played from disk. Otherwise avatarUrl is played
        // through the URL that the proxy server returns for it.
        videoView.setVideoPath(cached.length() > 0 ? cached.getPath()
                : MainApp.getProxyServer().getProxyUrl(pattern.avatarUrl));
        videoView.start();
    }

    /** Text mode 0 shows both lines, 1 only English, 2 only Chinese. */
    public final void showText() {
        textEn.setVisibility(showTextMode == 2 ? View.GONE : View.VISIBLE);
        textCn.setVisibility(showTextMode == 1 ? View.GONE : View.VISIBLE);
    }

    /** Shows the recording time left out of its limit (seconds). */
    public final void resetProgress(int left, int limit) {
        progressBar.setMax(limit);
        progressBar.setProgress(left);
    }

    /** Stops a playback, or plays the recording (or, with original sound, the pattern's audio). */
    public final void playBack() {
        // In state 3 the button acts as a stop control. stop is called only while the player is
        // actually playing, and the page then returns to idle.
        if (state == 3) {
            if (player.isPlaying()) player.stop();
            state = 0;
            playText.setText("点击播放");
            playIcon.setImageLevel(1);
            return;
        }
        // A tap during recording, or in any other non-idle state, is ignored.
        if (state != 0) return;
        // With originalSound set, the pattern's audio file (named by its id in patternDir) is
        // played instead of the take. A missing or empty file ends here without changing state.
        String path = originalSound ? patternDir + pattern.id : recordPath + ".wav";
        if (new File(path).length() <= 0) return;
        // reset lets the one player be reused for each play. prepare is synchronous, and on
        // failure state stays at 0.
        try {
            player.reset();
            player.setDataSource(path);
            player.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // The video is paused so it is not heard over the playback.
        videoView.pause();
        player.start();
        state = 3;
        playText.setText("点击停止");
        playIcon.setImageLevel(0);
    }

    @Override
    public void releaseResources() {
        super.releaseResources();
        if (countdown != null) countdown.cancel();
        // The recorder is held only while a take runs, so it is released only in state 1.
        if (state == 1) RecordCallbacks.Holder.INSTANCE.release();
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** One take: the text it reads (the scoring's reference) and the buffers recorded. */
    public static class PcmRecord {
        public final String sourcePath;
        /**
         * Incremented by the callback passed to the recorder's begin, so it counts those callbacks
         * during the take.
         */
        public int frameCount;

        public PcmRecord(String sourcePath) {
            this.sourcePath = sourcePath;
        }
    }

    /** Starts a take (after RECORD_AUDIO is granted), or ends the running one. */
    public class FollowListener implements View.OnClickListener {
        /**
         * The enclosing page, reachable from anything that holds this listener, such as the
         * FollowRecordDoneListener created below.
         */
        public final patternFollow follow = patternFollow.this;

        @Override
        public void onClick(View v) {
            // A tap during a take ends it early: the countdown is cancelled and the recorder is
            // stopped.
            if (state == 1) {
                if (countdown != null) countdown.cancel();
                RecordCallbacks.Holder.INSTANCE.stop();
                return;
            }
            if (state != 0) return;
            // state is set before the permission request, so a second tap while the request is
            // pending is ignored. A refusal returns state to 0.
            state = 1;
            activity.requestPermissionsWithRationale(9, (requestCode, grantResults) -> {
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    state = 0;
                    Toast.makeText(activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The video and any playback are stopped so they are not heard during the take.
                videoView.pause();
                if (player.isPlaying()) player.stop();
                // The take carries the English sentence as its source text.
                final PcmRecord record = new PcmRecord(pattern.address);
                pendingRecord = record;
                recordText.setText("点击结束");
                recordIcon.setImageLevel(0);
                RecordCallbacks.Holder.INSTANCE.startRecording(recordPath, new FollowRecordDoneListener(this,
                        recordPath, record, MainApp.settings.userId + "_f" + pattern.gender));
                RecordCallbacks.Holder.INSTANCE.begin(percent -> record.frameCount++);
                // With timeLimit 4, the timer runs 4000 ms and ticks about once a second to lower
                // the bar; onFinish then stops the recorder if the take is still running.
                countdown = new CountDownTimer(timeLimit * 1000L, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        if (!destroyed) resetProgress((int) (millisUntilFinished / 1000), timeLimit);
                    }

                    @Override
                    public void onFinish() {
                        // The state check skips the stop when the reader has already ended the
                        // take by tapping.
                        if (!destroyed && state == 1) RecordCallbacks.Holder.INSTANCE.stop();
                    }
                };
                countdown.start();
            }, Manifest.permission.RECORD_AUDIO);
        }
    }

    /** Shows the take's score. */
    public class RecordDoneListener implements PcmEncodeTask.ScoreListener {
        public final PcmRecord record;

        public RecordDoneListener(PcmRecord record) {
            this.record = record;
        }

        @Override
        public void onScore(int code, String score, int stars, String comment) {
            if (destroyed) return;
            // The score string is shown as given; for example, "85" gives "得分：85".
            scoreText.setText(String.format(Locale.CHINESE, "得分：%s", score));
            commentText.setText(comment);
        }
    }
}
