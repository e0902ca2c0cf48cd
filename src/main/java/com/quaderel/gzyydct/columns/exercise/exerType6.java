/*
 * Shows one picture-matching exercise of the current unit and lets the learner drag shuffled
 * answer words onto the blank under each picture. Pictures come from file names in
 * exercise.startTime, and answers come from the '^'-separated list in exercise.endTime. Each
 * option in answerWrap is paired by view tags with a hidden twin in dragArea; the twin is what
 * moves, and a blank's tag points to the twin dropped into it. checkAnswers scores the blanks
 * against the unshuffled answer order, stores the result on the exercise and uploads it as request
 * 130. Request 132 adds the exercise to or removes it from the mistake book, and onResponse
 * reports the outcome.
 */
package com.quaderel.gzyydct.columns.exercise;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.userdata.BookInfo;
import com.quaderel.gzyydct.utilitis.WordWrapView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

import app.common.util.ui.ScreenUtils;
import app.ui.dialog.model.LessonRecord;
import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.base.RequestTask;

/**
 * The fragment reads and writes the shared MainApp.currentBook state, chiefly
 * unitInfo.StudyingIndex, which each exercise page uses to find its record.
 */
public class exerType6 extends BaseFragment
{
    /**
     * Captured once when the fragment is created, so the fragment keeps working on this unit even
     * if currentBook.currentUnit later changes.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;
    /**
     * Record at unitInfo.StudyingIndex, set inside the validity check of onViewCreated; its fields
     * startTime, endTime, parentId and score hold pictures, answers, stored input and score.
     */
    public LessonRecord exercise;
    /**
     * One blank per picture, in picture order, so index i pairs with image i and with answer i of
     * the unshuffled endTime list.
     */
    public ArrayList<TextView> blankViews;
    /**
     * The dragArea twin being moved right now, or null when no drag is in progress; ACTION_MOVE,
     * ACTION_UP and ACTION_CANCEL do nothing without it.
     */
    public TextView draggedView; //被拖动的view
    /**
     * Raw screen position of the previous touch event, used to move the dragged twin by the
     * finger's delta.
     */
    public float lastTouchX, lastTouchY;
    /**
     * Counts successful drops onto blanks; checkAnswers uses it both to skip rechecking an
     * untouched stored answer and in the score.
     */
    public int dropCount;
    /**
     * Id returned by the last request 132, compared in onResponse so that replies to other
     * requests are ignored.
     */
    public String requestTag;
    /**
     * Size of dragArea in pixels, read after layout, used to keep the dragged twin inside it.
     */
    public int viewHeight, viewWidth;
    /**
     * Pixel text size of the first blank before any shrinking; fitTextSize always starts from this
     * value.
     */
    public float defaultTextSize;

    public Button prevButton, nextButton;
    public ImageView resultIcon;
    public WordWrapView answerWrap;
    public RelativeLayout dragArea;
    public LinearLayout questionsLayout;

    /**
     * Adds nothing of its own; all release work happens in the base class.
     */
    @Override
    public void releaseResources() {
        super.releaseResources();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Set before inflating so the base class has this page's tag from the start.
        tag = "ExerType6";
        return inflater.inflate(R.layout.fragment_exertype6, container, false);
    }

