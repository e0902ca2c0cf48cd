/*
 * Runs one listening exercise screen. It loads the current lesson from the shared lesson list,
 * builds its questions as views, plays audio segments, takes answers and grades them.
 * onViewCreated configures the controls by GlobalState.mode, calls rebuildQuestions to turn each
 * JSON question into fill-in rows or lettered options with one BlankSlot per answer, then starts
 * the lesson's main audio. The listeners share the selectedBlank, blanks and submitted fields: a
 * tapped blank gets a letter pad, keys edit it, and option taps record a letter. gradeAndSubmit
 * marks every slot, stores status, score and the joined answers on the LessonInfo, and sends them
 * through RequestTask.
 */
package com.quaderel.gzyydct.columns.listening;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;

import app.common.util.ui.ScreenUtils;
import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.base.RequestTask;
import app.ui.dialog.model.GlobalState;
import app.ui.dialog.model.LessonInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Relies on activity, rootView, tag and destroyed inherited from BaseFragment. Every method and
 * listener below works on the one lesson picked by GlobalState.currentIndex.
 */
public class listeningMain extends BaseFragment {
    public ImageButton playButton;
    public TextView startView, endView, progressView, showTextView;
    public SeekBar audioSeekBar;
    public LinearLayout letterLayout;

    /**
     * Container that rebuildQuestions empties and refills. Every question row, option grid,
     * English text line and separator is added here in question order.
     */
    public LinearLayout questionsLayout;
    /**
     * A single instance is shared by every fill-in label, so selection state lives in the fragment
     * and not in the listener.
     */
    public BlankClickListener blankClickListener;
    /**
     * Holds one slot per answer, in question order: one per underscore token of a fill-in question
     * and one per choice question. The saved-answer lookup, restoreInputs and gradeAndSubmit all
     * match slots by position, so this order must stay in step with the semicolon-separated
     * answers string.
     */
    public ArrayList<BlankSlot> blanks;
    /**
     * Starts from lessonInfo.reported and is set true by the confirm key. Together with mode 0 it
     * locks every input listener; mode 10 locks them regardless of this flag.
     */
    public boolean submitted;
    /**
     * Slot the keypad, letter pad and hint button act on. It is null after a rebuild, after
     * grading, and before the first tap. It can also point to a choice slot, which has no label
     * view.
     */
    public BlankSlot selectedBlank;
    /**
     * First fill-in label made by the last rebuild, or null when the questions contain no fill-in
     * blank. onViewCreated uses it to decide whether the clear and delete keys and the hint button
     * appear.
     */
    public TextView firstBlankView;
    /**
     * Counts fill-in blanks only; choice slots are added to blanks without incrementing it.
     */
    public int blankCount;
    /**
     * Array of per-question arrays taken from lessonInfo.items. rebuildQuestions reads each
     * question's fields by fixed position.
     */
    public JSONArray questions;

    /**
     * One player serves the main audio icon and every per-question icon. onDestroyView releases it
     * and sets it to null, which is why the listeners check for null first.
     */
    public MediaPlayer player;
    /**
     * Segment start inside the audio file, in milliseconds. Seek-bar progress 0 corresponds to
     * this file position.
     */
    public int startOffset;
    /**
     * Segment length in milliseconds. It is the seek bar's maximum, and progress equal to it means
     * the segment has finished.
     */
    public int durationMs;
    /**
     * At most one timer is live at a time. playFrom cancels the old one before creating a new one,
     * and a null value makes pending callbacks return early.
     */
    public ProgressTimer progressTimer;
    /**
     * Animation of the icon that was last clicked to play. stopPlayback rewinds it to frame 0 and
     * stops it.
     */
    public AnimationDrawable speakingAnimation;

    /**
     * Image directory for the current book under MainApp.filesDir. Image-choice option names are
     * appended to this path.
     */
    public String bookDir;
    /**
     * Audio directory for the current book. Every question's audio file name is appended to this
     * path.
     */
    public String audioDir;

    /**
     * Record for currentIndex. gradeAndSubmit writes its answers, status, score and reported
     * fields, and rebuildQuestions reads them back.
     */
    public LessonInfo lessonInfo;
    /**
     * Bound to GlobalState.lessonList when the fragment is constructed. If GlobalState later
     * points lessonList at another list, this field still reads the old one.
     */
    public final ArrayList<LessonInfo> records= GlobalState.lessonList;

