/*
 * Shows one word of the current unit for pronunciation practice: its spelling, meaning and
 * phonetic, two reference recordings, and the user's own recording and score. Reference audio and
 * the user's recording share one MediaPlayer, and recording runs through RecordCallbacks with a
 * countdown timer. The int field playState gates both, so only one can run at a time. Scores
 * arrive through ScoreCallback, which stores the best read score on the word and recomputes the
 * unit totals in updateScoreAndStars. onViewCreated must run first because it binds every view
 * field and listener; onDestroyView releases the player, recorder and timer.
 */
package com.quaderel.gzyydct.columns.word;

import static android.view.View.GONE;
import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.userdata.BookInfo;
import com.quaderel.gzyydct.utilitis.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

import app.common.util.ui.ScreenUtils;
import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.base.RequestTask;
import app.ui.dialog.record.PcmEncodeTask;
import app.ui.dialog.record.RecordCallbacks;
import app.ui.dialog.model.BookDetail;
import app.word.playback.WordReadRecordDoneListener;
import app.word.playback.WordSettingsDialog;

public class WordRead extends BaseFragment
{
    public TextView wordText;
    public ImageView audio0Button;
    public ImageView audio1Button;
    public Button prevButton;
    public Button nextButton;
    public LinearLayout shieldLayout;
    public LinearLayout scoreLayout;
    public TextView recordHintText;
    public ImageView playRecordButton;
    public ImageView recordButton;
    public TextView scoreText;
    public TextView commentText;
    public ImageView shield1;
    public ImageView shield2;
    public ImageView shield3;
    public ImageView shield4;
    public ImageView shield5;
    public LinearLayout historyScoreLayout;
    public TextView historyScoreText;
    public ImageView star1;
    public ImageView star2;
    public ImageView star3;
    public MediaPlayer player;
    public int lastPlayViewId;
    /**
     * Each click handler proceeds only while this is 0, so recording and playback never overlap.
     * It goes back to 0 when playback completes or fails to prepare, and when the record
     * permission is denied.
     */
    public int playState;  //0==none,1=record,3=play;
    public RecordCallbacks recordCallbacks;
    public RecordCountdown countdownTimer;
    /**
     * Length of the recording in seconds, set in onViewCreated as word length / 12 + 2; it feeds
     * both the countdown and the hint text.
     */
    public int recordSeconds;
    /**
     * Set true when playback completes or fails; once true, an arriving score also restores the
     * idle record hint and icons.
     */
    public boolean autoEndPending;
    /**
     * Set once any score has arrived; the completion listener restores the record hint only when
     * this is true.
     */
    public boolean scored;
    public BookDetail currentWord;
    /**
     * Tag returned by the add/remove word-book request; onResponse ignores cmd 72 responses that
     * carry a different tag.
     */
    public String pendingAddRequestTag;
    /**
     * Bound when the fragment is constructed, from MainApp.currentBook, so the unit, its word list
     * and StudyingIndex are the same objects that other screens read and change when they navigate
     * here.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;
    public final ArrayList<BookDetail> wordList = unitInfo.m_wordlist;
    
    
    /**
     * Receives the result of scoring a recording, with the score given as a decimal string and
     * scoreLevel as the number of shields to fill.
     */
    public class ScoreCallback implements PcmEncodeTask.ScoreListener
    {
        @Override
        public void onScore(int errCode, String score, int scoreLevel, String comment)
        {
            // Views may already be gone when the callback arrives late, so nothing is touched once
            // the host is finishing or the view is destroyed.
            if (activity.isFinishing() || destroyed) return;
            if (errCode == 0)
            {
                // Only a better result is kept: score "7.5" becomes 75, and replaces a stored
                // score1 of 70; "6.8" (68) would leave it unchanged.
                if (Double.parseDouble(score) * 10 > currentWord.score1)
                {
                    currentWord.score1 = (int)(Double.parseDouble(score) * 10);
                    currentWord.star1 = scoreLevel;
                    // Units with a negative _id, such as the word book (-100), skip the upload.
                    // Others send the question count, word id, lesson count + 2 and all four part
                    // scores.
                    if (unitInfo._id >= 0)
                        new RequestTask(activity).request(String.valueOf(111),
                                String.valueOf(unitInfo.m_questionCount), String.valueOf(currentWord.wordId),
                                String.valueOf((currentWord.lessons == null ? 0 : currentWord.lessons.size()) + 2), String.valueOf(currentWord.score1),
                                String.valueOf(currentWord.score2), String.valueOf(currentWord.score3),
                                String.valueOf(currentWord.score4));
                    // Recompute the unit totals and stars now that score1 and star1 have changed.
                    updateScoreAndStars();
                }
                // score1 is stored in tenths, so 75 is shown as "7.5"; this shows the best score,
                // not the one just received.
                String dbText = new DecimalFormat("0.0").format(currentWord.score1 / (float)10);
                String hsText = String.format(Locale.CHINESE, "本人最高得分：%s", dbText);
                historyScoreText.setText(hsText);
                historyScoreLayout.setVisibility(VISIBLE);
                
                // scoreLevel fills that many of the five shields in order: a level of 3 gives
                // shields 1 to 3 the _d image and shields 4 and 5 the _u image.
                if (scoreLevel >= 1) shield1.setImageResource(R.drawable.ic_shield_full_d);
                else shield1.setImageResource(R.drawable.ic_shield_full_u);
                if (scoreLevel >= 2) shield2.setImageResource(R.drawable.ic_shield_full_d);
                else shield2.setImageResource(R.drawable.ic_shield_full_u);
                if (scoreLevel >= 3) shield3.setImageResource(R.drawable.ic_shield_full_d);
                else shield3.setImageResource(R.drawable.ic_shield_full_u);
                if (scoreLevel >= 4) shield4.setImageResource(R.drawable.ic_shield_full_d);
                else shield4.setImageResource(R.drawable.ic_shield_full_u);
                if (scoreLevel >= 5) shield5.setImageResource(R.drawable.ic_shield_full_d);
                else shield5.setImageResource(R.drawable.ic_shield_full_u);
                
                shieldLayout.setVisibility(VISIBLE);
            }
            else shieldLayout.setVisibility(INVISIBLE);
            
            // The score panel is shown even on error, with whatever score string and comment came
            // back, while the shields stay hidden.
            scoreLayout.setVisibility(VISIBLE);
            // The parameter is reused for the display text.
            score = String.format(Locale.CHINESE, "得分：%s", score);
            scoreText.setText(score);
            commentText.setText(comment);
            scored = true;
            // If playback has already ended or failed, the idle record prompt and icons are
            // restored here, because the recording flow itself does not restore them.
            if (autoEndPending)
            {
                String autoEndSec = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", recordSeconds);
                recordHintText.setText(autoEndSec);
                recordButton.setImageResource(R.drawable.ic_record);
                resetAudioIcon(playRecordButton);
            }
        }
    }

