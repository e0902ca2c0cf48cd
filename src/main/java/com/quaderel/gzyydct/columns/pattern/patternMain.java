/*
 * Shows one sentence pattern from the current unit's list, picked by the unit's StudyingIndex. It
 * plays the pattern's audio from the book's local folder, or downloads it first, and shows its
 * image. It also lets the user record their own voice against a countdown, replay that recording
 * and see a score, with buttons to move through the list. The shared recordState field keeps
 * recording and playback from running at once. clickedId remembers which view started playback, so
 * the completion and error paths restore the right icon. onDestroyView releases the player,
 * recorder and countdown, and each async callback checks destroyed or a nulled field before
 * touching views.
 */
package com.quaderel.gzyydct.columns.pattern;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.userdata.BookInfo;
import com.quaderel.gzyydct.utilitis.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import app.common.util.ui.ScreenUtils;
import app.ui.dialog.model.Profile;
import app.ui.dialog.base.AudioDownloadTask;
import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.base.ImageLoadTask;
import app.ui.dialog.record.RecordCallbacks;
import app.ui.dialog.base.RequestTask;
import app.ui.dialog.record.PcmEncodeTask;
import app.ui.dialog.exercise.record.PatternRecordDoneListener;

public class patternMain extends BaseFragment {
    /**
     * Captured once when the fragment is built, so each instance stays bound to the unit that was
     * current then; the index into its pattern list is read later, in onViewCreated.
     */
    public final BookInfo.UnitInfo unit;
    public Profile pattern;
    public MediaPlayer mediaPlayer;
    public boolean recorded;
    public boolean scored;
    /**
     * Set only after a playback source prepares without error, so the error path and onCompletion
     * act on the view that started the last successful playback.
     */
    public int clickedId;
    public ImageView audioButton, wordImage, recordButton, playRecordButton;
    public CountdownTask countdown;
    public RecordCallbacks recordCallbacks;
    public TextView scoreView, commentView, recordText;
    // recordState: 0 idle, 1 recording, 3 playing
    public int recordState, recordSeconds;
    /**
     * Per-book folder under the app's files directory; pattern audio, images and the user's
     * recordings are all cached here.
     */
    public String patternDir;

