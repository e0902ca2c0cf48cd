/*
 * Shows one entry of the current book's letter list at a time and then a spelling and recording
 * step for it. The study view has a stroke-order video or a picture, an optional word video, the
 * English, Chinese and phonetic text, and two audio buttons. showWord fills the study view for one
 * index and stops any sound, highlighting or recording left over from the entry before. The next
 * and previous buttons keep their state in their labels: 继续 opens the recording panel, 下一个 and 上一个
 * move between entries, and 返回 leaves the screen. An audio click may first spell the word from
 * letter clips cut out of Letter.data, with a countdown timer that highlights each letter, and
 * then plays the word file from a callback. A recording runs for a fixed number of seconds, and
 * its score is shown only if the same entry is still on screen.
 */
package com.quaderel.gzyydct.columns.letter;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.utilitis.BaseActivity;
import com.quaderel.gzyydct.utilitis.CustomVideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import app.ui.dialog.model.BookDetail;
import app.ui.dialog.model.GlobalState;
import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.base.ImageLoadTask;
import app.ui.dialog.base.RequestTask;
import app.ui.dialog.common.LetterSounds;
import app.ui.dialog.record.PcmEncodeTask;
import app.ui.dialog.record.RecordCallbacks;
import app.ui.dialog.exercise.letter.PlayFileTask;
import app.ui.dialog.exercise.letter.LetterPlayRecordClickListener;
import app.ui.dialog.exercise.letter.LetterPlaybackCompletionListener;
import app.ui.dialog.exercise.letter.RecordConvertTask;

/**
 * 字母富文本显示
 *
 */

public class LetterMain extends BaseFragment {

    /**
     * View references, all looked up from rootView in onViewCreated; they stay null until then, so
     * showWord and the listeners can only run after that setup.
     */
    public TextView titleText;
    public TextView englishText;
    public TextView chineseText;
    public TextView phoneticText;
    public CustomVideoView brushVideoView;
    public CustomVideoView wordVideoView;
    public ImageView playVideoButton;
    public ImageView playVideoButton2;
    public ImageView wordImage;
    public ImageView audioButton0;
    public ImageView audioButton1;
    public Button prevButton;
    public FrameLayout wordVideoContainer;
    public Button nextButton;
    public LinearLayout spellLayout;

    public RelativeLayout playRecordLayout;
    public RelativeLayout recordLayout;
    public TextView recordText;
    public ImageView recordButton;
    public ImageView playRecordButton;
    public TextView scoreText;
    public TextView commentText;

    /**
     * Holds the shared RecordCallbacks.Holder.INSTANCE while a recording session belongs to this
     * fragment; null means no session, and the timers and the switching code check for that before
     * using it.
     */
    public RecordCallbacks speechEvaluator;
    /**
     * Releases both MediaPlayers and cancels the timers so no playback, tick or recording keeps
     * going against views that are gone; the players are set to null so code that checks them for
     * null skips them afterwards.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // 释放MediaPlayer
        if (audioPlayer != null) {
            // stop播放的音频
            if (audioPlayer.isPlaying()) audioPlayer.stop();
            audioPlayer.release();
            audioPlayer = null;
        }

        if (wordPlayer != null) {
            // stop播放的音频
            if (wordPlayer.isPlaying()) wordPlayer.stop();
            wordPlayer.release();
            wordPlayer = null;
        }

        if (highlightTimer != null) highlightTimer.cancel();
        if (recordTimer != null) {
            recordTimer.cancel();
            recordTimer = null;
        }
        if (speechEvaluator != null) {
            speechEvaluator.release();
            speechEvaluator = null;
        }
    }

    // 当前单词数据
    public final ArrayList<BookDetail> wordList = GlobalState.bookList;
    /**
     * After showWord, currentWord is always wordList.get(wordIndex); the next button, the
     * recording path and ScoreResultListener all read these two fields.
     */
    public BookDetail currentWord;
    public int wordIndex;

    // 保存词音频数据的缓存
    public byte[] audioData;
    // 设置里可控项
    public boolean soundEnabled;
    /**
     * Both switches are read again from SharedPreferences on each showWord: animateEnabled gates
     * the picture flip, and soundEnabled gates letter-by-letter spelling before the word audio.
     */
    public boolean animateEnabled;
    // 音频播放对象
    public MediaPlayer audioPlayer;
    // 当前播放音频组件的ID(ivAudio0/ivAudio1)
    public int currentAudioId;
    // 是否可以播放单词音
    public boolean canPlay;