    /**
     * The touch listeners on dragArea and the OK button do not call performClick, hence the
     * suppression.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Unit id -400 marks the mistake-book unit here; it picks the titles, the back
        // destinations and the text of the add/remove button.
        if(unitInfo._id == -400){
            activity.setTitles("错题本","图片匹配题");
        }else {
            activity.setTitles("同步练习", "图片匹配题");
        }
        // An index past the end of m_exerlist or a null record sends the user back and returns
        // before any view is set up, so the rest of the method may assume exercise is non-null.
        boolean invalid = false;
        if (unitInfo.StudyingIndex >= unitInfo.m_exerlist.size() ||
                (exercise = unitInfo.m_exerlist.get(unitInfo.StudyingIndex)) == null)
            invalid = true;
        if (invalid) {
            if(unitInfo._id == -400) {
                activity.navController.navigate(R.id.id_exerbook, null, null);
            }else {
                activity.navController.navigate(R.id.id_exerstart, null, null);
            }
            return;
        }

        TextView headline = rootView.findViewById(R.id.tvTitle);
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        Button btGoback = rootView.findViewById(R.id.btGoback);

        resultIcon = rootView.findViewById(R.id.ivIfdo);
        answerWrap = rootView.findViewById(R.id.wwAnswer);
        dragArea = rootView.findViewById(R.id.rlDrag);
        // Width and height are zero until layout has run, so they are read in a posted runnable;
        // until then ACTION_MOVE clamps against zeros.
        dragArea.post(new Runnable() {
            @Override
            public void run() {
                viewHeight = dragArea.getHeight();
                viewWidth = dragArea.getWidth();
            }
        });
        // A single listener on dragArea handles every drag; hit testing is done by hand with
        // screen coordinates instead of per-view listeners.
        dragArea.setOnTouchListener(new DragTouchListener());
        // A freshly shown page starts with no drops, so checkAnswers keeps a stored score unless
        // the learner drops something.
        dropCount = 0;

        StringBuilder sb = new StringBuilder();
        // The picture folder is the book folder under the app files directory joined with the book
        // id and "/img/"; each picture name is appended to it.
        sb.append(MainApp.filesDir).append("/book");
        String imgPath = ScreenUtils.buildPath(sb,
                MainApp.currentBook.bookId, "/img/");

        //后退按钮
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                // m_Exerstate 0 sends the learner back to the start or mistake-book page; any
                // other value goes to the finish page.
                if (unitInfo.m_Exerstate == 0) {
                    if (unitInfo._id == -400) {
                        activity.navController.navigate(R.id.id_exerbook, null, null);
                    }else {
                        activity.navController.navigate(R.id.id_exerstart, null, null);
                    }
                } else {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            }
        });

        //菜单按钮
        rootView.findViewById(R.id.ivMenu).setOnClickListener(new MenuClickListener());

        //界面控件的设置与赋值
        int exerSize = unitInfo.m_exerlist.size();

        // The counter is 1-based, so StudyingIndex 2 of 5 exercises shows 3/5.
        headline.setText(String.format(Locale.CHINESE,"同步测验（图片匹配题） %d/%d",
                unitInfo.StudyingIndex + 1, exerSize));
        prevButton.setText("上一题");
        // The first exercise has nothing before it, so its back button is hidden but keeps its
        // space.
        if (unitInfo.StudyingIndex == 0) {
            prevButton.setVisibility(View.INVISIBLE);
        } else {
            prevButton.setVisibility(View.VISIBLE);
        }
        // NavClickListener compares the button text with these exact strings to choose between
        // moving on and finishing, so the labels must stay in step with it.
        nextButton.setText(unitInfo.StudyingIndex == exerSize - 1 ? "结束" : "继续");
        final Space spGoback = rootView.findViewById(R.id.spGoback);
        // The extra go-to-finish button and its spacer appear only when m_Exerstate is not 0,
        // matching the back button's rule.
        if (unitInfo.m_Exerstate == 0) {
            btGoback.setVisibility(View.GONE);
            spGoback.setVisibility(View.GONE);
        } else {
            btGoback.setVisibility(View.VISIBLE);
            spGoback.setVisibility(View.VISIBLE);
            btGoback.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            });
        }

        TextView tvExerciseInfo = rootView.findViewById(R.id.tvExerciseInfo);
        tvExerciseInfo.setText("    请将选项拖拽到正确图片的下方空格处，放错可重新拖放，确认之后不能修改。");

        blankViews = new ArrayList<>();
        questionsLayout = rootView.findViewById(R.id.llQuestions);
   //显示题目内容
        String qstTxt = exercise.startTime;
        // Each CRLF-separated line is one picture file name; empty or blank text builds no
        // pictures and no blanks.
        if (qstTxt != null && qstTxt.trim().length() > 0) {
            String[] questions = qstTxt.split("\r\n");
            int blankWidth, blankHeight, itemLine;
            // Up to 4 images show two per row at fixed size. More show three per row, each a third
            // of MainApp.screenWidth less 2×16dp, minus 2×8dp of item margin. Example at 3x: (1080
            // − 96) / 3 − 48 = 280 px wide, 280 × 2 / 3 = 186 px high.
            if (questions.length <= 4) {//一行或2行2个
                blankWidth = getResources().
                        getDimensionPixelSize(R.dimen.App_size_dp128);
                blankHeight = getResources().
                        getDimensionPixelSize(R.dimen.App_size_dp88);
                itemLine = 2;
            } else {//多行3个
                blankWidth = (MainApp.screenWidth -
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp16)*2)
                        /3 //(占屏宽的1/3)
                        - getResources().getDimensionPixelSize(R.dimen.App_size_dp8) * 2
                        ;
                blankHeight = blankWidth * 2 / 3;
                itemLine = 3;
            }
            // A new row starts whenever i is a multiple of itemLine, so 5 pictures at 3 per row
            // give rows of 3 and 2.
            LinearLayout llLine = null;
            for(int i=0;i<questions.length;i++){
                if (i % itemLine == 0) {//每行开始
                    llLine = new LinearLayout(activity);
                    LinearLayout.LayoutParams layline = ScreenUtils.createLayoutParams(llLine,
                            LinearLayout.HORIZONTAL,
                            Gravity.CENTER, ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    layline.gravity = Gravity.CENTER;
                    llLine.setLayoutParams(layline);
                    questionsLayout.addView(llLine);
                }
                //竖向给图片和文本框(一个)
                LinearLayout llItem = new LinearLayout(activity);
                // Each item holds the picture above its blank; later a correct-answer label may be
                // added below, and the item's tag then records that label.
                llItem.setOrientation(LinearLayout.VERTICAL);
                llItem.setGravity(Gravity.CENTER);
                // Width 0 with weight 1 splits a row equally among its items, so a last row of 2
                // items gives each half the width.
                LinearLayout.LayoutParams llplay = new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                llplay.gravity = Gravity.CENTER;
                llItem.setLayoutParams(llplay);
                llLine.addView(llItem);

                // The picture is forced to the computed box size and stretched with FIT_XY, so
                // every picture shows at the same size whatever its own shape.
                ImageView iv = new ImageView(activity);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        blankWidth,blankHeight);
                lp.gravity = Gravity.CENTER;
                lp.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                iv.setLayoutParams(lp);
        //(加载背景)
                iv.setBackgroundResource(R.drawable.gradual_bluefull);
            //加载图片
                File imageFile = new File(ScreenUtils.builderOf(imgPath).append(questions[i]).toString());
                // A missing file shows the load-failure drawable scaled to the same box instead of
                // leaving the picture empty.
                if(imageFile.exists()){
                    iv.setImageURI(Uri.fromFile(imageFile));
                }
                else{
                    iv.setImageBitmap(ScreenUtils.loadBitmap(activity,
                            R.drawable.img_load_failure,blankWidth,blankHeight,false));
                }
                iv.setScaleType(ImageView.ScaleType.FIT_XY);

                llItem.addView(iv);

                TextView textView = new TextView(activity);
                textView.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                textView.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp12),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp12),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                textView.setLayoutParams(lps);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                // The underscores mark an empty blank; a blank emptied by dragging its word out is
                // reset to this same text.
                textView.setText("_____");
                textView.setTextColor(getResources().getColor(R.color.colorAndroidText));
                textView.setBackgroundResource(R.drawable.shape_wordquestion);
                llItem.addView(textView);
                // Added in picture order, which is the order checkAnswers compares with the
                // unshuffled answers.
                blankViews.add(textView);
            }
        }
   //显示答案选项列表
        String answerStr = exercise.endTime;
        if(answerStr != null && answerStr.trim().length() > 0)
        {
            // Arrays.asList returns a list backed by the split array, so the shuffle reorders only
            // that array; checkAnswers splits endTime again and keeps the original order.
            List<String> answers = Arrays.asList(answerStr.split("\\^"));
            Collections.shuffle(answers); // 乱序
            int answCount = answers.size();
            for (int i = 0; i < answCount; i++) {
                String an = answers.get(i).trim();

                TextView textView = new TextView(activity);
                textView.setGravity(Gravity.CENTER);
                textView.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp12),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp12),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                ViewGroup.LayoutParams lps = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                textView.setLayoutParams(lps);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                textView.setText(an);
                textView.setTextColor(getResources().getColor(R.color.colorAndroidText));
                textView.setBackgroundResource(R.drawable.shape_clicktext);
                answerWrap.addView(textView); //加进去

                // Twin of the option above, placed in dragArea and hidden; it is the view that
                // follows the finger, while the option in answerWrap is hidden while its word is
                // in use.
                TextView textDrag = new TextView(activity);
                textDrag.setGravity(Gravity.CENTER);
                textDrag.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp12),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp12),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                textDrag.setLayoutParams(lps);
                textDrag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                textDrag.setText(an);
                textDrag.setTextColor(getResources().getColor(R.color.colorAndroidText));
                textDrag.setBackgroundResource(R.drawable.shape_clicktext);
                textDrag.setVisibility(View.INVISIBLE);
                dragArea.addView(textDrag); //加进去

               //关联关系(为拖放准备的)
                textView.setTag(textDrag);
                // The two tags link option and twin in both directions; the drag code hops between
                // them to show one and hide the other.
                textDrag.setTag(textView);
            }
   //回看功能，填写验证答案
            if (exercise.score >= 0) { //(输入过，也来自回看)
                {
                //成绩图标
                    if (exercise.score >= 3) {
                        // Score 3 or higher shows icon level 1, anything lower level 0; the same
                        // threshold is used in checkAnswers.
                        resultIcon.setImageLevel(1);
                    } else {
                        resultIcon.setImageLevel(0);
                    }
                //填入自己的输入结果
                    String yourAnsw = exercise.parentId;
                    // Stored input is shown only when parentId has text; its '^' parts are matched
                    // by index with the standard answers.
                    if (yourAnsw != null && yourAnsw.trim().length() > 0) {
                        // Split again from endTime because the answers list was shuffled in place;
                        // the stored order follows the blanks.
                        String[] stdAnswers = answerStr.split("\\^");
                        int blankSize = stdAnswers.length;//题目个数
                        String[] yourInput = yourAnsw.split("\\^");

                        // Loops over the number of standard answers and indexes both blankViews
                        // and the stored input with the same i.
                        for (int i = 0; i < blankSize; i++) { //标准答案数对比
                            String currAnswer = stdAnswers[i].trim();
                            TextView blankText = blankViews.get(i);
                            String yourText = yourInput[i].trim();
                            blankText.setText(yourText);
                            if (yourText.equals(currAnswer)) {
                                blankText.setBackgroundResource(R.drawable.shape_wordquestionright);
                            } else {
                                blankText.setBackgroundResource(R.drawable.shape_wordquestionwrong);
                                //(显示正确答案)
                                TextView tvCorrect = new TextView(activity);
                                LinearLayout.LayoutParams lpCorrect = new LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                tvCorrect.setLayoutParams(lpCorrect);
                                lpCorrect.setMargins(0, getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                                        0, 0);
                                tvCorrect.setGravity(Gravity.CENTER);
                                tvCorrect.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                                tvCorrect.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                                tvCorrect.setText(currAnswer);
                                tvCorrect.setTextColor(getResources().getColor(R.color.colorAndroidText));
                                tvCorrect.setBackgroundColor(getResources().getColor(R.color.colorLightText));
                                // The label goes into the item layout that holds the picture and
                                // its blank, and the item's tag records it so checkAnswers will
                                // not add a second one.
                                LinearLayout llll = (LinearLayout)blankText.getParent();
                                llll.addView(tvCorrect);
                                llll.setTag(tvCorrect); //做标记，防止重复加
                            }
                        }
                    }
                }
            }else {
                // Level 2 marks an exercise that has no score yet (score below 0).
                resultIcon.setImageLevel(2);
            }

   //监听事件(上一题，继续/结束 按钮)
            NavClickListener navListener = new NavClickListener();
            // One listener serves both buttons and tells them apart by identity; it is attached
            // inside the answers branch, so it exists only when endTime holds answers.
            prevButton.setOnClickListener(navListener);
            nextButton.setOnClickListener(navListener);
            // A touch listener rather than a click listener, so it can switch the pressed and
            // normal backgrounds itself.
            rootView.findViewById(R.id.btOK).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent me) {
                    if (me.getAction() == MotionEvent.ACTION_DOWN) { //点击效果
                        v.setBackgroundResource(R.drawable.gradual_yellow_d);
                    } else if ((me.getAction() == MotionEvent.ACTION_UP) || (me.getAction() == MotionEvent.ACTION_CANCEL)) {
                        v.setBackgroundResource(R.drawable.gradual_yellow); //(还原)
                        if (me.getAction() == MotionEvent.ACTION_CANCEL)
                            return false;
                        activity.playClickSound(); //音效
                        // Checking runs on ACTION_UP only; ACTION_CANCEL just restores the
                        // background. Returning false leaves the event to the button's own handling.
                        checkAnswers(exerType6.this);//填中答案验证
                        //重新获取拖动区域的尺寸
                        dragArea.post(new Runnable() {
                            @Override
                            public void run() {
                                viewHeight = dragArea.getHeight();
                                viewWidth = dragArea.getWidth();
                            }
                        });
                    }
                    return false;
                }
            });
        }

   //布局完成后，超出宽度就缩小字号
        questionsLayout.post(new Runnable() {
            @Override
            public void run() {
                // Runs after layout, when each blank's parent has its real width, which
                // fitTextSize needs.
                int qCount = blankViews.size();
                if(qCount > 0) {
                    // Taken from the first blank, which still has its 18sp size at this point;
                    // every blank was given that same size.
                    defaultTextSize = blankViews.get(0).getTextSize();
                }
                for(int i=0;i<qCount;i++)
                    fitTextSize(blankViews.get(i));
            }
        });

    //加入错题本的按钮
        int exercisePos = exercise.sortOrder;
        // The button shows "移出错题本" with a remove icon on the mistake-book unit and "加入错题本" with an
        // add icon elsewhere; the click sends the same request 132 in both cases.
        Button btAddexercise = rootView.findViewById(R.id.btAddexercise);
        Drawable addIcon;
        if(unitInfo._id == -400) {
            btAddexercise.setText("移出错题本");
            addIcon = getResources().getDrawable(R.drawable.ic_remove_word);
        }else {
            btAddexercise.setText("加入错题本");
            addIcon = getResources().getDrawable(R.drawable.ic_add_word);
        }
        // setCompoundDrawables needs explicit bounds, so the icon is sized to 24dp square before
        // being placed above the text.
        addIcon.setBounds(0,0,getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
        btAddexercise.setCompoundDrawables(null, addIcon, null, null);
        btAddexercise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a positive sortOrder is sent. requestTag keeps this request's id so
                // onResponse can ignore other replies.
                if(exercisePos > 0) {
                    // Marks the book for reloading since its mistake-book contents may change.
                    MainApp.currentBook.needRefresh = true;
                    requestTag = new RequestTask(activity).request(
                            String.valueOf(132), //132标志
                            String.valueOf(exercisePos),
                            String.valueOf(unitInfo._id)
                    );
                }
            }
        });
    }

    //填中答案验证
    public static void checkAnswers(exerType6 frg)
    {
        // The answer list is the only source of how many blanks are checked; without it nothing is
        // scored or saved.
        String chaptAnser = frg.exercise.endTime; //答案集合
        //有可能没有答案
        if (chaptAnser == null || chaptAnser.trim().length() <= 0)
            return;
        // A page that shows a stored answer keeps its score until something is dropped on it
        if (frg.dropCount == 0 && frg.exercise.score >= 0)
            return;
        // The original order of endTime, not the shuffled display order, so answer i is compared
        // with blank i.
        String[] answers = chaptAnser.split("\\^");
        int answSize = answers.length; // 答案个数
        StringBuilder sbYourAnswer = new StringBuilder(); //自己的答案记录
        int rightCount = 0;
        // blankViews must hold at least as many blanks as there are answers, since blanks are
        // fetched by answer index.
        for (int i = 0; i < answSize; i++) //标准答案数对比
        {//(空格无所谓，按原答案顺序)
            String currAnswer = answers[i].trim();
        //处理
            TextView blankText = frg.blankViews.get(i);
            // A blank left empty still reads "_____", which is recorded and compared like any
            // other text.
            String yourText = blankText.getText().toString().trim();
            // Each entry is followed by '^', so three blanks "a", "b", "_____" build "a^b^_____^"
            // before formatResult is applied.
            sbYourAnswer.append(yourText).append("^");
            if (yourText.trim().equals(currAnswer)){
                rightCount ++;
                blankText.setBackgroundResource(R.drawable.shape_wordquestionright);
            } else{
                blankText.setBackgroundResource(R.drawable.shape_wordquestionwrong);
                //显示正确答案
                LinearLayout llll = (LinearLayout)blankText.getParent();
                // The item's tag holds a label added earlier, by a previous check or by the
                // stored-answer display, so pressing OK and then Next does not add a second one.
                TextView tvCorrect = (TextView)llll.getTag(); //(防止重复加入)
                if(tvCorrect == null) {
                    tvCorrect = new TextView(frg.activity);
                    LinearLayout.LayoutParams lpCorrect = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    tvCorrect.setLayoutParams(lpCorrect);
                    lpCorrect.setMargins(0, frg.getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                            0, 0);
                    tvCorrect.setGravity(Gravity.CENTER);
                    tvCorrect.setPadding(frg.getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                            frg.getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                            frg.getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                            frg.getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                    tvCorrect.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    tvCorrect.setText(currAnswer);
                    tvCorrect.setTextColor(frg.getResources().getColor(R.color.colorAndroidText));
                    tvCorrect.setBackgroundColor(frg.getResources().getColor(R.color.colorLightText));
                    llll.addView(tvCorrect);
                    llll.setTag(tvCorrect); //做标记，防止重复加
                }
            }
        }
        //对/错图标
        String yourInput = ScreenUtils.formatResult(sbYourAnswer, 1, 0);
        // Score is 60 × right / answers plus 40 × right / drops (right capped at drops), so extra drops and swaps lower
        // it. Example: 4 answers, 3 right, 5 drops gives 45 + 24 = 69; 4 right in 4 drops gives
        // 100. With no drops only the 60 part counts.
        double rightRation = ((double)rightCount)*60/answSize;
        if(frg.dropCount > 0) { //最少1次，否则不算
            rightRation += ((double)Math.min(rightCount, frg.dropCount))*40/frg.dropCount;
        } //(移动次数越多分越低)
        // The 0 to 100 ratio becomes the star score that is stored and compared with 3 for the
        // icon.
        int answScore = ScreenUtils.toStars(rightRation);
        if(answScore >= 3) {
            frg.resultIcon.setImageLevel(1);
        }else{
            frg.resultIcon.setImageLevel(0);
        }
        // Score and input are written back to the shared record, so returning to this exercise
        // shows them through the stored-answer branch of onViewCreated.
        frg.exercise.score = answScore;
        frg.exercise.parentId = yourInput;
  //上传记录
        if(frg.unitInfo._id > 0) {
            // Only units with a positive id are uploaded; the mistake-book unit (-400) keeps the
            // result locally and still marks the exercise finished.
            frg.unitInfo.dataupdated = true;
            // Request type 130 sends duration, sortOrder, the star score, a literal "0" and the
            // recorded input.
            new RequestTask(frg.activity).request(String.valueOf(130),
                    String.valueOf(frg.exercise.duration),
                    String.valueOf(frg.exercise.sortOrder),
                    String.valueOf(frg.exercise.score),
                    "0",
                    frg.exercise.parentId);
        }
//---------------------------------------------------------------------
        frg.exercise.finished = true;
    }

    //题目跳转
    public static void openExercise(exerType6 frg, int newPos) {
        // chapterIndex picks the page type of the target exercise; that page reads
        // unitInfo.StudyingIndex itself, so callers set the index before calling.
        int ertype = frg.unitInfo.m_exerlist.get(newPos).chapterIndex;
        // Types 11 and 13 share one page, and 6 reopens this page type; any value without a case
        // leaves the current page showing.
        switch (ertype) {
            case 1:
                frg.activity.navController.navigate(R.id.id_exertype1, null, null);
                break;
            case 2:
                frg.activity.navController.navigate(R.id.id_exertype2, null, null);
                break;
            case 3:
                frg.activity.navController.navigate(R.id.id_exertype3, null, null);
                break;
            case 4:
                frg.activity.navController.navigate(R.id.id_exertype4, null, null);
                break;
            case 5:
                frg.activity.navController.navigate(R.id.id_exertype5, null, null);
                break;
            case 6:
                frg.activity.navController.navigate(R.id.id_exertype6, null, null);
                break;
            case 7:
                frg.activity.navController.navigate(R.id.id_exertype7, null, null);
                break;
            case 8:
                frg.activity.navController.navigate(R.id.id_exertype8, null, null);
                break;
            case 9:
                frg.activity.navController.navigate(R.id.id_exertype9, null, null);
                break;
            case 11:
            case 13:
                frg.activity.navController.navigate(R.id.id_exertype11, null, null);
                break;
            case 14:
                frg.activity.navController.navigate(R.id.id_exertype14, null, null);
                break;
            case 15:
                frg.activity.navController.navigate(R.id.id_exertype15, null, null);
                break;
            case 16:
                frg.activity.navController.navigate(R.id.id_exertype16, null, null);
                break;
        }
    }

    //动态缩小字号，使文字适应父容器宽度
    public final void fitTextSize(TextView tv) {
        // The blank's parent is its item layout, whose width sets the room for the text.
        LinearLayout ll =(LinearLayout) tv.getParent();
        // The room is the item width minus the item's and the blank's side padding, so the text
        // must fit inside both.
        float contentWidth = ll.getWidth()
                - ll.getPaddingLeft()
                - ll.getPaddingRight()
                - tv.getPaddingLeft()
                - tv.getPaddingRight();
        // Starts from the unshrunk size every time, so a shorter word placed later can grow back
        // to full size.
        float working = defaultTextSize;
        // Sets a size, then tests the text at that size; if too wide it tries 2 px less. Example:
        // at 54 px the text is too wide, at 52 px it fits, so 52 px stays. The loop stops once
        // working falls to 2 or below, so an even start of 54 tries no size under 4 px.
        do{
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, working);
            working -= 2;
        }while(working > 2 && tv.getPaint().measureText(tv.getText().toString()) > contentWidth);
    }

    /**
     * Previous moves back without checking; Next checks and uploads before leaving.
     */
    public class NavClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) { //上一题，继续
            if(view == prevButton){ //上一题
                activity.playClickSound();
                // At index 0 the index stays put and the same exercise is opened again.
                if(unitInfo.StudyingIndex > 0){
                    unitInfo.StudyingIndex --;
                }
                openExercise(exerType6.this, unitInfo.StudyingIndex);
            }//上一题
            else
            if(view == nextButton){
                activity.playClickSound();
                // Answers are checked and uploaded before moving on, unless the page only shows a stored answer.
                checkAnswers(exerType6.this); //答案验证
            //处理业务
                if(nextButton.getText().equals("继续")) {
                    unitInfo.StudyingIndex++;
                    openExercise(exerType6.this, unitInfo.StudyingIndex);
                }else
                if(nextButton.getText().equals("结束")) {//课程完成，进入结束界面
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            }
        }
    }

    /**
     * All coordinates for hit tests are raw screen positions, while the twins are moved in
     * dragArea coordinates with setX and setY.
     */
    public class DragTouchListener implements View.OnTouchListener {
        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // The masked action leaves out pointer-index bits, so only the basic gesture kinds
            // reach the cases below.
            switch (motionEvent.getActionMasked()) {
                // Options in answerWrap are tested first; blanks are searched only when no option
                // is under the finger.
                case MotionEvent.ACTION_DOWN: {//按下 判断按到了什么
                    float x = motionEvent.getRawX();
                    float y = motionEvent.getRawY();
                //在上面选项列表中判断
                    TextView foundView = null;
                    // One buffer is reused for every getLocationOnScreen call.
                    int[] location = new int[2];
                    int childCount = answerWrap.getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        TextView child = (TextView) answerWrap.getChildAt(i);
                        //（控件此刻的屏上点）
                        child.getLocationOnScreen(location);
                        float left = location[0];
                        float top = location[1];
                        float right = left + child.getWidth();
                        float bottom = top + child.getHeight();
                        // Strict comparisons, so a touch exactly on a view's edge does not count
                        // as inside it.
                        if((x > left && x < right && y > top && y < bottom)) {
                            foundView = child;
                            break;
                        }
                    }
                    // Touching a filled blank takes its word out again; the blank's tag is the
                    // twin that was dropped into it.
                    if (foundView == null) {//上面的不是，找找下面的（上面如发现，就不用找了，看不到）
                        int blanks = blankViews.size();
                        for (int i = 0; i < blanks; i++) {
                            TextView tv = blankViews.get(i);
                            // 获取子控件在屏幕上的坐标点
                            tv.getLocationOnScreen(location);
                            float left = location[0];
                            float top = location[1];
                            float right = left + tv.getWidth();
                            float bottom = top + tv.getHeight();
                            // 判断手指点击的坐标是否在子控件范围内
                            if (x > left && x < right && y > top && y < bottom) {
                                foundView = tv;
                                break;
                            }
                        }
                        //此时，点到了框
                        if (foundView != null) {
                            // An empty blank has no TextView tag and so cannot start a drag.
                            if (!(foundView.getTag() instanceof TextView))
                                return true; // 确定没被拖放到选项
                            // A blank is not hidden by any code in this class, so in practice this
                            // test does not return.
                            if (foundView.getVisibility() == View.INVISIBLE)
                                return true; // 该控件正在被拖动
                            //没拖动，才复原
                            TextView tvDrag = (TextView) foundView.getTag();
                            // The twin's tag is its option in answerWrap, which stays hidden
                            // because its word is now being dragged.
                            TextView tvOption = (TextView) tvDrag.getTag();
                            // Resets the blank to its empty look and clears its link, so the word
                            // is no longer counted as placed there.
                            foundView.setText("_____");
                            fitTextSize(foundView);
                            foundView.setTag(null);
                            // Adds the offsets of the row, the item and the blank, so the twin
                            // starts where the blank was.
                            ViewGroup vg2 = (ViewGroup) foundView.getParent();
                            ViewGroup vg1 = (ViewGroup) vg2.getParent();
                            tvDrag.setX(vg1.getX() + vg2.getX() + foundView.getX());
                            tvDrag.setY(vg1.getY() + vg2.getY() + foundView.getY());
                            tvDrag.setVisibility(View.VISIBLE);
                            tvOption.setVisibility(View.INVISIBLE);
                            foundView = tvDrag;
                        }
                    } else {//从选项列表中拖出
                        // An option already in use is hidden, so its hit returns without starting
                        // a drag; this stops one word being placed twice.
                        TextView tvDrag = (TextView) foundView.getTag();
                        if (foundView.getVisibility() == View.INVISIBLE)
                            return true;
                        foundView.setVisibility(View.INVISIBLE);
                        // Places the twin over the option by adding the option's offset to
                        // answerWrap's, so the word appears to lift out of the list.
                        tvDrag.setX(foundView.getX() + answerWrap.getX());
                        tvDrag.setY(foundView.getY() + answerWrap.getY());
                        tvDrag.setVisibility(View.VISIBLE);
                        foundView = tvDrag;
                    }
                    if(foundView == null){
                        return true;
                    }

                    // From here on MOVE, UP and CANCEL act on this twin; the touch point is saved
                    // so the first move uses a zero-based delta.
                    draggedView = foundView; //拖动的就是它
                    lastTouchX = motionEvent.getRawX();
                    lastTouchY = motionEvent.getRawY();
                    break;}
                case MotionEvent.ACTION_UP: {//抬起，判断谁在附近，开始/停止拖拽响应
                    // False when nothing is being dragged, so the listener does not keep a gesture
                    // it has no use for.
                    if (draggedView == null)
                        return false;
                    //放置在最近的控件里
                    TextView bestView = null;
                    // Only overlaps larger than 0 can win; a drop touching no blank leaves
                    // bestView null.
                    double bestFit = 0.0;
                    //计算被判定区域
                    Rect rDraged = new Rect();
                    // The on-screen rectangle of the twin is compared with each blank's on-screen
                    // rectangle, so both use the same coordinate frame.
                    draggedView.getGlobalVisibleRect(rDraged);
                    int dragWidth = rDraged.width();
                    int dragHeight = rDraged.height();
                    double dragAera = dragWidth * dragHeight;
                    //比较选中框
                    int nBlank = blankViews.size();
                    double blankArea = 0.0;
                    // The blank with the largest overlap wins, and that blank's area is remembered
                    // for the test below.
                    for (int i = 0; i < nBlank; i++) {
                        TextView tvBlank = blankViews.get(i);
                        Rect rBlank = new Rect();
                        tvBlank.getGlobalVisibleRect(rBlank);
                        //算完全重叠的像素数(重合越大越好)
                        double ret = ScreenUtils.overlapArea(rDraged, rBlank);
                        if (ret > bestFit) {//按占地面积比较
                            bestFit = ret;
                            bestView = tvBlank; //指向它
                            int blankWidth =  rBlank.width();
                            int blankHeight =  rBlank.height();
                            blankArea = blankWidth*blankHeight;
                        }
                    }
                //判断有效性(至少1像素，至少50%一样)
                    if (bestFit <= 1 || (bestFit <= dragAera * 0.5 && bestFit <= blankArea * 0.5)) {
                        // Reached when the best overlap is at most 1 px, or no more than half of
                        // both the word's and the blank's area. Example: word 200×60 = 12000 px,
                        // blank 300×80 = 24000 px; overlap 7000 exceeds 6000, so the drop is
                        // accepted.
                        bestView = null;
                    }
                //最佳位置找到
                    if (bestView != null) {
                        // Only accepted drops count; returning a word to the list does not.
                        dropCount ++;
                    //被占用，交换
                        if (bestView.getTag() != null) {
                            // An occupied blank gives its previous word back: that twin's option
                            // is shown again in the list and the twin is hidden.
                            TextView occupy = (TextView) bestView.getTag();
                            TextView occupyShadow = (TextView) occupy.getTag();
                            occupyShadow.setVisibility(View.VISIBLE);
                            occupy.setVisibility(View.INVISIBLE);
                        }
                        //(有关联，为空表示已被占用)
                        bestView.setTag(draggedView);
                        // The blank holds a copy of the text, while its tag keeps the twin so the
                        // word can be taken out again later.
                        bestView.setText(draggedView.getText().toString());
                        fitTextSize(bestView);

                        // After a drop both the option and the twin stay hidden; the word is now
                        // shown only by the blank.
                        TextView dragShadow = (TextView)draggedView.getTag();
                        dragShadow.setVisibility(View.INVISIBLE);
                        draggedView.setVisibility(View.INVISIBLE);
                        draggedView = null;
                    //移动过，宽度可能变了
                        questionsLayout.postInvalidate();
                    } else {
                        // A drop on no blank puts the word back in the option list and hides the
                        // twin.
                        TextView tvShadow = (TextView)draggedView.getTag();
                        tvShadow.setVisibility(View.VISIBLE);
                        draggedView.setVisibility(View.INVISIBLE);
                        draggedView = null;
                    }
                    break;}
                case MotionEvent.ACTION_MOVE:
                    if (draggedView == null)
                        return false;
                    // Delta from the previous event; a finger moving from 500 to 520 gives -20,
                    // which moves the twin 20 px right.
                    float offsetX = lastTouchX - motionEvent.getRawX();
                    float offsetY = lastTouchY - motionEvent.getRawY();

                    // xx holds the new Y and yy the new X; each is kept between 0 and the dragArea
                    // size minus the twin's size, so the twin cannot leave the area.
                    float xx = draggedView.getY() - offsetY;
                    if (xx < 0) {
                        xx = 0;
                    } else if (xx > (viewHeight - draggedView.getHeight())) {
                        xx = (viewHeight - draggedView.getHeight());
                    }
                    float yy = draggedView.getX() - offsetX;
                    if (yy < 0) {
                        yy = 0;
                    } else if (yy > (viewWidth - draggedView.getWidth())) {
                        yy = (viewWidth - draggedView.getWidth());
                    }
                    // Positions are set only after both axes are clamped.
                    draggedView.setX(yy);
                    draggedView.setY(xx);

                    // Saved after each move so the next delta is taken from this event.
                    lastTouchX = motionEvent.getRawX();
                    lastTouchY = motionEvent.getRawY();
                    break;
                case MotionEvent.ACTION_CANCEL: {
                    // A cancelled gesture returns the word to the list, the same as a drop on no
                    // blank.
                    TextView failedView = draggedView;
                    if (failedView == null) return false;
                //找到控件
                    TextView showView = (TextView)failedView.getTag();
                //交换显示与否
                    showView.setVisibility(View.VISIBLE);
                    failedView.setVisibility(View.INVISIBLE);
                    draggedView = null;
                    break;
                }
                // Other actions, such as a second finger, are not consumed.
                default:
                    return false;
            }
            // Consuming DOWN is what makes the later MOVE and UP events of the same gesture reach
            // this listener.
            return true;
        }
    }

    /**
     * Lists every exercise of the unit in a popup and jumps straight to the chosen one, without
     * checking this one first.
     */
    public class MenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // A missing list shows no menu and plays no click sound.
            if (unitInfo.m_exerlist == null)
                return;
            activity.playClickSound();
            PopupMenu popupMenu = new PopupMenu(activity,view);
            Menu menu = popupMenu.getMenu();

            int tmpCount = unitInfo.m_exerlist.size();
            for(int tmpIndex = 0; tmpIndex < tmpCount; tmpIndex ++){
                // Each item is titled with the record's localPath; its id is the index plus one,
                // which the click handler undoes.
                LessonRecord kkRec = unitInfo.m_exerlist.get(tmpIndex);
                menu.add(0, tmpIndex+1, tmpIndex, kkRec.localPath);
            }
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    activity.playClickSound();
                    int newPos = menuItem.getItemId() - 1;
                    // The chosen index is stored before navigating because the target page reads
                    // it from unitInfo.
                    unitInfo.StudyingIndex = newPos;
                    //真正的题目页面跳转
                    openExercise(exerType6.this, newPos);
                    return true;
                }
            });
            popupMenu.show();
        }
    }

    /**
     * Only replies of type 132 are handled here; the upload of request 130 gets no reply handling
     * in this class.
     */
    @Override
    public void onResponse(int requestType, String requestId, JSONArray data,
                            String result, byte[] rawData) {
        if (requestType == 132) {
            // Replies whose id differs from the last request 132 sent by this page are ignored.
            if (!requestId.equals(requestTag))
                return;
            // "移出" on the mistake-book unit and "添加" elsewhere, matching the button's label.
            String what = (unitInfo._id == -400) ? "移出" : "添加";
            String msg;
            // Any result other than the exact text "OK" shows the try-again message.
            if(result.equals("OK"))
                msg = ScreenUtils.builderOf(what).append("错题本成功。").toString();
            else
                msg = ScreenUtils.concat("未能正确",
                        what).append("错题本，请稍后再试。").toString();
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
        }
    }
}