    // 录音
    public class RecordClickListener implements OnClickListener
    {
        public final WordRead wordRead = WordRead.this;
        public class PermissionResult implements BaseActivity.PermissionCallback
        {
            
            @Override
            public void onResult(int requestCode, int[] grantResults)
            {
                // 9 is the request code passed in onClick below; results for other codes are
                // ignored.
                if (requestCode == 9)
                {
                    if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    {
                        // Resets the playback icon level and switches the record button image
                        // before recording starts.
                        playRecordButton.setImageLevel(0);
                        recordButton.setImageResource(R.drawable.ic_record_u);
                        // The recording is named userId_wordId under the book's audio folder;
                        // onViewCreated builds the playback path from the same parts with ".wav"
                        // appended.
                        String recordName = MainApp.settings.userId + "_" + currentWord.wordId;
                        String recordPath = ScreenUtils.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"),
                                MainApp.currentBook.bookId, "/audio/", recordName);
                        
                        // The field is cleared after each countdown finishes and in onDestroyView,
                        // so every recording fetches the shared holder instance again.
                        if (recordCallbacks == null) recordCallbacks = RecordCallbacks.Holder.INSTANCE;
                        recordCallbacks.startRecording(recordPath, new WordReadRecordDoneListener(RecordClickListener.this, recordPath, recordName));
                        // The countdown runs for recordSeconds seconds with one-second ticks; it
                        // is started before begin so the hint updates from the first second.
                        countdownTimer = new RecordCountdown(recordSeconds * 1000, 1000);
                        countdownTimer.start();
                        recordCallbacks.begin(null);
                    }
                    else {
                        // Denial frees the gate so the user can tap record again later.
                        playState = 0;
                        Toast.makeText(activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
        
        @Override
        public void onClick(View v)
        {
            // Claims the gate before asking for permission, so taps made while the permission
            // prompt is open are ignored.
            if (playState != 0) return;
            playState = 1;
            activity.requestPermissionsWithRationale(9, new PermissionResult(), Manifest.permission.RECORD_AUDIO);
        }
    }
    
    // 倒数读数
    public class RecordCountdown extends CountDownTimer
    {
        /**
         * Whole-second length of the countdown, e.g. 4000 ms gives 4; ticks outside
         * 0..totalSeconds are not shown.
         */
        public final int totalSeconds;
        
        public RecordCountdown(long millisInFuture, long countDownInterval)
        {
            super(millisInFuture, countDownInterval);
            totalSeconds = (int)(millisInFuture / 1000);
        }
        
        @Override
        public void onTick(long millisUntilFinished)
        {
            // Ticks are ignored once the recorder is cleared or the gate has moved away from
            // recording.
            if (activity.isFinishing() || destroyed || recordCallbacks == null || playState != 1) return;
            
            // Integer division floors the remaining time, so 3500 ms shows as "3秒后结束".
            int leftSecond = (int)(millisUntilFinished / 1000);
            if ((leftSecond >= 0) && (leftSecond <= totalSeconds))
            {
                String eachSecond = String.format(Locale.CHINESE, "%d秒后结束", leftSecond);
                recordHintText.setText(eachSecond);
            }
        }
        
        @Override
        public void onFinish()
        {
            // Stopping the recorder is what ends the recording; the score presumably follows
            // through the listener given to startRecording.
            if (activity.isFinishing() || destroyed || recordCallbacks == null) return;
            // stop can throw IllegalStateException when the recorder is not in a stoppable state;
            // it is caught so the field is still cleared and onDestroyView will not release it
            // again.
            try { recordCallbacks.stop(); } catch (IllegalStateException e) { e.printStackTrace(); }
            recordCallbacks = null;
        }
    }
    
    public class AudioClickListener implements OnClickListener
    {
        
        @Override
        public void onClick(View v)
        {
            // Ignored while recording or while another clip plays.
            if (playState != 0) return;
            
            // The tag is the absolute audio path set in onViewCreated. Views without a tag, or a
            // player already released in onDestroyView, do nothing.
            String filename = (String) v.getTag();
            if (filename == null || player == null) return;
            
            // The gate is taken before preparing, so a second tap during a slow synchronous
            // prepare is ignored.
            playState = 3;
            if (player.isPlaying()) player.stop();
            
            try
            {
                // reset returns the player to idle, which is required before setDataSource can
                // take a new file; prepare blocks until the file is ready.
                player.reset();
                player.setDataSource(filename);
                player.prepare();
            }
            catch (IOException e)
            {
                // If preparing fails, for example when no recording exists yet, the icon of the
                // previously played view is restored. The gate is freed and the idle record prompt
                // is shown.
                recordButton.setImageResource(R.drawable.ic_record);
                if (lastPlayViewId == R.id.ivAudio0) resetAudioIcon(audio0Button);
                else if (lastPlayViewId == R.id.ivAudio1) resetAudioIcon(audio1Button);
                else if ((lastPlayViewId == R.id.ivPlayrecord) || (lastPlayViewId == R.id.rlPlayRecord) || (lastPlayViewId == R.id.tvPlayrecordText))
                    resetAudioIcon(playRecordButton);
                playState = 0;
                autoEndPending = true;
                String autoEndSec = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", recordSeconds);
                recordHintText.setText(autoEndSec);
                return;
            }
            
            // Right after prepare the player is not playing, so this branch normally runs. It
            // records the view that started playback, for the completion listener.
            if (!player.isPlaying())
            {
                lastPlayViewId = v.getId();
                if (lastPlayViewId == R.id.ivAudio0)
                {
                    // The active button goes to level 0 and the other two are reset, so only one
                    // shows the playing state.
                    audio0Button.setImageLevel(0);
                    resetAudioIcon(audio1Button);
                    resetAudioIcon(playRecordButton);
                }
                else if (lastPlayViewId == R.id.ivAudio1)
                {
                    audio1Button.setImageLevel(0);
                    resetAudioIcon(audio0Button);
                    resetAudioIcon(playRecordButton);
                }
                else if ((lastPlayViewId == R.id.ivPlayrecord) || (lastPlayViewId == R.id.rlPlayRecord) || (lastPlayViewId == R.id.tvPlayrecordText))
                {
                    playRecordButton.setImageLevel(0);
                    resetAudioIcon(audio1Button);
                    resetAudioIcon(audio0Button);
                }
                player.start();
            }
        }
    }
    
    public class NavClickListener implements OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // Buttons are told apart by view identity, since one listener serves both.
            if (v == prevButton)
            {
                activity.playClickSound();
                
                // StudyingIndex never drops below 0.
                if (unitInfo.StudyingIndex > 0) unitInfo.StudyingIndex--;
                // In word-by-word mode (settings.version 1) the screen steps word by word in place. Otherwise
                // "previous" returns to the word main screen.
                if (MainApp.settings.version != 1)
                    activity.navController.navigate(R.id.id_wordmain, null, null);
                else
                    activity.navController.navigate(R.id.id_wordread, null, null);
            }
            else if (v == nextButton)
            {
                activity.playClickSound();
                
                // The action follows the label set in onViewCreated: "继续" when settings.version is
                // not 1. Otherwise the label is "下一个", or "结束" on the last word; with wordcount 10
                // and index 9 the label is "结束".
                String enabledText = nextButton.getText().toString();
                switch (enabledText)
                {
                    case "继续":
                        activity.navController.navigate(R.id.id_wordwrite, null, null);
                        break;
                    case "下一个":
                        // Navigating to the same destination rebuilds the view for the next word;
                        // onViewCreated wraps an index past the list end back to 0.
                        unitInfo.StudyingIndex++;
                        activity.navController.navigate(R.id.id_wordread, null, null);
                        break;
                    case "结束":
                        // Normal units finish on the unit summary screen; the word book (-100)
                        // returns to the word book.
                        if (unitInfo._id != -100) activity.navController.navigate(R.id.id_wordfinish, null, null);
                        else activity.navController.navigate(R.id.id_wordbook, null, null);
                        break;
                }
            }
        }
    }
    
