/*
 * Plays one lesson full-screen, either an audio track with timed slide images or a video, and
 * pauses it to show exercise dialogs at set positions. onCreate reads the media url, slide list,
 * exercise list and start position from the intent extras, then starts the player that matches the
 * lesson type. A ProgressUpdater reposts itself on the main-thread handler every 27 ms to switch
 * slides, open the next due exercise and refresh the seek bar and time labels. Seeking, whether
 * from onPrepared or the seek bar, recomputes the slide and exercise indices from the new
 * position. The close button returns the current position in milliseconds as the result code.
 */
package com.quaderel.gzyydct.columns.ganhuo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.userdata.BookInfo;
import com.quaderel.gzyydct.utilitis.BaseActivity;
import com.quaderel.gzyydct.utilitis.CustomVideoView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import app.common.util.ui.ScreenUtils;
import app.ui.dialog.model.LessonRecord;
import app.ui.dialog.model.UserConfig;
import app.ui.dialog.base.ImageLoadTask;
import app.ui.dialog.base.RequestTask;
import app.ui.dialog.exercise.view.ExerciseDialog;
import app.ui.dialog.exercise.view.FullScreenImageCallback;

public class FullScreenClass extends BaseActivity {
    public TextView progressTimeView;
    public TextView endTimeView;
    public SeekBar seekBar;
    public CustomVideoView videoView;
    public ImageView playButton;
    public ProgressBar loadingBar;
    public MediaPlayer audioPlayer;
    public TextView startTimeView;

    /**
     * Read while the activity is constructed, so MainApp.currentBook must already be set or this
     * initializer throws a NullPointerException.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;

    /**
     * The slide lookups stop at the first slide whose timeMs is past the position, so they rely on
     * the list being in ascending timeMs order.
     */
    public ArrayList<UserConfig> slideList;
    /**
     * Each record's playCount is compared against playback positions in milliseconds, so it acts
     * as the time at which that exercise is shown, in ascending order.
     */
    public ArrayList<LessonRecord> exerciseList;

    public String mediaUrl;
    /**
     * Full path of the slide image last requested; comparing against it keeps the same image from
     * being reloaded on every tick or seek.
     */
    public String currentImagePath;
    public ImageView slideImageView;

    /**
     * Only the video completion listener sets this to true; while it is true the updater skips all
     * work except reposting itself.
     */
    public boolean playbackFinished;
    /**
     * True from the start of a seek-bar drag until it is released, so the updater does not
     * overwrite the thumb position with the player's position.
     */
    public boolean isSeeking;
    public ExerciseDialog exerciseTask;
    public Handler handler;
    public ProgressUpdater progressUpdater;

    public int mediaDuration;
    /**
     * Position in ms that playback must pass before the slide at slideIndex is shown.
     */
    public int nextSlideTime;

    /**
     * Starts at -1, so the first tick at any position of zero or more passes the check and moves
     * exerciseIndex from -1 to 0.
     */
    public int nextExerciseTime;
    public int slideIndex;
    public int exerciseIndex;
    public String basePath;
    // 0: audio lesson with slides; any other value: video lesson
    public int lessonType;
    public int initialTime;
    /**
     * Video position saved on pause and before an exercise dialog opens; -1 means nothing has been
     * saved yet.
     */
    public int savedPosition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake for the whole lesson, since playback can run without any touch
        // input.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_fullscreenclass);

        playButton = (ImageView) findViewById(R.id.ivPalyAudio);
        progressTimeView = (TextView) findViewById(R.id.tvProgress);
        endTimeView = (TextView) findViewById(R.id.tvEnd);
        seekBar = (SeekBar) findViewById(R.id.sbVideo);
        startTimeView = (TextView) findViewById(R.id.tvStart);
        videoView = (CustomVideoView) findViewById(R.id.vvVideo);
        slideImageView = (ImageView) findViewById(R.id.ivSlide);
        loadingBar = (ProgressBar) findViewById(R.id.pbLoading);

