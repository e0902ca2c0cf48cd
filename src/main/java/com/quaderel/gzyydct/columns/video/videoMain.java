/*
 * Plays one item of the current unit, either a video or an audio track shown with a looping cover,
 * and keeps a sentence list in step with playback. It can also run a recite mode that records the
 * user reading one sentence and shows the returned score. On start it either requests the unit's
 * item list or plays the studied item; playCurrentItem then requests the sentence rows and calls
 * playVideo, which starts PlaybackTicker. Every 27 ms the ticker moves currentIndex forward and
 * refreshes the progress bar, but only while nothing else is happening: no recording or playback,
 * no seek, no drag and no full-screen hand-off. Two separate state machines share the fields:
 * playState covers the recording side, and the play button's Integer tag (-1 not started, 0
 * playing, 1 paused) covers the video. Seeks, full-screen returns and sentence jumps each map a
 * millisecond position to the first sentence whose end time lies after it.
 */
package com.quaderel.gzyydct.columns.video;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;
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
import app.video.player.VideoRecordDoneListener;
import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.record.PcmEncodeTask;
import app.ui.dialog.record.RecordCallbacks;
import app.ui.dialog.base.RequestTask;

/**
 * Nested listeners and timers read and write this fragment's public fields directly, so the fields
 * act as shared state. activity, rootView and tag come from BaseFragment.
 */
public class videoMain extends BaseFragment {

    /**
     * playVideo hands these frames to coverImage when mediaType is 1 and loops them until playback
     * completes.
     */
    public static final int[] picSingingFrames = {//音频播放时封面轮播的图片
            R.drawable.pic_singing_1,
            R.drawable.pic_singing_2,
            R.drawable.pic_singing_3,
            R.drawable.pic_singing_4,
            R.drawable.pic_singing_5,
            R.drawable.pic_singing_6,
            R.drawable.pic_singing_7,
            R.drawable.pic_singing_8};

    /**
     * Values of playState. Seeking, sentence jumps and ticker syncing only run in PLAY_STOPPED.
     * PLAY_RECORDING and PLAY_PLAYING both make the seek bar swallow touches, and the record and
     * playback buttons also ignore clicks in PLAY_RESPONSE.
     */
    private static final int PLAY_STOPPED = 0;//停止或暂停录音
    private static final int PLAY_RECORDING = 1;//正在录音
    private static final int PLAY_RESPONSE = 2;
    private static final int PLAY_PLAYING = 3;//录音播放中

    /**
     * Built from one row of the sentence reply (command 81). Times are in seconds. An endTime
     * below 0.001 is treated everywhere as "runs to the end of the media".
     */
    public static class SentenceItem {//json[menu]取出来的句子列表元素
        /**
         * Holds the shield count from the last accepted score. -1 means not scored, which hides
         * the row's score area and leaves the recite panel blank.
         */
        public int score = -1;//得分
        public String scoreValue = "";//得分
        public String scoreNote = "";//得分备注
        public boolean playing = false;//正在播放
        public int sentenceId = 0;
        /**
         * onResponse builds this path as a .wav name from cacheDir, the user id and sentenceId.
         * The playback button, the "has recording" labels and the non-recite voice replacement all
         * read the file at this path.
         */
        public String audioPath = "";
        public int type = 0;//type 0“中ABC”, 1“仅双语”, 2“仅AB”
        public String text = "";
        public String translation = "";
        public String audioName = "";
        public double startTime = 0.0;
        public double endTime = 0.0;
        /**
         * Zero makes showSentence report that the sentence is not scored.
         */
        public int maxScore = 0;//满分
    }

    /**
     * -1 until a sentence is chosen. It is the highlighted row, the target of recording and
     * scoring, and the start point of the ticker's forward scan.
     */
    public int currentIndex;//正在播放的条目序号
    /**
     * Milliseconds. onPause and an accepted full-screen result set it, and onResume seeks back
     * only when it is positive, so the initial -1 stops a seek on the first resume.
     */
    public int resumePosition;//复位音频进度
    /**
     * Set before any programmatic seek. While it is true the ticker does not auto-advance; it
     * clears it only once the playing position falls inside currentIndex, so a stale pre-seek
     * position cannot move the selection.
     */
    public boolean trackJumped;//手工跳转进度
    /**
     * True from the start to the end of a drag on the bar, which stops the ticker from overwriting
     * the bar while the user is moving it.
     */
    public boolean userSeeking;//用户手工拖动了进度条
    /**
     * Set by playSentence. The first time the ticker reaches the next sentence's start with
     * continueReading off, it pauses there and clears this flag.
     */
    public boolean autoAdvancePending;//是自动前进
    /**
     * While true the ticker does nothing at all. Resuming through the play button or calling
     * playSentence clears it.
     */
    public boolean autoPaused;//是自动暂停的
    public int playState;//播放状态
    public int mediaType;//类型
    /**
     * Length in milliseconds of the recording window and its countdown. showSentence sets it to at
     * least 1000, so a value under 100 means no sentence has been shown yet.
     */
    public int sentenceDuration;//录音朗读时间
    /**
     * Keeps the ticker idle and blocks a second launch while the full-screen player owns playback.
     * onActivityResult clears it.
     */
    public boolean fullScreenLaunched;//已经将控制权交给全屏了。
    public int showTextMode;//0“中ABC”, 1“仅双语”, 2“仅AB”
    public int onCompleteMode;//0播完音频停止, 1循环播放, 2继续下一个
    public boolean reciteMode;//跟读模式
    public boolean originalSound;//非跟读模式时保留视频原声
    public boolean continueReading;//keep reciting to next sentence without any pause
    /**
     * A random 8-character key made for each recording. ScoreCallback applies a score only when
     * its key still equals this value, so setting it to "" rejects any callback still pending.
     */
    public String pendingRecordKey;//最后一次录音的标签，它的评分才可用
    /**
     * Recordings are written here; onDestroyView deletes the whole directory.
     */
    public String cacheDir;//录音缓存目录
    public ArrayList<SentenceItem> sentences;
    public SentenceAdapter sentenceAdapter;
    /**
     * Set only by the assignment in onResponse for command 81. Loops and guards use it rather than
     * sentences.size(), so rows added to the list count only after that assignment.
     */
    public int sentenceCount;
    public LayoutInflater inflater;

    public LinearLayout shieldLayout, pronunLayout;
    public TextView pronunText, recordText, playRecordText, scoreText, progressText, startTimeText, endTimeText;
    public ImageView shield1, shield2, shield3, shield4, shield5;
    public ImageView recordIcon, playRecordIcon;
    public ProgressBar scoreProgress;
    public ImageButton playButton;
    public SeekBar progressSeekBar;
    public CustomVideoView videoView;
    public ListView trackList;
    public Button pronunButton, collectButton;
    public AutoSwitchImageView coverImage;
    public TextView lyricTab, introTab;
    public TextView introText;
    public Button fullScreenButton;

    public SentenceTimer sentenceTimer;
    public MediaPlayer recordPlayer;
    public RecordCallbacks recorder;
    public Handler handler;
    /**
     * Captured once, when the fragment is constructed; later changes to
     * MainApp.currentBook.currentUnit do not reach this instance.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;
    public SeekListener seekListener;
    public PlayPauseClickListener playPauseListener;
    /**
     * There is a single posted instance. The null check in playVideo stops a second loop from
     * starting when playVideo runs again.
     */
    public PlaybackTicker tickerTask;