    public class MenuClickListener implements OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // No settings dialog is opened when the unit has no word list.
            if (wordList == null) return;
            activity.playClickSound();
            
            WordSettingsDialog dialog = new WordSettingsDialog(activity);
            dialog.show();
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        tag = "WordRead";
        return inflater.inflate(R.layout.fragment_wordread, container, false);
    }
    
    @SuppressLint("UseCompatLoadingForDrawables")
    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        
        AudioClickListener audioClick = new AudioClickListener();
        NavClickListener navClick = new NavClickListener();
        
        activity.setTitles(MainApp.currentBook.bookName, MainApp.currentBook.subtitle);
        
        // Wraps an out-of-range index to 0, e.g. after the list shrank or the index was advanced
        // past the last word.
        if (unitInfo.StudyingIndex >= wordList.size()) unitInfo.StudyingIndex = 0;
        
        // A new player for each view; onDestroyView stops and releases it.
        player = new MediaPlayer();
        
        // 控件定义
        rootView.findViewById(R.id.ivBack).setOnClickListener((__) ->
        {
            activity.playClickSound();
            activity.navController.navigate(R.id.id_wordmain, null, null);
        });
        rootView.findViewById(R.id.ivMenu).setOnClickListener(new MenuClickListener());
        TextView titleText = rootView.findViewById(R.id.tvTitle);
        wordText = rootView.findViewById(R.id.tvWorden);
        TextView chineseText = rootView.findViewById(R.id.tvWordcn);
        TextView phoneticText = rootView.findViewById(R.id.tvPhonetic);
        audio0Button = rootView.findViewById(R.id.ivAudio0);
        audio1Button = rootView.findViewById(R.id.ivAudio1);
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        shieldLayout = rootView.findViewById(R.id.llShield);
        scoreLayout = rootView.findViewById(R.id.llScore);
        RelativeLayout playLayout = rootView.findViewById(R.id.rlPlayRecord);
        RelativeLayout recordLayout = rootView.findViewById(R.id.rlRecord);
        TextView playRecordText = rootView.findViewById(R.id.tvPlayrecordText);
        recordHintText = rootView.findViewById(R.id.tvRecordText);
        playRecordButton = rootView.findViewById(R.id.ivPlayrecord);
        recordButton = rootView.findViewById(R.id.ivRecord);
        scoreText = rootView.findViewById(R.id.tvScore);
        commentText = rootView.findViewById(R.id.tvComment);
        shield1 = rootView.findViewById(R.id.ivShield1);
        shield2 = rootView.findViewById(R.id.ivShield2);
        shield3 = rootView.findViewById(R.id.ivShield3);
        shield4 = rootView.findViewById(R.id.ivShield4);
        shield5 = rootView.findViewById(R.id.ivShield5);
        historyScoreLayout = rootView.findViewById(R.id.llHisScore);
        historyScoreText = rootView.findViewById(R.id.tvHisScore);
        TextView wordFromText = rootView.findViewById(R.id.tvWordfrom);
        LinearLayout starLayout = rootView.findViewById(R.id.llStar);
        star1 = rootView.findViewById(R.id.ivStar1);
        star2 = rootView.findViewById(R.id.ivStar2);
        star3 = rootView.findViewById(R.id.ivStar3);
        