        TextView closeButton = (TextView) findViewById(R.id.tvFullScreen);
        videoView.setLoadingBar(loadingBar, View.GONE);

        // Each slide's imageName is appended to this folder to find its locally cached image file.
        basePath = ScreenUtils.buildPath(new StringBuilder()
                .append(MainApp.filesDir).append("/book"), MainApp.currentBook.bookId, "/lesson/");

        Intent intent = getIntent();
        Bundle mediaExtras = intent != null ? intent.getExtras() : null;

        if (mediaExtras != null && mediaExtras.containsKey("url")) {
            mediaUrl = mediaExtras.getString("url");
        }

        if (mediaExtras != null && mediaExtras.containsKey("slidlist")) {
            slideList = (ArrayList<UserConfig>) mediaExtras.getSerializable("slidlist");
        }

        if (mediaExtras != null && mediaExtras.containsKey("exerlist")) {
            exerciseList = (ArrayList<LessonRecord>) mediaExtras.getSerializable("exerlist");
        }

        // Start position in ms, defaulting to 0; it is applied by seekAndPlay once the player
        // reports it is prepared.
        this.initialTime = mediaExtras != null ? mediaExtras.getInt("currenttime", 0) : 0;

        exerciseIndex = -1;
        nextExerciseTime = -1;

        BookInfo.UnitInfo unitInfo = this.unitInfo;
        // The cast unboxes the map value, so a lesson without a LessonType entry throws here.
        this.lessonType = (Integer) unitInfo.m_classlist.get(unitInfo.StudyingIndex).get("LessonType");

        // Without a url no player is created; the toast is shown and the activity finishes before
        // any listener is registered.
        if (TextUtils.isEmpty(mediaUrl)) {
            Toast.makeText(this, "没有媒体文件。", Toast.LENGTH_SHORT).show();
            finish();
            return;
        } else {
            slideIndex = 0;
            nextSlideTime = 0;
            savedPosition = -1;
            // Tag -1 matches neither branch of PlayToggleListener, so taps do nothing until
            // playback starts and the tag becomes 0.
            playButton.setTag(-1);
        }