    // 音频文件所在目录
    public String audioDir;
    // 图片文件所在目录
    public String imageDir;

    /**
     * Builds the book folders, the players, the view references and the listeners, then shows
     * GlobalState.selectedIndex. If either book folder cannot be created it returns early, and the
     * players, views and listeners after that point are left unset.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity.logEvent(MainApp.currentBook.bookName, "趣学字母");

        // 初始化音频、图片文件路径
        audioDir = MainApp.filesDir + "/book" + MainApp.currentBook.bookId + "/audio/";
        // A false result from mkdirs after exists() was false means the folder could not be
        // created.
        File file = new File(audioDir);
        if (!file.exists()) {
            if (!file.mkdirs()) {

                return;
            }
        }
        imageDir = MainApp.filesDir + "/book" + MainApp.currentBook.bookId + "/img/";
        file = new File(imageDir)   ;
        if (!file.exists()) {
            if (!file.mkdirs()) {

                return;
            }
        }

        // 初始化音频播放器
        audioPlayer = new MediaPlayer();
        // The audio button whose id is in currentAudioId goes to image level 0 once a source is
        // prepared, and back to level 1 when playback completes.
        audioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                final View button = rootView.findViewById(currentAudioId);
                if (button instanceof ImageView) {
                    ImageView iv = (ImageView) button;
                    iv.setImageLevel(0);
                }
            }
        });
        // After the icon is restored, any pendingCallback set by AudioClickListener runs here;
        // that callback clears pendingCallback before starting the word file, so the word file's
        // own completion does not run it a second time.
        audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Completion can arrive after the fragment is destroyed; the UI is not touched
                // then.
                if (destroyed) return;
                final View button;
                if (mp != null && rootView != null &&
                        (button = rootView.findViewById(currentAudioId)) instanceof ImageView) {
                    ImageView iv = (ImageView) button;
                    iv.setImageLevel(1);
                }
                if(pendingCallback != null) pendingCallback.onPlaybackFinished();
            }
        });

        // 初始化视频播放器
        wordPlayer = new MediaPlayer();

        // 页头部分
        titleText = rootView.findViewById(R.id.tvTitle);
        // 单词部分
        englishText = rootView.findViewById(R.id.tvWorden);
        chineseText = rootView.findViewById(R.id.tvWordcn);
        phoneticText = rootView.findViewById(R.id.tvPhonetic);
        audioButton0 = rootView.findViewById(R.id.ivAudio0);
        audioButton1 = rootView.findViewById(R.id.ivAudio1);
        wordImage = rootView.findViewById(R.id.ivWord);
        brushVideoView = rootView.findViewById(R.id.vvBrush);
        wordVideoView = rootView.findViewById(R.id.vvWord);
        playVideoButton = rootView.findViewById(R.id.ivPlayVideo);
        playVideoButton2 = rootView.findViewById(R.id.ivPlayVideo2);
        ProgressBar loadingBar = rootView.findViewById(R.id.pbLoading);
        ProgressBar loadingBar2 = rootView.findViewById(R.id.pbLoading2);
        FrameLayout flVideo = rootView.findViewById(R.id.flVideo);
        wordVideoContainer = rootView.findViewById(R.id.flVideo2);
        // 按钮部分
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        // 拼写练习部分
        spellLayout = rootView.findViewById(R.id.llSpell);
        playRecordLayout = rootView.findViewById(R.id.rlPlayRecord);
        recordLayout = rootView.findViewById(R.id.rlRecord);
        recordText = rootView.findViewById(R.id.tvRecordText);
        playRecordButton = rootView.findViewById(R.id.ivPlayrecord);
        recordButton = rootView.findViewById(R.id.ivRecord);
        scoreText = rootView.findViewById(R.id.tvScore);
        commentText = rootView.findViewById(R.id.tvComment);

        // 视频播放框的高度重新计算
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) flVideo.getLayoutParams();
        // The video height is 0.56 of the screen width less 40, close to a 16:9 frame; a width of
        // 1080 gives 1040 * 0.56 = 582. The same LayoutParams object goes to both video frames, so
        // they share one size.
        lp.height = (int) ((MainApp.screenWidth - 40) * .56);
        flVideo.setLayoutParams(lp);
        wordVideoContainer.setLayoutParams(lp);
        // 播放视频的准备
        brushVideoView.setLoadingBar(loadingBar, View.GONE);
        wordVideoView.setLoadingBar(loadingBar2, View.GONE);
        brushVideoView.attachController();
        wordVideoView.attachController();

        // 读取音频文件
        String path = MainApp.filesDir + "/Letter.data";
        // Letter.data is read once into audioData. If the file is missing or empty, read returns
        // nothing, or an IOException occurs, audioData stays null, and audio clicks then skip the
        // spelling step.
        File audioFile = new File(path);
        byte[] data = null;
        if (audioFile.exists()) {
            try {
                FileInputStream fis = new FileInputStream(audioFile);
                try {
                    long length = fis.getChannel().size();
                    if (length != 0) {
                        // The buffer is sized by available() and filled by a single read call.
                        data = new byte[fis.available()];
                        int count = fis.read(data);
                        if (count <= 0) data = null;
                    }
                } finally {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        audioData = data;

        // 绑定事件
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                activity.navController.navigate(R.id.id_letterwords, null, null);
            }
        });
        // The menu listener only plays the click sound.
        rootView.findViewById(R.id.ivMenu).setOnClickListener(new MenuClickListener());
        wordImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateWordImage(LetterMain.this);
            }
        });
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the first entry showWord sets this label to 返回, which leaves the screen; on
                // every other entry it is 上一个, which steps back one index.
                if (prevButton.getText().toString().equals("返回")) {
                    activity.navController.navigate(R.id.id_letterwords, null, null);
                } else if (prevButton.getText().toString().equals("上一个")) {
                    showWord(wordIndex - 1);
                }
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label chooses the action. 继续, set by showWord, switches from the study view
                // to the spelling and recording panel. 下一个 shows the following entry. 返回, used on
                // the last entry, leaves the screen.
                if (nextButton.getText().toString().equals("继续")) {
                    // Both videos and wordPlayer are stopped, and any recording left from before
                    // is dropped, before the video container is hidden.
                    brushVideoView.pause();
                    wordVideoView.pause();
                    if (wordPlayer != null) {
                        if (wordPlayer.isPlaying()) wordPlayer.stop();
                        wordPlayer.reset();
                    }
                    if (recordTimer != null) {
                        recordTimer.cancel();
                        recordTimer = null;
                    }
                    if (speechEvaluator != null) {
                        speechEvaluator.release();
                        speechEvaluator = null;
                    }

                    wordVideoContainer.setVisibility(View.GONE);
                    spellLayout.setVisibility(View.VISIBLE);
                    if (wordIndex == wordList.size() - 1) {
                        nextButton.setText("返回");
                    } else {
                        nextButton.setText("下一个");
                    }

                    // 录音相关组件重置
                    recordSeconds = currentWord.word.length() / 12 + 2;
                    String msg = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", recordSeconds);
                    recordText.setText(msg);
                    scoreText.setText("");
                    commentText.setText("");
                    recordButton.setImageResource(R.drawable.ic_record);
                    // recordState 0 lets RecordClickListener start a new recording.
                    recordState = 0;
                    // 试听录音按钮激活
                    String path = MainApp.filesDir +"/book"+ MainApp.currentBook.bookId + "/audio/"
                            + MainApp.settings.userId + "_" + currentWord.id + ".wav";
                    File file = new File(path);
                    if (file.exists() && file.isFile() && file.length() > 0) {
                        playRecordButton.setImageLevel(1);
                    } else playRecordButton.setImageLevel(0);
                    playRecordButton.setTag(path);
                    playRecordLayout.setOnClickListener(new LetterPlayRecordClickListener(LetterMain.this, path));
                    // 录音按钮事件绑定
                    recordLayout.setOnClickListener(new RecordClickListener());
                    // wordPlayer's completion listener is replaced for each entry and is given
                    // this entry's prompt text.
                    wordPlayer.setOnCompletionListener(new LetterPlaybackCompletionListener(LetterMain.this, msg));
                } else if (nextButton.getText().toString().equals("返回")) {
                    activity.navController.navigate(R.id.id_letterwords, null, null);
                } else if (nextButton.getText().toString().equals("下一个")) {
                    showWord(wordIndex + 1);
                }
            }
        });

        // 显示当前index的单词或内容
        showWord(GlobalState.selectedIndex);
    }

    /**
     * Inflates the layout without attaching it to the container; onViewCreated looks views up
     * through rootView, not through its view parameter.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tag = "LetterMain";
        return inflater.inflate(R.layout.fragment_lettermain, container, false);
    }

    /**
     * 显示index指定的单词或内容
     *
     * @param index 单词的序号
     */
    public final void showWord(int index) {
        // 检查防溢出、是否可以切换
        if (index < 0 || index > wordList.size() - 1) return;
        // The previous entry's highlighting, word audio, recording and video sound are stopped
        // before the new entry loads, so none of them carry over into it.
        if (highlightTimer != null) highlightTimer.cancel();
        if (audioPlayer != null) {
            if (audioPlayer.isPlaying()) audioPlayer.stop();
        }
        if (recordTimer != null) {
            recordTimer.cancel();
            recordTimer = null;
        }
        if (speechEvaluator != null) {
            speechEvaluator.release();
            speechEvaluator = null;
        }
        if (wordPlayer != null) {
            if (wordPlayer.isPlaying()) wordPlayer.stop();
        }
        // The study view is shown and the spelling panel hidden again; the label logic at the end
        // of this method depends on that.
        wordVideoContainer.setVisibility(View.VISIBLE);
        spellLayout.setVisibility(View.GONE);

        // 初始化当前Word单词的数据
        wordIndex = index;
        currentWord = wordList.get(index);
        // canPlay is reset so audio clicks work even if a spelling from the previous entry was cut
        // off before its callback could set it back.
        canPlay = true;

        SharedPreferences sp = this.activity.getApplicationContext().getSharedPreferences("YSGZYYDCTFiles", Context.MODE_PRIVATE);
        soundEnabled = sp.getBoolean("AbdcLetterSound", true);
        animateEnabled = sp.getBoolean("AbdcWordAnimate", true);
        // 显示题干
        int number = wordList.size();
        // With index 0 of a 26-entry list, the title reads 爱背单词（第1/26个）.
        String description = String.format(Locale.CHINESE, "爱背单词（第%d/%d个）", index + 1, number);
        titleText.setText(description);

        // 加载图片或笔画
        if (currentWord.type == 0 && currentWord.word.length() == 1) {  // 笔顺
            // A stroke-order video is used only for entries of type 0 whose word is a single
            // character; every other entry shows the picture.
            brushVideoView.setVisibility(View.VISIBLE);
            wordImage.setVisibility(View.GONE);
            // brushVideoView播放结束事件
            brushVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (!destroyed) playVideoButton.setVisibility(View.VISIBLE);
                }
            });
            // 视频准备好后停在首帧
            brushVideoView.setMyPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.setLooping(false);
                    mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                    brushVideoView.start();
                    brushVideoView.requestFocus();
                    brushVideoView.pause();
                }
            });
            // brushVideoView播放错误事件，删除本地文件
            brushVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                // On a playback error the file at videoPath is deleted if it is a file, so a
                // broken cached copy is not chosen first the next time. Returning false reports
                // the error as not handled by this listener.
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    File temp = new File(brushVideoView.videoPath);
                    if (temp.isFile() && temp.exists()) temp.delete();
                    mp.reset();
                    return false;
                }
            });
            // 视频路径优先本地文件
            String path = MainApp.videoCacheDir + MainApp.currentBook.bookId + "_" + currentWord.videoFile;
            // A non-empty local copy named bookId_videoFile in videoCacheDir is used first.
            // Otherwise, when both the URL and the file name exist, the URL with &filename
            // appended goes through the proxy server. The play button is shown only when one of
            // these paths is set.
            File file = new File(path);
            if (file.exists() && file.isFile() && file.length() > 0) {
                playVideoButton.setVisibility(View.VISIBLE);
                brushVideoView.setVideoPath(path);
            } else {
                String videoUrl = currentWord.videoUrl;
                String filename = currentWord.videoFile;
                if (!TextUtils.isEmpty(videoUrl) && !TextUtils.isEmpty(filename)) {
                    path = MainApp.getProxyServer().getProxyUrl(videoUrl + "&filename=" + filename);
                    playVideoButton.setVisibility(View.VISIBLE);
                    brushVideoView.setVideoPath(path);
                }
            }
            playVideoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    brushVideoView.start();
                    playVideoButton.setVisibility(View.GONE);
                }
            });
        } else {                                                    // 图片
            // The picture is decoded on the calling thread when a non-empty file exists in
            // imageDir. Otherwise ImageLoadTask, run on RequestTask.executor, is given both
            // imageUrl and the local path.
            brushVideoView.setVisibility(View.GONE);
            wordImage.setVisibility(View.VISIBLE);
            playVideoButton.setVisibility(View.GONE);
            String path = imageDir + currentWord.imageFile; // 尝试本地优先
            File imageFile = new File(path);
            if (imageFile.exists() && imageFile.isFile() && imageFile.length() > 0) {
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                wordImage.setImageBitmap(bitmap);
            } else {
                new ImageLoadTask(new ImageLoadTask.ImageLoadCallback() {
                    @Override
                    public void onLoaded(Bitmap bitmap) {
                        wordImage.setImageBitmap(bitmap);
                    }
                }, true).executeOnExecutor(RequestTask.executor, currentWord.imageUrl, path);
            }
        }
        // 单词视频
        if (!TextUtils.isEmpty(currentWord.wordVideo)) {
            // The word video follows the same order as the stroke video, local cache first and
            // then the proxy, but is keyed by wordVideo and wordVideoUrl; an entry without
            // wordVideo hides the whole container.
            wordVideoContainer.setVisibility(View.VISIBLE);
            wordVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Completion can arrive after the fragment is destroyed, and the play button
                    // is then left alone.
                    if (destroyed) return;
                    playVideoButton2.setVisibility(View.VISIBLE);
                }
            });
            wordVideoView.setMyPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.setLooping(false);
                    mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                    wordVideoView.start();
                    wordVideoView.requestFocus();
                    wordVideoView.pause();
                }
            });
            wordVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    File temp = new File(wordVideoView.videoPath);
                    if (temp.isFile() && temp.exists()) temp.delete();
                    mp.reset();
                    return false;
                }
            });
            String path = MainApp.videoCacheDir + MainApp.currentBook.bookId + "_" + currentWord.wordVideo;
            File file = new File(path);
            if (file.exists() && file.isFile() && file.length() > 0) {
                playVideoButton2.setVisibility(View.VISIBLE);
                wordVideoView.setVideoPath(path);
            } else {
                String videoUrl = currentWord.wordVideoUrl;
                String filename = currentWord.wordVideo;
                if (!TextUtils.isEmpty(videoUrl) && !TextUtils.isEmpty(filename)) {
                    path = MainApp.getProxyServer().getProxyUrl(videoUrl + "&filename=" + filename);
                    playVideoButton2.setVisibility(View.VISIBLE);
                    wordVideoView.setVideoPath(path);
                }
            }
            playVideoButton2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playVideoButton2.setVisibility(View.GONE);
                    wordVideoView.start();
                }
            });
        } else {
            wordVideoContainer.setVisibility(View.GONE);
        }

        // 显示单词释义
        englishText.setText(currentWord.word);
        // Each | in the Chinese meaning becomes a line break before the HTML is rendered, so
        // "苹果|一个苹果" shows on two lines.
        chineseText.setText(Html.fromHtml(currentWord.chinese.replace("|", "<br>")));
        phoneticText.setText(currentWord.phonetic);

        // 两个音频按钮共用一个点击监听
        AudioClickListener listener = new AudioClickListener();
        // 按钮0
        if (!TextUtils.isEmpty(currentWord.audioFile0)) {
            // A button that has a file name is enabled at level 1. Its tag holds the local path
            // only when a non-empty file exists there, and a null tag makes AudioClickListener
            // return before anything plays. A button with no file name is disabled at level 0.
            audioButton0.setImageLevel(1);
            audioButton0.setOnClickListener(listener);
            audioButton0.setEnabled(true);
            String path = audioDir + currentWord.audioFile0; // 尝试本地优先
            File file = new File(path);
            if (file.exists() && file.isFile() && file.length() > 0) {
                audioButton0.setTag(path);
            } else {
                audioButton0.setTag(null);
            }
        } else {
            audioButton0.setImageLevel(0);
            audioButton0.setEnabled(false);
        }
        // 按钮1
        if (!TextUtils.isEmpty(currentWord.audioFile1)) {
            audioButton1.setImageLevel(1);
            audioButton1.setOnClickListener(listener);
            audioButton1.setEnabled(true);
            String path = audioDir + currentWord.audioFile1; // 尝试本地优先
            File file = new File(path);
            if (file.exists() && file.isFile() && file.length() > 0) {
                audioButton1.setTag(path);
            } else {
                audioButton1.setTag(null);
            }
        } else {
            audioButton1.setImageLevel(0);
            audioButton1.setEnabled(false);
        }
        // 优先0，再1
        if (audioButton0.isEnabled()) listener.onClick(audioButton0);
        else if (audioButton1.isEnabled()) listener.onClick(audioButton1);

        // 更新按钮文本
        if (wordIndex == 0) {
            prevButton.setText("返回");
        } else {
            prevButton.setText("上一个");
        }
        // spellLayout was hidden at the top of this method, so the label becomes 继续 here; the
        // other branch follows the same last-entry rule as the next button.
        if (spellLayout.getVisibility() == View.GONE) {
            nextButton.setText("继续");
        } else {
            if (wordIndex == wordList.size() - 1) {
                nextButton.setText("返回");
            } else {
                nextButton.setText("下一个");
            }
        }
    }

    /**
     * Turns the picture once around its vertical axis, from 0 to 360 degrees in 2 seconds, only
     * when the animate setting is on; the large camera distance keeps the 3D turn from looking
     * stretched.
     */
    public static void animateWordImage(LetterMain letterMain) {
        if (letterMain.animateEnabled) {
            letterMain.wordImage.setCameraDistance(60000f);
            ObjectAnimator wordImageAnimator = ObjectAnimator.ofFloat(letterMain.wordImage, "rotationY", 0f, 360f);
            wordImageAnimator.setDuration(2000);
            wordImageAnimator.start();
        }
    }

    /**
     * 单词音频按钮的点击事件
     */
    public class AudioClickListener implements View.OnClickListener {
        /**
         * Plays the word audio of the clicked button. When sound is on, Letter.data is loaded and
         * the shown text is longer than one character, it first spells the word: letter clips are
         * joined into a temp file, the highlight timer moves through the letters, and the word
         * file plays from the callback. Otherwise the word file plays at once.
         */
        @Override
        public void onClick(final View v) {
            if (audioPlayer == null) return;
            // canPlay stays false from the start of a spelling until its callback runs, and clicks
            // are ignored in that time.
            if (!canPlay) return;

            // A click during playback stops it and puts the playing button back to its idle icon
            // before currentAudioId switches to the clicked button.
            if (audioPlayer.isPlaying()) {
                audioPlayer.stop();
                final View button = rootView.findViewById(currentAudioId);
                if (button instanceof ImageView) {
                    ImageView iv = (ImageView) button;
                    iv.setImageLevel(1);
                }
            }
            currentAudioId = v.getId();
            // 读取文件路径
            final String path = (String) v.getTag();
            // A null tag means showWord found no local file for this button, so nothing plays.
            if (path == null || path.length() < 3) return;
            if (v.getId() == R.id.ivAudio1 || v.getId() == R.id.ivAudio0) {
                animateWordImage(LetterMain.this);
                if (soundEnabled && audioData != null && englishText.getText().toString().length() > 1) {
                    final int type;
                    // Button 1 uses clip set type 0 with 1100 ms per letter; button 0 uses type 1
                    // with 700 ms per letter.
                    if (v.getId() == R.id.ivAudio1) type = 0;
                    else type = 1;

                    canPlay = false;
                    final int delay = type == 0 ? 1100 : 700;
                    String text = englishText.getText().toString();
                    PlaybackCallback callback = new PlaybackCallback() {
                        @Override
                        public void onPlaybackFinished() {
                            pendingCallback = null;
                            canPlay = true;
                            // 外部音频播放
                            if (audioPlayer != null) {
                                try {
                                    audioPlayer.reset();
                                    audioPlayer.setDataSource(path);
                                    audioPlayer.prepare();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    return;
                                }
                                audioPlayer.start();
                            }
                        }
                    };
                    // The timer runs one interval per displayed character plus 100 ms; "CAT" on
                    // button 0 gives 700 * 3 + 100 = 2200 ms, with a tick every 700 ms.
                    highlightTimer = new HighlightCountDownTimer(delay * text.length() + 100, delay);
                    pendingCallback = callback;

                    // Clips are copied one after another into a fixed 320000-byte buffer; index
                    // ends at the number of bytes used.
                    int size = 320000;
                    // Every character that is not an ASCII letter is removed and the rest is
                    // uppercased, so "ice-cream" is spelled as ICECREAM, and each character minus
                    // 65 gives 0 to 25.
                    text = text.replaceAll("[^a-zA-Z]", "").toUpperCase();
                    byte[] temp = new byte[size];
                    int index = 0;
                    char[] characters = text.toCharArray();

                    highlightTimer.start();
                    // 按字母从缓存中拼接发音数据
                    for (int i = 0; i < characters.length; i++) {
                        // offsets is read in rows of 26, where a clip runs from one entry to the
                        // next. The last letter uses the row after the type's own row. For "AB" on
                        // button 0 (type 1), A uses offsets[52] to offsets[53], and B, as the last
                        // letter, uses offsets[79] to offsets[80].
                        int innerIndex = type * 2;
                        if (i == characters.length - 1) innerIndex++;
                        int start = LetterSounds.offsets[innerIndex * 26 + characters[i] - 65];
                        int end = LetterSounds.offsets[innerIndex * 26 + characters[i] - 65 + 1];
                        System.arraycopy(audioData, start, temp, index, end - start);
                        index += end - start;
                    }
                    // Only the first index bytes are written to TempLetter under filesDir, and
                    // PlayFileTask is posted on the current thread's looper with the callback. On
                    // a write error the callback runs at once, so the word file still plays and
                    // canPlay becomes true again.
                    try {
                        File file = new File(MainApp.filesDir + "/TempLetter");
                        file.deleteOnExit();
                        FileOutputStream fos = new FileOutputStream(file);
                        fos.write(temp, 0, index);
                        fos.close();
                        Handler handler = new Handler();
                        handler.post(new PlayFileTask(LetterMain.this, file, callback));
                    } catch (IOException e) {
                        e.printStackTrace();
                        callback.onPlaybackFinished();
                    }
                } else {
                    // Without spelling, pendingCallback is cleared so that the completion of this
                    // playback does not start an older word path.
                    pendingCallback = null;
                    canPlay = true;
                    // 外部音频播放
                    if (audioPlayer != null) {
                        try {
                            audioPlayer.reset();
                            audioPlayer.setDataSource(path);
                            audioPlayer.prepare();
                        } catch (IOException e) {
                            e.printStackTrace();
                            return;
                        }
                        audioPlayer.start();
                    }
                }
            }
        }
    }

    public class MenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            activity.playClickSound();

        }
    }

    // 播放单词音时字母的高亮计时
    public HighlightCountDownTimer highlightTimer;

    /**
     * Each tick rebuilds englishText with the character at highlightIndex in green at 1.2 times
     * the size, then moves the index on; onFinish sets the plain text back. A new timer is made
     * for each spelling, so the index starts at 0 each time.
     */
    public class HighlightCountDownTimer extends CountDownTimer {

        public int highlightIndex = 0;

        public HighlightCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // toString drops the spans of the previous tick, so only one character is highlighted
            // at a time.
            String text = englishText.getText().toString();
            SpannableString Word = new SpannableString(text);
            for (int i = 0; i < text.length(); i++) {
                if (i == highlightIndex) {
                    ForegroundColorSpan brownSpan = new ForegroundColorSpan(Color.GREEN);
                    Word.setSpan(brownSpan, i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    RelativeSizeSpan sizeSpan = new RelativeSizeSpan(1.2f);
                    Word.setSpan(sizeSpan, i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            englishText.setText(Word);
            highlightIndex++;
        }

        @Override
        public void onFinish() {
            if (destroyed) return;
            String text = englishText.getText().toString();
            englishText.setText(text);
        }
    }

    /**
     * Runs once the spelled letters have finished; it is stored in pendingCallback so that
     * audioPlayer's completion listener can find it.
     */
    public interface PlaybackCallback {
        void onPlaybackFinished();
    }

    public PlaybackCallback pendingCallback;

    // 录音倒计时
    public RecordCountDownTimer recordTimer;

    /**
     * Counts down the recording time in one-second ticks and stops the evaluator at the end.
     * totalSeconds is millisInFuture in whole seconds, so 3000 ms gives 3, and ticks that report
     * more than that are ignored.
     */
    public class RecordCountDownTimer extends CountDownTimer {
        public final int totalSeconds;

        public RecordCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            totalSeconds = (int) (millisInFuture / 1000L);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (activity.isFinishing() || destroyed) return;
            if (speechEvaluator == null) return;
            // The prompt changes only while recordState is 1; with 2500 ms left it shows 2秒后结束.
            if (recordState == 1) {
                int second = (int) (millisUntilFinished / 1000L);
                if (second < 0) return;
                if (second > totalSeconds) return;
                String msg = String.format(Locale.CHINESE, "%d秒后结束", second);
                recordText.setText(msg);
            }
        }

        @Override
        public void onFinish() {
            // An IllegalStateException from stop is printed and ignored, and speechEvaluator is
            // set to null either way, so the switching code does not release it again.
            if (activity.isFinishing() || destroyed) return;
            if (speechEvaluator != null) {
                try {
                    speechEvaluator.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                speechEvaluator = null;
            }
        }
    }

    /**
     * recordState acts as a guard: 0 is idle, and a click sets it to 1 before the microphone
     * permission request, so further taps during the request or the recording are ignored.
     */
    public class RecordClickListener implements View.OnClickListener {
        public final LetterMain letterMain = LetterMain.this;
        @Override
        public void onClick(View v) {
            if (recordState != 0) return;
            recordState = 1;
            // Request code 9 here must match the case in PermissionResultListener.onResult.
            activity.requestPermissionsWithRationale(9, new PermissionResultListener(),
                    "android.permission.RECORD_AUDIO");
        }

        /**
         * Handles only request code 9. When permission is granted, the icons switch to the
         * recording look, the evaluator records to the book audio folder under userId_wordId, a
         * timer of recordSeconds seconds starts, and then begin is called. When it is denied,
         * recordState returns to 0 and a toast explains why.
         */
        public class PermissionResultListener implements BaseActivity.PermissionCallback {
            @Override
            public void onResult(int requestCode, int[] grantResults) {
                switch (requestCode) {
                    case 9: {
                        // If request is cancelled, the result arrays are empty.
                        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            // 外观
                            playRecordButton.setImageLevel(0);
                            recordButton.setImageResource(R.drawable.ic_record_u);
                            // 识别录音
                            String name = MainApp.settings.userId + "_" + currentWord.id;
                            String path = MainApp.filesDir 
                                    + "/book" + MainApp.currentBook.bookId 
                                    + "/audio/" + name;
                            // Keeps the evaluator this fragment already holds; otherwise it takes
                            // the shared instance.
                            if (speechEvaluator == null) {
                                speechEvaluator = RecordCallbacks.Holder.INSTANCE;
                            }
                            speechEvaluator.startRecording(path, new RecordConvertTask(RecordClickListener.this, path, name));
                            recordTimer = new RecordCountDownTimer(recordSeconds * 1000, 1000);
                            recordTimer.start();

                            speechEvaluator.begin(null);
                        } else {
                            recordState = 0;
                            Toast.makeText(activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Carries the id of the entry that was recorded, so a score that arrives after the user has
     * moved to another entry, or after the fragment is gone, is dropped. When autoStopRecording is
     * set, it also restores the prompt, the record icon and the play-record icon for another try.
     */
    public class ScoreResultListener implements PcmEncodeTask.ScoreListener {
        public final int wordId;

        public ScoreResultListener(int wordId) {
            this.wordId = wordId;
        }

        @Override
        public void onScore(int code, String score, int stars, String comment) {
            if (activity.isFinishing() || destroyed) return;
            if (wordId != currentWord.id) return;
            String text = String.format(Locale.CHINESE, "得分：%s", score);
            scoreText.setText(text);
            commentText.setText(comment);
            scored = true;
            if (autoStopRecording) {
                text = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", recordSeconds);
                recordText.setText(text);
                recordButton.setImageResource(R.drawable.ic_record);
                resetAudioIcon(playRecordButton);
            }
        }
    }

    public boolean scored;
    public boolean autoStopRecording;
    /**
     * Computed when the recording panel opens, and used both in the prompt text and as the length
     * of RecordCountDownTimer.
     */
    public int recordSeconds;
    /**
     * 0 means idle and 1 means a recording was requested; here it goes back to 0 when the
     * recording panel opens or permission is denied.
     */
    public int recordState;
    /**
     * Created in onViewCreated; it is stopped on each entry switch, and reset and given a new
     * completion listener when the recording panel opens.
     */
    public MediaPlayer wordPlayer;
}
