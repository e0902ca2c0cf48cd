/*
 * Plays a song or lesson video, or a looping image slideshow when mediaType is 1, next to a list
 * of timed sentences, and lets the user record a sentence and get a star score. onViewCreated
 * wires the widgets, then calls loadSong or first sends request 80; loadSong starts playback and
 * sends request 81, whose rows onResponse turns into sentences. A PlaybackTicker reposted every 27
 * ms moves the seek bar and the highlight, sharing currentIndex, waitingForSeek and
 * autoAdvancePending with the seek paths. recordState gates most input: 0 idle, 1 recording, 3
 * playing a recording.
 */
package com.quaderel.gzyydct.columns.song;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.columns.video.FilmPlayOnActivity;
import com.quaderel.gzyydct.userdata.BookInfo;
import com.quaderel.gzyydct.utilitis.AutoSwitchImageView;
import com.quaderel.gzyydct.utilitis.BaseActivity;
import com.quaderel.gzyydct.utilitis.CustomVideoView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

import app.common.util.ui.ScreenUtils;
import app.ui.dialog.BeforeMainDialog;
import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.record.RecordCallbacks;
import app.ui.dialog.base.RequestTask;
import app.ui.dialog.record.PcmEncodeTask;
import app.ui.selector.role.task.RecordFinishTask;

public class songMain extends BaseFragment {
    /**
     * Drawables that playVideo hands to imageSwitcher and plays on a loop when mediaType is 1, so
     * media without a picture still shows moving images in the video area.
     */
    public static final int[] singingImages = {
            R.drawable.pic_singing_1,
            R.drawable.pic_singing_2,
            R.drawable.pic_singing_3,
            R.drawable.pic_singing_4,
            R.drawable.pic_singing_5,
            R.drawable.pic_singing_6,
            R.drawable.pic_singing_7,
            R.drawable.pic_singing_8,
    };

    /**
     * One timed line of the script, built in onResponse from one row of the request-81 reply.
     * Times are in seconds and every use multiplies them by 1000 to compare with player positions
     * in ms. An endTime below 0.001 is read everywhere as running to the end of the video.
     */
    public static class SentenceInfo {
        public int displayType = 0, //显示方式 0=英中 1=英 2=中
                stars = -1, //-1=未打分 1-5星级
                number = 0, //句子编号
                scorable = 0;//是否打分
        public double startTime = 0.0, // x.xxx seconds
                endTime = 0.0;
        /**
         * Picks the filled indicator icon in the list. Each path that moves currentIndex clears
         * this flag on the old sentence before setting it on the new one.
         */
        public boolean highlighted = false;
        /**
         * onResponse sets audioPath to cacheDir plus userId_number.wav; ScoreResultListener fills
         * score and evaluation when a recording of this sentence is scored.
         */
        public String score = "", evaluation = "", audioPath = "", text = "", translation = "", extra = "";
    }

    /**
     * Read once when the fragment is built. loadSong plays m_songlist at StudyingIndex, and
     * completion mode 2 moves StudyingIndex to the next item before navigating.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;
    public TextView startText, progressText, endText;
    public SeekBar seekBar;
    public ImageButton playButton;
    /**
     * waitingForSeek makes the ticker hold off auto-advance until the position is inside
     * currentIndex; draggingSeek freezes the ticker while a finger is on the seek bar;
     * autoAdvancePending is set by seekToSentence and used once by the ticker when readContinue is
     * false; pausedByUser freezes the ticker until play is pressed; launchingFilm blocks a second
     * full-screen launch until onActivityResult.
     */
    public boolean waitingForSeek, draggingSeek, readContinue, autoAdvancePending, pausedByUser,
            launchingFilm;
    /**
     * Position in ms saved by onPause and set by onActivityResult; onResume seeks to it only when
     * it is above 0, so the initial -1 does nothing.
     */
    public int savedPosition;
    /**
     * Per-book folder for recordings, ending in a slash so file names can be appended. It is
     * created in onViewCreated and deleted with its files in onDestroyView.
     */
    public String cacheDir;
    public LinearLayout shieldLayout, pronunLayout;
    public ImageView shield1, shield2, shield3, shield4, shield5, playRecordIcon;
    public TextView pronunText, recordText, playRecordText, scoreText;
    public ProgressBar scoreProgress;
    public Button pronunButton;
    /**
     * Copy of sentences.size() taken in onResponse. A value of 0 or less means there is no script,
     * and the previous, next, seek-bar and full-screen paths then seek by time instead of by
     * sentence.
     */
    public int sentenceCount;
    public ListView trackList;
    /**
     * Non-null only while a recording runs; it shows elapsed recording time on the seek bar and
     * stops the recorder when segmentDuration has passed.
     */
    public RecordCountdownTimer recordCountdown;
    public RecordCallbacks recorder;
    public MediaPlayer audioPlayer;
    public AutoSwitchImageView imageSwitcher;
    public Handler handler;
    public ArrayList<SentenceInfo> sentences;
    /**
     * textMode is copied into each sentence's displayType; onCompleteMode 0 does nothing on
     * completion, 1 restarts and 2 opens the next item; currentIndex is -1 until a sentence is
     * chosen; segmentDuration is the recording length in ms, 0 until showSentence sets it.
     */
    public int textMode, onCompleteMode, currentIndex, mediaType,
            recordState,   //录音状态 0=空闲 1=正在录音 3=正在播放录音
            segmentDuration;
    public ImageView recordIcon;
    public boolean readAlongMode, originalSound;   // UI is on Read-Along mode or Normal mode
    /**
     * Random key made for each recording; ScoreResultListener drops any result whose key differs.
     * It is set to an empty string when read-along is toggled and when seekToSentence runs in
     * read-along mode.
     */
    public String currentRecordKey;
    public SentenceAdapter sentenceAdapter;
    public CustomVideoView videoView;

    /**
     * Drives the seek bar during a recording with ticks every 27 ms. While recordState is 1 each
     * tick shows elapsed time against segmentDuration; once another path moves recordState away
     * from 1, the next tick cancels the timer and releases the recorder.
     */
    public class RecordCountdownTimer extends CountDownTimer {
        public final int totalMs;

        public RecordCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            // Kept because onTick only receives the time left; elapsed time is totalMs minus that.
            // For a 3100 ms segment with 2000 ms left, the bar shows 1100 of 3100.
            totalMs = (int) millisInFuture;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (recordState == 1) {
                // No UI work once the activity is going away.
                if (activity.isFinishing())
                    return;

                // The recorder was stopped and cleared by another path, so the timer ends itself
                // and drops its own reference.
                if (recorder == null) {
                    cancel();
                    recordCountdown = null;
                    return;
                }

                int elapsed = (int) (totalMs - millisUntilFinished);
                // A tick that arrives before any time has passed is skipped, so the bar never
                // shows a zero or negative position.
                if (elapsed > 0)
                    updateProgress(segmentDuration, elapsed);
            } else {
                // Reached when recording ended elsewhere, for example stopRecording set
                // recordState to 0; the timer stops and the recorder is released here.
                cancel();
                recordCountdown = null;
                if (recorder != null) {
                    recorder.release();
                    recorder = null;
                }
            }
        }