    /**
     * Seeks to a sentence's start and marks it current. The call is ignored while the player is
     * missing, preparing or the recording side is busy, and for negative indexes; an index at or
     * past the count only refreshes the list. For example, startTime 12.5 s gives seekTo(12500).
     */
    public static void playSentence(final videoMain videoMain, int newIndex) {
        if (videoMain.videoView.mediaPlayer == null) {
            return;
        }
        if (videoMain.playState != PLAY_STOPPED) {
            return;
        }
        if (videoMain.videoView.preparing) {
            return;
        }
        if (videoMain.sentenceCount <= 0) {
            return;
        }
        if (newIndex < 0) {
            return;
        }
        if (newIndex >= videoMain.sentenceCount) {
            videoMain.sentenceAdapter.notifyDataSetInvalidated();
            return;
        }
        SentenceItem sentence = videoMain.sentences.get(newIndex);
        if (sentence == null) {
            return;
        }
        // Arms the ticker's one-time pause at the next sentence boundary and clears any earlier
        // auto-pause so the ticker resumes work.
        videoMain.autoAdvancePending = true;
        videoMain.autoPaused = false;
        // Clearing the key before stopping drops a late score for the previous recording, and the
        // recite panel then shows the new sentence.
        if (videoMain.reciteMode) {
            //跟读模式下停止录音并显示本句
            videoMain.pendingRecordKey = "";
            videoMain.stopRecording();
            videoMain.showSentence(sentence);
        }
        // Tag 0 tells PlayPauseClickListener that the video counts as playing, so its next click
        // pauses.
        videoMain.playButton.setImageResource(R.drawable.ic_pause);
        videoMain.playButton.setTag(0);
        // Set before seekTo, so a ticker run that fires before the seek lands does not advance
        // from the old position.
        videoMain.trackJumped = true;
        videoMain.videoView.seekTo((int) (sentence.startTime * 1000));
        // Only one row may show the playing indicator, so the previous row's flag is cleared
        // first.
        int oldIndex = videoMain.currentIndex;
        if (oldIndex >= 0 && oldIndex < videoMain.sentenceCount) {
            SentenceItem oldSentence = videoMain.sentences.get(oldIndex);
            if (oldSentence != null && oldSentence.playing) {
                oldSentence.playing = false;
            }
        }
        videoMain.currentIndex = newIndex;
        sentence.playing = true;
        // Scrolls the new row to the top and highlights it; notifyDataSetInvalidated redraws every
        // row with the new playing flags.
        videoMain.trackList.setSelectionFromTop(newIndex, 0);
        videoMain.sentenceAdapter.selectedIndex = videoMain.currentIndex;
        videoMain.sentenceAdapter.notifyDataSetInvalidated();
        // Outside recite mode, with original sound off, a non-empty recording at the sentence's
        // audioPath replaces the video's sound.
        File ttsAudio = null;
        //非跟读模式且未保留原声时，用本句的录音替代视频声音
        if (!videoMain.reciteMode && !videoMain.originalSound) {
            File audio = new File(sentence.audioPath);
            if (audio.exists() && audio.isFile() && audio.length() > 0) {
                ttsAudio = audio;
            }
        }
        final MediaPlayer video = videoMain.videoView.mediaPlayer;
        // The video is muted and the recording plays over it. reset() returns the shared player to
        // idle whatever state it was in, which setDataSource needs; if loading fails, the video
        // volume is restored so sound is not lost.
        if (ttsAudio != null) {
            video.setVolume(0, 0);
            String ttsPath = ttsAudio.getAbsolutePath();
            videoMain.recordPlayer.reset();
            try {
                videoMain.recordPlayer.setDataSource(ttsPath);
                videoMain.recordPlayer.prepare();
                videoMain.recordPlayer.start();
            } catch (IOException e) {
                e.printStackTrace();
                video.setVolume(1, 1);
            }
        } else {
            video.setVolume(1, 1);
        }
    }

    /**
     * Puts the recording side back to idle: timer, recorder and recording playback. The state is
     * set first, so a timer tick arriving meanwhile sees the change. The recorder is dropped but
     * not released here; onDestroyView and SentenceTimer.onTick release it.
     */
    public final void stopRecording() {
        playState = PLAY_STOPPED;
        if (sentenceTimer != null) {
            sentenceTimer.cancel();
            sentenceTimer = null;
        }
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            recorder = null;
        }
        if (recordPlayer != null) {
            if (recordPlayer.isPlaying()) {
                recordPlayer.stop();
            }
        }
        // Level 1 with this label is the idle look of the record button that the other listeners
        // also restore.
        recordText.setText("点击录音");
        recordIcon.setImageLevel(1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for the settings popup and the adapter's row views, which inflate outside this
        // callback.
        this.inflater = inflater;
        tag = "VideoMain";
        return inflater.inflate(R.layout.fragment_videomain, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // After a pause or a full-screen return, seeks back to the saved position and shows the
        // pause icon with tag 0.
        if (resumePosition > 0) {
            playButton.setImageResource(R.drawable.ic_pause);
            playButton.setTag(0);
            videoView.seekTo(resumePosition);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The position is saved before pausing so onResume can return to it; tag 1 marks the video
        // as paused.
        resumePosition = videoView.getCurrentPosition();
        playButton.setImageResource(R.drawable.ic_bottom_play);
        playButton.setTag(1);
        videoView.pause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing the callback is the only thing that ends the ticker, because it reposts itself
        // on every run.
        if (handler != null) {
            if (tickerTask != null) {
                handler.removeCallbacks(tickerTask);
                tickerTask = null;
            }
        }
        if (recordPlayer != null) {
            if (recordPlayer.isPlaying()) {
                recordPlayer.stop();
            }
            // The player is released here, so nothing may use recordPlayer after this view is
            // destroyed.
            recordPlayer.release();
            recordPlayer = null;
        }
        if (sentenceTimer != null) {
            sentenceTimer.cancel();
            sentenceTimer = null;
        }
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        // Removes the recordings made during this view's life together with their directory.
        ScreenUtils.deleteDirectory(cacheDir);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //获取从全屏回来的当前播放进度
        fullScreenLaunched = false;
        int startFrom = 0;
        if (data != null) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                startFrom = extras.getInt("result", 0);
            }
        }
        if (startFrom > 100 && startFrom < videoView.duration - 100) {//排除开头和结尾0.1秒内的位置
            resumePosition = startFrom;
        } else {
            return;
        }
        // Without sentences there is nothing to reselect, so the method only resumes at the
        // returned position.
        if (sentenceCount <= 0) {
            playButton.setImageResource(R.drawable.ic_pause);
            playButton.setTag(0);
            videoView.seekTo(startFrom);
            return;
        }
        // Picks the first sentence whose end lies after the position. With ends of 3.2 s and 7.8
        // s, startFrom 5000 fails 5000 < 3200 and passes 5000 < 7800, giving index 1.
        int nextIndex = -1;
        SentenceItem nextSentence = null;
        SentenceItem sentence;
        int endTime;
        for (int index = 0; index < sentenceCount; index++) {
            sentence = sentences.get(index);
            if (sentence.endTime < 0.001) {
                endTime = videoView.duration;
            } else {
                endTime = (int) (sentence.endTime * 1000);//Seconds->MiliSeconds
            }
            if (startFrom < endTime) {
                nextIndex = index;
                nextSentence = sentence;
                break;
            }
        }
        playButton.setImageResource(R.drawable.ic_pause);
        playButton.setTag(0);
        videoView.seekTo(startFrom);
        // The rows and the recite panel change only when a sentence was found and it differs from
        // the current one; otherwise only the seek happens.
        if (nextSentence != null) {
            if (nextIndex != currentIndex) {
                trackJumped = true;
                if (currentIndex >= 0 && currentIndex < sentenceCount) {
                    SentenceItem oldSentence = sentences.get(currentIndex);
                    if (oldSentence != null && oldSentence.playing) {
                        oldSentence.playing = false;
                    }
                }
                currentIndex = nextIndex;
                nextSentence.playing = true;
                trackList.setSelectionFromTop(currentIndex, 0);
                sentenceAdapter.selectedIndex = currentIndex;
                sentenceAdapter.notifyDataSetInvalidated();
                if (reciteMode) {
                    showSentence(nextSentence);
                }
            }
        }
    }

    /**
     * Reads the four settings with defaults 0, 0, false and true. It runs at start, whenever the
     * settings popup closes, and when recite mode is turned off so that the stored continueReading
     * replaces the false value recite mode forces.
     */
    public final void loadPreferences() {
        SharedPreferences preferences = activity.getApplicationContext().getSharedPreferences("YSGZYYDCTFiles", Context.MODE_PRIVATE);
        showTextMode = preferences.getInt("VideoShowTextMode", 0);
        onCompleteMode = preferences.getInt("OnCompleteMode", 0);
        originalSound = preferences.getBoolean("VideoOriginalSound", false);
        continueReading = preferences.getBoolean("VideoReadTextContinue", true);
    }

