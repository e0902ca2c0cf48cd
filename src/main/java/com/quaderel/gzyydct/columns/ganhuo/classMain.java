/*
 * Plays one lesson of the current unit, either as audio with timed slide images (lesson type 0) or
 * as video (any type above 0), and pauses it at set times to show exercise dialogs. loadLesson
 * resets the state, sends two requests whose replies fill the slide and exercise lists in
 * onResponse, and calls startPlayback, which posts ProgressUpdater on a main-looper handler. That
 * runnable reposts itself every 27 ms, changing the slide when playback passes nextSlideTime and
 * opening an ExerciseDialog when it passes nextExerciseTime. Seeking, the previous and next
 * buttons and the full-screen result each re-sync both indexes to the new position.
 */
package com.quaderel.gzyydct.columns.ganhuo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.userdata.BookInfo;
import com.quaderel.gzyydct.utilitis.CustomVideoView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

import app.ui.dialog.BeforeMainDialog;
import app.ui.dialog.base.AudioDownloadTask;
import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.base.ImageLoadTask;
import app.ui.dialog.base.RequestTask;
import app.ui.dialog.exercise.view.ExerciseDialog;
import app.ui.dialog.model.LessonRecord;
import app.ui.dialog.model.UserConfig;
import app.common.util.ui.ScreenUtils;

/**
 * Every inner class is non-static and reads and writes the public fields below directly, so all
 * playback state for the lesson on screen lives in this one object.
 */
public class classMain extends BaseFragment {
    public String fileName;
    public String fileUrl;
    /**
     * Holds either the cached media file path or a proxy URL built in startPlayback, and is handed
     * to the full-screen screen under the key "url".
     */
    public String mediaUrl;
    public CustomVideoView videoView;
    public ImageButton playButton;
    public SeekBar seekBar;
    public TextView currentTimeView;
    public TextView totalTimeView;
    public TextView startTimeView;
    public ProgressBar loadingBar;
    public TextView fullScreenButton;
    public TextView infoView;
    public ListView lessonList;
    public ImageView slideImage;
    /**
     * Set when the main video completes; while true, ProgressUpdater only reposts itself without
     * reading the position.
     */
    public boolean playbackEnded;
    /**
     * True between onStartTrackingTouch and onStopTrackingTouch, so that ProgressUpdater stops
     * moving the seek bar under the user's finger.
     */
    public boolean isSeeking;
    /**
     * Length of the media in milliseconds: set by the audio player's prepared listener, or copied
     * from videoView.duration when the video is prepared.
     */
    public int duration;
    /**
     * Captured once in the constructor; its StudyingIndex picks which entry of m_classlist
     * loadLesson plays.
     */
    public final BookInfo.UnitInfo unitInfo;
    public ExerciseDialog exerciseDialog;
    public MediaPlayer audioPlayer;
    /**
     * Built from the slide reply; the seek searches stop at the first slide whose timeMs is past
     * the position, so they treat this list as ordered by time.
     */
    public ArrayList<UserConfig> slides;
    /**
     * Built from the exercise reply; each record's playCount holds the playback time, in
     * milliseconds, at which its dialog opens.
     */
    public ArrayList<LessonRecord> exercises;
    public Handler handler;
    public ProgressUpdater progressUpdater;
    /**
     * 0 selects the audio-with-slides path and any value above 0 the video path; most methods
     * branch on it.
     */
    public int lessonType;
    /**
     * Index of the slide to show next; once a slide is on screen this is usually one past it,
     * which is why the previous button steps back by two.
     */
    public int currentIndex;
    /**
     * Playback time at which slides[currentIndex] is shown; starts at 0, so the first slide
     * appears on the first tick past 0 ms.
     */
    public int nextSlideTime;
    /**
     * Index of the next exercise to show; -1 until the first ProgressUpdater tick, and equal to
     * exercises.size() once none are left, which blocks further dialogs.
     */
    public int exerciseIndex;
    public int nextExerciseTime;
    /**
     * Video position to restore after onPause or an exercise dialog; -1 means there is nothing to
     * restore.
     */
    public int savedPosition;
    /**
     * Path of the slide image now shown; each slide change compares against it to avoid reloading
     * the same image.
     */
    public String currentFilePath;
    /**
     * Per-book lesson folder ending in "/lesson/"; slide images and exercise audio are stored
     * under it and isInLessonDir checks against it.
     */
    public String baseDir;
    public String lessonInfo;
    public String teacherInfo;
    /**
     * The full-screen button appears only once slidesReady, listLoaded and exerciseListLoaded are
     * all true; each place that sets one of them checks the other two.
     */
    public boolean slidesReady;
    public boolean listLoaded;
    public boolean exerciseListLoaded;
    /**
     * True while the starter video plays before the first video lesson; the completion listener
     * then starts the real lesson.
     */
    public boolean playingIntro;
    /**
     * Names of files already present or being downloaded, so the same exercise audio is requested
     * once per lesson.
     */
    public List<String> loadingUrls;

    /**
     * The unit is read from the application-wide current book at construction time, so this
     * fragment keeps that unit even if the current unit changes later.
     */
    public classMain() {
        unitInfo = MainApp.currentBook.currentUnit;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing the runnable first stops a pending tick from calling getCurrentPosition on the
        // player released just below.
        if (handler != null && progressUpdater != null) {
            handler.removeCallbacks(progressUpdater);
            progressUpdater = null;
        }
        // The player is stopped only if it is playing, then always released and dropped so a later
        // loadLesson creates a fresh one.
        if (audioPlayer != null) {
            if (audioPlayer.isPlaying()) {
                audioPlayer.stop();
            }
            audioPlayer.release();
            audioPlayer = null;
        }
    }