        if (lessonType == 0) {
            slideImageView.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.GONE);
        } else {
            slideImageView.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);
        }

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                if (isFinishing()) return;
                playbackFinished = true;
                // Passing the duration as the position as well fills the seek bar and shows the
                // end time in both labels.
                updateTimeLabels(FullScreenClass.this, mediaDuration, mediaDuration);
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                // Deletes the file at the video's path if it is a regular file, then resets the
                // player; returning false reports the error as not handled.
                File file = new File(videoView.videoPath);
                if (file.isFile() && file.exists()) {
                    file.delete();
                }

                mediaPlayer.reset();
                return false;
            }
        });
        videoView.setMyPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Audio lessons are prepared through audioPlayer's own listener, so this only
                // handles video.
                if (lessonType > 0) {
                    mediaDuration = videoView.duration;
                    seekAndPlay(FullScreenClass.this, initialTime);
                    videoView.setLoadingBar(loadingBar, View.GONE);
                }
            }
        });

        if (lessonType == 0) {
            audioPlayer = new MediaPlayer();
            audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // Clearing the flag rather than setting it keeps the updater reading positions
                    // after the audio ends.
                    playbackFinished = false;
                }
            });
            audioPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                    mediaPlayer.reset();
                    return false;
                }
            });
            audioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mediaDuration = mediaPlayer.getDuration();
                    seekAndPlay(FullScreenClass.this, initialTime);
                }
            });
        }

        handler = new Handler(Looper.getMainLooper());
        playbackFinished = false;

        if (lessonType == 0) {
            videoView.setVisibility(View.GONE);
            slideImageView.setVisibility(View.VISIBLE);

            // prepare() is synchronous, so the data source must be readable now; on IOException
            // the activity shows the toast and finishes instead of starting playback.
            try {
                audioPlayer.setDataSource(mediaUrl);
                audioPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, "没有媒体文件。", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            audioPlayer.start();
        } else {
            // The loading bar stays visible until the video's onPrepared hides it.
            videoView.setLoadingBar(loadingBar, View.VISIBLE);
            videoView.setVideoPath(mediaUrl);
            videoView.requestFocus();
            videoView.start();
        }

        playButton.setImageResource(R.drawable.ic_pause_accent);
        playButton.setTag(0);

        if (progressUpdater == null) {
            progressUpdater = new ProgressUpdater();
            // A zero delay runs the first tick as soon as the main looper is free; the null check
            // keeps a second updater from being queued.
            handler.postDelayed(progressUpdater, 0);
        }

        playButton.setOnClickListener(new PlayToggleListener());
        seekBar.setOnSeekBarChangeListener(new SeekListener());
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int time;
                if (lessonType == 0) {
                    audioPlayer.pause();
                    time = audioPlayer.getCurrentPosition();
                } else {
                    videoView.pause();
                    time = videoView.getCurrentPosition();
                }

                // The position in ms is passed as the result code and the intent is null, so the
                // caller reads the resume point from resultCode.
                setResult(time, null);
                finish();

            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removing the pending callback stops the 27 ms loop, which would otherwise keep reposting
        // itself after the activity is gone.
        if (handler != null && progressUpdater != null) {
            handler.removeCallbacks(progressUpdater);
            progressUpdater = null;
        }

        if (audioPlayer != null) {
            // Stops the audio only if it is playing, then releases it and nulls the field so it is
            // not used again.
            if (audioPlayer.isPlaying()) {
                audioPlayer.stop();
            }

            audioPlayer.release();
            audioPlayer = null;
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the video is paused here; an audio lesson keeps playing while the activity is in
        // the background.
        if(lessonType>0){
            savedPosition = videoView.getCurrentPosition();
            playButton.setImageResource(R.drawable.ic_play_accent);
            playButton.setTag(1);
            videoView.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A saved position of 0 or -1 skips the restore; otherwise the button returns to the
        // playing state (tag 0) and the video seeks back.
        if(lessonType>0&&savedPosition>0){
            playButton.setImageResource(R.drawable.ic_pause_accent);
            playButton.setTag(0);
            videoView.seekTo(savedPosition);
        }
    }

    /**
     * Scans start..end inclusive for the first exercise whose time is past position and makes it
     * the next one due. With times 5000 and 12000 and position 8000, exerciseIndex becomes 1 and
     * nextExerciseTime 12000. If none qualifies, exerciseIndex becomes the list size, which the
     * updater treats as no exercises left. An end of -1 skips the loop, and a null list changes
     * nothing.
     */
    public final void findExerciseIndex(int start, int end, int position) {
        if (exerciseList != null) {
            for (int i = start; i <= end; i++) {
                LessonRecord exercise = exerciseList.get(i);
                int exerciseTime = exercise.playCount;

                if (exerciseTime > position) {
                    exerciseIndex = i;
                    nextExerciseTime = exerciseTime;
                    return;
                }
            }
            exerciseIndex = exerciseList.size();
        }
    }

    /**
     * Formats positions as minutes, two-digit seconds and one tenths digit. For 125430 ms,
     * totalSeconds is 125, minutes 2, seconds 125-120=5, and (125430/100)%10 = 4, giving "2:05.4".
     */
    public static void updateTimeLabels(FullScreenClass activity, int totalDuration, int currentPosition) {

        activity.startTimeView.setText("0:00.0");

        // The max is set before the progress so a position beyond the previous max is not clamped.
        activity.seekBar.setMax(totalDuration);

        int totalSeconds = totalDuration / 1000;
        int totalMinutes = totalSeconds / 60;
        int totalMilliseconds = (totalDuration / 100) % 10;
        String durationText = String.format(Locale.CHINESE, "%d:%02d.%01d", totalMinutes, totalSeconds - totalMinutes * 60, totalMilliseconds);
        activity.endTimeView.setText(durationText);

        // setProgress also fires SeekListener.onProgressChanged, which formats the same labels
        // again with this position.
        activity.seekBar.setProgress(currentPosition);

        int currentSeconds = currentPosition / 1000;
        int currentMinutes = currentSeconds / 60;
        int currentMilliseconds = (currentPosition / 100) % 10;
        String currentText = String.format(Locale.CHINESE, "%d:%02d.%01d", currentMinutes, currentSeconds - currentMinutes * 60, currentMilliseconds);
        activity.progressTimeView.setText(currentText);
    }

    /**
     * Called from both onPrepared listeners with initialTime; it sets the button to the playing
     * state and realigns slides and exercises with the new position.
     */
    public static void seekAndPlay(FullScreenClass activity, int seekPosition) {

        if (activity.lessonType == 0) {
            activity.playButton.setImageResource(R.drawable.ic_pause_accent);
            activity.playButton.setTag(0);
            activity.audioPlayer.seekTo(seekPosition);
            activity.audioPlayer.start();

            if (activity.slideList != null) {
                UserConfig targetSlide = null;
                // Keeps the last slide whose timeMs is at or before the position as the one to
                // show, and stops at the first later slide, making it the next to show. With
                // slides at 0, 10000 and 20000 and a seek to 15000, the slide at 10000 is shown,
                // slideIndex becomes 2 and nextSlideTime 20000. If every slide is at or before the
                // position, slideIndex and nextSlideTime point at the last slide.
                for (int i = 0; i < activity.slideList.size(); i++) {
                    UserConfig slide = activity.slideList.get(i);
                    int slideTime = slide.timeMs;

                    if (slideTime > seekPosition) {
                        activity.slideIndex = i;
                        activity.nextSlideTime = slideTime;
                        break;
                    }

                    activity.slideIndex = i;
                    activity.nextSlideTime = slideTime;
                    targetSlide = slide;
                }

                if (targetSlide != null && (activity.currentImagePath == null || !activity.currentImagePath.equals(activity.basePath + targetSlide.imageName))) {
                    activity.currentImagePath = activity.basePath + targetSlide.imageName;

                    File imageFile = new File(activity.currentImagePath);
                    // A cached file is shown directly; otherwise the image is fetched from
                    // imageUrl on RequestTask.executor into currentImagePath, and
                    // FullScreenImageCallback receives the result.
                    if (imageFile.exists()) {
                        activity.slideImageView.setImageURI(Uri.fromFile(imageFile));
                    } else {
                        new ImageLoadTask(new FullScreenImageCallback(activity), true).executeOnExecutor(RequestTask.executor,
                                targetSlide.imageUrl, activity.currentImagePath);
                    }

                }
            }

            activity.findExerciseIndex(0, activity.exerciseList != null ? activity.exerciseList.size() - 1 : -1, seekPosition);

        } else {
            // Seeking before the video player exists or while it is still preparing is ignored,
            // and the button keeps its current state.
            if (activity.videoView.mediaPlayer == null || activity.videoView.preparing) {
                return;
            }
            activity.playButton.setImageResource(R.drawable.ic_pause_accent);
            activity.playButton.setTag(0);
            activity.videoView.seekTo(seekPosition);
            // Uses the position the video reports after the seek rather than the requested one to
            // choose the next exercise.
            activity.findExerciseIndex(0, activity.exerciseList != null ? activity.exerciseList.size() - 1 : -1, activity.videoView.getCurrentPosition());
        }
    }

    /**
     * Runs when an exercise dialog returns; the result value is ignored. Clearing exerciseTask
     * allows the next dialog to open, and playback resumes where the dialog paused it.
     */
    public class ExerciseListener implements ExerciseDialog.ResultListener {
        @Override
        public void onResult(int result) {
            exerciseTask = null;

            if (lessonType == 0) {
                audioPlayer.start();
            } else {
                videoView.seekTo(savedPosition);
            }

            // Moves to the following exercise; after the last one the index equals the size and no
            // further dialog opens.
            exerciseIndex++;
            if (exerciseIndex < exerciseList.size() && exerciseIndex >= 0) {
                LessonRecord exercise = exerciseList.get(exerciseIndex);
                nextExerciseTime = exercise.playCount;
            }
        }
    }

    /**
     * The button's tag holds the state: 0 means playing, so a tap pauses; 1 means paused, so a tap
     * resumes; any other value is ignored.
     */
    public class PlayToggleListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            int currentState = (Integer) view.getTag();
            if (currentState == 0) {
                playButton.setImageResource(R.drawable.ic_play_accent);
                playButton.setTag(1);
                if (lessonType == 0) {
                    audioPlayer.pause();
                } else {
                    videoView.pause();
                }
            } else if (currentState == 1) {
                playButton.setImageResource(R.drawable.ic_pause_accent);
                playButton.setTag(0);
                if (lessonType == 0) {
                    audioPlayer.start();
                } else {
                    videoView.start();
                }
            }
        }
    }

    public class SeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Fires for user drags and for the updater's setProgress calls; for video it only
            // updates labels once the player exists and is not preparing.
            if ((lessonType == 0 || !(videoView.mediaPlayer == null || videoView.preparing)))
                updateTimeLabels(FullScreenClass.this, mediaDuration, progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // When the video is not ready isSeeking stays false, so the matching
            // onStopTrackingTouch does nothing.
            if ((lessonType == 0 || !(videoView.mediaPlayer == null || videoView.preparing)))
                isSeeking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (isSeeking) {
                int seekPosition = seekBar.getProgress();

                // Same slide and exercise realignment as seekAndPlay for audio, except that a
                // downloaded image is set on the view by the inline callback.
                if (lessonType == 0) {

                    isSeeking = false;
                    playButton.setImageResource(R.drawable.ic_pause_accent);
                    playButton.setTag(0);

                    audioPlayer.seekTo(seekPosition);
                    audioPlayer.start();

                    if (slideList != null) {
                        UserConfig targetSlide = null;
                        for (int i = 0; i < slideList.size(); i++) {
                            UserConfig slide = slideList.get(i);
                            int slideTime = slide.timeMs;

                            if (slideTime > seekPosition) {
                                slideIndex = i;
                                nextSlideTime = slideTime;
                                break;
                            }

                            slideIndex = i;
                            nextSlideTime = slideTime;
                            targetSlide = slide;
                        }

                        if (targetSlide != null && (currentImagePath == null || !currentImagePath.equals(basePath + targetSlide.imageName))) {
                            currentImagePath = basePath + targetSlide.imageName;

                            File imageFile = new File(currentImagePath);
                            if (imageFile.exists()) {
                                slideImageView.setImageURI(Uri.fromFile(imageFile));
                            } else {
                                ImageLoadTask.ImageLoadCallback slideLoadListener = new ImageLoadTask.ImageLoadCallback() {
                                    @Override
                                    public void onLoaded(Bitmap bitmap) {
                                        slideImageView.setImageBitmap(bitmap);
                                    }
                                };
                                new ImageLoadTask(slideLoadListener, true).executeOnExecutor(RequestTask.executor,
                                        targetSlide.imageUrl, currentImagePath);
                            }

                        }
                    }
                    findExerciseIndex(0, exerciseList != null ? exerciseList.size() - 1 : -1, seekPosition);

                    return;
                }

                // If the video player is gone or preparing at release, isSeeking stays true, so
                // the updater keeps skipping its work until a later drag completes a seek.
                if (videoView.mediaPlayer == null || videoView.preparing) {
                    return;
                } else {
                    isSeeking = false;
                    playButton.setImageResource(R.drawable.ic_pause_accent);
                    playButton.setTag(0);
                    videoView.seekTo(seekPosition);
                    findExerciseIndex(0, exerciseList != null ? exerciseList.size() - 1 : -1, videoView.getCurrentPosition());
                }
            }
        }
    }

    /**
     * One tick of the playback loop; every path ends by reposting itself 27 ms later, so the loop
     * runs until onDestroy removes it.
     */
    public class ProgressUpdater implements Runnable {
        @Override
        public void run() {
            int currentPosition;

            if (lessonType == 0) {
                if (playbackFinished || isSeeking) {
                    handler.postDelayed(this, 27);
                    return;
                }

                currentPosition = audioPlayer.getCurrentPosition();

                // Once audio passes nextSlideTime, the slide at slideIndex is shown, loaded from
                // the cache file or downloaded into it, and then the next slide's time becomes the
                // threshold.
                if (currentPosition > nextSlideTime && slideList != null && slideIndex < slideList.size()) {
                    UserConfig slide = slideList.get(slideIndex);
                    if (currentImagePath == null || !currentImagePath.equals(basePath + slide.imageName)) {
                        currentImagePath = basePath + slide.imageName;

                        File imageFile = new File(currentImagePath);
                        if (imageFile.exists()) {
                            slideImageView.setImageURI(Uri.fromFile(imageFile));
                        } else {
                            ImageLoadTask.ImageLoadCallback slideLoadListener = new ImageLoadTask.ImageLoadCallback() {
                                @Override
                                public void onLoaded(Bitmap bitmap) {
                                    slideImageView.setImageBitmap(bitmap);
                                }
                            };
                            new ImageLoadTask(slideLoadListener, true).executeOnExecutor(RequestTask.executor,
                                    slide.imageUrl, currentImagePath);
                        }

                        // Advancing stops at the last slide, so slideIndex never reaches the list
                        // size and nextSlideTime stays on the final slide.
                        if (slideIndex + 1 < slideList.size()) {
                            slideIndex++;
                            slide = slideList.get(slideIndex);
                            nextSlideTime = slide.timeMs;
                        }

                    }
                }
            } else {
                // Video ticks are skipped while the view is seeking or preparing, playback has
                // finished, or the user is dragging, because the position read then would be
                // unreliable.
                if (videoView.seeking || playbackFinished || videoView.preparing || isSeeking) {
                    handler.postDelayed(this, 27);
                    return;
                }
                currentPosition = videoView.getCurrentPosition();
            }

            // A non-null exerciseTask means a dialog is already open, so later ticks past the same
            // time do not open a second one.
            if (currentPosition > nextExerciseTime && exerciseList != null) {
                if (exerciseIndex >= 0) {
                    if (exerciseTask == null && exerciseIndex < exerciseList.size()) {
                        if (lessonType == 0) {
                            audioPlayer.pause();
                        } else {
                            // The position is saved before pausing so ExerciseListener can seek
                            // the video back to it.
                            savedPosition = videoView.getCurrentPosition();
                            videoView.pause();
                        }
                        LessonRecord exercise = exerciseList.get(exerciseIndex);
                        ExerciseDialog.ResultListener exerciseListener = new ExerciseListener();
                        exerciseTask = new ExerciseDialog(FullScreenClass.this, exercise, exerciseListener, 1);
                        exerciseTask.show();
                    }
                } else {
                    // With exerciseIndex at -1 the first exercise is loaded instead of shown. With
                    // exercises at 3000 and 9000, a tick at 0 ms sets exerciseIndex to 0 and
                    // nextExerciseTime to 3000, and the dialog opens on the first tick past 3000
                    // ms.
                    exerciseIndex++;
                    if (exerciseIndex < exerciseList.size() && exerciseIndex >= 0) {
                        LessonRecord exercise = exerciseList.get(exerciseIndex);
                        nextExerciseTime = exercise.playCount;
                    }
                }
            }

            updateTimeLabels(FullScreenClass.this, mediaDuration, currentPosition);
            handler.postDelayed(this, 27);
        }
    }
}