    /**
     * Only inflates the layout and sets the tag. All wiring waits for onViewCreated, when rootView
     * can be searched.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tag = "ListeningMain";
        return inflater.inflate(R.layout.fragment_listeningmain, container, false);
    }

    /**
     * Wires the screen in a fixed order. It validates the index, creates the player and
     * directories, sets up section navigation, applies the mode, builds the questions, writes the
     * instructions, and finally starts the main audio. Any early return leaves the later controls
     * without listeners.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles("听力练习", GlobalState.unitName);
        // The assignment inside the condition sets lessonInfo only when the index is in range. An
        // index past the list or a null record leaves the screen instead. An entryCode of -400
        // goes to the exercise book destination; any other code goes back to the listening start.
        if ((GlobalState.currentIndex>=records.size()) || (lessonInfo=records.get(GlobalState.currentIndex))==null){//索引错误
            if (GlobalState.entryCode==-400) {
                activity.navController.navigate(R.id.id_exerbook, null, null);
            } else{
                activity.navController.navigate(R.id.id_listeningstart, null, null);
            }
            return;
        }
        super.onViewCreated(view, savedInstanceState);

        // The player is created before the directory checks, so onDestroyView still releases it
        // after an early return below.
        player = new MediaPlayer();
        player.setOnErrorListener(new PlayErrorListener());

        bookDir = ScreenUtils.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.currentBook.bookId, "/img/");
        audioDir = ScreenUtils.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.currentBook.bookId, "/audio/");
        //检查是否生成了本地的存放图片、音频资源的文件夹
        File file = new File(bookDir);
        // If a directory is missing and cannot be created, setup ends here, before any listener or
        // question view exists.
        if (!file.exists() && !file.mkdirs()) return;

        File file2 = new File(audioDir);
        if (!file2.exists() && !file2.mkdirs()) return;

        TextView tvExerCount = rootView.findViewById(R.id.tvExerCount);
        TextView tvIllustration = rootView.findViewById(R.id.tvIllustration);
        TextView tvOriginText = rootView.findViewById(R.id.tvOriginText);
        showTextView = rootView.findViewById(R.id.tvShowText);
        View ivShowText =rootView.findViewById(R.id.vvShowText);

        audioSeekBar =rootView.findViewById(R.id.sbAudio);
        LinearLayout llSeekBar = rootView.findViewById(R.id.llSeekBar);
        playButton= rootView.findViewById(R.id.ibtPalyAudio);
        ImageView ivPlayMain =rootView.findViewById(R.id.ivPlaymain);

        startView =rootView.findViewById(R.id.tvStart);
        endView =rootView.findViewById(R.id.tvEnd);
        progressView =rootView.findViewById(R.id.tvProgress);

        letterLayout =rootView.findViewById(R.id.llLetters);
        Button btShowModal =rootView.findViewById(R.id.btShowModal);
        questionsLayout =rootView.findViewById(R.id.llQuestions);

        KeypadTouchListener keypadtouchlistener = new KeypadTouchListener();
        Button btClear =rootView.findViewById(R.id.btClear);
        Button btDel =rootView.findViewById(R.id.btDel);
        Button btOK =rootView.findViewById(R.id.btOK);
        Button btTips =rootView.findViewById(R.id.btTips);

        // Only the clear, delete and confirm keys share the touch listener. The tips button gets a
        // click listener later, depending on the mode.
        btClear.setOnTouchListener(keypadtouchlistener);
        btDel.setOnTouchListener(keypadtouchlistener);
        btOK.setOnTouchListener(keypadtouchlistener);

        Button btNextSection =rootView.findViewById(R.id.btNextSection);
        Button btPreSection =rootView.findViewById(R.id.btPreSection);
        // num is captured by the click listener below, so it keeps the list size from setup time.
        int num = records.size();//当前试卷的所有单元数量
        if (GlobalState.currentIndex >= num) {
            btNextSection.setVisibility(View.INVISIBLE);
        } else {
            btNextSection.setVisibility(View.VISIBLE);
            // On the last record the next button's text changes to the finish label.
            if (GlobalState.currentIndex==num-1) {
                btNextSection.setText("结束");
            }
        }
        btNextSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Answers not yet submitted are graded and sent before leaving. The last record
                // then goes to the finish screen. Any other record increments currentIndex and
                // navigates to this same destination, which rebuilds the screen for the next
                // record.
                if (GlobalState.currentIndex < num) {
                    activity.hideKeyboard();
                    if (!submitted){
                        gradeAndSubmit(listeningMain.this);
                    }
                    if (GlobalState.currentIndex==num-1){
                        activity.navController.navigate(R.id.id_listeningfinish, null, null);
                    }else {
                        GlobalState.currentIndex++;
                        activity.navController.navigate(R.id.id_listeningmain, null, null);
                    }
                }
            }
        });
        if (GlobalState.currentIndex > 0) {
            btPreSection.setVisibility(View.VISIBLE);
        } else {
            btPreSection.setVisibility(View.INVISIBLE);
        }
        btPreSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back does not grade or send the current answers; it only moves the index
                // and reloads this destination.
                if (GlobalState.currentIndex > 0) {
                    GlobalState.currentIndex--;
                    activity.navController.navigate(R.id.id_listeningmain, null, null);
                }
            }
        });

        int anum = records.size();//当前试卷的所有单元数量
        // Shows a 1-based position: index 2 of 5 records reads 3/5.
        tvExerCount.setText(String.format(Locale.CHINESE, "%d/%d", GlobalState.currentIndex + 1, anum));

        // Mode 0 hides the playback controls and the passage. Mode 1 sets its own badge and then
        // falls through into default. The mode != 1 check there keeps the practice badge while
        // mode 1 shares the playback and passage setup. Every other mode gets the check badge.
        switch (GlobalState.mode) {//根据模式的不同改变界面元素
            case 0://考试模式
                audioSeekBar.setVisibility(View.GONE);
                llSeekBar.setVisibility(View.GONE);
                playButton.setVisibility(View.GONE);

                tvOriginText.setText("");
                showTextView.setVisibility(View.GONE);
                ivShowText.setVisibility(View.GONE);

                // setCompoundDrawablesRelative draws a drawable with the bounds it already has, so
                // each badge icon gets 16dp bounds before it is attached.
                Drawable drawable=activity.getDrawable(R.drawable.ic_state_exam);
                if (drawable != null) {
                    drawable.setBounds(0, 0,getResources().getDimensionPixelSize(R.dimen.App_size_dp16), getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
                }
                btShowModal.setCompoundDrawablesRelative(null, null, drawable, null);
                btShowModal.setText("考试模式");
                break;
            case 1://练习模式
                Drawable drawable2=activity.getDrawable(R.drawable.ic_state_exer);
                if (drawable2 != null) {
                    drawable2.setBounds(0, 0,getResources().getDimensionPixelSize(R.dimen.App_size_dp16), getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
                }
                btShowModal.setCompoundDrawablesRelative(null, null, drawable2, null);
                btShowModal.setText("练习模式");
            default://检查模式
                if (GlobalState.mode != 1) {
                    Drawable drawable3=activity.getDrawable(R.drawable.ic_state_check);
                    if (drawable3 != null) {
                        drawable3.setBounds(0, 0,getResources().getDimensionPixelSize(R.dimen.App_size_dp16), getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
                    }
                    btShowModal.setCompoundDrawablesRelative(null, null, drawable3, null);
                    btShowModal.setText("检查模式");
                }
                audioSeekBar.setVisibility(View.VISIBLE);
                llSeekBar.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.VISIBLE);
                playButton.setOnClickListener(new PlayToggleListener());
                audioSeekBar.setOnSeekBarChangeListener(new SeekListener());

                tvOriginText.setText("查看原文，再点收起");
                // The passage shown by the toggle is lessonInfo.answer, passed through
                // ScreenUtils.formatText with CRLF. It starts hidden.
                String passage=lessonInfo.answer;
                String text=ScreenUtils.formatText(passage, "\r\n", passage);
                showTextView.setText(text);
                showTextView.setVisibility(View.GONE);
                ivShowText.setVisibility(View.GONE);
                tvOriginText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Toggling the passage also rebuilds the questions, because
                        // rebuildQuestions adds the English text lines only while showTextView is
                        // visible. The rebuild throws away all views and slots, so current inputs
                        // are captured first: label text for fill-ins, input for choices.
                        // restoreInputs then puts them back by position.
                        int visibility=showTextView.getVisibility();
                        if (visibility == View.GONE) {
                            visibility=View.VISIBLE;
                            showTextView.setVisibility(View.VISIBLE);
                        } else {
                            visibility=View.GONE;
                            showTextView.setVisibility(View.GONE);
                        }
                        ivShowText.setVisibility(visibility);
                        ArrayList<String> inputs = new ArrayList<>();
                        for (BlankSlot blank : blanks) {
                            inputs.add(blank.view != null ? blank.view.getText().toString() : blank.input);
                        }
                        rebuildQuestions();
                        restoreInputs(inputs);
                    }
                });
        }
        //初始化交互类、变量
        submitted = lessonInfo.reported;
        blankClickListener =new BlankClickListener();

        //重建问题列表
        blanks = new ArrayList<>();
        questions=lessonInfo.items;
        selectedBlank = null;
        rebuildQuestions();

        // Instruction text starts with the lesson text. When there are fill-ins it adds a
        // tap-the-blank hint. When blankTotal is above 1, it also adds the item count.
        String tvText=lessonInfo.text;//题头
        if (firstBlankView != null) {//有空可填
            btClear.setVisibility(View.VISIBLE);
            btDel.setVisibility(View.VISIBLE);
            tvText= tvText+"\r\n请点击空格，再填空。";
            if (lessonInfo.blankTotal > 1) {//多于一小题
                tvText=ScreenUtils.buildPath(ScreenUtils.concat(tvText, "本题共"), lessonInfo.blankTotal, "小题。");
            }
            //只有一个空，直接触发点击事件
            if(blankCount==1 && GlobalState.mode<10){
                blankClickListener.onClick(firstBlankView);
            }
        } else {//无空无法填
            btClear.setVisibility(View.GONE);
            btDel.setVisibility(View.GONE);
            if (lessonInfo.blankTotal > 1) {
                tvText=ScreenUtils.buildPath(ScreenUtils.concat(tvText, "\r\n本题共"), lessonInfo.blankTotal, "小题。");
            }
        }
        // The hint button appears only in mode 1 when fill-ins exist, and it toasts the selected
        // slot's answer. Modes 10 and above turn it into a button back to the finish screen; every
        // other case keeps it hidden.
        btTips.setVisibility(View.GONE);
        if (GlobalState.mode < 10) {
            if (GlobalState.mode == 1){
                if (firstBlankView != null) {
                    btTips.setText("提示");
                    btTips.setTextColor(Color.WHITE);
                    btTips.setBackgroundResource(R.drawable.gradual_yellow);
                    btTips.setVisibility(View.VISIBLE);
                    btTips.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (selectedBlank!=null) {
                                // Shows the answer of whatever slot is selected, which includes a
                                // choice slot selected through ChoiceTouchListener.
                                Toast.makeText(activity, selectedBlank.answer, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        }
        else {
            btTips.setText("返回");
            btTips.setBackgroundResource(R.drawable.selector_button_app);
            btTips.setVisibility(View.VISIBLE);
            btTips.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.navController.navigate(R.id.id_listeningfinish, null, null);
                }
            });
        }
        tvIllustration.setText(tvText);

        //设置语音
        String audioName = lessonInfo.name;
        String startTime = lessonInfo.cover;
        String endTime = lessonInfo.audio;
        // With no audio name no tag is set here, and the click handler returns when the tag is
        // null or shorter than 3 characters.
        if (audioName != null) {//有语音
            String tag = audioDir + audioName;
            ivPlayMain.setTag(tag);
        }
        View.OnClickListener playAudio = new AudioClickListener(startTime, endTime);
        ivPlayMain.setOnClickListener(playAudio);
        // Plays the main segment as soon as the screen opens. This also happens in mode 0, where
        // the play button and seek bar are hidden.
        playAudio.onClick(ivPlayMain);
    }

    /**
     * Plays one segment of the file whose path is the clicked view's tag. Each instance keeps its
     * segment's start and end strings in seconds. The main icon and every per-question icon use
     * this class, so they all share one player, one animation field and one progress timer.
     */
    public class AudioClickListener implements View.OnClickListener{
        public final String startTime;
        public final String endTime;
        public AudioClickListener(String startTime, String endTime){
            this.startTime=startTime;
            this.endTime=endTime;
        }
        @Override
        public void onClick(View v) {
            // player is null once onDestroyView has run.
            if (player == null) return;
            final String filePath = (String) v.getTag();
            if (filePath == null || filePath.length() < 3) return;
            // A segment that is still playing is stopped and its icon animation rewound before the
            // new file loads.
            if (player.isPlaying()) {
                player.stop();
                if (speakingAnimation != null) {
                    speakingAnimation.selectDrawable(0);
                    speakingAnimation.stop();
                }
            }
            //取得动画句柄
            if (v instanceof ImageView) {
                speakingAnimation=(AnimationDrawable) ((ImageView) v).getDrawable();
            }
            else if (v instanceof TextView) {
                speakingAnimation =(AnimationDrawable) ((TextView) v).getCompoundDrawables()[0];
            }
            else return;
            if (speakingAnimation != null) {
                speakingAnimation.start();
            }
            // reset, setDataSource and prepare is the order MediaPlayer needs to load a new file.
            // prepare is synchronous, so getDuration is valid just below.
            try {
                player.reset();
                player.setDataSource(filePath);
                player.prepare();
            } catch (IOException ex) {
                if (speakingAnimation != null) {
                    speakingAnimation.selectDrawable(0);
                    speakingAnimation.stop();
                }
                ex.printStackTrace();
                return;
            }

            //设置播放信息显示
            double startTimeNum=0,endTimeNum=0;
            if(!TextUtils.isEmpty(startTime)){
                try{ //出错就算了，不玩了
                    startTimeNum = Double.parseDouble(startTime);//语音段的起始点（秒数）
                } catch (Exception ignored){}
            }
            if(!TextUtils.isEmpty(endTime)){
                try{ //出错就算了，不玩了
                    endTimeNum = Double.parseDouble(endTime);//语音段的结束点（秒数）
                } catch (Exception ignored){}
            }

            // Example: a start of "12.5" and an end of "20" give startOffset 12500 and durationMs
            // 7500. An end of 0.001 seconds or less means play to the end of the file, so
            // durationMs becomes the file duration minus the offset.
            startOffset = (int) (startTimeNum * 1000);
            if (endTimeNum > 0.001) {
                durationMs = (int) ((endTimeNum - startTimeNum) * 1000);
            } else {
                durationMs = player.getDuration() - startOffset;
            }

            startView.setText("0:00.000");
            progressView.setText("0:00.000");
            // Formats minutes, two-digit seconds and three-digit milliseconds. For 7500 ms this
            // gives 0:07.500, and for 75250 ms it gives 1:15.250.
            int min = durationMs / 1000 / 60;
            int sec = durationMs / 1000 - min * 60;
            endView.setText(String.format(Locale.CHINESE, "%d:%02d.%03d", min, sec, durationMs % 1000));

            // Seek-bar units are milliseconds inside the segment, not file positions, so progress
            // p plays from startOffset + p.
            audioSeekBar.setMax(durationMs);    //显示进度条
            audioSeekBar.setProgress(0);
            player.seekTo(startOffset);
            // playFrom gets the full segment length, so its timer stops playback at the segment
            // end.
            playFrom(listeningMain.this, durationMs);               //播放语音
        }
    }
    /**
     * Writes captured inputs into freshly rebuilt slots by position. This relies on
     * rebuildQuestions producing the same slot order from the same questions. It stops at the
     * shorter of the two lists.
     */
    private void restoreInputs(ArrayList<String> inputs) {
        Drawable none = activity.getDrawable(R.drawable.shape_none);
        if (none != null) {
            none.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp20), getResources().getDimensionPixelSize(R.dimen.App_size_dp32));
        }
        for (int k = 0; k < blanks.size() && k < inputs.size(); k++) {
            BlankSlot blank = blanks.get(k);
            String saved = inputs.get(k);
            // For a fill-in, the text is replaced and turned black only when it differs from what
            // the rebuild showed. A saved answer that matches keeps its graded colour.
            if (blank.view != null) {
                if (!saved.equals(blank.view.getText().toString())) {
                    blank.view.setText(saved);
                    blank.view.setTextColor(Color.BLACK);
                }
            } else if (!saved.equals(blank.input)) {
                blank.input = saved;
                for (int ix = 0; ix < blank.blankViews.size(); ix++) {
                    TextView option = blank.blankViews.get(ix);
                    option.setBackgroundResource(saved.equals(((char) (ix + 65)) + "") ? R.drawable.gradual_lblue : R.drawable.gradual_blue);
                    option.setCompoundDrawablePadding(0);
                    option.setCompoundDrawables(none, null, none, null);
                }
            }
        }
    }
    /**
     * One answer slot. Type 0 is a fill-in backed by the single label in view. Types 1 and 2 are
     * image and text choices whose option labels sit in blankViews, with view left null. For
     * choices, input holds the chosen letter; for fill-ins, gradeAndSubmit copies the label text
     * into it.
     */
    public static class BlankSlot{
        public final  int type;
        public TextView view;
        public final String answer;
        public String input;
        public ArrayList<TextView> blankViews = new ArrayList<>();
        public BlankSlot(int type, TextView view, String answer){
            this.type=type;
            this.view=view;
            this.answer=answer;
            this.input="";
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    public final void rebuildQuestions() {
        selectedBlank = null;
        firstBlankView = null;
        blankCount = 0;
        for (BlankSlot blank: blanks){
            blank.blankViews.clear();
            blank.blankViews=null;
            blank.view=null;
        }
        blanks.clear();//删除所有的英文语句中的挖空和挖空对象或者选择答案的对象
        questionsLayout.removeAllViews();
        String[] ans = null;
        boolean refix = false;

        // A status of 0 or above marks a graded lesson. The saved answers are split on ';' and
        // each slot shows its saved answer along with its correctness. Java's split drops trailing
        // empty parts, so "A;cat;" gives two entries.
        if (lessonInfo.status >= 0) {
            ans = lessonInfo.answers.split(";");
            refix = true;
        }

        // One listener is shared by every option label created in this rebuild.
        View.OnTouchListener mchoiceTouchListener=new ChoiceTouchListener();

        int num = questions.length();
        // This is the wrap width for fill-in rows: MainApp.screenWidth minus MainApp.density times
        // 8, rounded.
        int maxWidth = MainApp.screenWidth-(int)(MainApp.density * 8 + 0.5f);//每一行折行的宽度
        for (int i = 0; i < num; i++) {
            // Fields are read by position: 1 audio name, 3 and 4 segment start and end, 5 text, 6
            // options, 8 answer, 9 type, 10 English text.
            JSONArray question = questions.optJSONArray(i);//第i小题的内容
            //设置录音文件名、开始和结束时间；文本；是否有空要填
            String okAudioName = question.optString(1,""); // 音频文件名
            String startTime = question.optString(3,""); //语音段的起始点（秒数）
            String endTime = question.optString(4,""); //语音段的结束点（秒数）
            String text = question.optString(5,""); //文字内容

            String optionText = question.optString(6,""); //选项内容

            String answer = question.optString(8,""); //答案
            int type = question.optInt(9,-1);//题型：0-填空；1-图片选择；2-文字选择
            String englishText = question.optString(10,""); //文字内容

            // Questions with a negative or missing type are skipped entirely, without a separator
            // line.
            if (type < 0 || answer == null) continue;

            //从本题获得了音频文件，答案，文本内容，选项，类型等等
            ImageView ivMainPlay;
            LinearLayout maintainer;
            LinearLayout.LayoutParams maintlp;

            switch (type){
                case 0://填空
                    // Fill-in questions with blank text are skipped the same way.
                    if (text == null) continue;
                    if (text.trim().length() == 0) continue;
                    maintainer = null;
                    int dx= 0;//当前行已占宽度
                    LinearLayout firstRow = null;//第一行，用于放置播放图标
                    TextView labelView;

                    // The text is split on single spaces, and each token becomes its own label. A
                    // horizontal LinearLayout does not wrap, so rows are wrapped by hand: dx adds
                    // up the measured widths and a new row starts past maxWidth. A token that is
                    // exactly "\r\n" only starts a new row.
                    String[] mtext = text.split(" ");
                    for (String str : mtext) {

                        maintlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        maintlp.bottomMargin = getResources().getDimensionPixelSize(R.dimen.App_size_dp2);
                        maintlp.topMargin = getResources().getDimensionPixelSize(R.dimen.App_size_dp2);
                        maintlp.gravity = Gravity.BOTTOM;

                        // A new row starts for a line-break token, for the first token, or when
                        // the previous label left dx above the limit.
                        if (str.equals("\r\n") || maintainer == null || dx > maxWidth) {//没维护对象或空行或已经大于最大宽度
                            maintainer = new LinearLayout(activity);
                            maintainer.setOrientation(LinearLayout.HORIZONTAL);
                            maintainer.setGravity(Gravity.BOTTOM);
                            maintainer.setLayoutParams(maintlp);

                            questionsLayout.addView(maintainer);
                            dx = 0;
                            if (str.equals("\r\n")) continue;//是换行
                        }

                        str=str.trim();
                        int px;
                        // Any token containing three underscores becomes a blank. Every blank in
                        // the same question gets that question's single answer string.
                        if (str.indexOf("___")>=0) {
                            blankCount++;
                            labelView = new TextView(activity);// 普通的文字标签

                            BlankSlot blank = new BlankSlot(0, labelView, answer);
                            blanks.add(blank);
                            labelView.setTag(blank);

                            // Only the first blank of the whole rebuild is kept here.
                            if (firstBlankView==null)firstBlankView = labelView;
                            labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            labelView.setTextColor(getResources().getColor(R.color.colorAndroidText));

                            labelView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);

                            boolean fixed = false;
                            if (refix) {
                                // Saved answers are looked up by slot position. A slot past
                                // the end of the saved list counts as unanswered.
                                String fix = (blanks.size() - 1 < ans.length) ? ans[blanks.size() - 1]: "";//取出之前填写的答案
                                if (!fix.equals("")) {
                                    // Saved text is compared with the trimmed answer. A match is
                                    // shown in the primary colour and sets fixed, which suppresses
                                    // the answer hint below; a mismatch uses the accent colour.
                                    if (fix.equals(answer.trim())) {
                                        labelView.setTextColor(getResources().getColor(R.color.colorPrimary));//显示为绿色
                                        fixed = true;
                                    } else {
                                        labelView.setTextColor(getResources().getColor(R.color.colorAccent));//显示为错误色
                                    }
                                    labelView.setText(fix);//显示空中填写的文字
                                }
                            } else {
                                labelView.setTextColor(getResources().getColor(R.color.colorLightBlack));
                            }
                            // 需要标记空距离下一个标签的距离，因此动态设置padding、width和margin
                            labelView.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp1), getResources().getDimensionPixelSize(R.dimen.App_size_dp1), getResources().getDimensionPixelSize(R.dimen.App_size_dp1), getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                            Paint paint = labelView.getPaint();
                            // The blank is as wide as the answer plus four X characters, measured
                            // with the label's paint, so its width does not change with what is
                            // typed. The two 4dp margins are added to px afterwards so the row
                            // count includes them.
                            px = (int) paint.measureText(answer + "XXXX");//答案加四个字符的宽度
                            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(px, LinearLayout.LayoutParams.WRAP_CONTENT);
                            labelParams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0);
                            labelParams.gravity = Gravity.BOTTOM;
                            labelView.setLayoutParams(labelParams);
                            labelView.setBackgroundResource(R.drawable.layer_edit);
                            px += getResources().getDimensionPixelSize(R.dimen.App_size_dp4) * 2;//左右各4个DP的边距

                            dx += px;
                            // If the blank pushes the row past maxWidth, it goes on a new row, and
                            // that row's used width starts at the blank's own width.
                            if (dx > maxWidth) {//如果超过了屏幕边界
                                //如果超过了行宽度，则重置标签位置
                                maintainer = new LinearLayout(activity);
                                maintainer.setOrientation(LinearLayout.HORIZONTAL);
                                maintainer.setGravity(Gravity.BOTTOM);
                                maintainer.setLayoutParams(maintlp);

                                questionsLayout.addView(maintainer);
                                dx = px;
                            }
                            //创建一个标签加入行中
                            maintainer.addView(labelView);
                            labelView.setOnClickListener(blankClickListener);// 点击空后，选择空的
                            //没有做对时显示答案提示
                            if (GlobalState.mode > 1 && !fixed) {
                                ///创建一个异色的TextView标签
                                TextView texthint = new TextView(activity);
                                texthint.setText(answer);
                                texthint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                                texthint.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), getResources().getDimensionPixelSize(R.dimen.App_size_dp1), getResources().getDimensionPixelSize(R.dimen.App_size_dp4), getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                                texthint.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
                                texthint.setBackgroundColor(getResources().getColor(R.color.colorLightText));
                                texthint.setTextColor(Color.WHITE);
                                paint = texthint.getPaint();
                                float pxtip = paint.measureText("点击提示" + 'X');
                                int hintPx = (int) Math.max(pxtip, paint.measureText(answer + 'X')) + getResources().getDimensionPixelSize(R.dimen.App_size_dp4) * 2;
                                LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(hintPx, LinearLayout.LayoutParams.WRAP_CONTENT);
                                linearParams.gravity = Gravity.BOTTOM;
                                texthint.setLayoutParams(linearParams);
                                // The hint moves to a new row when adding its width would pass
                                // maxWidth. Otherwise it stays on the blank's row, and dx grows by
                                // its width.
                                if (dx + hintPx > maxWidth) {
                                    //如果超过了行宽度，则重置标签位置
                                    maintainer = new LinearLayout(activity);
                                    maintainer.setOrientation(LinearLayout.HORIZONTAL);
                                    maintainer.setGravity(Gravity.BOTTOM);
                                    maintainer.setLayoutParams(maintlp);

                                    questionsLayout.addView(maintainer);
                                } else {//就跟单词同行了
                                    px = dx + hintPx;
                                }
                                //创建一个标签加入行中
                                maintainer.addView(texthint);
                                dx = px;
                            }
                        } else {// 普通的文字标签
                            labelView = new TextView(activity);
                            labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                            labelView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
                            labelView.setPadding(0, 0, 0, 0);
                            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            labelParams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0);
                            labelView.setLayoutParams(labelParams);
                            labelView.setText(str);
                            labelView.setTextColor(getResources().getColor(R.color.colorAndroidText));
                            // A word's width is its measured text plus its padding plus both 4dp
                            // margins. If 4dp is 12px, a word measuring 60px counts as 84px.
                            px = (int) labelView.getPaint().measureText(str) + labelView.getPaddingLeft() + labelView.getPaddingRight() + getResources().getDimensionPixelSize(R.dimen.App_size_dp4) * 2;
                            dx += px;
                            if (dx > maxWidth) {
                                //如果超过了行宽度，则重置标签位置
                                maintainer = new LinearLayout(activity);
                                maintainer.setOrientation(LinearLayout.HORIZONTAL);
                                maintainer.setGravity(Gravity.BOTTOM);
                                maintainer.setLayoutParams(maintlp);

                                questionsLayout.addView(maintainer);
                                dx = px;
                            }
                            //创建一个标签加入行中
                            maintainer.addView(labelView);
                        }
                        // The first row of the question is remembered so the play icon can be
                        // placed at its start.
                        if (firstRow == null) firstRow = maintainer;
                    }
                    // The play icon is inserted at position 0 of the first row, ahead of the
                    // words. Its tag is the full audio path that AudioClickListener reads.
                    if (firstRow!=null && !okAudioName.equals("")) {//有声音文件，创建并显示播放图案
                        String audioPath = ScreenUtils.buildPath(new StringBuilder(), audioDir, okAudioName);
                        ivMainPlay = new ImageView(activity);
                        maintlp = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.App_size_dp20), getResources().getDimensionPixelSize(R.dimen.App_size_dp20));
                        maintlp.gravity = Gravity.CENTER;
                        ivMainPlay.setLayoutParams(maintlp);
                        firstRow.addView(ivMainPlay,0);
                        ivMainPlay.setImageResource(R.drawable.animation_playaudio);// 播放动画
                        ivMainPlay.setTag(audioPath);
                        ivMainPlay.setOnClickListener(new AudioClickListener(startTime, endTime));
                    }
                    // The English text line is added only while the passage is visible, which is
                    // why toggling the passage triggers a rebuild.
                    if (showTextView.getVisibility()==View.VISIBLE) {
                        labelView = new TextView(activity);// 普通的文字标签
                        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                        maintlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        maintlp.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0);
                        labelView.setLayoutParams(maintlp);
                        labelView.setTextColor(getResources().getColor(R.color.colorLightText));
                        labelView.setText(englishText);
                        questionsLayout.addView(labelView);
                    }
                    break;
                case 1://选择题
                    if (optionText == null) continue;
                    if (optionText.trim().length() == 0) continue;
                    //创建空信息
                    BlankSlot choiceBlank = new BlankSlot(1, null, answer);
                    blanks.add(choiceBlank);

                    int dr=getResources().getDimensionPixelSize(R.dimen.App_size_dp8);
                    LinearLayout.LayoutParams layoutParamsArt = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParamsArt.bottomMargin = getResources().getDimensionPixelSize(R.dimen.App_size_dp2);
                    layoutParamsArt.topMargin = getResources().getDimensionPixelSize(R.dimen.App_size_dp2);
                    layoutParamsArt.gravity = Gravity.BOTTOM;
                    //创建新的放入题目的线性布局
                    maintainer = new LinearLayout(activity);
                    maintainer.setOrientation(LinearLayout.HORIZONTAL);
                    maintainer.setLayoutParams(layoutParamsArt);

                    questionsLayout.addView(maintainer);
                    if(!okAudioName.equals("")) {
                        String audioPath = ScreenUtils.buildPath(new StringBuilder(), audioDir, okAudioName);
                        ivMainPlay = new ImageView(activity);
                        maintlp = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.App_size_dp20), getResources().getDimensionPixelSize(R.dimen.App_size_dp20));
                        maintlp.gravity = Gravity.CENTER;
                        ivMainPlay.setLayoutParams(maintlp);
                        maintainer.addView(ivMainPlay);
                        ivMainPlay.setImageResource(R.drawable.animation_playaudio);// 播放动画
                        ivMainPlay.setTag(audioPath);
                        ivMainPlay.setOnClickListener(new AudioClickListener(startTime, endTime));
                    }
                    if (text.trim().length()>0) {
                        layoutParamsArt = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        layoutParamsArt.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0);
                        labelView = new TextView(activity);// 普通的文字标签
                        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        labelView.setLayoutParams(layoutParamsArt);
                        labelView.setText(text);
                        labelView.setTextColor(getResources().getColor(R.color.colorAndroidText));
                        maintainer.addView(labelView);
                        if (showTextView.getVisibility()==View.VISIBLE) {
                            labelView = new TextView(activity);// 普通的文字标签
                            labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            labelView.setLayoutParams(layoutParamsArt);
                            labelView.setTextColor(getResources().getColor(R.color.colorLightText));
                            labelView.setText(englishText);
                            questionsLayout.addView(labelView);
                        }
                    }
                    LinearLayout.LayoutParams layoutParams;
                    LinearLayout trw=null;
                    // Each CRLF-separated option names an image file under bookDir. Options are
                    // laid out two per row, with a new row starting at each even index.
                    String[] choices=optionText.split("\r\n");
                    int ix =0;
                    for (String choice:choices){
                        if (ix%2== 0) {//两列
                            layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            layoutParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.App_size_dp2);
                            layoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.App_size_dp2);
                            layoutParams.gravity = Gravity.CENTER;
                            trw = new LinearLayout(activity);
                            trw.setOrientation(LinearLayout.HORIZONTAL);
                            trw.setGravity(Gravity.CENTER);
                            trw.setLayoutParams(layoutParams);

                            questionsLayout.addView(trw);
                        }
                        LinearLayout.LayoutParams nilayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        nilayoutParams.setMargins(dr, dr, dr, dr);
                        nilayoutParams.gravity=Gravity.CENTER;
                        LinearLayout llMainLayout = new LinearLayout(activity);
                        llMainLayout.setOrientation(LinearLayout.VERTICAL);
                        llMainLayout.setGravity(Gravity.CENTER);
                        llMainLayout.setLayoutParams(nilayoutParams);
                        trw.addView(llMainLayout);
                        // The option's container is tagged with the slot, so ChoiceTouchListener
                        // can find the slot from the touched label's parent.
                        llMainLayout.setTag(choiceBlank);
                        //在此线性布局中加入图片
                        ImageView imView =new ImageView(activity);
                        LinearLayout.LayoutParams imViewlayoutParams = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.App_size_dp128), getResources().getDimensionPixelSize(R.dimen.App_size_dp96));
                        imViewlayoutParams.gravity = Gravity.CENTER;
                        imView.setLayoutParams(imViewlayoutParams);
                        imView.setBackgroundResource(R.drawable.gradual_bluefull);
                        //放入图片内容
                        File file=new File(ScreenUtils.buildPath(new StringBuilder(), bookDir, choice));
                        // If the image file is missing, a failure bitmap of the same 128dp by 96dp
                        // size is shown instead.
                        if (file.exists()){
                            imView.setImageURI(Uri.fromFile(file));
                        } else {
                            Bitmap fpic = ScreenUtils.loadBitmap(activity, R.drawable.img_load_failure, getResources().getDimensionPixelSize(R.dimen.App_size_dp128), getResources().getDimensionPixelSize(R.dimen.App_size_dp96), false);
                            imView.setImageBitmap(fpic);
                        }
                        imView.setScaleType(ImageView.ScaleType.FIT_XY);
                        llMainLayout.addView(imView);

                        // Option letters come from 65 + index: the first option is A, the second
                        // is B, and so on.
                        String textStr0 ="" + ((char) (ix + 65));
                        TextView textView2 = new TextView(activity);
                        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams.gravity = Gravity.CENTER;
                        textView2.setLayoutParams(layoutParams);
                        textView2.setGravity(Gravity.CENTER);
                        textView2.setText(textStr0);
                        textView2.setTextColor(getResources().getColor(R.color.colorAndroidText));
                        textView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                        textView2.setPadding(0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4), getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                        // shape_none with 20dp by 32dp bounds fills the right compound slot of
                        // every option, and the left slot when no icon applies.
                        Drawable drawable = activity.getDrawable(R.drawable.shape_none);
                        if (drawable != null) {
                            drawable.setBounds(0, 0,getResources().getDimensionPixelSize(R.dimen.App_size_dp20), getResources().getDimensionPixelSize(R.dimen.App_size_dp32));
                        }
                        textView2.setOnTouchListener(mchoiceTouchListener);
                        // The tag holds the option index, which ChoiceTouchListener turns back
                        // into a letter.
                        textView2.setTag(ix);//选项序号
                        choiceBlank.blankViews.add(textView2);
                        llMainLayout.addView(textView2);

                        Drawable leftDrawable;
                        // In a graded lesson, the saved letter's option is highlighted with a
                        // right or wrong icon. When this option was not chosen but is the correct
                        // one, it gets the key icon instead.
                        if (refix){
                            String fix = (blanks.size() - 1 < ans.length) ? ans[blanks.size() - 1] : "";
                            if (fix.equals(textStr0)) {//原来已经选了
                                choiceBlank.input=fix;
                                textView2.setBackgroundResource(R.drawable.gradual_lblue);
                                if (fix.equals(answer.trim())){//填写是正确的
                                    leftDrawable = activity.getDrawable(R.drawable.ic_right);
                                } else{
                                    leftDrawable = activity.getDrawable(R.drawable.ic_wrong);
                                }
                                if (leftDrawable != null) {
                                    int a4=getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
                                    leftDrawable.setBounds(a4, 0 ,a4+getResources().getDimensionPixelSize(R.dimen.App_size_dp16), getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
                                }
                                textView2.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                            }else {//因没填而且正确答案是本选项，在本选项中加入一个正确答案图标
                                textView2.setBackgroundResource(R.drawable.gradual_blue);
                                if (textStr0.equals(answer.trim())){//本选项是正确答案
                                    leftDrawable = activity.getDrawable(R.drawable.ic_key_answer);
                                    if (leftDrawable != null) {
                                        leftDrawable.setBounds(0, 0,getResources().getDimensionPixelSize(R.dimen.App_size_dp20), getResources().getDimensionPixelSize(R.dimen.App_size_dp20));
                                    }
                                }else {
                                    leftDrawable=drawable;
                                }
                                textView2.setCompoundDrawablePadding(0);
                            }
                        }else{//刚开始
                            textView2.setBackgroundResource(R.drawable.gradual_blue);
                            textView2.setCompoundDrawablePadding(0);
                            leftDrawable=drawable;
                        }
                        textView2.setCompoundDrawables(leftDrawable, null, drawable, null);
                        ix++;
                    }
                    break;
                case 2://文字选择题
                    // Text choices follow the same slot, letter and saved-answer rules as image
                    // choices, but the options are stacked vertically.
                    if (optionText == null || optionText.trim().length()==0) continue;
                    BlankSlot optionBlank = new BlankSlot(2, null, answer);
                    blanks.add(optionBlank);

                    layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.App_size_dp2);
                    layoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.App_size_dp2);
                    layoutParams.gravity = Gravity.BOTTOM;

                    maintainer = new LinearLayout(activity);
                    maintainer.setOrientation(LinearLayout.HORIZONTAL);
                    maintainer.setLayoutParams(layoutParams);

                    questionsLayout.addView(maintainer);
                    if(!okAudioName.equals("")) {
                        String audioPath = ScreenUtils.buildPath(new StringBuilder(), audioDir, okAudioName);
                        ivMainPlay = new ImageView(activity);
                        maintlp = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.App_size_dp20), getResources().getDimensionPixelSize(R.dimen.App_size_dp20));
                        maintlp.gravity = Gravity.CENTER;
                        ivMainPlay.setLayoutParams(maintlp);
                        maintainer.addView(ivMainPlay);
                        ivMainPlay.setImageResource(R.drawable.animation_playaudio);// 播放动画
                        ivMainPlay.setTag(audioPath);
                        ivMainPlay.setOnClickListener(new AudioClickListener(startTime, endTime));
                    }
                    if (text.trim().length()>0) {
                        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0);
                        labelView = new TextView(activity);// 普通的文字标签
                        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        labelView.setLayoutParams(layoutParams);
                        labelView.setText(text);
                        labelView.setTextColor(getResources().getColor(R.color.colorAndroidText));
                        maintainer.addView(labelView);
                        if (showTextView.getVisibility()==View.VISIBLE) {
                            labelView = new TextView(activity);// 普通的文字标签
                            labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            labelView.setLayoutParams(layoutParams);
                            labelView.setTextColor(getResources().getColor(R.color.colorLightText));
                            labelView.setText(englishText);
                            questionsLayout.addView(labelView);
                        }
                    }

                    int di=getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
                    layoutParamsArt = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParamsArt.setMargins(di, di, di, di);

                    LinearLayout llChoices= new LinearLayout(activity);
                    llChoices.setOrientation(LinearLayout.VERTICAL);
                    llChoices.setLayoutParams(layoutParamsArt);
                    llChoices.setPadding(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp48), 0);
                    questionsLayout.addView(llChoices);
                    // Tagged the same way as the image option containers, so ChoiceTouchListener
                    // gets the slot from the parent llChoices.
                    llChoices.setTag(optionBlank);
                    //创建选项并加入其中
                    ix =0;
                    String [] answers=optionText.split("\r\n");
                    for (String choice:answers){
                        labelView = new TextView(activity);
                        layoutParamsArt = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        layoutParamsArt.setMargins(0, di, 0, di);
                        labelView.setLayoutParams(layoutParamsArt);
                        labelView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                        labelView.setText(choice);
                        labelView.setTextColor(Color.BLACK);
                        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        labelView.setPadding(0, di, di, di);
                        Drawable drawable = activity.getDrawable(R.drawable.shape_none);
                        if (drawable != null) {
                            drawable.setBounds(0, 0,getResources().getDimensionPixelSize(R.dimen.App_size_dp20), getResources().getDimensionPixelSize(R.dimen.App_size_dp32));
                        }
                        labelView.setOnTouchListener(mchoiceTouchListener);
                        labelView.setTag(ix);//选项序号
                        optionBlank.blankViews.add(labelView);
                        llChoices.addView(labelView);

                        Drawable leftDrawable;
                        if (refix){
                            String fix = (blanks.size() - 1 < ans.length) ? ans[blanks.size() - 1] : "";
                            if (fix.equals((char) (ix + 65) + "")) {//原来已经选了
                                optionBlank.input=fix;
                                labelView.setBackgroundResource(R.drawable.gradual_lblue);
                                if (fix.equals(answer.trim())){//填写是正确的
                                    leftDrawable = activity.getDrawable(R.drawable.ic_right);
                                } else{
                                    leftDrawable = activity.getDrawable(R.drawable.ic_wrong);
                                }
                                if (leftDrawable != null) {
                                    int a4=getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
                                    leftDrawable.setBounds(a4, 0 ,a4+getResources().getDimensionPixelSize(R.dimen.App_size_dp16), getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
                                }
                                labelView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                            } else {//因没填而且正确答案是本选项，在本选项中加入一个正确答案图标
                                labelView.setBackgroundResource(R.drawable.gradual_blue);
                                if (answer.trim().equals((char) (ix + 65) + "")) {//本选项是正确答案
                                    leftDrawable = activity.getDrawable(R.drawable.ic_key_answer);
                                    if (leftDrawable != null) {
                                        leftDrawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp20), getResources().getDimensionPixelSize(R.dimen.App_size_dp20));
                                    }
                                }else {
                                    leftDrawable=drawable;
                                }
                                labelView.setCompoundDrawablePadding(0);
                            }
                        }else{//刚开始
                            labelView.setBackgroundResource(R.drawable.gradual_blue);
                            labelView.setCompoundDrawablePadding(0);
                            leftDrawable=drawable;
                        }
                        labelView.setCompoundDrawables(leftDrawable, null, drawable, null);
                        ix++;
                    }
                    break;
            }

            //添加分隔线
            View view2 = new View(activity);
            LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
            lineParams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), getResources().getDimensionPixelSize(R.dimen.App_size_dp8), getResources().getDimensionPixelSize(R.dimen.App_size_dp4), getResources().getDimensionPixelSize(R.dimen.App_size_dp12));
            view2.setLayoutParams(lineParams);
            view2.setBackgroundColor(getResources().getColor(R.color.colorLightText));
            questionsLayout.addView(view2);
        }
    }
    /**
     * Handles the clear, delete and confirm keys by their label text on ACTION_UP, with background
     * swaps on down and cancel for pressed feedback. Without a selected slot the event is consumed
     * and ignored, so confirming also needs a selection.
     */
    public class KeypadTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(selectedBlank == null) return true; //没有选择空位
            // && binds tighter than ||, so input is locked when mode is 0 and the lesson is
            // already submitted, or whenever mode is 10. Returning false leaves the event
            // unhandled.
            if (GlobalState.mode==0 && submitted || GlobalState.mode==10){//考试模式
                return false;//不能做任何事情
            } else if (event.getAction()== MotionEvent.ACTION_DOWN) {//触摸按下
                v.setBackgroundResource(R.drawable.gradual_yellow_d);
            }else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setBackgroundResource(R.drawable.gradual_yellow);
            }else if (event.getAction() == MotionEvent.ACTION_UP) {
                v.setBackgroundResource(R.drawable.gradual_yellow);
                String str = ((Button) v).getText().toString();
                switch (str) {
                    case "清空":
                        // Clear and delete act only on fill-in slots; a selected choice slot has
                        // no view.
                        if (selectedBlank.view == null) break;
                        activity.hideKeyboard();
                        selectedBlank.view.setText("");
                        break;
                    case "删除":
                        if (selectedBlank.view == null) break;
                        activity.hideKeyboard();
                        String text = selectedBlank.view.getText().toString();

                        if (text.length()>0) {
                            // Delete removes the last character; on empty text it does nothing.
                            text=text.substring(0,text.length()-1);
                            selectedBlank.view.setText(text);
                        }
                        break;
                    case "确认":
                        // Grades and sends every slot. Only mode 0 is locked afterwards; in other
                        // modes answers can still be edited and confirmed again, which resends
                        // them.
                        activity.hideKeyboard();
                        gradeAndSubmit(listeningMain.this);
                        submitted = true;
                        break;
                }
            }
            return true;
        }
    }
    /**
     * Appends the touched letter to the selected fill-in label. It uses the same lock rule and
     * pressed-background feedback as the keypad.
     */
    public class LetterTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(selectedBlank == null)
                return true; //没有选择空位

            // A selected choice slot has no label, so letters are ignored for it.
            if(selectedBlank.view == null)
                return true; //没有选择空位

            if (GlobalState.mode==0 && submitted || GlobalState.mode==10){//考试模式不能做任何事情
                return false;
            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(R.drawable.gradual_blue_d);
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setBackgroundResource(R.drawable.gradual_blue);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                v.setBackgroundResource(R.drawable.gradual_blue);

                String str = ((TextView) v).getText().toString();

                String text = selectedBlank.view.getText().toString();
                // Input is capped at the answer length plus 3. For "cat", letters are appended
                // while the text is under 6 characters, so at most 6 can be typed; further taps
                // call showLimitTip.
                if (text.length() < selectedBlank.answer.length()+3){
                    activity.hideKeyboard();
                    text+=str;
                    selectedBlank.view.setText(text);
                }
                else{
                    activity.showLimitTip();
                }
            }
            return true;
        }
    }
    /**
     * Selects an option of an image or text choice. The slot is read from the parent's tag on
     * every event and stored in selectedBlank before the lock check, so even a locked touch
     * changes the selection.
     */
    public class ChoiceTouchListener implements View.OnTouchListener{
        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View v, MotionEvent event){
            LinearLayout ll3=(LinearLayout) v.getParent();
            if (ll3==null)return true;
            selectedBlank = (BlankSlot) ll3.getTag();
            if (selectedBlank == null) return true;//没有选择空位
            if (GlobalState.mode==0 && submitted || GlobalState.mode==10){//考试模式不能做任何事情
                return false;
            } else {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundResource(R.drawable.gradual_blue_d);
                }else if (event.getAction()== MotionEvent.ACTION_CANCEL){
                    // On cancel, the background goes back to light or normal depending on whether
                    // this option is the stored input.
                    int cpos = (int) v.getTag();
                    v.setBackgroundResource(selectedBlank.input.equals(((char) (cpos + 65)) + "") ? R.drawable.gradual_lblue : R.drawable.gradual_blue);
                }else if (event.getAction()== MotionEvent.ACTION_UP){
                    int mpos = (int) v.getTag();//选项序号，依此设置选中状态
                    // The index becomes a letter: 0 is A, 1 is B. Choosing an option clears the
                    // right, wrong and key icons from every option, since they described the
                    // previous input; the next grading puts them back.
                    selectedBlank.input = ((char) (mpos + 65)) + "";
                    Drawable drawable0 = activity.getDrawable(R.drawable.shape_none);
                    if (drawable0 != null) {
                        drawable0.setBounds(0, 0,getResources().getDimensionPixelSize(R.dimen.App_size_dp20), getResources().getDimensionPixelSize(R.dimen.App_size_dp32));
                    }
                    for (int ix = 0, m=selectedBlank.blankViews.size(); ix < m; ix++) {
                        TextView textView = selectedBlank.blankViews.get(ix);
                        if (ix == mpos){//选中
                            textView.setBackgroundResource(R.drawable.gradual_lblue);
                        } else {//不选中
                            textView.setBackgroundResource(R.drawable.gradual_blue);
                        }
                        textView.setCompoundDrawablePadding(0);
                        textView.setCompoundDrawables(drawable0, null, drawable0, null);
                    }
                }
            }
            return true;
        }
    }
    /**
     * Selects a fill-in label and builds a fresh letter pad from that slot's answer.
     */
    public class BlankClickListener implements View.OnClickListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public void onClick(View view) {
            // Tapping the blank that is already selected keeps the current pad.
            if(selectedBlank!=null && selectedBlank.view == view) {
                return;
            }
            if (GlobalState.mode==0 && submitted || GlobalState.mode==10){//考试模式
                return;//不能做任何事情
            }
            if (selectedBlank!=null && selectedBlank.view!=null) {// 将前次选择的空恢复为普通背景
                selectedBlank.view.setBackgroundResource(R.drawable.layer_edit);
            }
            // 设置新的选中状态
            TextView Tv = (TextView) view;
            selectedBlank = (BlankSlot) Tv.getTag();
            // The text turns black while the blank is being edited, replacing any graded colour.
            Tv.setTextColor(Color.BLACK);

            Tv.setBackgroundResource(R.drawable.layer_editing);

            // 填充字符列表
            letterLayout.removeAllViews();//删除所有字母
            // The pad holds each distinct character of the trimmed answer once, including any
            // spaces or punctuation. An empty answer leaves the pad empty.
            String ans = selectedBlank.answer.trim();
            int len = ans.length();
            if (len > 0) {
                String ch;
                ArrayList<String> chars = new ArrayList<>();
                boolean mcon=false;
                for (int i = 0; i < len; i++) {
                    ch= ans.substring(i,i + 1);
                    if (!chars.contains(ch)) {//非重复的方式添加
                        chars.add(ch);
                    }
                    if (Character.isDigit(ans.charAt(i))) {
                        mcon = true;//有数字作为组成
                    }
                }
                // An answer containing a digit gets up to three more digits not already present,
                // drawn as '0' to '9' from Math.random() * 10 + 48. At most 50 draws are tried.
                if (mcon) {//有数字参与，添加三个随机数字
                    int ix=0,pit=0;
                    while (pit <3 && ix <50) {
                        ix++;
                        ch= String.valueOf((char) (Math.random() * 10 + 48));
                        if (!chars.contains(ch)) {
                            chars.add(ch);
                            pit++;
                        }
                    }
                }

                // The pad is padded up to the answer's distinct characters plus extraLetters. If
                // that target reaches 26 - extraLetters or more, the whole lowercase alphabet is
                // added instead. Example: extraLetters = 4 and 6 distinct characters give a
                // target of 10, which is under 22, so 4 random letters are added.
                int max=26-MainApp.currentBook.extraLetters;
                int mchrn = chars.size()+MainApp.currentBook.extraLetters;
                if (mchrn<max) {//补充随机字母
                    int ix = 0;
                    // Random lowercase letters from Math.random() * 26 + 97 are drawn until the
                    // target size is reached or 50 draws are used. With many repeated draws, the
                    // pad can end up short of the target.
                    while (chars.size()<mchrn && ix < 50) {
                        ix++;
                        ch= String.valueOf((char) (Math.random() * 26 + 97));
                        if (!chars.contains(ch))
                            chars.add(ch);
                    }
                }
                else{// 英文字母集合
                    // In this branch every missing lowercase letter is added, so all 26 appear
                    // alongside the answer's own characters.
                    for (int i = 0; i < 26; i++) {
                        ch= String.valueOf((char) (i + 97));
                        if (!chars.contains(ch)) {
                            chars.add(ch);
                        }
                    }
                }
                // Shuffling spreads the answer's characters through the pad instead of keeping
                // them in order.
                Collections.shuffle(chars);

                int linearWidth = getResources().getDimensionPixelSize(R.dimen.App_size_dp1) * 2;
                int fontsize = getResources().getDimensionPixelSize(R.dimen.App_size_dp36);
                int mxwidth = fontsize + linearWidth;//每个字母的宽度
                // Each cell is 36dp plus 2dp, and px is how many cells fit across the screen. Rows
                // are then filled evenly. For example, with 9 per row and 14 characters, rowCount
                // is 2 and colCount is 7, giving two rows of 7 rather than 9 and 5.
                int px = (MainApp.screenWidth-linearWidth) / mxwidth;//每一行可容下的字母数量
                int rowCount= (int)Math.ceil(chars.size()/(double)px);//行数
                int colCount= (int)Math.ceil(chars.size()/(double)rowCount);//每行的数量
                LetterTouchListener mletterTouchListener=new LetterTouchListener();

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.CENTER;
                LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.App_size_dp36), getResources().getDimensionPixelSize(R.dimen.App_size_dp36));
                layoutParams2.gravity = Gravity.CENTER;
                int drp=getResources().getDimensionPixelSize(R.dimen.App_size_dp1);
                layoutParams2.setMargins(drp, drp, drp, drp);

                LinearLayout LinearLayout =null;
                for (int i = 0, k=chars.size();i < k; i++) {
                    // A new row starts every colCount characters.
                    if (i %colCount==0) {//新起一行
                        LinearLayout = new LinearLayout(activity);
                        LinearLayout.setOrientation(LinearLayout.HORIZONTAL);
                        LinearLayout.setGravity(Gravity.CENTER);
                        LinearLayout.setLayoutParams(layoutParams);
                        letterLayout.addView(LinearLayout);
                    }
                    TextView labelView = new TextView(activity);// 普通的文字标签
                    labelView.setGravity(Gravity.CENTER);
                    labelView.setLayoutParams(layoutParams2);
                    labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    labelView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    labelView.setText(chars.get(i));
                    labelView.setBackgroundResource(R.drawable.gradual_blue);
                    labelView.setOnTouchListener(mletterTouchListener);
                    labelView.setTextColor(Color.BLACK);
                    LinearLayout.addView(labelView);
                }
                letterLayout.invalidate();
            }
        }
    }
    /**
     * Static, taking the fragment as a parameter. It clears the selection, copies fill-in text
     * into each slot's input, marks right and wrong answers, computes the results, stores them on
     * the lesson and sends them. It leaves submitted unchanged; the confirm key sets it.
     */
    public static void gradeAndSubmit(listeningMain main){//填空完毕，答对错误提示等处理
        if (main.selectedBlank!=null){
            if (main.selectedBlank.view!=null)
                main.selectedBlank.view.setBackgroundResource(R.drawable.layer_edit);
            main.selectedBlank=null;
        }
        StringBuilder answers=new StringBuilder();
        int rightCount=0, blankTotal=main.blanks.size();
        for (BlankSlot blank:main.blanks) {
            if (blank.type==0){
                if (blank.view!=null) {//此空有下划线的文字标签
                    // Fill-in input is copied from its label here, because typing changes only the
                    // label. The answer is compared with the trimmed input.
                    blank.input=blank.view.getText().toString();
                    //比对用户答案和正确答案
                    if (blank.answer.equals(blank.input.trim())) {//正确
                        blank.view.setTextColor(main.getResources().getColor(R.color.colorRight));
                    } else {//将填写的内容，显示成红色字体
                        blank.view.setTextColor(main.getResources().getColor(R.color.colorWrong));
                    }
                }
            }else if (blank.type==1 || blank.type==2){
                Drawable drawable0 = main.activity.getDrawable(R.drawable.shape_none);
                if (drawable0 != null) {
                    drawable0.setBounds(0, 0, main.getResources().getDimensionPixelSize(R.dimen.App_size_dp20), main.getResources().getDimensionPixelSize(R.dimen.App_size_dp32));
                }
                Drawable drawable;
                for (int ix = 0, m=blank.blankViews.size(); ix < m; ix++) {
                    TextView textView = blank.blankViews.get(ix);
                    String imgStr ="" + (char) (ix + 65);
                    // For the chosen option, the icon is right or wrong. When the correct option
                    // was not chosen, it gets the key icon. Other options get the empty shape,
                    // matching what rebuildQuestions shows for a graded lesson.
                    if(blank.input.equals(imgStr)){//用户选择
                        if (blank.input.equals(blank.answer)){
                            drawable = main.activity.getDrawable(R.drawable.ic_right);
                        } else {
                            drawable = main.activity.getDrawable(R.drawable.ic_wrong);
                        }
                        if (drawable != null) {
                            int drleft=main.getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
                            drawable.setBounds(drleft, 0,drleft + main.getResources().getDimensionPixelSize(R.dimen.App_size_dp16) , main.getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
                        }
                        textView.setCompoundDrawablePadding(main.getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                    }
                    else {
                        if (blank.answer.equals(imgStr)){
                            drawable = main.activity.getDrawable(R.drawable.ic_key_answer);
                            if (drawable != null) {
                                drawable.setBounds(0, 0,main.getResources().getDimensionPixelSize(R.dimen.App_size_dp20), main.getResources().getDimensionPixelSize(R.dimen.App_size_dp20));
                            }
                        }else {
                            drawable=drawable0;
                        }
                        textView.setCompoundDrawablePadding(0);
                    }
                    textView.setCompoundDrawables(drawable, null, drawable0, null);
                }
            }
            // A slot counts as right when its answer equals its trimmed input. The same test
            // applies to every slot type.
            if (blank.answer.equals(blank.input.trim())) rightCount++;//正确个数递增
            // Answers keep slot order with a trailing separator, such as "B;cat;".
            // rebuildQuestions splits this string back into slots by position.
            answers.append(blank.input).append(";");//构建回答字符串
        }

        // Two results come from the same ratio, both rounded: a value from 0 to 5 and a score from
        // 0 to 1000. For example, 3 right out of 4 gives 3.75, rounded to 4, and 750. With no
        // slots both stay 0 and no division happens.
        int rightaway=0;
        if (blankTotal>0)
            rightaway =(int)Math.round(rightCount*5.0/blankTotal);
        int score = 0;
        if (blankTotal > 0) {
            score = (int) Math.round(rightCount*1000.0 / blankTotal);
        }
        LessonInfo lessonInfo = main.lessonInfo;
        // Setting status to 0 or above makes the next rebuildQuestions show these saved answers
        // with their marks.
        lessonInfo.status=rightaway;
        lessonInfo.score=score;
        lessonInfo.answers=answers.toString();
        main.lessonInfo.reported =true;
        // All values are sent as strings: the code 144, the entry code, the index, the lesson
        // type, the 0 to 5 value, the score and the answers string.
        new RequestTask(main.activity).request(
                String.valueOf(144),
                String.valueOf(GlobalState.entryCode),
                String.valueOf(GlobalState.currentIndex),
                String.valueOf(main.lessonInfo.type),
                String.valueOf(rightaway),
                String.valueOf(score) ,main.lessonInfo.answers);
        // The letter pad is removed because grading has cleared the selection it belonged to.
        main.letterLayout.removeAllViews();
    }
    /**
     * Pauses when playing. Otherwise it resumes from the seek bar's position, first rewinding to 0
     * when the bar sits at the end of the segment.
     */
    public class PlayToggleListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (player.isPlaying()) {
                stopPlayback(listeningMain.this);
            } else {
                if (speakingAnimation!=null){
                    speakingAnimation.start();
                }
                int pos = audioSeekBar.getProgress();
                if (pos == durationMs) {
                    progressView.setText("0:00.000");
                    audioSeekBar.setProgress(0);
                    pos = 0;
                }

                // The file position is startOffset plus the bar position. The timer gets only the
                // remaining part of the segment, so playback still stops at the segment end.
                player.seekTo(startOffset + pos);
                playFrom(listeningMain.this, durationMs - pos);
            }
        }
    }
    /**
     * Any playback error runs the normal stop path. Returning false means the error is not treated
     * as handled, so MediaPlayer goes on to call its completion listener if one is set.
     */
    public class PlayErrorListener implements MediaPlayer.OnErrorListener{
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            stopPlayback(listeningMain.this);//调用停止方法
            return false;
        }
    }
    /**
     * Shared stop path for the toggle, error, seek and timer callbacks. The timer is cancelled
     * first so no further tick moves the bar. The animation is rewound, and the player is paused
     * rather than stopped so it stays ready for seekTo and start.
     */
    public static void stopPlayback(listeningMain self){//播放停止各种控制
        if (self.progressTimer != null) {
            self.progressTimer.cancel();
            self.progressTimer = null;
        }
        //动画返回和暂停
        if (self.speakingAnimation != null) {
            self.speakingAnimation.selectDrawable(0);
            self.speakingAnimation.stop();
        }
        if (self.player != null) {
            if (self.player.isPlaying()) {
                self.player.pause();//播放器的暂停
            }
        }
        self.playButton.setImageResource(R.drawable.ic_bottom_play);//播放键复原为初始的播放符号
    }
    /**
     * Starts the player from its current position and arms a timer for timeInMs, the rest of the
     * segment. At 0 or below nothing happens, for example when the seek bar is released at its
     * end.
     */
    public static void playFrom(listeningMain self, long timeInMs) {//播放
        if (timeInMs > 0) {
            self.player.start();
            self.playButton.setImageResource(R.drawable.ic_pause);
            if (self.progressTimer != null) {
                self.progressTimer.cancel();
                self.progressTimer = null;
            }
            // Ticks every 17 ms to move the bar and the time label.
            self.progressTimer = self.new ProgressTimer(timeInMs, 17);//这里有时间经过过程回调处理
            self.progressTimer.start();
        }
    }
    /**
     * Its onFinish is what ends playback at the segment end. Without it the player would keep
     * playing into the rest of the file.
     */
    public class ProgressTimer extends CountDownTimer {
        public ProgressTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }
        @Override
        public void onFinish() {
            // Returns when the view is gone, the activity is finishing, the player is released, or
            // stopPlayback has already cleared the timer.
            if (destroyed) return;
            if (activity.isFinishing()) return;
            if (player == null) return;
            if (progressTimer == null) return;
            stopPlayback(listeningMain.this);
            // Snaps the label and the bar to the exact end, because the last tick can land short
            // of it.
            progressView.setText(endView.getText());
            audioSeekBar.setProgress(durationMs);
        }
        @Override
        public void onTick(long millisUntilFinished) {
            if (activity.isFinishing()) return;
            if (player == null) return;
            if (progressTimer == null) return;
            // Position is measured from the segment start. A file position of 14000 with an offset
            // of 12500 shows 0:01.500.
            int posi = player.getCurrentPosition() - startOffset;
            int mim=posi/1000/60;
            int sec = posi / 1000 - mim * 60;
            progressView.setText(String.format(Locale.CHINESE,  "%d:%02d.%03d", mim, sec, posi % 1000));
            audioSeekBar.setProgress(posi);
        }
    }
    public class SeekListener implements SeekBar.OnSeekBarChangeListener {
        /**
         * Runs for both user drags and timer updates, so the label always matches the bar.
         */
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            int mim=progress/1000/60;
            int sec = progress/1000 - mim * 60;
            progressView.setText(String.format(Locale.CHINESE, "%d:%02d.%03d", mim, sec, progress % 1000));
        }
        /**
         * Playback pauses while the user drags the bar.
         */
        public void onStartTrackingTouch(SeekBar seekBar) {
            stopPlayback(listeningMain.this);
        }
        /**
         * Resumes from the position where the bar was released, for the rest of the segment.
         * Releasing it at the very end plays nothing.
         */
        public void onStopTrackingTouch(SeekBar seekBar) {
            int pos = seekBar.getProgress();
            player.seekTo(startOffset + pos);
            playFrom(listeningMain.this, durationMs - pos);
        }
    }
    /**
     * Releases the player and cancels the timer when the view goes away. Setting both to null
     * makes any late listener or timer callback return early.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
            player = null;
        }
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }
}