    /**
     * mediaType 1 is played as audio: videoView shrinks to 1×1 and the cover cycles its frames.
     * Any other value shows the video and stops the cover. The prepared listener redraws the bar
     * once the duration is known, because the call right after start may still see an old
     * duration.
     */
    public final void playVideo(String fileUrl) {//播放指定的视音频文件
        if (mediaType == 1) {
            coverImage.setVisibility(View.VISIBLE);
            videoView.fixedWidth = 1;//把videoView缩到不可见了
            videoView.fixedHeight = 1;
            coverImage.setImages(picSingingFrames);
            coverImage.loop = true;
            coverImage.autoPlay = true;
            coverImage.start();
        } else {//视频
            coverImage.setVisibility(View.INVISIBLE);
            videoView.setVisibility(View.VISIBLE);
            coverImage.stop();
        }
        videoView.setMyPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                updateProgress(videoView.duration, 0);
            }
        });
        videoView.setVideoPath(fileUrl);//设置播放地址
        videoView.requestFocus();
        videoView.start();
        playButton.setImageResource(R.drawable.ic_pause);
        playButton.setTag(0);
        updateProgress(videoView.duration, 0);
        // The handler must already exist; onViewCreated creates it before playCurrentItem can
        // reach this point.
        if (tickerTask == null) {
            tickerTask = new PlaybackTicker();
            handler.postDelayed(tickerTask, 0);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //跟读组件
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
        //底栏组件
        playButton = rootView.findViewById(R.id.ibtPalyAudio);
        progressText = rootView.findViewById(R.id.tvProgress);
        endTimeText = rootView.findViewById(R.id.tvEnd);
        progressSeekBar = rootView.findViewById(R.id.sbVideo);
        startTimeText = rootView.findViewById(R.id.tvStart);
        ImageButton previousButton = rootView.findViewById(R.id.ibtPrevious);
        ImageButton nextButton = rootView.findViewById(R.id.ibtNext);
        LinearLayout recordButton = rootView.findViewById(R.id.llRecord);
        LinearLayout playRecordButton = rootView.findViewById(R.id.llPlayrecord);
        //视频/封面
        videoView = rootView.findViewById(R.id.vvVideo);
        coverImage = rootView.findViewById(R.id.aiImage);
        lyricTab = rootView.findViewById(R.id.tab_tvlyric);
        introTab = rootView.findViewById(R.id.tab_tvintro);
        introText = rootView.findViewById(R.id.tv_introduce);
        collectButton = rootView.findViewById(R.id.btAddsong);
        fullScreenButton = rootView.findViewById(R.id.btFullScreen);
        //设置随屏幕尺寸缩放的封面大小
        FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) coverImage.getLayoutParams();
        // The cover height is 0.45 of the screen width, for example 1080 px gives 486. The same
        // params object is later applied to videoView so both areas match.
        layout.height = (int) (MainApp.screenWidth * .45);
        coverImage.setLayoutParams(layout);
        coverImage.setMaxWidth(layout.width);
        coverImage.setMaxHeight(layout.height);
        cacheDir = ScreenUtils.buildPath(
                new StringBuilder().append(MainApp.filesDir).append("/book"),
                MainApp.currentBook.bookId,
                "/audiotemp/");
        File cacheFile = new File(cacheDir);
        // If the directory cannot be created, the method returns before the handler, the adapter
        // and most listeners are set up.
        if (!cacheFile.exists()) {
            if (!cacheFile.mkdirs()) {
                return;
            }
        }
        // -1 means no sentence is chosen. The play button's tag -1 means "not started", and the
        // recite button's tag false is the mode that ReciteToggleListener reads and flips.
        currentIndex = -1;
        resumePosition = -1;
        trackJumped = false;
        userSeeking = false;
        autoAdvancePending = false;
        autoPaused = false;
        recordPlayer = new MediaPlayer();
        pronunButton.setTag(false);
        sentences = new ArrayList<>();
        sentenceCount = 0;
        playButton.setTag(-1);
        // When a recording finishes playing, the recording side returns to idle and both buttons
        // show their ready labels.
        recordPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                playState = PLAY_STOPPED;
                playRecordText.setText("播放录音");
                playRecordIcon.setImageLevel(1);
                recordText.setText("点击录音");
                recordIcon.setImageLevel(1);
            }
        });
        // On a playback error, the recording side goes idle and the button shows there is no
        // recording. reset() prepares the player for the next setDataSource.
        recordPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                playState = PLAY_STOPPED;
                playRecordText.setText("无录音");
                playRecordIcon.setImageLevel(0);
                recordText.setText("点击录音");
                recordIcon.setImageLevel(1);
                recordPlayer.reset();
                return false;
            }
        });
        pronunLayout.setVisibility(View.GONE);
        scoreProgress.setVisibility(View.INVISIBLE);

        // ---- 设置面板 ---------------------------------
        Button settingButton = rootView.findViewById(R.id.btSettings);
        // The popup is built anew on each click. Its controls start from the current fields, and
        // each change is written to preferences at once.
        settingButton.setOnClickListener(v -> {
            RelativeLayout menuView = (RelativeLayout) inflater.inflate(
                    R.layout.pop_videosetting, null, false);
            final PopupWindow settingPopupWindow = new PopupWindow(
                    menuView,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            settingPopupWindow.setAnimationStyle(android.R.style.Animation_Toast);
            settingPopupWindow.setBackgroundDrawable(new ColorDrawable());
            settingPopupWindow.setOutsideTouchable(true);
            settingPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                public void onDismiss() {
                    loadPreferences();//设置面板展现窗口恢复焦点时重设
                    settingPopupWindow.dismiss();
                }
            });
            settingPopupWindow.setFocusable(true);
            RadioGroup radioGroup = menuView.findViewById(R.id.rgSetvideotextmode);
            // A stored mode outside 0..2 leaves no button checked.
            switch (showTextMode) {
                case 0:
                    radioGroup.check(R.id.rbN0);
                    break;
                case 1:
                    radioGroup.check(R.id.rbN1);
                    break;
                case 2:
                    radioGroup.check(R.id.rbN2);
                    break;
            }
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Rewrites type on every loaded sentence so the adapter switches rows at once:
                    // 1 shows only the sentence, 2 only the translation, and anything else both.
                    int type = 0;
                    switch (checkedId) {
                        case R.id.rbN0:
                            type = 0;
                            break;
                        case R.id.rbN1:
                            type = 1;
                            break;
                        case R.id.rbN2:
                            type = 2;
                            break;
                    }
                    for (int index = 0; index < sentenceCount; index++) {
                        SentenceItem item = sentences.get(index);
                        item.type = type;//type 0“中ABC”, 1“仅双语”, 2“仅AB”
                    }
                    sentenceAdapter.notifyDataSetChanged();
                    SharedPreferences preferences = activity.getApplicationContext().getSharedPreferences("YSGZYYDCTFiles", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt("VideoShowTextMode", type);
                    editor.apply();
                }
            });
            CheckBox repeatCheckBox = menuView.findViewById(R.id.cbAudioRepeat);
            repeatCheckBox.setChecked(onCompleteMode == 1);
            // The checkbox maps only to 1 or 0, so unchecking it stores 0 even when the saved mode
            // was 2.
            repeatCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                int mode = isChecked ? 1 : 0;
                onCompleteMode = mode;
                SharedPreferences pref = activity.getApplicationContext().getSharedPreferences("YSGZYYDCTFiles", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putInt("OnCompleteMode", mode);
                editor.apply();
            });
            CheckBox continueBox = menuView.findViewById(R.id.cbAudioContinue);
            continueBox.setChecked(continueReading);
            continueBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                continueReading = isChecked;
                activity.getApplicationContext()
                        .getSharedPreferences("YSGZYYDCTFiles", Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean("VideoReadTextContinue", isChecked)
                        .apply();
            });
            CheckBox originalSoundBox = menuView.findViewById(R.id.cbAudioSound);
            originalSoundBox.setChecked(originalSound);
            originalSoundBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                originalSound = isChecked;
                activity.getApplicationContext()
                        .getSharedPreferences("YSGZYYDCTFiles", Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean("VideoOriginalSound", isChecked)
                        .apply();
            });
            TextView confirmButton = menuView.findViewById(R.id.tvSetButton);
            confirmButton.setOnClickListener(v1 -> {
                loadPreferences();//设置面板展现窗口恢复焦点时重设
                settingPopupWindow.dismiss();
            });
            TextView colseButton = menuView.findViewById(R.id.tvSetClose);
            colseButton.setOnClickListener(v12 -> {
                loadPreferences();//设置面板展现窗口恢复焦点时重设
                settingPopupWindow.dismiss();
            });
            // Offsets are in pixels relative to the settings button.
            settingPopupWindow.showAsDropDown(settingButton, -125, -425);
        });
        loadPreferences();
        pronunButton.setOnClickListener(new ReciteToggleListener());
        recordButton.setOnClickListener(new RecordClickListener());
        playRecordButton.setOnClickListener(new PlayRecordClickListener());
        trackList.setOnItemClickListener(new SentenceItemClickListener());
        playPauseListener = new PlayPauseClickListener();
        playButton.setOnClickListener(playPauseListener);
        seekListener = new SeekListener();
        progressSeekBar.setOnSeekBarChangeListener(seekListener);
        // Returning true while recording or playing a recording consumes the touch, so the bar
        // cannot be dragged then.
        progressSeekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (playState != PLAY_STOPPED) {
                    return true;
                }
                return false;
            }
        });

        // Without sentences, previous and next step by a twentieth of the duration, for example
        // 3000 ms of a 60000 ms video. With sentences they move one sentence; from index -1, next
        // gives 0 and previous gives -2, which is ignored.
        previousButton.setOnClickListener(new View.OnClickListener() {//播放前一句
            @Override
            public void onClick(View view) {
                if (sentenceCount <= 0) {
                    int curpos = videoView.getCurrentPosition();
                    playButton.setImageResource(R.drawable.ic_pause);
                    playButton.setTag(0);
                    videoView.seekTo(curpos - videoView.duration / 20);
                } else {
                    int newIndex = currentIndex - 1;
                    if (newIndex >= 0) {
                        playSentence(videoMain.this, newIndex);
                    }
                }
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {//播放下一句
            @Override
            public void onClick(View view) {
                if (sentenceCount <= 0) {
                    int curpos = videoView.getCurrentPosition();
                    playButton.setImageResource(R.drawable.ic_pause);
                    playButton.setTag(0);
                    videoView.seekTo(curpos + videoView.duration / 20);
                } else {
                    int newIndex = currentIndex + 1;
                    // getCount() equals the adapter's list size, which is the same list as
                    // sentences.
                    if (newIndex < trackList.getCount()) {
                        playSentence(videoMain.this, newIndex);
                    }
                }
            }
        });

        ProgressBar loadingBar = rootView.findViewById(R.id.pbLoading);//加载progressBar
        videoView.setLoadingBar(loadingBar, 0);
        videoView.setLayoutParams(layout);
        videoView.fixedWidth = layout.width;
        videoView.fixedHeight = layout.height;
        // On completion the bar shows the full duration. seekPending keeps the ticker from acting,
        // the playing row is cleared and tag -1 makes the next play click start over.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {//播放器播放完毕后执行函数
            @Override
            public void onCompletion(MediaPlayer mp) {
                videoView.seekPending = true;
                updateProgress(videoView.duration, videoView.duration);
                if (sentenceCount > 0) {
                    if (currentIndex >= 0 && currentIndex < sentenceCount) {
                        SentenceItem oldSentence = sentences.get(currentIndex);
                        if (oldSentence != null && oldSentence.playing) {
                            oldSentence.playing = false;
                            sentenceAdapter.notifyDataSetInvalidated();
                        }
                    }
                }
                playButton.setImageResource(R.drawable.ic_bottom_play);
                playButton.setTag(-1);
                if (mediaType == 1) {
                    coverImage.stop();
                }
                // Mode 1 replays at once through the play handler, which sees tag -1 and starts
                // from the first sentence or from 0. Mode 2 moves to the next item.
                if (onCompleteMode == 1) {
                    playPauseListener.onClick(playButton);
                } else if (onCompleteMode == 2) {//继续播放下一个
                    int newIndex = 0;
                    // The index wraps to the first item after the last: with 3 items and
                    // StudyingIndex 2, newIndex is 0.
                    if (unitInfo.StudyingIndex + 1 < unitInfo.m_videolist.size()) {
                        newIndex = unitInfo.StudyingIndex + 1;
                    }
                    HashMap<String, Object> mediainfo = unitInfo.m_videolist.get(newIndex);
                    if (mediainfo == null) return;
                    int usertype = ScreenUtils.parseInt(String.valueOf(mediainfo.get("UserType")), 0);
                    // A UserType of 0 or less shows a dialog instead of moving on. Otherwise the
                    // new index is stored and this destination is navigated to again, so a fresh
                    // fragment plays it.
                    if (usertype <= 0) {
                        BeforeMainDialog dialog = new BeforeMainDialog(activity);
                        dialog.showDialog();
                    } else {
                        activity.playClickSound();
                        unitInfo.StudyingIndex = newIndex;
                        activity.navController.navigate(R.id.id_videomain, null, null);
                    }
                }
            }
        });
        //播放器获取错误消息后执行函数
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {//删除出错的缓存文件
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Deletes the file at videoPath when it is a local file, so a broken cached copy
                // is not played again. Returning false leaves the error to the player's default
                // handling.
                File file = new File(videoView.videoPath);
                if (file.isFile() && file.exists()) {
                    file.delete();
                }
                mp.reset();
                return false;
            }
        });
        // Main-looper handler, so the ticker runs on the UI thread together with the listeners and
        // never needs locking.
        handler = new Handler(Looper.getMainLooper());
        sentenceAdapter = new SentenceAdapter(sentences);
        trackList.setAdapter(sentenceAdapter);
        //----------------------起头播放-----------------------------
        if (unitInfo.StudyingIndex < 0) {//初次进入，先请求视频列表
            RequestTask task = new RequestTask(activity);
            task.request(
                    String.valueOf(80),
                    String.valueOf(MainApp.currentBook.bookId),
                    String.valueOf(unitInfo._id));
        } else {
            playCurrentItem();
        }
    }

    /**
     * All three callbacks ignore input while the player is missing, preparing or the recording
     * side is busy. Drag updates only refresh the labels; the seek happens on release.
     */
    public class SeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
            if (videoView.mediaPlayer == null) return;
            if (playState != PLAY_STOPPED) return;
            if (videoView.preparing) return;
            // updateProgress detaches this listener while it sets progress itself, so this runs
            // only for changes it did not make.
            updateProgress(videoView.duration, progressValue);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            if (videoView.mediaPlayer == null) return;
            if (playState != PLAY_STOPPED) return;
            if (videoView.preparing) return;
            userSeeking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {//goto
            // A drag that began while input was ignored never set userSeeking, so its release is
            // ignored too.
            if (!userSeeking) return;
            if (videoView.mediaPlayer == null) return;
            if (playState != PLAY_STOPPED) return;
            if (videoView.preparing) return;
            userSeeking = false;
            // Progress is in milliseconds, because updateProgress sets the bar's maximum to the
            // duration.
            int startFrom = seekBar.getProgress();
            if (sentenceCount <= 0) {
                playButton.setImageResource(R.drawable.ic_pause);
                playButton.setTag(0);
                videoView.seekTo(startFrom);
                return;
            }
            // Uses the same first-sentence-ending-after rule as onActivityResult to choose the row
            // for the new position.
            int nextIndex = -1;
            SentenceItem nextSentence = null;
            SentenceItem sentence;
            int endTime;
            for (int index = 0; index < sentenceCount; index++) {
                sentence = sentences.get(index);
                if (sentence.endTime < 0.001) {
                    endTime = videoView.duration;
                } else {
                    endTime = (int) (sentence.endTime * 1000);//Seconds->MiliSeconds
                }
                if (startFrom < endTime) {
                    nextIndex = index;
                    nextSentence = sentence;
                    break;
                }
            }
            playButton.setImageResource(R.drawable.ic_pause);
            playButton.setTag(0);
            videoView.seekTo(startFrom);
            if (nextSentence != null) {
                if (nextIndex != currentIndex) {
                    trackJumped = true;
                    if (currentIndex >= 0 && currentIndex < sentenceCount) {
                        SentenceItem oldSentence = sentences.get(currentIndex);
                        if (oldSentence != null && oldSentence.playing) {
                            oldSentence.playing = false;
                        }
                    }
                    currentIndex = nextIndex;
                    nextSentence.playing = true;
                    trackList.setSelectionFromTop(currentIndex, 0);
                    sentenceAdapter.selectedIndex = currentIndex;
                    sentenceAdapter.notifyDataSetInvalidated();
                    if (reciteMode) {
                        showSentence(nextSentence);
                    }
                }
            }
        }
    }

    /**
     * Holds the key of the recording it belongs to. A result is applied only if that key still
     * equals pendingRecordKey and a sentence is current, so results from superseded recordings are
     * dropped.
     */
    public class ScoreCallback implements PcmEncodeTask.ScoreListener {//评分回调
        public final String recordKey;

        public ScoreCallback(String recordKey) {
            this.recordKey = recordKey;
        }

        @Override
        public void onScore(int code, String scoreValue, int shieldCount, String scoreNote) {
            if (currentIndex < 0 || currentIndex >= sentenceCount) {
                return;
            }
            if (recordKey.equals(pendingRecordKey)) {//如果最后录音
                // The result is kept on the sentence so the row and later showSentence calls can
                // show it again.
                SentenceItem sentence = sentences.get(currentIndex);
                if (code == 0) {//上传成功
                    sentence.score = shieldCount;
                    sentence.scoreValue = scoreValue;
                    sentence.scoreNote = scoreNote;
                    // Joins "得分：" and the value with the note for the recite panel, while the raw
                    // note stays on the sentence.
                    scoreNote = ScreenUtils.formatText(
                            String.format(Locale.CHINESE, "得分：%s", scoreValue), " ", scoreNote);
                    scoreText.setText(scoreNote);
                    scoreProgress.setVisibility(View.INVISIBLE);
                    // Fills one shield per point from the left: shieldCount 3 gives three full_d
                    // and two full_u.
                    if (shieldCount >= 1) {
                        shield1.setImageResource(R.drawable.ic_shield_full_d);
                    } else {
                        shield1.setImageResource(R.drawable.ic_shield_full_u);
                    }
                    if (shieldCount >= 2) {
                        shield2.setImageResource(R.drawable.ic_shield_full_d);
                    } else {
                        shield2.setImageResource(R.drawable.ic_shield_full_u);
                    }
                    if (shieldCount >= 3) {
                        shield3.setImageResource(R.drawable.ic_shield_full_d);
                    } else {
                        shield3.setImageResource(R.drawable.ic_shield_full_u);
                    }
                    if (shieldCount >= 4) {
                        shield4.setImageResource(R.drawable.ic_shield_full_d);
                    } else {
                        shield4.setImageResource(R.drawable.ic_shield_full_u);
                    }
                    if (shieldCount >= 5) {
                        shield5.setImageResource(R.drawable.ic_shield_full_d);
                    } else {
                        shield5.setImageResource(R.drawable.ic_shield_full_u);
                    }
                    shieldLayout.setVisibility(View.VISIBLE);
                } else {
                    // A nonzero code hides the shields and keeps the sentence's earlier score
                    // unchanged.
                    shieldLayout.setVisibility(View.INVISIBLE);//上传失败
                }
                recordText.setText("点击录音");
                recordIcon.setImageLevel(1);
                // The playback label depends on whether a non-empty recording file now exists at
                // audioPath.
                File audio = new File(sentence.audioPath);
                if (audio.exists() && audio.isFile() && audio.length() > 0) {
                    playRecordText.setText("播放录音");
                    playRecordIcon.setImageLevel(1);
                } else {
                    playRecordText.setText("无录音");
                    playRecordIcon.setImageLevel(0);
                }
                // Returning to stopped lets seeking, sentence jumps and the ticker work again.
                playState = PLAY_STOPPED;
                sentenceAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Starts recording after a permission check, or stops the recording in progress. The stop
     * branch ends the timer and the recorder but leaves playState unchanged.
     */
    public class RecordClickListener implements View.OnClickListener {
        public final videoMain host = videoMain.this;
        @Override
        public void onClick(View v) {
            if (playState == PLAY_RESPONSE) {
                return;
            } else if (playState == PLAY_RECORDING) {
                if (sentenceTimer != null) {
                    sentenceTimer.cancel();
                    sentenceTimer = null;
                }
                if (recorder != null) {
                    try {
                        recorder.stop();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    recorder = null;
                }
                return;
            } else if (playState != PLAY_STOPPED) {
                return;
            }
            // sentenceDuration below 100 ms means showSentence has never run, because it sets at
            // least 1000; without a shown sentence no recording starts.
            if (sentenceDuration < 100) {//毫秒
                return;
            }
            // Request code 9 must match the check in RecordPermissionListener.onResult.
            activity.requestPermissionsWithRationale(9, new RecordPermissionListener(), Manifest.permission.RECORD_AUDIO);
        }

        /**
         * Once permission is granted and a sentence is current, enters PLAY_RECORDING, pauses the
         * video, stops recording playback and any earlier recorder, and clears the score panel. It
         * then starts the shared recorder with a new key and a SentenceTimer that limits the take
         * to sentenceDuration.
         */
        public class RecordPermissionListener implements BaseActivity.PermissionCallback {
            @Override
            public void onResult(int requestCode, int[] grantResults) {
                if (requestCode != 9) {
                    return;
                }
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();//没有录音权限，无法录音
                    return;
                }
                if (sentenceCount <= 0) {
                    return;
                }
                if (currentIndex < 0 || currentIndex >= sentenceCount) {
                    Toast.makeText(activity, "请点击选择跟读的句子。", Toast.LENGTH_SHORT).show();
                    return;
                }
                SentenceItem sentence = sentences.get(currentIndex);
                if (sentence == null) {
                    Toast.makeText(activity, "请点击选择跟读的句子。", Toast.LENGTH_SHORT).show();
                    return;
                }
                playState = PLAY_RECORDING;
                videoView.pause();//wait user to talk(recite)
                playButton.setImageResource(R.drawable.ic_bottom_play);
                playButton.setTag(1);
                //停止录音回放
                if (recordPlayer != null) {
                    if (recordPlayer.isPlaying()) {
                        recordPlayer.stop();
                    }
                }
                if (sentenceTimer != null) {
                    sentenceTimer.cancel();
                    sentenceTimer = null;
                }
                if (recorder != null) {
                    try {
                        recorder.stop();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    recorder = null;
                }
                recordText.setText("点击停止");
                recordIcon.setImageLevel(0);
                playRecordText.setText("正在录音");
                playRecordIcon.setImageLevel(0);
                resetShields();
                scoreText.setText("");
                // The bar switches to the recording window, so the timer's ticks show elapsed
                // recording time instead of video time.
                updateProgress(sentenceDuration, 0);
                String audioFileName = MainApp.settings.userId + "_" + sentence.sentenceId;
                String recordPath = ScreenUtils.buildPath(new StringBuilder(), cacheDir, audioFileName);
                // The recorder is a shared singleton; this fragment only holds a reference to it
                // while recording.
                recorder = RecordCallbacks.Holder.INSTANCE;
                //设置一个准确的pendingRecordKey，然后能确保对应服务器得分回调只更新正确的句子
                pendingRecordKey = ScreenUtils.randomString(8);
                recorder.startRecording(
                        recordPath,
                        new VideoRecordDoneListener(
                                RecordClickListener.this,
                                recordPath, sentence,
                                audioFileName));
                recorder.begin(null);
                sentenceTimer = new SentenceTimer(sentenceDuration, 27);
                sentenceTimer.start();
            }
        }
    }

    /**
     * Limits a take to totalMillis and ticks every 27 ms. onFinish stops the recorder; onTick
     * shows elapsed time, for example total 3100 with 1000 remaining gives 2100, shown as
     * "0:02.100".
     */
    public class SentenceTimer extends CountDownTimer {
        public final int totalMillis;

        public SentenceTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            totalMillis = (int) millisInFuture;
        }

        @Override
        public void onFinish() {
            // Nothing is touched once the activity is finishing.
            if (activity.isFinishing()) {
                return;
            }
            sentenceTimer = null;
            if (recorder != null) {
                try {
                    recorder.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                recorder = null;
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // stopRecording sets playState before it cancels, so a tick that runs in between sees
            // the change here and releases the recorder.
            if (playState != PLAY_RECORDING) {
                cancel();
                sentenceTimer = null;
                if (recorder != null) {
                    recorder.release();
                    recorder = null;
                }
                return;
            }
            if (activity.isFinishing()) {
                return;
            }
            // A manual stop sets recorder to null, which ends the countdown early.
            if (recorder == null) {//录音已经停止时结束此计时器
                cancel();
                sentenceTimer = null;
                return;
            }
            int executedTime = (int) (totalMillis - millisUntilFinished);
            if (executedTime > 0) {
                updateProgress(sentenceDuration, executedTime);
            }
        }
    }

    /**
     * In stopped state, plays the current sentence's recording with the video paused; while that
     * plays, a click stops it. Clicks during recording or PLAY_RESPONSE are ignored.
     */
    public class PlayRecordClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (playState == PLAY_RECORDING) {
                return;
            } else if (playState == PLAY_RESPONSE) {
                return;
            } else if (recordPlayer == null) {
                return;
            } else if (sentenceCount <= 0) {
                return;
            }
            if (playState == PLAY_STOPPED) {
                if (currentIndex < 0 || currentIndex >= sentenceCount) {
                    return;
                }
                SentenceItem sentence = sentences.get(currentIndex);
                File audio = new File(sentence.audioPath);
                if (!audio.exists()) {
                    return;
                }
                playButton.setImageResource(R.drawable.ic_bottom_play);
                playButton.setTag(1);
                videoView.pause();
                // stopRecording sets PLAY_STOPPED, so PLAY_PLAYING must be assigned after it.
                stopRecording();
                playState = PLAY_PLAYING;
                String audioPath = sentence.audioPath;
                recordPlayer.reset();
                try {
                    recordPlayer.setDataSource(audioPath);
                    recordPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                    playState = PLAY_STOPPED;
                    return;
                }
                recordPlayer.start();
                playRecordText.setText("点击停止");
                playRecordIcon.setImageLevel(0);
            } else if (playState == PLAY_PLAYING) {
                // stopRecording stops the player and returns the state to stopped.
                stopRecording();
                playRecordText.setText("播放录音");
                playRecordIcon.setImageLevel(1);
            }
        }
    }

    /**
     * The button's Boolean tag holds the current mode and each click flips it. Turning recite mode
     * on forces continueReading to false, so the ticker pauses at each sentence boundary. Turning
     * it off reloads preferences to restore the stored value. Both paths clear pendingRecordKey
     * before stopping.
     */
    public class ReciteToggleListener implements View.OnClickListener {//切换跟读模式
        @Override
        public void onClick(View v) {
            if (sentenceCount <= 0) {
                return;
            }
            // The cast needs a Boolean tag; onViewCreated sets false and the end of this method
            // stores the new mode.
            boolean tag = (boolean) v.getTag();
            reciteMode = !tag;
            if (reciteMode) {
                //打开跟读模式
                pendingRecordKey = "";//立即拒绝最后一个评分回调
                stopRecording();
                pronunLayout.setVisibility(View.VISIBLE);
                pronunButton.setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        getResources().getDrawable(R.drawable.ic_bottom_record_recover),
                        null,
                        null);
                pronunButton.setText("关闭");
                continueReading = false;
                if (currentIndex >= 0 && currentIndex < sentenceCount) {
                    SentenceItem sentence = sentences.get(currentIndex);
                    showSentence(sentence);
                }
            } else {
                //关闭跟读模式，仍然留在当前句子，进度条也不变
                pendingRecordKey = "";//立即拒绝最后一个评分回调
                stopRecording();
                loadPreferences();
                pronunLayout.setVisibility(View.GONE);
                pronunButton.setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        getResources().getDrawable(R.drawable.ic_bottom_record),
                        null,
                        null);
                pronunButton.setText("跟读");
            }
            pronunButton.setTag(reciteMode);
        }
    }

    /**
     * Runs every 27 ms and acts only while everything is idle: nothing is recording or playing,
     * nothing is auto-paused, seeking or preparing, the user is not dragging, and full screen is
     * not active. After a jump it waits for the seek to land; otherwise it scans forward to move
     * the current sentence.
     */
    public class PlaybackTicker implements Runnable {//校正进度条
        @Override
        public void run() {
            if (playState == PLAY_STOPPED && !autoPaused
                    && !videoView.seeking && !videoView.seekPending && !videoView.preparing
                    && !userSeeking && !fullScreenLaunched) {
                int position = videoView.getCurrentPosition();
                int nextIndex = -1;
                SentenceItem nextSentence = null;
                int endTime = 0;
                if (sentenceCount > 0) {
                    // Finds the sentence that holds the position by end time. trackJumped is
                    // cleared only when that index equals currentIndex, meaning the seek has taken
                    // effect; until then nothing advances.
                    if (trackJumped) {
                        for (int index = 0; index < sentenceCount; index++) {
                            SentenceItem sentence = sentences.get(index);
                            if (sentence.endTime < 0.001) {
                                endTime = videoView.duration;
                            } else {
                                endTime = (int) (sentence.endTime * 1000);
                            }
                            if (position < endTime) {
                                nextIndex = index;
                                break;
                            }
                        }
                        if (currentIndex == nextIndex) {
                            trackJumped = false;
                            Log.i("Video", "Pos:" + position + "Want:" + currentIndex + "#####NOW:" + nextIndex + "#######");
                        }
                    } else {
                        // Keeps the last later sentence whose start is at or before the position.
                        // With currentIndex 1, starts of 8.0 s and 12.0 s for indexes 2 and 3, and
                        // position 12500, the result is 3; at 7900 nothing changes.
                        for (int index = currentIndex + 1; index < sentenceCount; index++) {
                            SentenceItem sentence = sentences.get(index);
                            if (position < sentence.startTime * 1000.0) {
                                break;
                            }
                            nextIndex = index;
                            nextSentence = sentence;
                        }
                        if (nextSentence != null) {
                            if (nextIndex != currentIndex) {
                                // Pauses instead of moving on and uses up the armed pause. After
                                // the user resumes, the next scan finds the same sentence with the
                                // flag cleared and calls playSentence, which seeks to its start
                                // and arms the pause again.
                                if (autoAdvancePending && !continueReading) {//不连读时在下一句开头暂停等待
                                    autoAdvancePending = false;
                                    autoPaused = true;
                                    playButton.setImageResource(R.drawable.ic_bottom_play);
                                    playButton.setTag(1);
                                    videoView.pause();
                                } else {
                                    Log.i("Video", "POS:" + position + "GO:" + nextIndex + "###################");
                                    playSentence(videoMain.this, nextIndex);//用户没有指定暂停就寻到下一句
                                }
                            }
                        }
                    }
                }
                // Refreshes the bar on every idle run, with or without sentences.
                updateProgress(videoView.duration, position);
            }
            // Reposts itself unconditionally, so the loop only ends when onDestroyView removes
            // the callback.
            handler.postDelayed(this, 27);
        }
    }

    /**
     * Tag -1 starts from the first sentence, or from 0 without sentences. Tag 0 pauses. Tag 1
     * resumes and clears autoPaused so the ticker works again.
     */
    public class PlayPauseClickListener implements View.OnClickListener {//播放暂停
        @Override
        public void onClick(View v) {
            // The cast needs an Integer tag; every setTag call on playButton in this class passes
            // -1, 0 or 1.
            int tag = (int) v.getTag();
            if (tag == -1) {//第一次播放
                playButton.setImageResource(R.drawable.ic_pause);
                playButton.setTag(0);
                if (sentenceCount <= 0) {
                    videoView.seekTo(0);
                } else {
                    playSentence(videoMain.this, 0);
                }
            } else if (tag == 0) {//正在播放状态
                playButton.setImageResource(R.drawable.ic_bottom_play);
                playButton.setTag(1);
                videoView.pause();
            } else if (tag == 1) {//暂停状态
                autoPaused = false;
                playButton.setImageResource(R.drawable.ic_pause);
                playButton.setTag(0);
                videoView.start();
            }
        }
    }

    /**
     * Sets the bar's maximum to totalTime and writes both labels as m:ss.mmm. For example, 125430
     * gives mins 2, secs 125 - 120 = 5 and millis 430, so "2:05.430".
     */
    public final void updateProgress(int totalTime, int value) {
        startTimeText.setText("0:00.000");
        progressSeekBar.setMax(totalTime);//进度条的最大值
        int mins;
        int secs;
        int millis;
        mins = totalTime / 1000 / 60;//总时长分钟
        secs = totalTime / 1000 - mins * 60;//分钟后剩余的秒数
        millis = totalTime % 1000;//秒后剩余的毫秒数
        String totalTimeString = String.format(Locale.CHINESE, "%d:%02d.%03d", mins, secs, millis);
        endTimeText.setText(totalTimeString);

        // Without detaching, setProgress would call seekListener.onProgressChanged, which redraws
        // the labels and calls this method again.
        progressSeekBar.setOnSeekBarChangeListener(null);//再设进度
        progressSeekBar.setProgress(value);//当前滚动条的进度
        progressSeekBar.setOnSeekBarChangeListener(seekListener);

        mins = value / 1000 / 60;//当前进度分钟
        secs = value / 1000 - mins * 60;//分钟后剩余的秒数
        millis = value % 1000;//秒后剩余的毫秒数
        String valueTimeString = String.format(Locale.CHINESE, "%d:%02d.%03d", mins, secs, millis);
        progressText.setText(valueTimeString);
    }

    /**
     * Fills the recite panel for one sentence and sets the recording window: end minus start plus
     * 100 ms, at least 1000. For example, 2.40 s to 4.90 s gives 2600, and 1.0 s to 1.5 s gives
     * 600, raised to 1000.
     */
    public final void showSentence(SentenceItem sentence) {
        pronunText.setText(sentence.text);
        recordText.setText("点击录音");
        recordIcon.setImageLevel(1);
        if (sentence.endTime < 0.001) {
            // With no end time, the window runs from the start to the end of the media.
            sentenceDuration = (int) (videoView.duration - (sentence.startTime * 1000));
        } else {
            sentenceDuration = (int) ((sentence.endTime - sentence.startTime) * 1000);
        }
        sentenceDuration += 100;
        if (sentenceDuration < 1000) {
            sentenceDuration = 1000;
        }
        scoreProgress.setVisibility(View.INVISIBLE);
        // The order matters: an unscored sentence never shows shields, even if it has a stored
        // score.
        if (sentence.maxScore == 0) {
            resetShields();//本句不打分
            scoreText.setText("本句不打分。");
        } else if (sentence.score >= 0) {
            String scoreNote = String.format(Locale.CHINESE, "得分：%s", sentence.scoreValue);
            // Unlike the score callback, this joins value and note with a plain space.
            scoreNote = ScreenUtils.concat(scoreNote, " ").append(sentence.scoreNote).toString();
            scoreText.setText(scoreNote);
            shieldLayout.setVisibility(View.VISIBLE);
            if (sentence.score >= 1) {
                shield1.setImageResource(R.drawable.ic_shield_full_d);
            } else {
                shield1.setImageResource(R.drawable.ic_shield_full_u);
            }
            if (sentence.score >= 2) {
                shield2.setImageResource(R.drawable.ic_shield_full_d);
            } else {
                shield2.setImageResource(R.drawable.ic_shield_full_u);
            }
            if (sentence.score >= 3) {
                shield3.setImageResource(R.drawable.ic_shield_full_d);
            } else {
                shield3.setImageResource(R.drawable.ic_shield_full_u);
            }
            if (sentence.score >= 4) {
                shield4.setImageResource(R.drawable.ic_shield_full_d);
            } else {
                shield4.setImageResource(R.drawable.ic_shield_full_u);
            }
            if (sentence.score >= 5) {
                shield5.setImageResource(R.drawable.ic_shield_full_d);
            } else {
                shield5.setImageResource(R.drawable.ic_shield_full_u);
            }
        } else {
            resetShields();
            scoreText.setText("");
        }
        // The playback label depends on whether a non-empty recording exists for this sentence.
        File audio = new File(sentence.audioPath);
        if (audio.exists() && audio.isFile() && audio.length() > 0) {
            playRecordText.setText("播放录音");
            playRecordIcon.setImageLevel(1);
        } else {
            playRecordText.setText("无录音");
            playRecordIcon.setImageLevel(0);
        }
    }

    /**
     * Also makes the shield row visible, so callers show five empty shields rather than hiding
     * them.
     */
    public final void resetShields() {//将所有盾牌复位
        shield1.setImageResource(R.drawable.ic_shield_full_u);
        shield2.setImageResource(R.drawable.ic_shield_full_u);
        shield3.setImageResource(R.drawable.ic_shield_full_u);
        shield4.setImageResource(R.drawable.ic_shield_full_u);
        shield5.setImageResource(R.drawable.ic_shield_full_u);
        shieldLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Checks StudyingIndex against the item list and goes back to the unit screen when it is
     * invalid. Otherwise it requests the sentence rows (command 81), records a study note, starts
     * a cached or proxied source and sets up the intro tabs, the collect button and the
     * full-screen button.
     */
    public final void playCurrentItem() {//播放当前学习序号的条目
        if (unitInfo.m_videolist == null) {
            activity.navController.navigate(R.id.id_videounit, null, null);
            return;
        }
        if (unitInfo.StudyingIndex < 0 || unitInfo.StudyingIndex >= unitInfo.m_videolist.size()) {
            activity.navController.navigate(R.id.id_videounit, null, null);
            return;
        }
        HashMap<String, Object> item = unitInfo.m_videolist.get(unitInfo.StudyingIndex);//获得需播放的索引的hashmap
        // Values are read through String.valueOf and parsed, so a missing key gives "null" and
        // falls back to 0.
        int videoId = ScreenUtils.parseInt(String.valueOf(item.get("VideoID")), 0);//获得ID.
        mediaType = ScreenUtils.parseInt(String.valueOf(item.get("MediaType")), 0);
        String videoName = (String) item.get("VideoName");

        activity.setTitles(unitInfo.unitname, videoName);//toolsbar

        RequestTask task = new RequestTask(activity);
        task.request(
                String.valueOf(81),
                String.valueOf(videoId));

        SharedPreferences.Editor profile = ScreenUtils.getEditor(activity, "YSGZYYDCTFiles", Context.MODE_PRIVATE);
        // The key includes activity.mode, so each mode keeps its own last-studied note.
        profile.putString(ScreenUtils.builderOf("ItemStudied").append(activity.mode).toString(), "您学习了歌曲 " + videoName);
        profile.apply();
        //播放url地址
        String filename = (String) item.get("FileName");
        // File names of two characters or fewer start no playback. Otherwise a non-empty cached
        // copy, whose path is built from videoCacheDir, the book id and the name, is preferred.
        // Failing that, FileURL with "&filename=" appended is played through the proxy server.
        if (filename != null && filename.length() > 2) {
            String fullPath = ScreenUtils.buildPath(
                    new StringBuilder().append(MainApp.videoCacheDir),
                    MainApp.currentBook.bookId,
                    "_",
                    filename);
            File videoFile = new File(fullPath);
            if (videoFile.exists() && videoFile.isFile() && videoFile.length() > 0) {
                playVideo(fullPath);
            } else {
                String fileUrl = (String) item.get("FileURL");
                filename = (String) item.get("FileName");
                if (!TextUtils.isEmpty(fileUrl) && !TextUtils.isEmpty(filename)) {
                    fileUrl = fileUrl + "&filename=" + filename;
                    String proxyUrl = MainApp.getProxyServer().getProxyUrl(fileUrl);//经过视频缓存服务器中转
                    playVideo(proxyUrl);
                }
            }
        }
        //介绍和歌词标签
        if (MainApp.autoNextPaused && !MainApp.currentBook.purchased) {
            introText.setVisibility(View.GONE);
            introTab.setVisibility(View.GONE);
        } else {
            introText.setMovementMethod(LinkMovementMethod.getInstance());
            String s = (String) item.get("Script");
            // Without a script the intro tab is hidden and the lyric list stays the only view.
            if (!TextUtils.isEmpty(s)) {
                introText.setText(Html.fromHtml(s));
                introTab.setVisibility(View.VISIBLE);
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

        //添加收藏
        if (unitInfo._id == -200) {//收藏单元
            collectButton.setText("取消");
            Drawable drawable = getResources().getDrawable(R.drawable.ic_remove_word);
            drawable.setBounds(0, 0,
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            collectButton.setCompoundDrawables(null, drawable, null, null);
        } else {
            collectButton.setText("收藏");
            Drawable drawable = getResources().getDrawable(R.drawable.ic_add_word);
            drawable.setBounds(0, 0,
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            collectButton.setCompoundDrawables(null, drawable, null, null);
        }
        collectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent when videoId is 0 or less. The reply arrives in onResponse as
                // command 106.
                if (videoId > 0) {
                    RequestTask task = new RequestTask(activity);
                    String funcid = String.valueOf(106);
                    String videoidval = String.valueOf(videoId);
                    String unitid = String.valueOf(unitInfo._id);
                    HashMap<String, String> parameters = ScreenUtils.buildParams("funcid", funcid, "videoid", videoidval);
                    parameters.put("unitid", unitid);
                    task.setParams(parameters);
                    task.method = 1;
                    task.url = "https://api.vendor.example/v3/userdata/addvideo";
                    task.executeOnExecutor(RequestTask.executor);
                }
            }
        });
        // Reset here so each new item allows one full-screen launch. The returned position comes
        // back through onActivityResult's "result" extra.
        fullScreenLaunched = false;
        fullScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fullScreenLaunched) return;
                if (TextUtils.isEmpty(videoView.videoPath)) return;
                fullScreenLaunched = true;
                Intent intent = new Intent(activity, FilmPlayOnActivity.class);
                intent.putExtra("title", videoName);
                intent.putExtra("url", videoView.videoPath);
                // The start time is passed only when playback has moved past 0.
                if (videoView.getCurrentPosition() > 0) {
                    intent.putExtra("time", videoView.getCurrentPosition());
                }
                startActivityForResult(intent, 11);
            }
        });
    }

    /**
     * Handles replies by command id: 80 gives the unit's first item, 81 gives the sentence rows,
     * and 106 gives the outcome of the collect request.
     */
    @Override
    public void onResponse(int commandId, String url, JSONArray jsonObjects, String jsonText, byte[] bytes) {
        if (commandId == 80) {//VIDEO单元
            if (jsonObjects == null) {
                return;
            }
            // Only the first row is used, read by position 0..8. An empty reply goes back to the
            // unit screen.
            if (jsonObjects.length() > 0) {
                JSONArray mediaContent;
                mediaContent = jsonObjects.optJSONArray(0);
                int id = mediaContent.optInt(0, 0);
                String name = mediaContent.optString(1,
                        "");
                String fileName = mediaContent.optString(2,
                        "");
                String fileUrl = mediaContent.optString(3,
                        "");
                int mediaType = mediaContent.optInt(4, 0);
                String script = mediaContent.optString(5,
                        "");
                int duration = mediaContent.optInt(6, 0);
                String subName = mediaContent.optString(7,
                        "");
                mediaContent.optInt(8, 0);
                int usertype = 0;
                // UserType follows a fixed order: autoNextPaused gives 102, a purchased book 101,
                // free items left give 1, and anything else 0. A value of 0 makes completion mode
                // 2 show the dialog instead of moving on.
                if (MainApp.autoNextPaused) {
                    usertype = 102;
                } else if (MainApp.currentBook.purchased) {
                    usertype = 101;
                } else if (unitInfo.freecount > 0) {
                    usertype = 1;
                }
                HashMap<String, Object> videoInfo = new HashMap<>();
                videoInfo.put("VideoID", id);
                videoInfo.put("VideoName", name);
                videoInfo.put("SubName", subName);
                videoInfo.put("FileName", fileName);
                videoInfo.put("FileURL", fileUrl);
                videoInfo.put("MediaType", mediaType);
                videoInfo.put("UserType", usertype);
                videoInfo.put("Script", script);
                videoInfo.put("Part", duration);
                // The new item is appended and selected as index 0, then played at once.
                unitInfo.m_videolist.add(videoInfo);
                unitInfo.StudyingIndex = 0;
                playCurrentItem();
            } else {
                activity.navController.navigate(R.id.id_videounit, null, null);
            }
        } else if (commandId == 81) {//该视频的逐句列表
            if (jsonObjects != null) {
                // Each row is [id, start s, end s, text, audio name, translation, max score];
                // missing cells fall back to 0 or "". New rows take the current showTextMode.
                for (int index = 0; index < jsonObjects.length(); index++) {
                    JSONArray line = jsonObjects.optJSONArray(index);
                    int sentenceId = line.optInt(0, 0);
                    double startT = line.optDouble(1,
                            0);
                    double endT = line.optDouble(2, 0);
                    String text = line.optString(3, "");
                    String audioName = line.optString(4, "");
                    String trans = line.optString(5, "");
                    int score = line.optInt(6, 0);

                    SentenceItem newSentence = new SentenceItem();
                    newSentence.sentenceId = sentenceId;
                    newSentence.text = text;
                    newSentence.audioName = audioName;
                    newSentence.translation = trans;
                    newSentence.startTime = startT;
                    newSentence.endTime = endT;
                    newSentence.maxScore = score;
                    newSentence.type = showTextMode;
                    String path = ScreenUtils.buildPath(
                            new StringBuilder().append(cacheDir).append(MainApp.settings.userId).append("_"),
                            newSentence.sentenceId, ".wav");
                    newSentence.audioPath = path;//构建wav接收音频格式录音路径
                    sentences.add(newSentence);
                }
            }
            Button button;
            int visibility;
            // This is where sentenceCount is set. Until it runs, all sentence logic treats the
            // list as empty.
            if ((sentenceCount = sentences.size()) > 0) {//有逐句得分分项
                sentenceAdapter.notifyDataSetChanged();
                button = pronunButton;
                visibility = View.VISIBLE;
            } else {//如果没有分项
                FrameLayout.LayoutParams videoLayout = (FrameLayout.LayoutParams) videoView.getLayoutParams();//获取videoView，为下段做准备
                // Without sentences there is no recite panel, so the video takes 0.67 of
                // MainApp.screenWidth and the recite button is hidden.
                videoLayout.height = (int) (0.67 * MainApp.screenWidth);
                videoView.setLayoutParams(videoLayout);
                videoView.fixedWidth = videoLayout.width;
                videoView.fixedHeight = videoLayout.height;
                button = pronunButton;
                visibility = View.GONE;
            }
            button.setVisibility(visibility);
        } else if (commandId == 106) {//添加收藏
            String resultText = "", actText;
            if (unitInfo._id == -200) {//收藏单元
                actText = "取消收藏";
            } else {
                actText = "收藏";
            }
            // The reply text must be exactly "OK". Success sets videoListChanged on the book; in
            // both cases a short toast reports the outcome.
            if (jsonText.equals("OK")) {
                resultText = ScreenUtils.builderOf(actText).append("成功。").toString();
                MainApp.currentBook.videoListChanged = true;
            } else {
                resultText = ScreenUtils.concat("未能正确", actText).append("，请稍后再试。").toString();
            }
            Toast.makeText(activity, resultText, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the same list object as sentences, so added rows appear after a notify. selectedIndex
     * marks the highlighted row, and rows reuse their views through a ViewHolder stored in the
     * view's tag.
     */
    public class SentenceAdapter extends BaseAdapter {
        public final ArrayList<SentenceItem> items;
        public int selectedIndex = -1;

        public SentenceAdapter(ArrayList<SentenceItem> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int index) {
            return null;
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_video, parent, false);
                holder = new ViewHolder();
                holder.scoreLayout = convertView.findViewById(R.id.llScore);
                holder.sentenceText = convertView.findViewById(R.id.tven);
                holder.translationText = convertView.findViewById(R.id.tvcn);
                holder.shield1 = convertView.findViewById(R.id.ivShield1);
                holder.shield2 = convertView.findViewById(R.id.ivShield2);
                holder.shield3 = convertView.findViewById(R.id.ivShield3);
                holder.shield4 = convertView.findViewById(R.id.ivShield4);
                holder.shield5 = convertView.findViewById(R.id.ivShield5);
                holder.scoreText = convertView.findViewById(R.id.tvScore);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Recycled views keep their old background, so the non-selected case must clear it
            // explicitly.
            if (selectedIndex == index) {//设置选中条目背景
                convertView.setBackgroundResource(R.drawable.shape_wordquestion);
            } else {
                convertView.setBackgroundResource(0);
            }
            SentenceItem item = items.get(index);
            holder.sentenceText.setText(Html.fromHtml(item.text));
            Drawable drawable;
            // The filled indicator marks the row whose playing flag is set.
            if (item.playing) {
                drawable = activity.getDrawable(R.drawable.ic_icon_indicator_d);
            } else {
                drawable = activity.getDrawable(R.drawable.ic_icon_indicator);
            }
            if (null != drawable) {
                drawable.setBounds(0, 0,
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                holder.sentenceText.setCompoundDrawables(drawable, null, null, null);
                holder.sentenceText.setCompoundDrawablePadding(
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
            }
            holder.translationText.setText(Html.fromHtml(item.translation));
            // Type 1 shows only the sentence, 2 only the translation, and any other value both.
            if (item.type == 1) {
                holder.sentenceText.setVisibility(View.VISIBLE);
                holder.translationText.setVisibility(View.GONE);
            } else if (item.type == 2) {
                holder.sentenceText.setVisibility(View.GONE);
                holder.translationText.setVisibility(View.VISIBLE);
            } else {
                holder.sentenceText.setVisibility(View.VISIBLE);
                holder.translationText.setVisibility(View.VISIBLE);
            }
            // A score of -1 hides the score area with INVISIBLE, which keeps the row height the
            // same as scored rows.
            if (item.score >= 0) {
                if (item.score >= 1) {
                    holder.shield1.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    holder.shield1.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (item.score >= 2) {
                    holder.shield2.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    holder.shield2.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (item.score >= 3) {
                    holder.shield3.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    holder.shield3.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (item.score >= 4) {
                    holder.shield4.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    holder.shield4.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (item.score >= 5) {
                    holder.shield5.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    holder.shield5.setImageResource(R.drawable.ic_shield_full_u);
                }
                String scoreNote = String.format(Locale.CHINESE, "得分：%s", item.scoreValue);
                holder.scoreText.setText(scoreNote);
                holder.scoreLayout.setVisibility(View.VISIBLE);
            } else {
                holder.scoreLayout.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }

        public class ViewHolder {
            public LinearLayout scoreLayout;
            public TextView sentenceText;
            public TextView translationText;
            public ImageView shield1, shield2, shield3, shield4, shield5;
            public TextView scoreText;
        }
    }

    /**
     * Tapping a row jumps to it, subject to playSentence's guards; taps during recording or
     * playback are ignored there.
     */
    public class SentenceItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            playSentence(videoMain.this, position);
        }
    }
}