    public patternMain() {
        unit = MainApp.currentBook.currentUnit;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tag = "PatternMain";
        return inflater.inflate(R.layout.fragment_patternmain, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Navigation changes StudyingIndex and then navigates to this same destination, so each
        // new instance reads the updated index here.
        pattern = unit.m_patternlist.get(unit.StudyingIndex);
        activity.logEvent(unit.unitname, pattern.address);
        SharedPreferences.Editor editor = ScreenUtils.getEditor(activity, "YSGZYYDCTFiles", 0);
        // The key ends with the activity mode, so each mode keeps its own last-studied entry;
        // apply() writes in the background.
        String key = ScreenUtils.builderOf("ItemStudied").append(activity.mode).toString();
        String value = ScreenUtils.builderOf("您学习了句型 ").append(pattern.address).toString();
        editor.putString(key, value);
        editor.apply();
        patternDir = ScreenUtils.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"),
                MainApp.currentBook.bookId, "/pattern/");
        File f = new File(patternDir);
        // If the folder is missing and cannot be created, the method returns before any view gets
        // text or listeners.
        if (!f.exists() && !f.mkdirs()) return;

        TextView tvWorden = rootView.findViewById(R.id.tvWorden),
                tvWordcn = rootView.findViewById(R.id.tvWordcn);
        audioButton = rootView.findViewById(R.id.ivAudio0);
        wordImage = rootView.findViewById(R.id.ivWord);
        TextView tvHometown = rootView.findViewById(R.id.tvnotes);
        scoreView = rootView.findViewById(R.id.tvScore);
        commentView = rootView.findViewById(R.id.tvComment);
        RelativeLayout llRecord = rootView.findViewById(R.id.rlRecord);
        recordButton = rootView.findViewById(R.id.ivRecord);
        recordText = rootView.findViewById(R.id.tvRecordText);
        RelativeLayout rlPlayRecord = rootView.findViewById(R.id.rlPlayRecord);
        playRecordButton = rootView.findViewById(R.id.ivPlayrecord);

        Button btBack = rootView.findViewById(R.id.btPre),
                btGoto = rootView.findViewById(R.id.btNxt);

        // Recording length grows by one second per 12 characters of pattern.address, on top of two
        // seconds: 30 characters gives 30 / 12 = 2, plus 2, which is 4 seconds.
        recordSeconds = pattern.address.length() / 12 + 2;
        final String initText = String.format(Locale.CHINESE,
                "点击录音，%d秒后自动结束", recordSeconds);
        recordText.setText(initText);
        recordState = 0;

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Completion can be delivered after the view is gone or after onDestroyView has
                // released and nulled the player.
                if (destroyed) return;
                if (patternMain.this.mediaPlayer == null) return;
                // reset() returns the player to its idle state so the next setDataSource call is
                // accepted.
                patternMain.this.mediaPlayer.reset();
                recordState = 0;
                recordButton.setImageResource(R.drawable.ic_record);
                if (clickedId == R.id.ivAudio0)
                    audioButton.setImageResource(R.drawable.ic_playdd);
                else if (clickedId == R.id.ivPlayrecord
                        || clickedId == R.id.rlPlayRecord
                        || clickedId == R.id.tvPlayrecordText)
                    resetAudioIcon(playRecordButton);
                // Set on every completion, whichever source was playing; ScoreCallback reads it to
                // decide whether to restore the idle UI itself.
                recorded = true;
                // The idle prompt comes back here only once a score has arrived; otherwise
                // ScoreCallback restores it when the score comes in.
                if (scored) recordText.setText(initText);
            }
        });

        tvWorden.setText(pattern.address);
        tvWordcn.setText(pattern.displayName);

        final PlaybackClickListener playListener = new PlaybackClickListener();
        // An empty pattern.id means there is no audio, so the button shows its disabled icon and
        // ignores taps.
        if (!TextUtils.isEmpty(pattern.id)) {
            audioButton.setImageResource(R.drawable.ic_playdd);
            audioButton.setOnClickListener(playListener);
            audioButton.setEnabled(true);
            final String audio = patternDir + pattern.id;
            File audioFile = new File(audio);
            // A cached, non-empty file is tagged as the playback source and played straight away,
            // so the audio starts when the screen opens.
            if (audioFile.exists() && audioFile.length() > 0) {
                audioButton.setTag(audio);
                playListener.onClick(audioButton);
            } else {
                // Until the download finishes, the tag holds pattern.title, so a tap in the
                // meantime hands that string to MediaPlayer as the data source.
                audioButton.setTag(pattern.title);
                new AudioDownloadTask(new AudioDownloadTask.DownloadCallback() {
                    @Override
                    public void onComplete(String filePath) {
                        // The local file becomes the source only if the finished download wrote to
                        // the path this screen asked for; it then plays automatically.
                        if (filePath.equals(audio)) {
                            audioButton.setTag(audio);
                            playListener.onClick(audioButton);
                        }
                    }

                    @Override
                    public void onProgress(Integer... values) {
                    }
                }).executeOnExecutor(RequestTask.executor, pattern.title, audio);
            }
        } else {
            audioButton.setImageResource(R.drawable.ic_playdd_u);
            audioButton.setEnabled(false);
        }

        final String image = patternDir + pattern.bio;
        File imgFile = new File(image);
        // A cached image is decoded on the main thread; otherwise ImageLoadTask fetches
        // pattern.website into the cache path and the callback shows the bitmap.
        if (imgFile.exists() && imgFile.length() > 0) {
            wordImage.setImageBitmap(BitmapFactory.decodeFile(image));
        } else {
            new ImageLoadTask(new ImageLoadTask.ImageLoadCallback() {
                @Override
                public void onLoaded(Bitmap bitmap) {
                    wordImage.setImageBitmap(bitmap);
                }
            }, true).executeOnExecutor(RequestTask.executor, pattern.website, image);
        }

        if (!TextUtils.isEmpty(pattern.location)) {
            // The video is only prefetched into the video cache, named by book id and
            // pattern.location; both callbacks are empty and nothing in this fragment reads the
            // file.
            final String video = MainApp.videoCacheDir + MainApp.currentBook.bookId + "_" + pattern.location;
            File videoFile = new File(video);
            if (!videoFile.exists() || videoFile.length() <= 0)
                new AudioDownloadTask(new AudioDownloadTask.DownloadCallback() {
                    @Override
                    public void onComplete(String filePath) {
                    }

                    @Override
                    public void onProgress(Integer... values) {
                    }
                }).executeOnExecutor(RequestTask.executor, pattern.avatarUrl, video);
        }

        if (TextUtils.isEmpty(pattern.hometown)) tvHometown.setVisibility(View.GONE);
        else {
            tvHometown.setVisibility(View.VISIBLE);
            tvHometown.setText(Html.fromHtml(pattern.hometown));
        }

        // The user's recording is stored per user and per pattern.gender; image level 1 on the
        // replay button marks that a non-empty recording already exists.
        final String record = ScreenUtils.buildPath(new StringBuilder().append(patternDir)
                .append(MainApp.settings.userId).append("_"), pattern.gender, ".wav");
        File file = new File(record);
        if (file.exists() && file.isFile() && file.length() > 0)
            playRecordButton.setImageLevel(1);
        else
            playRecordButton.setImageLevel(0);

        // Only the container gets the click listener, so replays arrive with the id rlPlayRecord,
        // which the clickedId checks accept. Both views carry the path because the listener reads
        // the tag of the clicked view.
        rlPlayRecord.setTag(record);
        playRecordButton.setTag(record);
        rlPlayRecord.setOnClickListener(playListener);

        final RecordClickListener recordListener = new RecordClickListener();
        llRecord.setOnClickListener(recordListener);

        wordImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing audioButton, not the image, makes the tap replay the pattern audio and
                // sets clickedId to ivAudio0, which also starts the flip animation.
                playListener.onClick(audioButton);
            }
        });

        // StudyingIndex 0 is the first pattern, so there is nothing to go back to.
        if (unit.StudyingIndex == 0)
            btBack.setVisibility(View.INVISIBLE);
        else
            btBack.setVisibility(View.VISIBLE);

        String gotoText;
        // Same three-way choice as NavClickListener: a pattern with both location and avatarUrl
        // goes on to the follow screen, the last pattern returns to the list, and any other moves
        // to the next pattern.
        if (!TextUtils.isEmpty(pattern.location) && !TextUtils.isEmpty(pattern.avatarUrl))
            gotoText = "继续";
        else if (unit.StudyingIndex == unit.m_patternlist.size() - 1)
            gotoText = "返回列表";
        else
            gotoText = "下一个";
        btGoto.setText(gotoText);

        NavClickListener navClickListener = new NavClickListener();
        btBack.setOnClickListener(navClickListener);
        btGoto.setOnClickListener(navClickListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Nulling the player after release makes onCompletion and PlaybackClickListener return
        // early if they run afterwards.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (recordCallbacks != null) {
            recordCallbacks.stop();
            recordCallbacks = null;
        }

        // Cancelling stops onTick and onFinish from firing into a destroyed view.
        if (countdown != null) {
            countdown.cancel();
            countdown = null;
        }
    }

    public class RecordClickListener implements View.OnClickListener {
        /**
         * Gives holders of this listener, such as the PatternRecordDoneListener built below, a
         * reference to the fragment.
         */
        public final patternMain main = patternMain.this;
        @Override
        public void onClick(View v) {
            // Recording starts only from idle. The state is set to 1 before permission is asked,
            // so taps while the request is pending are ignored; denial puts it back to 0.
            if (recordState != 0) return;
            recordState = 1;

            activity.requestPermissionsWithRationale(
                    9, new PermissionResult(),
                    Manifest.permission.RECORD_AUDIO);
        }

        public class PermissionResult implements BaseActivity.PermissionCallback {
            @Override
            public void onResult(int requestCode, int[] grantResults) {
                // 9 matches the request code passed to requestPermissionsWithRationale above.
                if (requestCode == 9) {
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        playRecordButton.setImageLevel(0);
                        recordButton.setImageResource(R.drawable.ic_record_u);
                        final String gender = MainApp.settings.userId + "_" + pattern.gender;
                        final String recorded = ScreenUtils.buildPath(new StringBuilder(), patternDir, gender);
                        // The shared recorder instance is fetched only when the field is null;
                        // onFinish and onDestroyView null it, so each new recording fetches it
                        // again.
                        if (recordCallbacks == null)
                            recordCallbacks = RecordCallbacks.Holder.INSTANCE;
                        // The target path and done listener are registered first, then the
                        // countdown starts, then begin() starts capture; the countdown's onFinish
                        // is what stops it.
                        recordCallbacks.startRecording(recorded,
                                new PatternRecordDoneListener(RecordClickListener.this, recorded, gender));
                        // recordSeconds of 4 gives a 4000 ms timer ticking every 1000 ms.
                        countdown = new CountdownTask(recordSeconds * 1000, 1000);
                        countdown.start();
                        recordCallbacks.begin(null);
                    } else {
                        recordState = 0;
                        Toast.makeText(activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    public class PlaybackClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (mediaPlayer == null) return;
            // Any non-idle state blocks playback: during recording (1) and during another playback
            // (3) taps are dropped.
            if (recordState != 0) return;
            final String toPlay = (String) v.getTag();
            if (toPlay == null) return;
            // Stays 3 until onCompletion or the IOException branch sets it back to 0.
            recordState = 3;
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                if (clickedId == R.id.ivAudio0) audioButton.setImageResource(R.drawable.ic_playdd);
                else if (clickedId == R.id.ivPlayrecord
                        || clickedId == R.id.rlPlayRecord || clickedId == R.id.tvPlayrecordText)
                    resetAudioIcon(playRecordButton);
            }
            try {
                // prepare() runs synchronously; an unreadable path or bad data lands in the catch
                // block, which restores the idle record UI and the icon of the previous source.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(toPlay);
                mediaPlayer.prepare();
            } catch (IOException e) {
                recordButton.setImageResource(R.drawable.ic_record);
                if (clickedId == R.id.ivAudio0) audioButton.setImageResource(R.drawable.ic_playdd);
                else if (clickedId == R.id.ivPlayrecord
                        || clickedId == R.id.rlPlayRecord || clickedId == R.id.tvPlayrecordText)
                    resetAudioIcon(playRecordButton);
                recorded = true;
                recordState = 0;
                final String initText = String.format(Locale.CHINESE,
                        "点击录音，%d秒后自动结束", recordSeconds);
                recordText.setText(initText);
                return;
            }

            // Recorded only after prepare succeeds, so a failed source never becomes the one that
            // completion handlers act on.
            clickedId = v.getId();
            if (clickedId == R.id.ivAudio0) {
                // Spins the image once around its vertical axis over two seconds while the pattern
                // audio plays; the large camera distance limits perspective stretching during the
                // turn.
                wordImage.setCameraDistance(60000);
                ObjectAnimator oa = ObjectAnimator.ofFloat(wordImage, "rotationY", 0.0f, 360f);
                oa.setDuration(2000);
                oa.start();
                audioButton.setImageResource(R.drawable.ic_pausedd);
                resetAudioIcon(playRecordButton);
            } else if (clickedId == R.id.ivPlayrecord
                    || clickedId == R.id.rlPlayRecord || clickedId == R.id.tvPlayrecordText) {
                // Replaying the recording puts the pattern audio button back to its play icon, so
                // only one source looks active.
                playRecordButton.setImageLevel(0);
                audioButton.setImageResource(R.drawable.ic_playdd);
            }
            mediaPlayer.start();
        }
    }

    public class ScoreCallback implements PcmEncodeTask.ScoreListener {
        @Override
        public void onScore(int code, String score, int stars, String comment) {
            // Scoring is async and may report after the user has left the screen.
            if (activity.isFinishing() || destroyed) return;
            String scoreText = String.format(Locale.CHINESE, "得分：%s", score);
            scoreView.setText(scoreText);
            commentView.setText(comment);
            scored = true;
            // If playback has already completed (recorded is true), nothing else will restore the
            // idle prompt and icons, so they are restored here.
            if (recorded) {
                final String initText = String.format(Locale.CHINESE,
                        "点击录音，%d秒后自动结束", recordSeconds);
                recordText.setText(initText);
                recordButton.setImageResource(R.drawable.ic_record);
                resetAudioIcon(playRecordButton);
            }
        }
    }

    public class NavClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btPre) {
                // Decrement, then navigate to this same destination so a fresh instance loads the
                // previous pattern.
                if (unit.StudyingIndex > 0) {
                    activity.playClickSound();
                    unit.StudyingIndex--;
                    activity.navController.navigate(R.id.id_patternmain, null, null);
                }
            }
            if (v.getId() == R.id.btNxt) {
                activity.playClickSound();
                // Without both location and avatarUrl there is no follow step: move to the next
                // pattern, or back to the list from the last one.
                if (TextUtils.isEmpty(pattern.location) || TextUtils.isEmpty(pattern.avatarUrl)) {
                    if (unit.StudyingIndex != unit.m_patternlist.size() - 1) {
                        unit.StudyingIndex++;
                        activity.navController.navigate(R.id.id_patternmain, null, null);
                    } else {
                        activity.navController.navigate(R.id.id_patternlist, null, null);
                    }
                } else {
                    activity.navController.navigate(R.id.id_patternfollow, null, null);
                }
            }
        }
    }

    public class CountdownTask extends CountDownTimer {
        public final int totalSeconds;

        public CountdownTask(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            // Whole seconds of the timer: 4000 ms gives 4.
            totalSeconds = (int) (millisInFuture / 1000);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (activity.isFinishing() || destroyed) return;
            if (recordCallbacks == null) return;
            // Ticks only update the text while recording, not while idle or playing.
            if (recordState != 1) return;
            // Integer division truncates: 2600 ms remaining shows as 2.
            int timeLeft = (int) (millisUntilFinished / 1000);
            if (timeLeft >= 0 && timeLeft <= totalSeconds) {
                String text = String.format(Locale.CHINESE, "%d秒后结束", timeLeft);
                recordText.setText(text);
            }
        }

        @Override
        public void onFinish() {
            if (activity.isFinishing() || destroyed) return;
            // A stop() that throws IllegalStateException is only logged, so the end of the
            // countdown never crashes the screen; the field is cleared either way.
            if (recordCallbacks != null) {
                try {
                    recordCallbacks.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                recordCallbacks = null;
            }
        }
    }
}