    /**
     * Request code 11 is the full-screen screen started by fullScreenButton; the code uses the
     * result code as the playback position, in milliseconds, to continue from.
     */
    @Override
    public void onActivityResult(int requestCode, int position, Intent data) {
        if (requestCode == 11) {
            savedPosition = position;
            updateTimeDisplay(duration, position);
            // Audio lessons seek and resume the player, then find the slide for the new position
            // the same way onStopTrackingTouch does.
            if (lessonType == 0) {
                playButton.setImageResource(R.drawable.ic_pause);
                playButton.setTag(0);
                audioPlayer.seekTo(position);
                audioPlayer.start();
                if (slides != null) {
                    UserConfig lastSlide = null;
                    int i = 0;
                    // Walks the slides until one starts after the position: lastSlide ends as the
                    // last slide at or before it and currentIndex as the first after it. With
                    // times 0, 5000 and 9000 and position 6000, the slide at 5000 is shown,
                    // currentIndex becomes 2 and nextSlideTime 9000.
                    while (i < slides.size()) {
                        UserConfig item = slides.get(i);
                        if (item.timeMs > position) {
                            currentIndex = i;
                            nextSlideTime = item.timeMs;
                            break;
                        }
                        currentIndex = i;
                        nextSlideTime = item.timeMs;
                        lastSlide = item;
                        ++i;
                    }
                    // When position is before every slide, lastSlide stays null and the image is
                    // left as it was.
                    if (lastSlide != null) {
                        if (currentFilePath == null || !currentFilePath.equals(baseDir + lastSlide.imageName)) {
                            currentFilePath = baseDir + lastSlide.imageName;
                            File file = new File(currentFilePath);
                            // A file already on disk is shown directly; otherwise it is downloaded
                            // to that path and shown when loaded, but only if the path resolves
                            // inside baseDir.
                            if (file.exists()) {
                                Uri uri = Uri.fromFile(file);
                                slideImage.setImageURI(uri);
                            } else if (isInLessonDir(currentFilePath)) {
                                ImageLoadTask loadTask = new ImageLoadTask(new ImageLoadTask.ImageLoadCallback() {
                                    @Override
                                    public void onLoaded(Bitmap bitmap) {
                                        slideImage.setImageBitmap(bitmap);
                                    }
                                }, true);
                                loadTask.executeOnExecutor(RequestTask.executor,
                                        lastSlide.imageUrl, currentFilePath);
                            }
                        }
                    }
                }
                // Searches the whole exercise list, since the new position may be before or after
                // the current exercise.
                findExerciseAt(0, exercises.size() - 1, position);
            } else {
                playButton.setImageResource(R.drawable.ic_pause);
                playButton.setTag(0);
                videoView.seekTo(position);
                findExerciseAt(0, exercises.size() - 1, videoView.getCurrentPosition());
            }
        }
    }