        // 基本信息设置
        currentWord = wordList.get(unitInfo.StudyingIndex);
        activity.setTitles(unitInfo.unitname, currentWord.word);
        String titleFormat = (unitInfo._id == -100) ? "单词本-读音（第%d/%d个）" : "读音（第%d/%d个）";
        // The title shows the 1-based position over the unit's wordcount: index 4 of 20 gives
        // "读音（第5/20个）".
        String titleStr = String.format(Locale.CHINESE, titleFormat, (unitInfo.StudyingIndex + 1), unitInfo.wordcount);
        titleText.setText(titleStr);
        // There is no previous word at index 0, so the button is hidden there.
        if (unitInfo.StudyingIndex == 0) prevButton.setVisibility(INVISIBLE);
        else prevButton.setVisibility(VISIBLE);
        String ndxBtnText = "继续";
        if (MainApp.settings.version == 1)
        {
            if (unitInfo.StudyingIndex == unitInfo.wordcount - 1) ndxBtnText = "结束"; else ndxBtnText = "下一个";
        }
        nextButton.setText(ndxBtnText);
        prevButton.setOnClickListener(navClick);
        nextButton.setOnClickListener(navClick);
        
        // 加入单词本按钮
        Button addWordBtn = rootView.findViewById(R.id.btAddword);
        Drawable btnIcon;
        // The word book (-100) offers removal and other units offer addition; both send the same
        // cmd 72 request.
        if (unitInfo._id == -100)
        {
            addWordBtn.setText("移出单词本");
            btnIcon = getResources().getDrawable(R.drawable.ic_remove_word);
        }
        else
        {
            addWordBtn.setText("加入单词本");
            btnIcon = getResources().getDrawable(R.drawable.ic_add_word);
        }
        // setCompoundDrawables draws nothing without bounds, so the icon is given an explicit 24dp
        // square.
        btnIcon.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
        addWordBtn.setCompoundDrawables(null, btnIcon, null, null);
        addWordBtn.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Only words with a positive id are sent, and the returned tag is kept so
                // onResponse can match the reply.
                if (currentWord.wordId > 0)
                    pendingAddRequestTag = new RequestTask(activity).request(String.valueOf(72), "0", String.valueOf(currentWord.wordId),
                            String.valueOf(unitInfo._id), String.valueOf(MainApp.currentBook.bookId));
            }
        });
        
        // 刷新页面
        wordText.setText(currentWord.word);
        // Meanings separated by "|" become HTML line breaks: "a|b" turns into "a<br>b".
        String cnText = currentWord.meaning.replace("|", "<br>");
        chineseText.setText(Html.fromHtml(cnText));
        phoneticText.setText(currentWord.phonetic);
        int strLen = currentWord.word.length();
        // One extra second per 12 characters over a base of 2: a 5-letter word gets 2 seconds, and
        // a 25-character phrase gets 4.
        recordSeconds = strLen / 12 + 2;
        String recSec = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", recordSeconds);
        recordHintText.setText(recSec);
        // The word book shows no stars or history. Other units show the best score only once star1
        // is above 0.
        if (unitInfo._id == -100)    //单词本
        {
            starLayout.setVisibility(GONE);
            historyScoreLayout.setVisibility(GONE);
            wordFromText.setVisibility(INVISIBLE);
        }
        else
        {
            starLayout.setVisibility(VISIBLE);
            wordFromText.setVisibility(GONE);
            if (currentWord.star1 > 0)
            {
                String dbText = new DecimalFormat("0.0").format(currentWord.score1 / (float)10);
                String hsText = String.format(Locale.CHINESE, "本人最高得分：%s", dbText);
                historyScoreText.setText(hsText);
                historyScoreLayout.setVisibility(VISIBLE);
            }
            else historyScoreLayout.setVisibility(GONE);
            
            updateScoreAndStars();
        }
        
        // The gate starts free on every new view.
        playState = 0;
        
        // The UK and US buttons are enabled only when their file exists as a non-empty regular
        // file; a disabled button gets no listener and no path tag.
        final String audioPath0 = MainApp.filesDir + "/book" + MainApp.currentBook.bookId + "/audio/" + currentWord.ukAudio;
        File audioFile = new File(audioPath0);
        if (audioFile.exists() && audioFile.isFile() && audioFile.length() > 0)
        {
            audio0Button.setTag(audioPath0);
            audio0Button.setImageLevel(1);
            audio0Button.setOnClickListener(audioClick);
            audio0Button.setEnabled(true);
        }
        else
        {
            audio0Button.setImageLevel(0);
            audio0Button.setEnabled(false);
        }
        
        final String audioPath1 = MainApp.filesDir + "/book" + MainApp.currentBook.bookId + "/audio/" + currentWord.usAudio;
        audioFile = new File(audioPath1);
        if (audioFile.exists() && audioFile.isFile() && audioFile.length() > 0)
        {
            audio1Button.setTag(audioPath1);
            audio1Button.setImageLevel(1);
            audio1Button.setOnClickListener(audioClick);
            audio1Button.setEnabled(true);
        }
        else
        {
            audio1Button.setImageLevel(0);
            audio1Button.setEnabled(false);
        }
        
        // 是否有录音文件？
        final String recordPath = ScreenUtils.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book").append(MainApp.currentBook.bookId).append("/audio/")
                .append(MainApp.settings.userId).append('_'), currentWord.wordId, ".wav");
        audioFile = new File(recordPath);
        // The icon level shows whether a recording already exists. The path is tagged on every
        // playback view regardless, and a missing file is handled by the IOException branch when
        // played.
        if (audioFile.exists() && audioFile.isFile() && audioFile.length() > 0) playRecordButton.setImageLevel(1);
        else playRecordButton.setImageLevel(0);
        playLayout.setTag(recordPath);
        playLayout.setOnClickListener(audioClick);
        playRecordText.setTag(recordPath);
        playRecordText.setOnClickListener(audioClick);
        playRecordButton.setOnClickListener(audioClick);
        playRecordButton.setTag(recordPath);
        recordLayout.setOnClickListener(new RecordClickListener());
        
        // On completion the player returns to idle and the gate is freed. The icon of the view
        // that started playback is restored, and the record hint only after a score has arrived.
        player.setOnCompletionListener((MediaPlayer mp) ->
        {
            if (destroyed || player == null) return;
            
            player.reset();
            playState = 0;
            recordButton.setImageResource(R.drawable.ic_record);
            // 更改按钮显示
            if (lastPlayViewId == R.id.ivAudio0) resetAudioIcon(audio0Button);
            else if (lastPlayViewId == R.id.ivAudio1) resetAudioIcon(audio1Button);
            else if ((lastPlayViewId == R.id.ivPlayrecord) || (lastPlayViewId == R.id.rlPlayRecord) || (lastPlayViewId == R.id.tvPlayrecordText))
                resetAudioIcon(playRecordButton);
            autoEndPending = true;
            if (scored) recordHintText.setText(recSec);
        });
        
        // Score and shield panels stay hidden until a score arrives for this word.
        shieldLayout.setVisibility(INVISIBLE);
        scoreLayout.setVisibility(INVISIBLE);
        
        // 总是听
        if (MainApp.settings.version == 1)
        {
            ImageView audioImage = null;
            if (audio0Button.isEnabled()) audioImage = audio0Button;
            else if (audio1Button.isEnabled()) audioImage = audio1Button;
            if (audioImage != null) audioClick.onClick(audioImage);
        }
    }
    
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        if (player != null)
        {
            // The player is stopped before release and then nulled, which makes late completion
            // events and audio clicks return early.
            if (player.isPlaying()) player.stop();
            player.release();
            player = null;
        }
        
        if (recordCallbacks != null)
        {
            // The recorder and countdown are torn down here too, so neither can touch views after
            // the view is destroyed.
            recordCallbacks.release();
            recordCallbacks = null;
        }
        
        if (countdownTimer != null)
        {
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }
    
    /** 更新分数和星标 */
    public void updateScoreAndStars()
    {
        // Totals and stars are only kept for regular units with a non-negative id.
        if (unitInfo._id < 0) return;   //不是一般单元
        
        double totalReadScore = 0, totalWriteScore = 0, totalUseScore = 0;
        int rightCount = 0;
        int rightTotal = 0;
        int wrongCount = 0;
        for (int i = 0; i < unitInfo.m_wordlist.size(); i++)
        {
            BookDetail word = unitInfo.m_wordlist.get(i);
            // A word counts as done when read and write scores are both above 2, and each use
            // score is absent (-1) or above 2.
            if (word.score1 > 2 && word.score2 > 2 && (word.score3 == -1 || word.score3 > 2) && (word.score4 == -1 || word.score4 > 2))
                rightCount++;
            // Only positive scores add to the totals; read and write have one score each per word,
            // while use has up to two.
            if (word.score1 > 0) totalReadScore += word.score1;
            if (word.score2 > 0) totalWriteScore += word.score2;
            if (word.score3 > 0) totalUseScore += word.score3;
            if (word.score4 > 0) totalUseScore += word.score4;
            
            // rightTotal counts every part, across all four, whose star is above 2.
            if (word.star1 > 2) rightTotal++;
            if (word.star2 > 2) rightTotal++;
            if (word.star3 > 2) rightTotal++;
            if (word.star4 > 2) rightTotal++;
            
            // A part counts as wrong when it has a score of 0 or more and fewer than 3 stars.
            if (word.score1 >= 0 && word.star1 < 3) wrongCount++;
            if (word.score2 >= 0 && word.star2 < 3) wrongCount++;
            if (word.score3 >= 0 && word.star3 < 3) wrongCount++;
            if (word.score4 >= 0 && word.star4 < 3) wrongCount++;
        }
        unitInfo.donecount = rightCount;
        if (unitInfo.wordcount > 0)
        {
            // Averages are per word and then converted from tenths with truncation: a score1 total
            // of 1500 over 20 words gives 75, stored as 7.
            unitInfo.readscore = (int)(totalReadScore / unitInfo.wordcount / 10);
            unitInfo.writescore = (int)(totalWriteScore / unitInfo.wordcount / 10);
        }
        else
        {
            unitInfo.readscore = 0;
            unitInfo.writescore = 0;
        }
        // Use questions are taken as the questions left after two per word: 60 questions and 20
        // words leave 20.
        if (unitInfo.m_questionCount - unitInfo.wordcount * 2 > 0)
            unitInfo.usescore = (int)(totalUseScore / (unitInfo.m_questionCount - unitInfo.wordcount * 2) / 10);
        else unitInfo.usescore = 0;
        unitInfo.wordwrongcount = wrongCount;
        // A percentage with one decimal over all questions: 30 good parts out of 60 gives "50.0%".
        unitInfo.wordrightrate = new DecimalFormat("0.0").format(rightTotal * 100.0 / unitInfo.m_questionCount) + "%";
        
        // The first two stars light at 3 or more for read and write.
        if (currentWord.star1 >= 3) star1.setImageResource(R.drawable.ic_star_on);
        else star1.setImageResource(R.drawable.ic_star_off);
        if (currentWord.star2 >= 3) star2.setImageResource(R.drawable.ic_star_on);
        else star2.setImageResource(R.drawable.ic_star_off);
        // When a word has no use parts (both -1), the third star lights only when read and write
        // both have 3 or more.
        if (currentWord.star3 == -1 && currentWord.star4 == -1)
        {
            if (currentWord.star1 < 3 || currentWord.star2 < 3)
            {
                star3.setImageResource(R.drawable.ic_star_off);
                return;
            }
        }
        else if ((currentWord.star3 >= 0 && currentWord.star3 < 3) || (currentWord.star4 >= 0 && currentWord.star4 < 3))
        {
            star3.setImageResource(R.drawable.ic_star_off);
            return;
        }
        star3.setImageResource(R.drawable.ic_star_on);
    }
    
    @Override
    public void onResponse(int cmd, String tag, JSONArray headers, String data, byte[] bytes)
    {
        switch (cmd)
        {
            case 72:    // 加入或移出单词本
                // Replies for other add/remove requests, such as ones from an earlier word, are
                // ignored.
                if (tag.equals(pendingAddRequestTag))
                {
                    String title = (unitInfo._id == -100) ? "移出" : "添加";
                    String wordText = currentWord.word;
                    // Only an exact "OK" counts as success; it flags the book's word list as
                    // stale, since the unit's membership changed.
                    if (data.equals("OK")) MainApp.currentBook.wordListStale = true;
                    String msg = data.equals("OK") ? (title + "单词“" + wordText + "”成功。") :
                                                        ("未能正确" + title + "单词“" + wordText + "，请稍后再试。");
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