        /**
         * Runs when the full segment has elapsed and ends the recording by stopping the recorder.
         * recordState is not changed here.
         */
        @Override
        public void onFinish() {
            if (activity.isFinishing())
                return;
            // destroyed comes from the base fragment; after onDestroyView the recorder has already
            // been released there.
            if (destroyed)
                return;

            recordCountdown = null;
            if (recorder != null) {
                // An IllegalStateException from stop is printed and swallowed so the reference is
                // still cleared.
                try {
                    recorder.stop();
                } catch (IllegalStateException c) {
                    c.printStackTrace();
                }
                recorder = null;
            }
        }
    }

    /**
     * Kept so updateProgress can detach and reattach the same listener around setProgress.
     */
    public SeekChangeListener seekListener;
    public TextView lyricTab, introTab, introText;
    public Button addSongButton, fullScreenButton;

    /**
     * Kept so the video completion listener can press play in code when onCompleteMode is 1.
     */
    public PlayPauseClickListener playPauseListener;

    /**
     * Non-null while the ticker is posted; playVideo starts it only once and onDestroyView removes
     * it.
     */
    public PlaybackTicker progressTicker;

    public LayoutInflater inflater;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored for SentenceAdapter.getView, which inflates rows with it.
        this.inflater = inflater;
        tag = "SongMain";
        return inflater.inflate(R.layout.fragment_videomain, container, false);
    }

    @Override
    @SuppressLint({"ClickableViewAccessibility", "SetTextI18n"})
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        trackList = rootView.findViewById(R.id.lvTracklist);
        shieldLayout = rootView.findViewById(R.id.llShield);
        pronunLayout = rootView.findViewById(R.id.llPronun);
        pronunButton = rootView.findViewById(R.id.btPronun);
        pronunText = rootView.findViewById(R.id.tvPronunText);

        recordIcon = rootView.findViewById(R.id.ivRecord);
        recordText = rootView.findViewById(R.id.tvRecord);
        playRecordIcon = rootView.findViewById(R.id.ivPlayrecord);
        playRecordText = rootView.findViewById(R.id.tvPlayrecord);

        scoreText = rootView.findViewById(R.id.tvScore);
        shield1 = rootView.findViewById(R.id.ivShield1);
        shield2 = rootView.findViewById(R.id.ivShield2);
        shield3 = rootView.findViewById(R.id.ivShield3);
        shield4 = rootView.findViewById(R.id.ivShield4);
        shield5 = rootView.findViewById(R.id.ivShield5);
        scoreProgress = rootView.findViewById(R.id.pbGetscore);

        playButton = rootView.findViewById(R.id.ibtPalyAudio);
        progressText = rootView.findViewById(R.id.tvProgress);
        endText = rootView.findViewById(R.id.tvEnd);
        seekBar = rootView.findViewById(R.id.sbVideo);
        startText = rootView.findViewById(R.id.tvStart);
        final ImageButton previousButton = rootView.findViewById(R.id.ibtPrevious);
        final ImageButton nextButton = rootView.findViewById(R.id.ibtNext);
        final LinearLayout recordButtonLayout = rootView.findViewById(R.id.llRecord);
        final LinearLayout playRecordButtonLayout = rootView.findViewById(R.id.llPlayrecord);

        videoView = rootView.findViewById(R.id.vvVideo);
        imageSwitcher = rootView.findViewById(R.id.aiImage);
        lyricTab = rootView.findViewById(R.id.tab_tvlyric);
        introTab = rootView.findViewById(R.id.tab_tvintro);
        introText = rootView.findViewById(R.id.tv_introduce);
        addSongButton = rootView.findViewById(R.id.btAddsong);
        fullScreenButton = rootView.findViewById(R.id.btFullScreen);

        // The image area is made 45% of screen width tall, for example 486 px on a 1080 px wide
        // screen; the same params object is later given to videoView.
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) imageSwitcher.getLayoutParams();
        p.height = (int) (MainApp.screenWidth * 0.45);
        imageSwitcher.setLayoutParams(p);
        imageSwitcher.setMaxWidth(p.width);
        imageSwitcher.setMaxHeight(p.height);

        // Recording folder for this book. If it is missing and cannot be made, setup stops here
        // and no players, listeners or requests are set up.
        cacheDir = MainApp.filesDir + "/book" + MainApp.currentBook.bookId + "/audiotemp/";
        File directory = new File(cacheDir);
        if (!directory.exists() && !directory.mkdirs())
            return;

        // -1 means no sentence is selected yet, and a savedPosition of -1 stops onResume from
        // seeking.
        currentIndex = -1;
        savedPosition = -1;
        waitingForSeek = draggingSeek = autoAdvancePending = pausedByUser = false;
        audioPlayer = new MediaPlayer();
        // The read-along button's tag holds readAlongMode as a Boolean; ReadAlongClickListener
        // casts it, so it must be set before the first click.
        pronunButton.setTag(false);
        sentences = new ArrayList<>();
        sentenceCount = 0;

        // Tag -1 makes PlayPauseClickListener start from the first sentence or from 0 instead of
        // just resuming.
        playButton.setTag(-1);        //at beginning of the lesson

        // audioPlayer only plays the user's recordings. When one ends, the record and playback
        // labels go back to idle and recordState returns to 0.
        audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            // called when playing is completed
            @Override
            public void onCompletion(MediaPlayer mediaplayer) {
                if (destroyed)
                    return;

                recordState = 0;
                playRecordText.setText("播放录音");
                playRecordIcon.setImageLevel(1);
                recordText.setText("点击录音");
                recordIcon.setImageLevel(1);
            }
        });

        // Resets the player so the next reset and setDataSource start from a clean state.
        // Returning false means MediaPlayer also calls the completion listener above.
        audioPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaplayer, int what, int extra) {
                recordState = 0;
                playRecordText.setText("无录音");
                playRecordIcon.setImageLevel(0);
                recordText.setText("点击录音");
                recordIcon.setImageLevel(1);

                audioPlayer.reset();
                return false;
            }
        });

        // The read-along panel stays hidden until read-along is turned on, and the scoring spinner
        // until scoring is shown.
        pronunLayout.setVisibility(View.GONE);
        scoreProgress.setVisibility(View.INVISIBLE);

        final Button settingsButton = rootView.findViewById(R.id.btSettings);
        settingsButton.setOnClickListener(new SettingsClickListener(settingsButton));

        // Must run before the sentences are built, because onResponse copies textMode into each
        // sentence's displayType.
        loadPreferences();

        pronunButton.setOnClickListener(new ReadAlongClickListener());
        recordButtonLayout.setOnClickListener(new RecordClickListener());
        playRecordButtonLayout.setOnClickListener(new PlayRecordClickListener());
        trackList.setOnItemClickListener(new SentenceItemClickListener());
        playPauseListener = new PlayPauseClickListener();
        playButton.setOnClickListener(playPauseListener);

        seekListener = new SeekChangeListener();

        seekBar.setOnSeekBarChangeListener(seekListener);
        // Returning true eats every touch while recording or playing a recording, so the seek bar
        // cannot be dragged then.
        seekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return recordState != 0;
            }
        });

        // Without a script this steps back one twentieth of the duration: in a 200000 ms video at
        // 50000 ms it seeks to 40000. With a script it selects the previous sentence, if there is
        // one.
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sentenceCount <= 0) {
                    int seekAt = videoView.getCurrentPosition();
                    playButton.setImageResource(R.drawable.ic_pause);
                    playButton.setTag(0);
                    videoView.seekTo(seekAt - videoView.duration / 20);
                    return;
                }

                if (currentIndex - 1 >= 0)
                    seekToSentence(currentIndex - 1);
            }
        });

        // Steps forward one twentieth of the duration without a script, or selects the next
        // sentence; trackList.getCount() equals the number of sentences, so the last sentence has
        // no next.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sentenceCount <= 0) {
                    int seekAt = videoView.getCurrentPosition();
                    playButton.setImageResource(R.drawable.ic_pause);
                    playButton.setTag(0);
                    videoView.seekTo(videoView.duration / 20 + seekAt);
                    return;
                }

                if (currentIndex + 1 < trackList.getCount())
                    seekToSentence(currentIndex + 1);
            }
        });

        // The loading bar is handed to videoView, which shows it while the video loads.
        ProgressBar loadBar = rootView.findViewById(R.id.pbLoading);
        videoView.setLoadingBar(loadBar, 0);

        // The video uses the same size as the slideshow; fixedWidth and fixedHeight are set to
        // match.
        videoView.setLayoutParams(p);
        videoView.fixedWidth = p.width;
        videoView.fixedHeight = p.height;
        // On video completion, completed is set so the ticker freezes, the bar is moved to the
        // end, the highlight is cleared, and the button tag goes to -1 so the next press restarts
        // from the start.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaplayer) {
                if (destroyed)
                    return;

                videoView.completed = true;
                int duration = videoView.duration;
                updateProgress(duration, duration);

                if (sentenceCount > 0 && currentIndex >= 0 && currentIndex < sentenceCount) {
                    SentenceInfo info = sentences.get(currentIndex);
                    if (info != null && info.highlighted) {
                        info.highlighted = false;
                        sentenceAdapter.notifyDataSetInvalidated();
                    }
                }
                playButton.setImageResource(R.drawable.ic_bottom_play);
                playButton.setTag(-1);
                if (mediaType == 1)
                    imageSwitcher.stop();
                // Mode 1 presses play, which with tag -1 restarts from the first sentence. Mode 2
                // moves to the next item and wraps to 0: with 5 items and index 4, i becomes 0.
                switch (onCompleteMode) {
                    case 1 -> playPauseListener.onClick(playButton);
                    case 2 -> {
                        int i = unitInfo.StudyingIndex + 1 < unitInfo.m_songlist.size() ?
                                unitInfo.StudyingIndex + 1 : 0;
                        HashMap<String, Object> map = unitInfo.m_songlist.get(i);
                        if (map == null) return;
                        // An item is only opened when its UserType parses above 0; a missing or
                        // malformed value counts as 0 and shows the dialog instead.
                        if (ScreenUtils.parseInt(String.valueOf(map.get("UserType")), 0) > 0) {
                            activity.prepareNavigation();
                            unitInfo.StudyingIndex = i;
                            activity.navController.navigate(R.id.id_songmain, null, null);
                        } else {
                            new BeforeMainDialog(activity).showDialog();
                        }
                    }
                }
            }
        });

        // On a video error the file at videoPath is deleted if it is a file, so the next loadSong
        // finds no cached copy and streams from FileURL instead.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaplayer, int i, int j) {
                File f = new File(videoView.videoPath);
                if (f.isFile() && f.exists())
                    f.delete();
                mediaplayer.reset();
                return false;
            }
        });

        // Handler on the main looper, used to post the PlaybackTicker.
        handler = new Handler(Looper.getMainLooper());

        // The adapter holds the same list object as the fragment, so rows added in onResponse show
        // after notifyDataSetChanged.
        sentenceAdapter = new SentenceAdapter(sentences);
        trackList.setAdapter(sentenceAdapter);
        // With no item chosen, request 80 asks for this book's unit; onResponse builds a one-item
        // list from the reply and calls loadSong. Otherwise the chosen item plays at once.
        if (unitInfo.StudyingIndex < 0)
            new RequestTask(activity).request(
                    String.valueOf(80),
                    String.valueOf(MainApp.currentBook.bookId),
                    String.valueOf(unitInfo._id));
        else loadSong();
    }

    /**
     * All three callbacks ignore input while there is no player, while recording or playing a
     * recording, and while the video is preparing. Moving the thumb only updates the labels; the
     * real seek happens when the finger lifts.
     */
    public class SeekChangeListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (videoView.mediaPlayer == null) {
                return;
            }

            if (recordState != 0)
                return;

            if (videoView.preparing)
                return;

            updateProgress(videoView.duration, progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            //ignore if player is null to prevent force close
            if (videoView.mediaPlayer == null) {
                return;
            }

            if (recordState != 0)
                return;

            if (videoView.preparing)
                return;

            // Freezes the ticker so it does not move the thumb back while the user drags.
            draggingSeek = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // A drag that started while input was blocked is not finished here.
            if (!draggingSeek)
                return;

            //ignore if player is null to prevent force close
            if (videoView.mediaPlayer == null) {
                return;
            }

            if (recordState != 0)
                return;

            if (videoView.preparing)
                return;

            draggingSeek = false;

            int progress = seekBar.getProgress();

            // Without a script, seek straight to the thumb position and mark the button as
            // playing.
            if (sentenceCount <= 0) {
                playButton.setImageResource(R.drawable.ic_pause);
                playButton.setTag(0);
                videoView.seekTo(progress);
                return;
            }

            // Finds the first sentence whose end lies after the thumb position. With ends at 2.5 s
            // and 5.0 s, a position of 3000 ms picks index 1; past every end, info stays null and
            // only the seek is done.
            int index = -1;
            SentenceInfo info = null;
            for (int i = 0; i < sentenceCount; i++) {
                SentenceInfo s = sentences.get(i);
                if (progress < (s.endTime < 1e-3 ? videoView.duration : (int) (s.endTime * 1000))) {
                    info = s;
                    index = i;
                    break;
                }
            }

            playButton.setImageResource(R.drawable.ic_pause);
            playButton.setTag(0);
            videoView.seekTo(progress);
            // Landing in the sentence already selected keeps the current highlight and flags.
            if (info == null || index == currentIndex) {
                return;
            }

            // Keeps the ticker from auto-advancing until the position really lies in the new
            // sentence. Unlike seekToSentence, this does not set autoAdvancePending or play a
            // recording.
            waitingForSeek = true;
            int oldIndex = currentIndex;
            if (oldIndex >= 0 && oldIndex < sentenceCount) {
                SentenceInfo oldInfo = sentences.get(oldIndex);
                if (oldInfo != null && oldInfo.highlighted)
                    oldInfo.highlighted = false;
            }
            currentIndex = index;
            info.highlighted = true;
            // Scrolls the chosen row to the top; selectedIndex gives that row its background.
            trackList.setSelectionFromTop(index, 0);
            sentenceAdapter.selectedIndex = currentIndex;
            sentenceAdapter.notifyDataSetInvalidated();

            if (readAlongMode)
                showSentence(info);
        }
    }

    public class SentenceItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int index, long l) {
            seekToSentence(index);
        }
    }

    /**
     * Builds the sentence rows with a view holder. getItem returns null, so code here works with
     * positions and the shared list.
     */
    public class SentenceAdapter extends BaseAdapter {
        public final ArrayList<SentenceInfo> sentences;
        /**
         * Row that gets the selected background; set by every path that changes currentIndex.
         */
        public int selectedIndex = -1;

        public SentenceAdapter(ArrayList<SentenceInfo> sentences) {
            this.sentences = sentences;
        }

        @Override
        public int getCount() {
            return sentences.size();
        }

        @Override
        public Object getItem(int pos) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public class SentenceViewHolder {
            public LinearLayout scoreLayout;
            public TextView enText, cnText;
            public TextView scoreText;
            public ImageView shield1, shield2, shield3, shield4, shield5;
        }

        @Override
        public View getView(int pos, View view, ViewGroup parent) {
            SentenceViewHolder holder;
            // Rows are inflated only when there is no recycled view; the looked-up views are kept
            // in the tag for later reuse.
            if (view == null) {
                view = inflater.inflate(R.layout.item_video, parent, false);

                holder = new SentenceViewHolder();
                holder.scoreLayout = view.findViewById(R.id.llScore);
                holder.enText = view.findViewById(R.id.tven);
                holder.cnText = view.findViewById(R.id.tvcn);
                holder.shield1 = view.findViewById(R.id.ivShield1);
                holder.shield2 = view.findViewById(R.id.ivShield2);
                holder.shield3 = view.findViewById(R.id.ivShield3);
                holder.shield4 = view.findViewById(R.id.ivShield4);
                holder.shield5 = view.findViewById(R.id.ivShield5);
                holder.scoreText = view.findViewById(R.id.tvScore);

                view.setTag(holder);
            } else {
                holder = (SentenceViewHolder) view.getTag();
            }

            // The background is always set, because a recycled row may still carry the selected
            // background.
            if (selectedIndex == pos)
                view.setBackgroundResource(R.drawable.shape_wordquestion);
            else view.setBackgroundResource(0);

            SentenceInfo info = sentences.get(pos);

            holder.enText.setText(Html.fromHtml(info.text));
            // The indicator is given 24 dp bounds, since setCompoundDrawables draws with the
            // bounds the drawable already has.
            Drawable icon = activity.getDrawable(info.highlighted ? R.drawable.ic_icon_indicator_d : R.drawable.ic_icon_indicator);
            if (icon != null) {
                icon.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                holder.enText.setCompoundDrawables(icon, null, null, null);
                holder.enText.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
            }

            holder.cnText.setText(Html.fromHtml(info.translation));

            // Any displayType other than 1 or 2 shows both lines.
            if (info.displayType == 1) {//english
                holder.enText.setVisibility(View.VISIBLE);
                holder.cnText.setVisibility(View.GONE);
            } else if (info.displayType == 2) {
                holder.enText.setVisibility(View.GONE);
                holder.cnText.setVisibility(View.VISIBLE);
            } else {
                holder.enText.setVisibility(View.VISIBLE);
                holder.cnText.setVisibility(View.VISIBLE);
            }

            // A sentence with stars below 0 hides the score row but keeps its space. Each shield
            // is filled when stars reaches its position: 3 stars fill shields 1 to 3 and leave 4
            // and 5 empty.
            if (info.stars >= 0) {
                if (info.stars >= 1)
                    holder.shield1.setImageResource(R.drawable.ic_shield_full_d);
                else holder.shield1.setImageResource(R.drawable.ic_shield_full_u);
                if (info.stars >= 2)
                    holder.shield2.setImageResource(R.drawable.ic_shield_full_d);
                else holder.shield2.setImageResource(R.drawable.ic_shield_full_u);
                if (info.stars >= 3)
                    holder.shield3.setImageResource(R.drawable.ic_shield_full_d);
                else holder.shield3.setImageResource(R.drawable.ic_shield_full_u);
                if (info.stars >= 4)
                    holder.shield4.setImageResource(R.drawable.ic_shield_full_d);
                else holder.shield4.setImageResource(R.drawable.ic_shield_full_u);
                if (info.stars >= 5)
                    holder.shield5.setImageResource(R.drawable.ic_shield_full_d);
                else holder.shield5.setImageResource(R.drawable.ic_shield_full_u);

                String text = String.format(Locale.CHINESE, "得分：%s", info.score);

                holder.scoreText.setText(text);
                holder.scoreLayout.setVisibility(View.VISIBLE);
            } else {
                holder.scoreLayout.setVisibility(View.INVISIBLE);
            }

            return view;
        }
    }

    /**
     * For mediaType 1 the slideshow is shown and looped and the video view's fixed size is set to
     * 1 by 1; otherwise the slideshow is hidden and stopped and the video view is shown. Playback
     * starts right away and the button shows the playing state.
     */
    public final void playVideo(String filepath) {
        if (mediaType == 1) {
            imageSwitcher.setVisibility(View.VISIBLE);
            videoView.fixedWidth = 1;
            videoView.fixedHeight = 1;
            imageSwitcher.setImages(singingImages);
            imageSwitcher.loop = true;
            imageSwitcher.autoPlay = true;
            imageSwitcher.start();
        } else {
            imageSwitcher.setVisibility(View.INVISIBLE);
            videoView.setVisibility(View.VISIBLE);
            imageSwitcher.stop();
        }
        // The prepared listener refreshes the labels once the real duration is known; the call
        // below runs with whatever duration the view has before that.
        videoView.setMyPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                updateProgress(videoView.duration, 0);
            }
        });
        videoView.setVideoPath(filepath);
        videoView.requestFocus();
        videoView.start();

        playButton.setImageResource(R.drawable.ic_pause);
        playButton.setTag(0);

        updateProgress(videoView.duration, 0);

        // The ticker is started only once; after that it reposts itself.
        if (progressTicker == null) {
            progressTicker = new PlaybackTicker();
            handler.postDelayed(progressTicker, 0);
        }
    }

    /**
     * Plays the item at StudyingIndex, or goes back to the unit screen when the list is missing or
     * the index is out of range. It requests the sentences (81), saves a studied message, plays a
     * non-empty cached file or else streams FileURL through the proxy, and sets up the intro tab
     * and full-screen button.
     */
    public final void loadSong()
    {
        ArrayList<HashMap<String, Object>> song = unitInfo.m_songlist;
        if (song == null) {
            activity.navController.navigate(R.id.id_songunit, null, null);
            return;
        }
        int i = unitInfo.StudyingIndex;
        if (i < 0 || i >= song.size()) {
            activity.navController.navigate(R.id.id_songunit, null, null);
            return;
        }
        HashMap<String, Object> map = unitInfo.m_songlist.get(unitInfo.StudyingIndex);
        // Missing or malformed numbers parse to 0.
        int id = ScreenUtils.parseInt(String.valueOf(map.get("VideoID")), 0);
        mediaType = ScreenUtils.parseInt(String.valueOf(map.get("MediaType")), 0);
        String videoName = (String) map.get("VideoName");
        int videoType = ScreenUtils.parseInt(String.valueOf(map.get("VideoType")), 0);
        activity.setTitles(unitInfo.unitname, videoName);
        new RequestTask(activity).request(String.valueOf(81), String.valueOf(id));
        String lrc = videoType == 0 ?
                "您学习了课文" + videoName :
                "您学习了歌曲" + videoName;
        (videoType == 0 ? lyricTab : lyricTab)
                .setText(videoType == 0 ? "课文" : "歌词");
        // Written under a key that ends with activity.mode, in the same preferences file that
        // loadPreferences and the settings window use.
        SharedPreferences.Editor fileDetail = activity.getSharedPreferences(
                "YSGZYYDCTFiles", Context.MODE_PRIVATE).edit();
        fileDetail.putString("ItemStudied" + activity.mode, lrc);
        fileDetail.apply();
        String fn = (String) map.get("FileName");
        // Nothing is played when FileName is missing or 2 characters or shorter.
        if (fn != null && fn.length() > 2) {
            // Cache path is videoCacheDir plus bookId, an underscore and the file name; an empty
            // file counts as missing.
            String localPath = MainApp.videoCacheDir + MainApp.currentBook.bookId + "_" + fn;
            File file = new File(localPath);
            if (file.exists() && file.isFile() && file.length() > 0) playVideo(localPath);
            else {
                String url = (String) map.get("FileURL"), filename = (String) map.get("FileName");
                if (TextUtils.isEmpty(url) || TextUtils.isEmpty(filename)) {
                } else
                    playVideo(MainApp.getProxyServer().getProxyUrl(url + "&filename=" + filename));
            }
        }
        // When autoNextPaused is set and the book is not purchased, both the intro tab and its
        // text are hidden.
        if (MainApp.autoNextPaused && !MainApp.currentBook.purchased) {
            introText.setVisibility(View.GONE);
            introTab.setVisibility(View.GONE);
        } else {
            introText.setMovementMethod(LinkMovementMethod.getInstance());
            String text = (String) map.get("Script");
            if (!TextUtils.isEmpty(text)) {
                introText.setText(Html.fromHtml(text));
                introTab.setVisibility(View.VISIBLE);
                // The two tab listeners swap colours and show either the intro text or the
                // sentence list.
                introTab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        introTab.setTextColor(getResources().getColor(R.color.colorWhite));
                        introTab.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                        introText.setVisibility(View.VISIBLE);
                        lyricTab.setTextColor(getResources().getColor(R.color.colorLightBlack));
                        lyricTab.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                        trackList.setVisibility(View.GONE);
                    }
                });
                lyricTab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        lyricTab.setTextColor(getResources().getColor(R.color.colorWhite));
                        lyricTab.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                        trackList.setVisibility(View.VISIBLE);
                        introTab.setTextColor(getResources().getColor(R.color.colorLightBlack));
                        introTab.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                        introText.setVisibility(View.GONE);
                    }
                });
            } else {
                introTab.setVisibility(View.GONE);
            }
        }
        addSongButton.setVisibility(View.GONE);
        // Cleared on each load so full screen can be opened; a click sets it and onActivityResult
        // clears it.
        launchingFilm = false;
        fullScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (launchingFilm)
                    return;
                if (TextUtils.isEmpty(videoView.videoPath))
                    return;

                launchingFilm = true;
                Intent intent = new Intent(activity, FilmPlayOnActivity.class);
                intent.putExtra("title", videoName);
                intent.putExtra("url", videoView.videoPath);
                // A start time is passed only when the position is above 0.
                if (videoView.getCurrentPosition() > 0)
                    intent.putExtra("time", videoView.getCurrentPosition());
                // The position that comes back is handled in onActivityResult, which does not
                // check the request code.
                songMain.this.startActivityForResult(intent, 11);
            }
        });
    }

    /**
     * Reply 81 gives one row per sentence with columns number, start, end, text, extra,
     * translation and scorable. Reply 80 gives one item, which is added to the song list and then
     * played.
     */
    @Override
    public void onResponse(int what, String retcode, JSONArray jsonarray, String url, byte[] bytes) {
        if (what == 81) {
            if (jsonarray != null)
                for (int i = 0; i < jsonarray.length(); i++) {
                    JSONArray row = jsonarray.optJSONArray(i);

                    int number = row.optInt(0, 0), scorable = row.optInt(6, 0);
                    double startTime = row.optDouble(1, 0.0), endTime = row.optDouble(2, 0.0);
                    String text = row.optString(3, ""), extra = row.optString(4, ""), translation = row.optString(5, "");

                    SentenceInfo info = new SentenceInfo();
                    info.number = number;
                    info.text = text;
                    info.extra = extra;
                    info.translation = translation;
                    info.startTime = startTime;
                    info.endTime = endTime;
                    info.scorable = scorable;
                    // New rows follow the current text mode.
                    info.displayType = textMode;
                    // Recordings are named after user and sentence number inside cacheDir.
                    // onDestroyView deletes that directory, so recordings last only while this
                    // screen exists.
                    info.audioPath = cacheDir + MainApp.settings.userId + "_" + info.number + ".wav";
                    sentences.add(info);
                }
            // With sentences, the list is refreshed and the read-along button shown. With none,
            // the video is made 67% of screen width tall, for example 723 px on a 1080 px screen,
            // and read-along is hidden.
            sentenceCount = sentences.size();
            if (sentenceCount > 0) {
                sentenceAdapter.notifyDataSetChanged();
                pronunButton.setVisibility(View.VISIBLE);
            } else {
                FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) videoView.getLayoutParams();
                p.height = (int) (MainApp.screenWidth * 0.67);
                videoView.setLayoutParams(p);
                videoView.fixedWidth = p.width;
                videoView.fixedHeight = p.height;
                pronunButton.setVisibility(View.GONE);
            }
        } else if (what == 80) {
            if (jsonarray == null) return;
            if (jsonarray.length() > 0) {
                JSONArray row = jsonarray.optJSONArray(0);

                int id = row.optInt(0, 0);
                String videoName = row.optString(1, "");
                String fileName = row.optString(2, "");
                String fileUrl = row.optString(3, "");
                int mediaType = row.optInt(4, 0);
                String lyric = row.optString(5, "");
                int part = row.optInt(6, 0);
                String subName = row.optString(7, "");
                int videoType = row.optInt(8, 0);

                // 102 when autoNextPaused, 101 when purchased, 0 when no free count is left,
                // otherwise 1; completion mode 2 only opens items whose value is above 0.
                int userType = MainApp.autoNextPaused ? 102 :
                        MainApp.currentBook.purchased ? 101 : unitInfo.freecount <= 0 ? 0 : 1;
                HashMap<String, Object> videoInfo = new HashMap<>();
                videoInfo.put("VideoID", id);   //id
                videoInfo.put("VideoName", videoName);  //video name
                videoInfo.put("SubName", subName);  //subname
                videoInfo.put("FileName", fileName);    //name of the file
                videoInfo.put("FileURL", fileUrl);  //url of the file
                videoInfo.put("MediaType", mediaType);//media type of the file
                videoInfo.put("VideoType", videoType);  // 0 for lesson else song
                videoInfo.put("UserType", userType);
                videoInfo.put("Script", lyric); //script of lyrics
                videoInfo.put("Part", part);
                // The new item is played by setting StudyingIndex to 0 and calling loadSong.
                unitInfo.m_songlist.add(videoInfo);
                unitInfo.StudyingIndex = 0;
                loadSong();

            } else {
                // An empty reply sends the user back to the unit screen.
                activity.navController.navigate(R.id.id_songunit, null, null);
            }
        }
    }

    /**
     * Returns to the position saved in onPause, or given by the full-screen player, and marks the
     * button as playing.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (savedPosition > 0) {
            playButton.setImageResource(R.drawable.ic_pause);
            playButton.setTag(0);
            videoView.seekTo(savedPosition);
        }
    }

    /**
     * Saves the position and pauses the video; tag 1 makes the next press resume rather than
     * restart.
     */
    @Override
    public void onPause() {
        super.onPause();
        savedPosition = videoView.getCurrentPosition();
        playButton.setImageResource(R.drawable.ic_bottom_play);
        playButton.setTag(1);
        videoView.pause();
    }

    /**
     * Stops the ticker, releases the recording player, timer and recorder, then deletes cacheDir
     * with every recording in it.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (handler != null && progressTicker != null) {
            handler.removeCallbacks(progressTicker);
            progressTicker = null;
        }

        if (audioPlayer != null) {
            if (audioPlayer.isPlaying())
                audioPlayer.stop();
            audioPlayer.release();
            audioPlayer = null;
        }

        if (recordCountdown != null) {
            recordCountdown.cancel();
            recordCountdown = null;
        }

        if (recorder != null) {
            recorder.release();
            recorder = null;
        }

        ScreenUtils.deleteDirectory(cacheDir);
    }

    /**
     * The full-screen player returns its position under "result". A missing value, or a position
     * within 100 ms of either end, is ignored: in a 60000 ms video, 59950 is dropped. Otherwise
     * the sentence is found the same way as after a seek-bar drag.
     */
    @Override
    public void onActivityResult(int request, int result, Intent data) {
        launchingFilm = false;

        int currentTime = 0;
        if (data != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null)
                currentTime = bundle.getInt("result", 0);
        }

        if (currentTime <= 100 || currentTime >= videoView.duration - 100)
            return;

        // Also saved so onResume, which follows, seeks to the same spot.
        savedPosition = currentTime;
        if (sentenceCount <= 0) {
            playButton.setImageResource(R.drawable.ic_pause);
            playButton.setTag(0);
            videoView.seekTo(currentTime);
            return;
        }

        int index = -1;
        SentenceInfo info = null;
        for (int i = 0; i < sentenceCount; i++) {
            SentenceInfo s = sentences.get(i);
            if (currentTime < (s.endTime < 1e-3 ? videoView.duration : (int) (s.endTime * 1000))) {
                info = s;
                index = i;
                break;
            }
        }

        playButton.setImageResource(R.drawable.ic_pause);
        playButton.setTag(0);
        videoView.seekTo(currentTime);
        if (info == null || index == currentIndex) {
            return;
        }

        waitingForSeek = true;
        int oldIndex = currentIndex;
        if (oldIndex >= 0 && oldIndex < sentenceCount) {
            SentenceInfo oldInfo = sentences.get(oldIndex);
            if (oldInfo != null && oldInfo.highlighted)
                oldInfo.highlighted = false;
        }
        currentIndex = index;
        info.highlighted = true;
        trackList.setSelectionFromTop(index, 0);
        sentenceAdapter.selectedIndex = currentIndex;
        sentenceAdapter.notifyDataSetInvalidated();

        if (readAlongMode)
            showSentence(info);
    }

    /**
     * Sets the bar range and writes both labels as m:ss.mmm; 83456 ms gives 83 s, 1 minute and 456
     * ms, so "1:23.456".
     */
    public final void updateProgress(int duration, int position) {
        // The start label is always zero; only the current and end labels change.
        startText.setText("0:00.000");

        seekBar.setMax(duration);

        int totalMs = duration;
        int totalSeconds = totalMs / 1000;
        int totalMinutes = totalSeconds / 60;
        int totalMilliSeconds = totalMs % 1000;
        String lblProgressTotal = String.format(Locale.CHINESE, "%d:%02d.%03d",
                totalMinutes, totalSeconds - 60 * totalMinutes, totalMilliSeconds);
        endText.setText(lblProgressTotal);

        // The listener is removed during setProgress so onProgressChanged does not run again from
        // this call.
        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setProgress(position);
        seekBar.setOnSeekBarChangeListener(seekListener);

        int currentMs = position;
        int currentSeconds = currentMs / 1000;
        int currentMinutes = currentSeconds / 60;
        int currentMilliSeconds = currentMs % 1000;
        String lblProgressCurrent = String.format(Locale.CHINESE, "%d:%02d.%03d",
                currentMinutes, currentSeconds - 60 * currentMinutes, currentMilliSeconds);
        progressText.setText(lblProgressCurrent);
    }

    /**
     * Runs on the main handler and reposts itself every 27 ms until onDestroyView removes it.
     * While recording, paused by the user, seeking, completed, preparing, dragging or launching
     * full screen it only reposts, so the seek bar and sentence highlight stay frozen in those
     * states.
     */
    public class PlaybackTicker implements Runnable {
        /**
         * Frozen states skip both the sentence logic and the bar update but still fall through to
         * the repost below.
         */
        @Override
        public void run() {
            if (recordState != 0 || pausedByUser || videoView.seeking || videoView.completed || videoView.preparing || draggingSeek || launchingFilm)
                ;   //do nothing while recording, seeking or paused
            else {
                int progressNow = videoView.getCurrentPosition();
                // With no script, only the bar is updated.
                if (sentenceCount > 0) {
                    int indexToGo = -1;
                    SentenceInfo infoToGo = null;
                    if (waitingForSeek) {   //wait until playback reaches the selected sentence
                        for (int i = 0; i < sentenceCount; i++) {
                            SentenceInfo s = sentences.get(i);
                            if (progressNow < (s.endTime < 1e-3 ? videoView.duration : (int) (s.endTime * 1000))) {
                                indexToGo = i;
                                break;
                            }
                        }
                        // The wait ends only when the position's sentence equals currentIndex;
                        // after selecting sentence 3 while the player still reports a time in
                        // sentence 1, it keeps waiting.
                        if (currentIndex == indexToGo) {
                            waitingForSeek = false;
                            Log.i("Video", "Pos:" + progressNow + "Want:" + currentIndex + "#####NOW:" + indexToGo + "#######");
                        }
                    } else {        //advance to the last following sentence that has already started
                        // With currentIndex 0, later starts of 9.0, 10.0 and 11.0 s and a position
                        // of 10200 ms, the loop stops at 11.0 and picks index 2.
                        for (int i = currentIndex + 1; i < sentenceCount; i++) {
                            SentenceInfo s = sentences.get(i);
                            if (progressNow < (s.startTime * 1000)) {
                                break;
                            }
                            indexToGo = i;
                            infoToGo = s;
                        }

                        if (infoToGo != null && indexToGo != currentIndex) {
                            // After a seekToSentence with readContinue off, the first boundary
                            // pauses playback and sets pausedByUser. Pressing play resumes, the
                            // next tick calls seekToSentence for the new sentence and arms the
                            // flag again, so playback stops at the end of each sentence.
                            if (autoAdvancePending && !readContinue) {
                                autoAdvancePending = false;
                                pausedByUser = true;
                                playButton.setImageResource(R.drawable.ic_bottom_play);
                                playButton.setTag(1);
                                videoView.pause();
                            } else {
                                Log.i("Video", "POS:" + progressNow + "GO:" + indexToGo + "###################");
                                seekToSentence(indexToGo);
                            }
                        }
                    }
                }

                updateProgress(videoView.duration, progressNow);
            }

            // Reposts every 27 ms in every state until onDestroyView removes it.
            handler.postDelayed(this, 27);
        }
    }

    /**
     * Ignored without a player, while recording or playing a recording, or while preparing. It
     * seeks to the sentence start, for example 12.345 s to 12345 ms, and moves the highlight.
     * Outside read-along, with original sound off and a non-empty recording on disk, it mutes the
     * video and plays the recording over it.
     */
    public void seekToSentence(int index) {
        if (videoView.mediaPlayer == null) {
            return;
        }

        if (recordState != 0)
            return;

        if (videoView.preparing)
            return;

        if (sentenceCount <= 0 || index < 0)
            return;

        // An index past the end only redraws the list.
        if (index >= sentenceCount) {
            sentenceAdapter.notifyDataSetInvalidated();
            return;
        }

        SentenceInfo info = sentences.get(index);
        if (info == null)
            return;

        // Arms the one-time pause at the next boundary and clears any pause so the ticker runs
        // again.
        autoAdvancePending = true;
        pausedByUser = false;

        if (readAlongMode) {
            // Clearing the key makes any score still pending for the previous sentence be dropped.
            currentRecordKey = "";
            stopRecording();
            showSentence(info);
        }

        playButton.setImageResource(R.drawable.ic_pause);     //so pause/continue works
        playButton.setTag(0);
        // Until the player reaches the new start, the old position would look like a passed
        // boundary to the ticker.
        waitingForSeek = true;
        videoView.seekTo((int) (info.startTime * 1000));

        int oldIndex = currentIndex;
        if (oldIndex >= 0 && oldIndex < sentenceCount) {
            SentenceInfo oldInfo = sentences.get(oldIndex);
            if (oldInfo != null && oldInfo.highlighted)
                oldInfo.highlighted = false;
        }
        currentIndex = index;
        info.highlighted = true;
        trackList.setSelectionFromTop(index, 0);
        sentenceAdapter.selectedIndex = currentIndex;
        sentenceAdapter.notifyDataSetInvalidated();

        // The recording replaces the original only outside read-along mode and while originalSound
        // is off.
        File audioFile = (readAlongMode || originalSound) ? null : new File(info.audioPath);
        MediaPlayer player = videoView.mediaPlayer;
        if (audioFile != null && audioFile.exists() && audioFile.isFile() && audioFile.length() > 0) {
            // play the recorded voice instead of the original sound
            player.setVolume(0f, 0f);
            String filename = audioFile.getAbsolutePath();
            // The player must be reset before setDataSource, because it may still hold the
            // previous recording. prepare() is synchronous, so start() follows directly. If
            // prepare fails, full video volume is restored and the recording is not played.
            audioPlayer.reset();
            try {
                audioPlayer.setDataSource(filename);
                audioPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                player.setVolume(1f, 1f);
                return;
            }
            audioPlayer.start();
        }
        else player.setVolume(1f, 1f);
    }

    /**
     * Works only when there are sentences, and flips the Boolean kept in the button's tag. Turning
     * it on stops any recording, opens the panel, turns readContinue off and shows the current
     * sentence. Turning it off reloads the saved preferences.
     */
    public class ReadAlongClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (sentenceCount <= 0)
                return;

            readAlongMode = (Boolean) view.getTag();
            readAlongMode = !readAlongMode;
            if (readAlongMode) {
                currentRecordKey = "";
                stopRecording();

                pronunLayout.setVisibility(View.VISIBLE);
                pronunButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_bottom_record_recover), null, null);
                pronunButton.setText("关闭");

                // Not written to preferences; loadPreferences restores the saved value when
                // read-along is turned off, and the settings window hides this option meanwhile.
                readContinue = false;

                if (currentIndex >= 0 && currentIndex < sentenceCount) {
                    SentenceInfo info = sentences.get(currentIndex);
                    showSentence(info);
                }
            } else {
                currentRecordKey = "";
                stopRecording();

                loadPreferences();

                pronunLayout.setVisibility(View.GONE);
                pronunButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_bottom_record), null, null);
                pronunButton.setText("跟读");
            }
            pronunButton.setTag(readAlongMode);
        }
    }

    /**
     * Each instance carries the key of the recording it belongs to and compares it with
     * currentRecordKey before touching the UI.
     */
    public class ScoreResultListener implements PcmEncodeTask.ScoreListener {
        public final String recordKey;

        public ScoreResultListener(String recordKey) {
            this.recordKey = recordKey;
        }

        @Override
        public void onScore(int code, String score, int stars, String evaluation) {
            if (destroyed)
                return;

            // The result is written to the sentence at currentIndex.
            if (currentIndex < 0 || currentIndex >= sentenceCount)
                return;

            // ignore results of an outdated recording
            if (!recordKey.equals(currentRecordKey))
                return;

            SentenceInfo info = sentences.get(currentIndex);
            // Code 0 stores and shows score, evaluation and stars; any other code hides the
            // shields and keeps the old values.
            if (code == 0) {
                info.stars = stars;
                info.score = score;
                info.evaluation = evaluation;
                String text = String.format(Locale.CHINESE, "得分：%s", score) + " " + evaluation;
                scoreText.setText(text);
                scoreProgress.setVisibility(View.INVISIBLE);
                if (stars >= 1)
                    shield1.setImageResource(R.drawable.ic_shield_full_d);
                else shield1.setImageResource(R.drawable.ic_shield_full_u);
                if (stars >= 2)
                    shield2.setImageResource(R.drawable.ic_shield_full_d);
                else shield2.setImageResource(R.drawable.ic_shield_full_u);
                if (stars >= 3)
                    shield3.setImageResource(R.drawable.ic_shield_full_d);
                else shield3.setImageResource(R.drawable.ic_shield_full_u);
                if (stars >= 4)
                    shield4.setImageResource(R.drawable.ic_shield_full_d);
                else shield4.setImageResource(R.drawable.ic_shield_full_u);
                if (stars >= 5)
                    shield5.setImageResource(R.drawable.ic_shield_full_d);
                else shield5.setImageResource(R.drawable.ic_shield_full_u);
                shieldLayout.setVisibility(View.VISIBLE);
            } else {
                shieldLayout.setVisibility(View.INVISIBLE);
            }

            recordText.setText("点击录音");
            recordIcon.setImageLevel(1);

            // The playback label depends on whether a non-empty recording now exists for this
            // sentence.
            File file = new File(info.audioPath);
            if (file.exists() && file.isFile() && file.length() > 0) {
                playRecordText.setText("播放录音");
                playRecordIcon.setImageLevel(1);
            } else {
                playRecordText.setText("无录音");
                playRecordIcon.setImageLevel(0);
            }

            // Returns to idle, and the list is refreshed so the new stars show in the row.
            recordState = 0;
            sentenceAdapter.notifyDataSetChanged();
        }
    }

    /**
     * While recording, a click stops it early. When idle, and once showSentence has set
     * segmentDuration, it asks for the microphone permission with request code 9, and recording
     * starts in the callback.
     */
    public class RecordClickListener implements View.OnClickListener {
        public final songMain owner = songMain.this;
        @Override
        public void onClick(View view) {
            if (recordState == 1) { // to stop the recording
                if (recordCountdown != null) {
                    recordCountdown.cancel();
                    recordCountdown = null;
                }
                if (recorder != null) {
                    try {
                        recorder.stop();
                    } catch (IllegalStateException c) {
                        c.printStackTrace();
                    }
                    recorder = null;
                }

                // recordState is left at 1 here.
                return;
            }

            if (recordState != 0) {
                return;
            }

            // segmentDuration stays 0 until showSentence runs, and showSentence never sets it
            // below 1000, so recording needs a sentence shown in read-along first.
            if (segmentDuration < 100)
                return;
            activity.requestPermissionsWithRationale(9,
                    new RecordPermissionCallback(), "android.permission.RECORD_AUDIO");
        }

        public class RecordPermissionCallback implements BaseActivity.PermissionCallback {
            @Override
            public void onResult(int requestCode, int[] grantResults) {
                if (requestCode == 9) {
                    // An empty result array or a denied permission only shows a toast.
                    if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (sentenceCount <= 0)
                        return;

                    if (currentIndex < 0 || currentIndex >= sentenceCount) {
                        Toast.makeText(activity, "请点击选择跟读的句子。", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    SentenceInfo info = sentences.get(currentIndex);
                    if (info == null) {
                        Toast.makeText(activity, "请点击选择跟读的句子。", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Setting 1 first blocks the ticker, seek bar and seekToSentence; then video
                    // and any recording playback are paused.
                    recordState = 1;
                    videoView.pause();
                    playButton.setImageResource(R.drawable.ic_bottom_play);
                    playButton.setTag(1);
                    if (audioPlayer != null && audioPlayer.isPlaying())
                        audioPlayer.stop();

                    // Leftovers from an earlier recording are cleared before a new one starts.
                    if (recordCountdown != null) {
                        recordCountdown.cancel();
                        recordCountdown = null;
                    }

                    if (recorder != null) {
                        try {
                            recorder.stop();
                        } catch (IllegalStateException c) {
                            c.printStackTrace();
                        }
                        recorder = null;
                    }

                    recordText.setText("点击停止");
                    recordIcon.setImageLevel(0);
                    playRecordText.setText("正在录音");
                    playRecordIcon.setImageLevel(0);

                    // Clears the old score; the seek bar now shows recording time from 0 to
                    // segmentDuration.
                    resetShields();
                    scoreText.setText("");
                    updateProgress(segmentDuration, 0);

                    // Same userId_number name that onResponse used for audioPath, without the .wav
                    // extension.
                    String filenameWithoutExtension = MainApp.settings.userId + "_" + info.number;
                    String filepath = cacheDir + filenameWithoutExtension;
                    recorder = RecordCallbacks.Holder.INSTANCE;
                    // A fresh key, so a late result from an earlier recording no longer matches
                    // and is dropped.
                    currentRecordKey = ScreenUtils.randomString(8);

                    recorder.startRecording(filepath,
                            new RecordFinishTask(RecordClickListener.this, filepath, info, filenameWithoutExtension));

                    recorder.begin(null);

                    // Lasts segmentDuration ms with 27 ms ticks, the same rate as the playback
                    // ticker.
                    recordCountdown = new RecordCountdownTimer(segmentDuration, 27L);
                    recordCountdown.start();
                }
            }
        }
    }

    /**
     * When idle, plays the current sentence's recording and sets state 3; in state 3 a click stops
     * it. Other states and a missing file or player do nothing.
     */
    public class PlayRecordClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (recordState == 1)           // It is recording
                return;
            if (recordState == 2)
                return;
            if (audioPlayer == null)
                return;

            if (sentenceCount <= 0)
                return;

            if (recordState == 0) {
                if (currentIndex < 0 || currentIndex >= sentenceCount)
                    return;
                SentenceInfo info = sentences.get(currentIndex);
                String audioPath = info.audioPath;
                File audioFile = new File(audioPath);
                if (!audioFile.exists())
                    return;
                playButton.setImageResource(R.drawable.ic_bottom_play);
                playButton.setTag(1);
                videoView.pause();
                // stopRecording also stops audioPlayer and sets recordState to 0, so 3 is set only
                // after it.
                stopRecording();
                recordState = 3;
                audioPlayer.reset();
                try {
                    audioPlayer.setDataSource(info.audioPath);
                    audioPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failed prepare goes back to idle and leaves the labels unchanged.
                    recordState = 0;
                    return;
                }
                audioPlayer.start();

                playRecordText.setText("点击停止");
                playRecordIcon.setImageLevel(0);

            } else if (recordState == 3) {
                // stopRecording stops the playback and sets recordState back to 0.
                stopRecording();

                playRecordText.setText("播放录音");
                playRecordIcon.setImageLevel(1);
            }
        }
    }

    /**
     * Fills the read-along panel for a sentence. segmentDuration is the sentence length plus 100
     * ms, at least 1000: 2.0 to 4.5 s gives 2600 ms, a 0.5 s sentence gives 1000. An endTime below
     * 0.001 measures to the end of the video.
     */
    public final void showSentence(SentenceInfo info) {
        pronunText.setText(info.text);
        recordText.setText("点击录音");
        recordIcon.setImageLevel(1);

        segmentDuration = (int) ((1e-3 > info.endTime ? videoView.duration - info.startTime * 1000 : (info.endTime - info.startTime) * 1000) + 100.0);
        if (segmentDuration < 1000)
            segmentDuration = 1000;

        scoreProgress.setVisibility(View.INVISIBLE);
        // Unscored sentences show empty shields with a note; scored ones with stars show the last
        // result; otherwise the shields are empty and the text blank.
        if (info.scorable == 0) {
            resetShields();

            scoreText.setText("本句不打分。");
        } else if (info.stars >= 0) {
            String text = String.format(Locale.CHINESE, "得分：%s", info.score);

            text = text + " " + info.evaluation;
            scoreText.setText(text);

            shieldLayout.setVisibility(View.VISIBLE);
            if (info.stars >= 1)
                shield1.setImageResource(R.drawable.ic_shield_full_d);
            else shield1.setImageResource(R.drawable.ic_shield_full_u);
            if (info.stars >= 2)
                shield2.setImageResource(R.drawable.ic_shield_full_d);
            else shield2.setImageResource(R.drawable.ic_shield_full_u);
            if (info.stars >= 3)
                shield3.setImageResource(R.drawable.ic_shield_full_d);
            else shield3.setImageResource(R.drawable.ic_shield_full_u);
            if (info.stars >= 4)
                shield4.setImageResource(R.drawable.ic_shield_full_d);
            else shield4.setImageResource(R.drawable.ic_shield_full_u);
            if (info.stars >= 5)
                shield5.setImageResource(R.drawable.ic_shield_full_d);
            else shield5.setImageResource(R.drawable.ic_shield_full_u);
        } else {
            resetShields();

            scoreText.setText("");
        }

        // The label says whether a non-empty recording exists for this sentence.
        File file = new File(info.audioPath);
        if (!file.exists() || !file.isFile() || file.length() <= 0) {
            playRecordText.setText("无录音");
            playRecordIcon.setImageLevel(0);
        } else {
            playRecordText.setText("播放录音");
            playRecordIcon.setImageLevel(1);
        }
    }

    private class SettingsClickListener implements View.OnClickListener {
        final Button button;

        public SettingsClickListener(Button button) {
            this.button = button;
        }

        @Override
        public void onClick(View view) {
            // A new popup is built and shown on every click.
            new SettingsWindow(button).showPopupWindow();
        }

        /**
         * The constructor builds and shows the popup under the anchor and sets each radio group
         * from the current fields. OK writes the choices to the fields and the preferences file;
         * Cancel only closes it.
         */
        @SuppressLint("InflateParams")
        class SettingsWindow {
            private final PopupWindow window;

            public SettingsWindow(Button anchorView) {
                int margin = anchorView.getResources().getDimensionPixelSize(R.dimen.App_margin_dp16);
                LayoutInflater layoutInflater = LayoutInflater.from(anchorView.getContext());
                View popupView = layoutInflater.inflate(R.layout.popup_videosettings, null);
                window = new PopupWindow(popupView, getResources().getDimensionPixelSize(R.dimen.App_popup_width), ViewGroup.LayoutParams.WRAP_CONTENT);
                window.setOutsideTouchable(true);
                // Elevation gives the shadow on API 21 and up; older versions use a foreground
                // drawable, which needs the popup's root to be a FrameLayout.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    window.setElevation(getResources().getDimensionPixelSize(R.dimen.App_elevation));
                } else {
                    Drawable shadow = ContextCompat.getDrawable(popupView.getContext(), R.drawable.shape_popwindow_shadow);
                    ((FrameLayout) popupView).setForeground(shadow);
                    window.setBackgroundDrawable(null);
                }
                window.setAnimationStyle(R.style.GrowFromTopAnimStyle);
                int[] location = new int[2];
                anchorView.getLocationOnScreen(location);
                // x centres the popup on screen, for example (1080 - 800) / 2 = 140; y puts it one
                // margin below the anchor's bottom edge.
                int popupY = location[1], popupX = (MainApp.screenWidth - getResources().getDimensionPixelSize(R.dimen.App_popup_width)) / 2;
                window.showAtLocation(anchorView, Gravity.NO_GRAVITY, popupX, popupY + anchorView.getHeight() + margin);

                final RadioGroup rgTextMode = popupView.findViewById(R.id.rgTextMode);
                Button btOk = popupView.findViewById(R.id.btOk);
                Button cancel = popupView.findViewById(R.id.btCancel);
                final RadioGroup rgonCompleteMode = popupView.findViewById(R.id.rgonCompleteMode);
                final RadioGroup rgMusicSound = popupView.findViewById(R.id.rgMusicSound);
                final RadioGroup rgReadText = popupView.findViewById(R.id.rgReadText);
                final TextView itemReadText = popupView.findViewById(R.id.tvReadText);
                final LinearLayout textModeGroup = popupView.findViewById(R.id.llTextMode);
                final LinearLayout itemPlayMode = popupView.findViewById(R.id.llMusicSound);

                // The original-sound choice is offered only for slideshow media.
                if (mediaType == 1) {
                    itemPlayMode.setVisibility(View.VISIBLE);
                } else {
                    itemPlayMode.setVisibility(View.GONE);
                }
                // During read-along the text-mode choice is shown and the continue-reading choice
                // hidden, because read-along keeps readContinue off.
                if (readAlongMode) {
                    textModeGroup.setVisibility(View.VISIBLE);
                    rgReadText.setVisibility(View.GONE);
                    itemReadText.setVisibility(View.GONE);
                } else {
                    textModeGroup.setVisibility(View.GONE);
                    rgReadText.setVisibility(View.VISIBLE);
                    itemReadText.setVisibility(View.VISIBLE);
                }
                switch (textMode) {
                    case 1 -> rgTextMode.check(R.id.rbTextMode2);
                    case 2 -> rgTextMode.check(R.id.rbTextMode3);
                    default -> rgTextMode.check(R.id.rbTextMode1);
                }
                switch (onCompleteMode) {
                    case 1 -> rgonCompleteMode.check(R.id.rbonCompleteMode2);
                    case 2 -> rgonCompleteMode.check(R.id.rbonCompleteMode3);
                    default -> rgonCompleteMode.check(R.id.rbonCompleteMode1);
                }
                if (originalSound) {
                    rgMusicSound.check(R.id.rbMusicSound2);
                } else {
                    rgMusicSound.check(R.id.rbMusicSound1);
                }
                if (readContinue) {
                    rgReadText.check(R.id.rbReadText1);
                } else {
                    rgReadText.check(R.id.rbReadText2);
                }
                btOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int oldTextMode = textMode;
                        int newTextMode;
                        int checkedTextMode = rgTextMode.getCheckedRadioButtonId();
                        if (checkedTextMode == R.id.rbTextMode1) newTextMode = 0;
                        else if (checkedTextMode == R.id.rbTextMode2) newTextMode = 1;
                        else if (checkedTextMode == R.id.rbTextMode3) newTextMode = 2;
                        else newTextMode = oldTextMode;
                        if (newTextMode != oldTextMode) {
                            textMode = newTextMode;
                            // A new mode is pushed into every sentence, and the list is redrawn.
                            for (SentenceInfo info : sentences) {
                                info.displayType = newTextMode;
                            }
                            sentenceAdapter.notifyDataSetInvalidated();
                        }

                        SharedPreferences.Editor fileDetail = activity.getSharedPreferences("YSGZYYDCTFiles",
                                Context.MODE_PRIVATE).edit();
                        fileDetail.putInt("VideoShowTextMode", textMode);

                        int checkedCompleteMode = rgonCompleteMode.getCheckedRadioButtonId();
                        if (checkedCompleteMode == R.id.rbonCompleteMode2) onCompleteMode = 1;
                        else if (checkedCompleteMode == R.id.rbonCompleteMode3) onCompleteMode = 2;
                        else onCompleteMode = 0;
                        fileDetail.putInt("OnCompleteMode", onCompleteMode);

                        originalSound = rgMusicSound.getCheckedRadioButtonId() == R.id.rbMusicSound2;
                        fileDetail.putBoolean("VideoOriginalSound", originalSound);

                        // readContinue is saved only outside read-along, so the forced value there
                        // is never stored.
                        if (!readAlongMode) {
                            readContinue = rgReadText.getCheckedRadioButtonId() == R.id.rbReadText1;
                            fileDetail.putBoolean("VideoReadTextContinue", readContinue);
                        }

                        fileDetail.apply();
                        window.dismiss();
                    }
                });
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        window.dismiss();
                    }
                });
            }

            public void showPopupWindow() {
                window.showAsDropDown(window.getContentView());
            }
        }
    }

    /**
     * Returns to idle: cancels the countdown, stops and drops the recorder, stops any recording
     * playback, and resets the record label.
     */
    public final void stopRecording() {
        recordState = 0;
        if (recordCountdown != null) {
            recordCountdown.cancel();
            recordCountdown = null;
        }
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (IllegalStateException c) {
                c.printStackTrace();
            }
            recorder = null;
        }
        if (audioPlayer != null && audioPlayer.isPlaying())
            audioPlayer.stop();

        recordText.setText("点击录音");
        recordIcon.setImageLevel(1);
    }

    /**
     * Sets all five shields to empty and keeps the row visible.
     */
    public final void resetShields() {
        shield1.setImageResource(R.drawable.ic_shield_full_u);
        shield2.setImageResource(R.drawable.ic_shield_full_u);
        shield3.setImageResource(R.drawable.ic_shield_full_u);
        shield4.setImageResource(R.drawable.ic_shield_full_u);
        shield5.setImageResource(R.drawable.ic_shield_full_u);

        shieldLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Keys match those the settings OK button writes. Defaults are text mode 0, completion mode 0,
     * original sound off and readContinue on.
     */
    public final void loadPreferences() {
        SharedPreferences settings = activity.getApplicationContext().getSharedPreferences("YSGZYYDCTFiles", Context.MODE_PRIVATE);

        textMode = settings.getInt("VideoShowTextMode", 0);
        onCompleteMode = settings.getInt("OnCompleteMode", 0);
        originalSound = settings.getBoolean("VideoOriginalSound", false);
        readContinue = settings.getBoolean("VideoReadTextContinue", true);
    }

    /**
     * The button tag holds the play state: -1 starts from sentence 0 or position 0, 0 pauses and
     * sets 1, and 1 resumes and sets 0.
     */
    public class PlayPauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            int status = (int) view.getTag();
            if (status == -1) {
                playButton.setImageResource(R.drawable.ic_pause);
                playButton.setTag(0);
                // Without a script only a seek to 0 is made; with one, seekToSentence(0) also sets
                // the highlight and flags.
                if (sentenceCount <= 0)
                    videoView.seekTo(0);
                else seekToSentence(0);
            } else if (status == 0) {
                playButton.setImageResource(R.drawable.ic_bottom_play);
                playButton.setTag(1);
                videoView.pause();
            } else if (status == 1) {
                // Clearing pausedByUser lets the ticker run again after a pause at a sentence
                // boundary.
                pausedByUser = false;

                playButton.setImageResource(R.drawable.ic_pause);
                playButton.setTag(0);
                videoView.start();
            }
        }
    }
}