    /**
     * Video lessons save their position and pause when the fragment pauses, and onResume seeks
     * back to it; audio lessons are left untouched here.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (lessonType > 0) {
            savedPosition = videoView.getCurrentPosition();
            playButton.setImageResource(R.drawable.ic_bottom_play);
            playButton.setTag(1);
            videoView.pause();
        }
    }

    /**
     * Handles the replies to the two requests sent by loadLesson, told apart by the same funcid
     * values (147 for slides, 148 for exercises).
     */
    @Override
    public void onResponse(int reqCode, String httpUrl, JSONArray array, String encoding,
                           byte[] data) {
        if (reqCode == 147) {
            // Slides
            if (slides != null) {
                // The old list is emptied and dropped before a new one is built, so a reply for a
                // new lesson never mixes with the previous lesson's slides.
                slides.clear();
                slides.trimToSize();
                slides = null;
            }
            slides = new ArrayList<>();
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONArray slideArray = array.optJSONArray(i);
                    final UserConfig us = new UserConfig();
                    // Field 1 is a time in seconds; the cast binds before the multiplication, so
                    // "12.7" becomes 12 and then 12000 ms.
                    us.timeMs = (int) Double.parseDouble(slideArray.optString(1, "")) * 1000;
                    us.imageName = slideArray.optString(2, "");
                    us.imageUrl = slideArray.optString(3, "");
                    slides.add(us);
                    // Images are prefetched only when both the name and the URL are longer than 3
                    // characters, the file is not already on disk, and the path resolves inside
                    // baseDir.
                    if (us.imageName.length() > 3 && us.imageUrl.length() > 3) {
                        String path = baseDir + us.imageName;
                        if (!ScreenUtils.fileExists(path) && isInLessonDir(path)) {
                            // The callback does nothing because the download only fills the file
                            // on disk; the slide is displayed later from that file.
                            ImageLoadTask loadTask = new ImageLoadTask(new ImageLoadTask.ImageLoadCallback() {
                                @Override
                                public void onLoaded(Bitmap bitmap) {
                                    // nothing
                                }
                            }, true);
                            loadTask.executeOnExecutor(RequestTask.executor,
                                    us.imageUrl, path);
                        }
                    }
                }
            }
            // listLoaded is set even when array is null, leaving an empty slide list.
            listLoaded = true;
            if (slidesReady && exerciseListLoaded) {
                fullScreenButton.setVisibility(View.VISIBLE);
            }
        } else if (reqCode == 148) {
            // Exercises
            if (exercises != null) {
                exercises.clear();
                exercises.trimToSize();
                exercises = null;
            }
            exercises = new ArrayList<>();
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONArray excerArray = array.optJSONArray(i);
                    LessonRecord lr = new LessonRecord();
                    // Same seconds-to-milliseconds conversion as the slide times; playCount is
                    // used as the time the exercise dialog opens.
                    lr.playCount = (int) Double.parseDouble(excerArray.optString(1, "")) * 1000;
                    lr.chapterIndex = excerArray.optInt(2, 0);
                    lr.chapterName = excerArray.optString(3, "");
                    lr.startTime = excerArray.optString(4, "");
                    // Field 5 holds line-separated URLs for types 2 and 6, field 8 holds a single
                    // audio URL; neither is stored in the record.
                    final String urlString = excerArray.optString(5, "");
                    lr.endTime = excerArray.optString(6, "");
                    lr.audioUrl = excerArray.optString(7, "");
                    final String urlAudio = excerArray.optString(8, "");
                    lr.videoUrl = excerArray.optString(9, "");
                    lr.parentId = excerArray.optString(10, "");
                    exercises.add(lr);
                    // Types 1 and 15 prefetch one audio file, type 6 only a list of files, type 2
                    // its list and then its single file, and types 3, 4, 7, 8 and 11 one file;
                    // other types download nothing.
                    switch (lr.chapterIndex) {
                        case 1:
                        case 15:
                            // Audio
                            if (urlAudio.length() > 2 && isInLessonDir(baseDir + lr.audioUrl)) {
                                // Checking loadingUrls before starting and adding the name right
                                // after keeps two records that share an audio file from
                                // downloading it twice.
                                if (!loadingUrls.contains(lr.audioUrl)) {
                                    AudioDownloadTask loadTask = new AudioDownloadTask(null);
                                    loadTask.executeOnExecutor(RequestTask.executor,
                                            urlAudio, baseDir + lr.audioUrl);
                                    loadingUrls.add(lr.audioUrl);
                                }
                            }
                            break;
                        case 2:
                            if (lr.startTime != null
                                    && lr.startTime.trim().length() > 0
                                    && urlString != null
                                    && urlString.trim().length() > 0) {
                                // startTime holds file names and urlString their URLs, one per
                                // CRLF-separated line, paired by position; extra URLs without a
                                // matching name are skipped.
                                String[] split = lr.startTime.split("\r\n");
                                String[] urls = urlString.split("\r\n");
                                for (int j = 0; j < urls.length; j++) {
                                    if (j < split.length && urls[j].length() > 2
                                            && isInLessonDir(baseDir + split[j])) {
                                        if (!loadingUrls.contains(split[j])) {
                                            AudioDownloadTask loadTask = new AudioDownloadTask(null);
                                            loadTask.executeOnExecutor(RequestTask.executor,
                                                    urls[j], baseDir + split[j]);
                                            loadingUrls.add(split[j]);
                                        }
                                    }
                                }
                            }
                            // no break statement here
                        case 3:
                        case 4:
                        case 7:
                        case 8:
                        case 11:
                            // Audio
                            if (urlAudio.length() > 2 && isInLessonDir(baseDir + lr.audioUrl)) {
                                if (!loadingUrls.contains(lr.audioUrl)) {
                                    AudioDownloadTask loadTask = new AudioDownloadTask(null);
                                    loadTask.executeOnExecutor(RequestTask.executor,
                                            urlAudio, baseDir + lr.audioUrl);
                                    loadingUrls.add(lr.audioUrl);
                                }
                            }
                            break;
                        // Type 6 downloads only the paired file list.
                        case 6:
                            if (lr.startTime != null
                                    && lr.startTime.trim().length() > 0
                                    && urlString != null
                                    && urlString.trim().length() > 0) {
                                String[] split = lr.startTime.split("\r\n");
                                String[] urls = urlString.split("\r\n");
                                for (int j = 0; j < urls.length; j++) {
                                    if (j < split.length && urls[j].length() > 2
                                            && isInLessonDir(baseDir + split[j])) {
                                        if (!loadingUrls.contains(split[j])) {
                                            AudioDownloadTask loadTask = new AudioDownloadTask(null);
                                            loadTask.executeOnExecutor(RequestTask.executor,
                                                    urls[j], baseDir + split[j]);
                                            loadingUrls.add(split[j]);
                                        }
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            // Unlike the slide branch, this checks slidesReady and listLoaded before showing the
            // full-screen button.
            exerciseListLoaded = true;
            if (slidesReady && listLoaded) {
                fullScreenButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Binds the views, sizes the video area, installs every listener and then loads the lesson at
     * unitInfo.StudyingIndex.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        lessonList = rootView.findViewById(R.id.lvLessonlist);
        playButton = rootView.findViewById(R.id.ibtPalyAudio);
        currentTimeView = rootView.findViewById(R.id.tvProgress);
        totalTimeView = rootView.findViewById(R.id.tvEnd);
        seekBar = rootView.findViewById(R.id.sbVideo);
        startTimeView = rootView.findViewById(R.id.tvStart);
        ImageButton previousButton = rootView.findViewById(R.id.ibtPrevious);
        ImageButton nextButton = rootView.findViewById(R.id.ibtNext);
        videoView = rootView.findViewById(R.id.vvVideo);
        slideImage = rootView.findViewById(R.id.ivSlide);
        loadingBar = rootView.findViewById(R.id.pbLoading);
        fullScreenButton = rootView.findViewById(R.id.tvFullScreen);
        TabLayout tabLayout = rootView.findViewById(R.id.tlTitle);
        infoView = rootView.findViewById(R.id.tvInfo);
        // The lesson folder is built from the app files directory, "/book", the book id and
        // "/lesson/".
        baseDir = ScreenUtils.buildPath(new StringBuilder()
                .append(MainApp.filesDir).append("/book"), MainApp.currentBook.bookId, "/lesson/");

        FrameLayout.LayoutParams layoutParams =
                (FrameLayout.LayoutParams) videoView.getLayoutParams();
        // The video area is 0.67 of the screen width tall, e.g. 1080 px wide gives 723 px; the
        // slide image uses the same layout params so both fill the same space.
        layoutParams.height = (int) (MainApp.screenWidth * 0.67);
        videoView.setLayoutParams(layoutParams);
        videoView.fixedWidth = layoutParams.width;
        videoView.fixedHeight = layoutParams.height;
        slideImage.setLayoutParams(layoutParams);

        // After the starter video, completion starts the real lesson; after the lesson video, it
        // marks the end and fills the time display to the full duration.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // The destroyed flag from the base fragment keeps a late completion from touching
                // views that no longer exist.
                if (destroyed) {
                    return;
                }
                if (playingIntro) {
                    playingIntro = false;
                    startPlayback();
                } else {
                    playbackEnded = true;
                    updateTimeDisplay(duration, duration);
                }
            }
        });

        // On a playback error the file at the view's video path is deleted if it is a regular
        // file, so startPlayback finds no cached copy next time and uses the proxy URL.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                File file = new File(videoView.videoPath);
                if (file.isFile() && file.exists()) {
                    file.delete();
                }
                mediaPlayer.reset();
                return false;
            }
        });

        // The starter video's preparation is ignored so duration and the loading bar belong only
        // to the lesson video.
        videoView.setMyPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (playingIntro) {
                    // nothing
                } else if (lessonType > 0) {
                    duration = videoView.duration;
                    updateTimeDisplay(duration, 0);
                    videoView.setLoadingBar(loadingBar, View.GONE);
                }
            }
        });

        playButton.setOnClickListener(new PlayPauseClickListener());
        seekBar.setOnSeekBarChangeListener(new SeekBarListener());

        // Audio lessons jump back one slide; video lessons jump back a tenth of the duration.
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (lessonType == 0) {
                    if (slides == null) {
                        return;
                    }
                    // currentIndex points one past the slide on screen, so the previous slide is
                    // two back; with currentIndex 3, slide 1 is shown and currentIndex becomes 2.
                    int backIndex = currentIndex - 2;
                    if (backIndex < 0) {
                        return;
                    }
                    UserConfig lastSlide = slides.get(backIndex);
                    playButton.setImageResource(R.drawable.ic_pause);
                    playButton.setTag(0);
                    audioPlayer.seekTo(lastSlide.timeMs);
                    audioPlayer.start();
                    if (currentFilePath == null || !currentFilePath.equals(baseDir + lastSlide.imageName)) {
                        currentFilePath = baseDir + lastSlide.imageName;
                        File file = new File(currentFilePath);
                        if (file.exists()) {
                            Uri uri = Uri.fromFile(file);
                            slideImage.setImageURI(uri);
                        } else if (isInLessonDir(currentFilePath)) {
                            ImageLoadTask loadTask = new ImageLoadTask(new ImageLoadTask.ImageLoadCallback() {
                                @Override
                                public void onLoaded(Bitmap bitmap) {
                                    slideImage.setImageBitmap(bitmap);
                                }
                            }, true);
                            loadTask.executeOnExecutor(RequestTask.executor,
                                    lastSlide.imageUrl, currentFilePath);
                        }
                    }
                    // After this step currentIndex again points one past the shown slide and
                    // nextSlideTime is that following slide's time.
                    UserConfig nextSlide = slides.get(--currentIndex);
                    nextSlideTime = nextSlide.timeMs;
                    // Only exercises up to the current exerciseIndex are searched, since the new
                    // position is earlier.
                    findExerciseAt(0, exerciseIndex, lastSlide.timeMs);
                } else {
                    int nowtime = videoView.getCurrentPosition();
                    playButton.setImageResource(R.drawable.ic_pause);
                    playButton.setTag(0);
                    // With a 600000 ms video this jumps back 60000 ms from the current position.
                    videoView.seekTo(nowtime - duration / 10);
                    findExerciseAt(0, exerciseIndex, videoView.getCurrentPosition());
                }
            }
        });

        // Audio lessons jump to the next slide's start time; video lessons jump forward a tenth of
        // the duration.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (lessonType == 0) {
                    // Nothing happens before the slides arrive or when currentIndex is past the
                    // list.
                    if (slides == null || currentIndex >= slides.size()) {
                        return;
                    }
                    // The target time is read before currentIndex moves, so the seek goes to the
                    // slide about to be shown, not the one after it.
                    int toTimeMs = nextSlideTime;
                    playButton.setImageResource(R.drawable.ic_pause);
                    playButton.setTag(0);
                    audioPlayer.seekTo(toTimeMs);
                    audioPlayer.start();
                    UserConfig nextSlide = slides.get(currentIndex);
                    if (nextSlide != null) {
                        if (currentFilePath == null || !currentFilePath.equals(baseDir + nextSlide.imageName)) {
                            currentFilePath = baseDir + nextSlide.imageName;
                            File file = new File(currentFilePath);
                            if (file.exists()) {
                                Uri uri = Uri.fromFile(file);
                                slideImage.setImageURI(uri);
                            } else if (isInLessonDir(currentFilePath)) {
                                ImageLoadTask loadTask = new ImageLoadTask(new ImageLoadTask.ImageLoadCallback() {
                                    @Override
                                    public void onLoaded(Bitmap bitmap) {
                                        slideImage.setImageBitmap(bitmap);
                                    }
                                }, true);
                                loadTask.executeOnExecutor(RequestTask.executor,
                                        nextSlide.imageUrl, currentFilePath);
                            }
                        }
                    }
                    // currentIndex stops at the last slide, so on the last slide nextSlideTime
                    // keeps that slide's time.
                    if (currentIndex + 1 < slides.size()) {
                        ++currentIndex;
                        nextSlide = slides.get(currentIndex);
                        nextSlideTime = nextSlide.timeMs;
                    }
                    // Searching starts at the current exerciseIndex because the position only
                    // moved forward; with no exercise list the range is empty.
                    findExerciseAt(exerciseIndex, exercises == null ? -1 : exercises.size() - 1, toTimeMs);
                } else {
                    int nowtime = videoView.getCurrentPosition();
                    playButton.setImageResource(R.drawable.ic_pause);
                    playButton.setTag(0);
                    videoView.seekTo(nowtime + duration / 10);
                    findExerciseAt(exerciseIndex, exercises == null ? -1 : exercises.size() - 1, videoView.getCurrentPosition());
                }
            }
        });

        // The list shows every lesson of the unit; clicks are handled by ItemClickListener.
        LessonAdapter lessonAdapter = new LessonAdapter(activity, unitInfo.m_classlist);
        lessonList.setAdapter(lessonAdapter);
        lessonList.setOnItemClickListener(new ItemClickListener());

        infoView.setMovementMethod(ScrollingMovementMethod.getInstance());

        // Tab 0 shows the lesson list; tabs 1 and 2 hide it and show the lesson and teacher text
        // that loadLesson stored.
        TabLayout.OnTabSelectedListener tabListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                switch (position) {
                    default:
                        // nothing
                        break;
                    case 0:
                        lessonList.setVisibility(View.VISIBLE);
                        infoView.setVisibility(View.GONE);
                        break;
                    case 1:
                        lessonList.setVisibility(View.GONE);
                        infoView.setVisibility(View.VISIBLE);
                        infoView.setText(lessonInfo);
                        break;
                    case 2:
                        lessonList.setVisibility(View.GONE);
                        infoView.setVisibility(View.VISIBLE);
                        infoView.setText(teacherInfo);
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // nothing
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // nothing
            }
        };
        tabLayout.addOnTabSelectedListener(tabListener);

        // Pauses playback and opens the full-screen screen with the exercises, the media URL and
        // the current position; the slide list is sent only for audio lessons.
        fullScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, FullScreenClass.class);
                Bundle bundle = new Bundle();
                int currentPosition;
                if (lessonType == 0) {
                    audioPlayer.pause();
                    currentPosition = audioPlayer.getCurrentPosition();
                    bundle.putSerializable("slidlist", slides);
                } else {
                    videoView.pause();
                    currentPosition = videoView.getCurrentPosition();
                }
                bundle.putSerializable("exerlist", exercises);
                bundle.putString("url", mediaUrl);
                bundle.putInt("currenttime", currentPosition);
                intent.putExtras(bundle);
                // Request code 11 makes the result come back through onActivityResult, which
                // resumes at the returned position.
                startActivityForResult(intent, 11);
            }
        });
        // Loading runs last because it reads the views found above and relies on the listeners
        // being in place.
        loadLesson();
    }

    /**
     * Only video lessons restore; savedPosition is -1 after loadLesson, so a new lesson is not
     * sought.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (lessonType > 0) {
            if (savedPosition > 0) {
                playButton.setImageResource(R.drawable.ic_pause);
                playButton.setTag(0);
                videoView.seekTo(savedPosition);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sets the tag field inherited from the base fragment before inflating the layout.
        tag = "ClassMain";
        return inflater.inflate(R.layout.fragment_classmain, container, false);
    }

    /**
     * Called on first display and on each lesson list click: stops the previous lesson, resets all
     * playback state, requests the slide and exercise lists and starts playback.
     */
    public final void loadLesson() {
        // The runnable must be removed from the old handler before a new handler is created below,
        // or the old one would keep posting it.
        if (handler != null) {
            if (progressUpdater != null) {
                handler.removeCallbacks(progressUpdater);
                progressUpdater = null;
            }
        }
        if (audioPlayer != null) {
            if (audioPlayer.isPlaying()) {
                audioPlayer.stop();
            }
            audioPlayer.release();
            audioPlayer = null;
        }

        lessonList.setVisibility(View.VISIBLE);
        infoView.setVisibility(View.GONE);

        videoView.setLoadingBar(loadingBar, View.GONE);

        HashMap<String, Object> map = unitInfo.m_classlist.get(unitInfo.StudyingIndex);
        // The list of names is rebuilt from baseDir for each lesson, so files already in the
        // folder are not downloaded again.
        loadingUrls = ScreenUtils.list(baseDir);

        fileName = (String) map.get("FileName");
        lessonType = (int) map.get("LessonType");
        String lessonName = (String) map.get("LessonName");
        fileUrl = (String) map.get("FileURL");
        activity.setTitles("干货课堂", lessonName);

        // Resetting the cursors makes the first ProgressUpdater tick show slide 0 and move
        // exerciseIndex from -1 to 0.
        currentIndex = 0;
        nextSlideTime = 0;
        playbackEnded = false;
        exerciseIndex = -1;
        nextExerciseTime = -1;
        exerciseDialog = null;
        savedPosition = -1;

        // Tag -1 matches neither state in PlayPauseClickListener, so the play button does nothing
        // until startPlayback sets it to 0.
        playButton.setTag(-1);

        slideImage.setVisibility(View.GONE);
        videoView.setVisibility(View.VISIBLE);

        slidesReady = false;
        listLoaded = false;
        exerciseListLoaded = false;
        fullScreenButton.setVisibility(View.GONE);

        final int lessonID = (int) map.get("LessonID");
        // An audio lesson is ready for the full-screen button as soon as loading starts; a video
        // lesson sets slidesReady only in startPlayback, so the button stays hidden during the
        // starter video.
        if (lessonType == 0) {
            slidesReady = true;
            // Audio
            audioPlayer = new MediaPlayer();
            audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    playbackEnded = false;
                }
            });
            audioPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
                    return false;
                }
            });
            audioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mediaplayer) {
                    duration = mediaplayer.getDuration();
                }
            });
            // Request with funcid 147, answered in the slide branch of onResponse.
            RequestTask task = new RequestTask(activity);
            ScreenUtils.addParams("funcid", String.valueOf(147),
                    "lessonid", String.valueOf(lessonID), task);
            task.method = 1;
            task.url = "https://lessons.example/v3/Lesson/slide";
            task.executeOnExecutor(RequestTask.executor);
        } else {
            // Video lessons have no slides, so the slide list counts as loaded without a request.
            listLoaded = true;
        }

        // Request with funcid 148, answered in the exercise branch of onResponse; both requests
        // are sent for every lesson type.
        HashMap paramsMap = ScreenUtils.buildParams("funcid", String.valueOf(148),
                "lessonid", String.valueOf(lessonID));
        paramsMap.put("typelist", "(1,2,3,4,5,6)");
        RequestTask task = new RequestTask(activity);
        task.setParams(paramsMap);
        task.method = 1;
        task.url = "https://lessons.example/v3/Lesson/slideexer";
        task.executeOnExecutor(RequestTask.executor);

        // A new handler on the main looper is created for each lesson; ProgressUpdater and the
        // removals above always use the current one.
        handler = new Handler(Looper.getMainLooper());

        // The starter video plays only before the first lesson of the unit, only for video
        // lessons, and only if the file exists.
        if (lessonType > 0 && unitInfo.StudyingIndex == 0) {
            File file = new File(ScreenUtils.buildPath(new StringBuilder(), MainApp.filesDir, "/starter.mp4"));
            if (file.exists()) {
                playingIntro = true;
                videoView.setVideoPath(MainApp.filesDir + "/starter.mp4");
                videoView.requestFocus();
                videoView.start();
            } else {
                startPlayback();
            }
        } else {
            startPlayback();
        }

        // 保存已学习过的课程标题ItemStudied
        SharedPreferences.Editor editor = ScreenUtils.getEditor(activity, "YSGZYYDCTFiles", Context.MODE_PRIVATE);
        // The key combines "ItemStudied" with activity.mode, so each mode keeps its own
        // last-studied lesson name.
        String keyString = ScreenUtils.builderOf("ItemStudied").append(activity.mode).toString();
        String itemName = "您学习了课程 " + lessonName;
        editor.putString(keyString, itemName);
        editor.apply();
        // These two texts are read at the end; the tab listener shows them when tab 1 or 2 is
        // selected.
        lessonInfo = (String) map.get("LessonInfo");
        teacherInfo = (String) map.get("TeacherInfo");
    }

    /**
     * Formats both times as minutes, two-digit seconds and tenths, and moves the seek bar; 125340
     * ms gives 125 s, 2 min, 5 s and tenth 3, shown as "2:05.3".
     */
    public final void updateTimeDisplay(int tmDuTime, int currentPosition) {
        startTimeView.setText("0:00.0");

        seekBar.setMax(tmDuTime);
        int totalSeconds = (tmDuTime / 1000);
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds - minutes * 60;
        int tenths = (tmDuTime / 100) % 10;
        String totalTimeText = String.format(Locale.CHINESE, "%d:%02d.%01d", minutes, seconds, tenths);
        totalTimeView.setText(totalTimeText);

        seekBar.setProgress(currentPosition);
        totalSeconds = (currentPosition / 1000);
        minutes = totalSeconds / 60;
        seconds = totalSeconds - minutes * 60;
        tenths = (currentPosition / 100) % 10;
        String currentTimeText = String.format(Locale.CHINESE, "%d:%02d.%01d", minutes, seconds, tenths);
        currentTimeView.setText(currentTimeText);
    }

    /**
     * Starts the lesson media, shows the full-screen button if both lists have already arrived,
     * and posts ProgressUpdater if none is running.
     */
    public final void startPlayback() {
        slidesReady = true;
        if (exerciseListLoaded && listLoaded) {
            fullScreenButton.setVisibility(View.VISIBLE);
        }
        isSeeking = false;

        if (lessonType == 0) {
            videoView.setVisibility(View.GONE);
            slideImage.setVisibility(View.VISIBLE);
            try {
                // A non-empty cached file named by book id and file name is played directly;
                // otherwise the file URL with its name appended goes through the app's proxy
                // server.
                mediaUrl = MainApp.videoCacheDir + MainApp.currentBook.bookId + "_" + fileName;
                File mediaFile = new File(mediaUrl);
                if (!mediaFile.exists() || mediaFile.length() <= 0) { // 不存在或不完整
                    mediaUrl = MainApp.getProxyServer().getProxyUrl(fileUrl + "&filename=" + fileName);
                }
                // prepare() runs synchronously; on IOException the method returns before the
                // player starts, the button is set or the updater is posted.
                audioPlayer.setDataSource(mediaUrl);
                audioPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            audioPlayer.start();
        } else {
            // The loading bar stays visible until the prepared listener hides it.
            videoView.setLoadingBar(loadingBar, View.VISIBLE);
            mediaUrl = MainApp.videoCacheDir + MainApp.currentBook.bookId + "_" + fileName;
            File mediaFile = new File(mediaUrl);
            if (!mediaFile.exists() || mediaFile.length() <= 0) { // 不存在或不完整
                mediaUrl = MainApp.getProxyServer().getProxyUrl(fileUrl + "&filename=" + fileName);
            }
            videoView.setVideoPath(mediaUrl);
            videoView.requestFocus();
            videoView.start();
        }

        playButton.setImageResource(R.drawable.ic_pause);
        playButton.setTag(0);
        updateTimeDisplay(duration, 0);

        // A running updater is kept, so a second call, such as after the starter video, does not
        // post a second copy.
        if (progressUpdater == null) {
            progressUpdater = new ProgressUpdater();
            handler.postDelayed(progressUpdater, 0);
        }
    }

    /**
     * Finds the first exercise in [index, last] whose time is after nowTime and makes it the next
     * one to show; the range is also cut at the list's end.
     */
    public final void findExerciseAt(int index, int last, int nowTime) {
        if (exercises == null) {
            return;
        }
        LessonRecord lessonRecord;
        for (int i = index; i <= last && i < exercises.size(); i++) {
            lessonRecord = exercises.get(i);
            if (lessonRecord.playCount > nowTime) {
                exerciseIndex = i;
                nextExerciseTime = lessonRecord.playCount;
                return;
            }
        }
        // When no exercise in the range is later, exerciseIndex is set to the list size so no
        // dialog opens; nextExerciseTime keeps its old value.
        exerciseIndex = exercises.size();
    }

    /**
     * Resolves both paths, including any "..", and requires the target to lie strictly below
     * baseDir: "lesson/a.png" passes, "lesson/../a.png" fails, and any resolution error returns
     * false.
     */
    private boolean isInLessonDir(String path) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The button's tag holds its state: 0 while playing (pause icon shown), 1 while paused; other
     * tags, such as -1 before playback starts, are ignored.
     */
    public class PlayPauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            int state = (int) view.getTag();
            if (state == 0) {
                playButton.setImageResource(R.drawable.ic_bottom_play);
                playButton.setTag(1);
                if (lessonType == 0) {
                    audioPlayer.pause();
                } else {
                    videoView.pause();
                }
            } else if (state == 1) {
                playButton.setImageResource(R.drawable.ic_pause);
                playButton.setTag(0);
                if (lessonType == 0) {
                    audioPlayer.start();
                } else {
                    videoView.start();
                }
            }
        }
    }

    /**
     * Runs on the main looper and reposts itself every 1000 / 37 = 27 ms; one run updates the
     * slide, the exercise trigger and the time display.
     */
    public class ProgressUpdater implements Runnable {
        @Override
        public void run() {
            int currentPosition;
            LessonRecord lessonRecord;
            if (lessonType == 0) {
                // While the user drags or playback has ended, the tick only reposts, leaving the
                // position and slide as they are.
                if (playbackEnded || isSeeking) {
                    handler.postDelayed(this, 1000 / 37);
                    return;
                }

                currentPosition = audioPlayer.getCurrentPosition();
                // A slide changes only after playback passes nextSlideTime; the shown slide is
                // slides[currentIndex], after which both cursors move to the following slide.
                if (currentPosition > nextSlideTime) {
                    if (slides != null && currentIndex < slides.size()) {
                        UserConfig nextSlide = slides.get(currentIndex);
                        if (currentFilePath == null || !currentFilePath.equals(baseDir + nextSlide.imageName)) {
                            currentFilePath = baseDir + nextSlide.imageName;
                            File file = new File(currentFilePath);
                            if (file.exists()) {
                                Uri uri = Uri.fromFile(file);
                                slideImage.setImageURI(uri);
                            } else if (isInLessonDir(currentFilePath)) {
                                ImageLoadTask loadTask = new ImageLoadTask(new ImageLoadTask.ImageLoadCallback() {
                                    @Override
                                    public void onLoaded(Bitmap bitmap) {
                                        slideImage.setImageBitmap(bitmap);
                                    }
                                }, true);
                                loadTask.executeOnExecutor(RequestTask.executor,
                                        nextSlide.imageUrl, currentFilePath);
                            }
                            if (currentIndex + 1 < slides.size()) {
                                nextSlide = slides.get(++currentIndex);
                                nextSlideTime = nextSlide.timeMs;
                            }
                        }
                    }
                }
            } else {
                // The tick also waits while the video view is seeking or preparing, when its
                // position is not yet reliable.
                if (videoView.seeking || playbackEnded || videoView.preparing || isSeeking) {
                    handler.postDelayed(this, 1000 / 37);
                    return;
                }

                currentPosition = videoView.getCurrentPosition();
            }

            // nextExerciseTime starts at -1, so the first tick past 0 ms always enters here.
            if (currentPosition > nextExerciseTime) {
                if (exercises != null) {
                    // A dialog opens only if none is open and exercises remain; the video position
                    // is saved first so ExerciseAdvancer can seek back to it.
                    if (exerciseIndex >= 0) {
                        if (exerciseDialog == null && exerciseIndex < exercises.size()) {
                            if (lessonType == 0) {
                                audioPlayer.pause();
                            } else {
                                savedPosition = videoView.getCurrentPosition();
                                videoView.pause();
                            }
                            exerciseDialog = new ExerciseDialog(activity,
                                    exercises.get(exerciseIndex),
                                    new ExerciseAdvancer(), 0);
                            exerciseDialog.show();
                        }
                    } else if (++exerciseIndex < exercises.size()) {
                        if (exerciseIndex >= 0) {
                            lessonRecord = exercises.get(exerciseIndex);
                            nextExerciseTime = lessonRecord.playCount;
                        }
                    }
                }
            }

            // The time display and seek bar update on every tick that was not skipped above.
            updateTimeDisplay(duration, currentPosition);
            handler.postDelayed(this, 1000 / 37);
        }
    }

    /**
     * While dragging, only the time display follows the thumb; the media seeks once, when the drag
     * ends.
     */
    public class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean arg2) {
            // For video lessons, drags before a player exists or while it prepares are ignored,
            // which also leaves isSeeking false.
            if (lessonType != 0) {
                if (videoView.mediaPlayer == null) {
                    return;
                }
                if (videoView.preparing) {
                    return;
                }
            }

            updateTimeDisplay(duration, progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar arg0) {
            if (lessonType != 0) {
                if (videoView.mediaPlayer == null) {
                    return;
                }
                if (videoView.preparing) {
                    return;
                }
            }

            isSeeking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // If onStartTrackingTouch refused the drag, the release is ignored too.
            if (!isSeeking) {
                return;
            }

            int progress = seekBar.getProgress();
            if (lessonType == 0) {
                // Audio: resume at the chosen time and re-sync the slide cursors with the same
                // search used in onActivityResult.
                isSeeking = false;
                playButton.setImageResource(R.drawable.ic_pause);
                playButton.setTag(0);
                audioPlayer.seekTo(progress);
                audioPlayer.start();
                if (slides != null) {
                    UserConfig lastSlide = null;
                    for (int i = 0; i < slides.size(); i++) {
                        UserConfig item = slides.get(i);
                        if (item.timeMs > progress) {
                            currentIndex = i;
                            nextSlideTime = item.timeMs;
                            break;
                        }
                        currentIndex = i;
                        nextSlideTime = item.timeMs;
                        lastSlide = item;
                    }
                    if (lastSlide != null) {
                        if (currentFilePath == null || !currentFilePath.equals(baseDir + lastSlide.imageName)) {
                            currentFilePath = baseDir + lastSlide.imageName;
                            File file = new File(currentFilePath);
                            if (file.exists()) {
                                Uri uri = Uri.fromFile(file);
                                slideImage.setImageURI(uri);
                            } else if (isInLessonDir(currentFilePath)) {
                                ImageLoadTask loadTask = new ImageLoadTask(new ImageLoadTask.ImageLoadCallback() {
                                    @Override
                                    public void onLoaded(Bitmap bitmap) {
                                        slideImage.setImageBitmap(bitmap);
                                    }
                                }, true);
                                loadTask.executeOnExecutor(RequestTask.executor,
                                        lastSlide.imageUrl, currentFilePath);
                            }
                        }
                    }
                }
                // The whole exercise list is searched because the drag may go either way.
                findExerciseAt(0, exercises == null ? -1 : exercises.size() - 1, progress);
            } else {
                if (videoView.mediaPlayer == null) {
                    return;
                }
                if (videoView.preparing) {
                    return;
                }

                // isSeeking is cleared only after the preparing checks pass, so ProgressUpdater
                // stays paused until a seek actually happens.
                isSeeking = false;
                playButton.setImageResource(R.drawable.ic_pause);
                playButton.setTag(0);
                videoView.seekTo(progress);
                findExerciseAt(0, exercises == null ? -1 : exercises.size() - 1, videoView.getCurrentPosition());
            }
        }
    }

    /**
     * Lists the unit's lessons; each row shows the names and a lock or free badge chosen by
     * UserType.
     */
    public class LessonAdapter extends BaseAdapter {
        @SuppressWarnings("AccessStaticViaInstance")
        public LayoutInflater inflater;
        public final ArrayList<HashMap<String, Object>> lessons;

        public LessonAdapter(Context context, ArrayList<HashMap<String, Object>> data) {
            lessons = data;
            inflater = inflater.from(context);
        }

        @Override
        public int getCount() {
            return lessons.size();
        }

        /**
         * Returns null; ItemClickListener reads the lesson straight from unitInfo instead.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            if (view == null) {
                view = inflater.inflate(R.layout.item_videosection, viewGroup, false);
                holder = new ViewHolder();
                holder.sectionLayout = view.findViewById(R.id.rlSection);
                holder.sectionNameView = view.findViewById(R.id.tvSectionName);
                holder.subNameView = view.findViewById(R.id.tvSubName);
                holder.freeView = view.findViewById(R.id.tvFree);
                holder.lockView = view.findViewById(R.id.ivLock);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            HashMap<String, Object> map = lessons.get(i);
            String lessonName = (String) map.get("LessonName");
            String subName = (String) map.get("SubName");
            int userType = (int) map.get("UserType");
            holder.sectionNameView.setText(lessonName);
            holder.subNameView.setText(subName);
            // UserType 0 shows the lock; values from 1 to 99 show the free badge; 100 and above
            // show neither.
            if (userType == 0) { // 未授权
                holder.sectionLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                holder.lockView.setVisibility(View.VISIBLE);
                holder.freeView.setVisibility(View.GONE);
            } else { // 已授权
                holder.sectionLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                holder.lockView.setVisibility(View.GONE);
                if (userType < 100) { // 免费课程
                    holder.freeView.setVisibility(View.VISIBLE);
                } else { // 收费课程
                    holder.freeView.setVisibility(View.GONE);
                }
            }
            return view;
        }

        public class ViewHolder {
            public RelativeLayout sectionLayout;
            public TextView sectionNameView;
            public TextView subNameView;
            public TextView freeView;
            public ImageView lockView;
        }
    }

    /**
     * Called when an exercise dialog finishes: clears the dialog, resumes playback and makes the
     * following exercise the next trigger.
     */
    public class ExerciseAdvancer implements ExerciseDialog.ResultListener {
        @Override
        public void onResult(int ms) {
            exerciseDialog = null;

            if (lessonType == 0) {
                audioPlayer.start();
            } else {
                // Video lessons go back to the position saved when the dialog opened.
                videoView.seekTo(savedPosition);
            }

            LessonRecord lessonRecord;
            // Past the last exercise, exerciseIndex equals the list size, which keeps
            // ProgressUpdater from opening more dialogs.
            if (++exerciseIndex < exercises.size()) {
                if (exerciseIndex >= 0) {
                    lessonRecord = exercises.get(exerciseIndex);
                    nextExerciseTime = lessonRecord.playCount;
                }
            }
        }
    }

    /**
     * Lessons with UserType 0 or less open a BeforeMainDialog; any other lesson becomes the unit's
     * studying lesson and is loaded in place.
     */
    public class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            HashMap<String, Object> map = unitInfo.m_classlist.get(i);
            int userType = (int) map.get("UserType");
            if (userType <= 0) {
                new BeforeMainDialog(activity).showDialog();
            } else {
                activity.playClickSound();
                unitInfo.StudyingIndex = i;
                loadLesson();
            }
        }
    }
}
