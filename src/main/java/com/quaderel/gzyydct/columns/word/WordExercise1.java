/*
 * Shows one multiple-choice exercise for the current word of the current unit, grades each pick
 * and keeps the word's best result. onViewCreated takes the word at unitInfo.StudyingIndex and its
 * lesson at lessonIndex, builds the stem, an optional picture and the option rows from that
 * lesson's fields, then calls refreshUnitStats to recompute unit totals and the three star icons.
 * ButtonTouchListener grades a pick when the finger is released, and NavClickListener grades again
 * from the same counters before moving on. Both save and refresh only when the star value rises.
 * attemptCount, wrongCount and selectedOption are shared by the touch, hint and navigation
 * listeners, and AnswerTimer puts the hint prompt back three seconds after a hint is shown.
 */
package com.quaderel.gzyydct.columns.word;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.userdata.BookInfo;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

import app.common.util.ui.ScreenUtils;
import app.ui.dialog.model.BookDetail;
import app.ui.dialog.model.LessonRecord;
import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.base.RequestTask;

public class WordExercise1 extends BaseFragment {
    /**
     * Captured when the fragment object is created, not when its view is made. wordList holds the
     * same list reference as unitInfo.m_wordlist, which refreshUnitStats walks.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;
    public final ArrayList<BookDetail> wordList = unitInfo.m_wordlist;
    /**
     * Set only in onViewCreated, and only when StudyingIndex is in range and the word has a
     * non-null lessons list; otherwise the fragment navigates away before any listener is
     * attached.
     */
    public BookDetail currentItem;//当前单词
    public Button prevButton, nextButton;//左右按钮
    public ImageView star1View, star2View, star3View;//星星
    public LessonRecord question;//当前题目
    /**
     * -1 means no option picked yet, and the next button refuses to continue in that state.
     * Otherwise it is the tag index of the picked option row, compared with the lesson's endTime
     * text.
     */
    public int selectedOption;//所选选项
    public LinearLayout optionsLayout;//选项
    /**
     * Both counters rise on every hint reveal, and each release on an option adds an attempt. They
     * feed the score (attempts - wrong) * 40 / attempts, plus 60 when the pick is right.
     */
    public int attemptCount, wrongCount;//作答次数、错误次数
    public TextView tipsView;    //题目提示文本控件
    public AnswerTimer hintTimer;    //题目提示计时器
    /**
     * Holds the tag returned by the add-word request. onResponse ignores any reply whose tag
     * differs.
     */
    public String addWordRequestTag;    //加入单词本请求标记

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        tag = "WordExercise1";
        return inflater.inflate(R.layout.fragment_wordexercise1, container, false);
    }

    @Override
    public void releaseResources() {
        super.releaseResources();

        // Stops a pending hint countdown so onFinish does not fire against a torn-down view.
        if (hintTimer != null) hintTimer.cancel();
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // Runs before the range check, so the book titles stay shown when the fragment leaves at
        // once. They are replaced by the unit and word titles further down.
        activity.setTitles(MainApp.currentBook.bookName, MainApp.currentBook.subtitle);

        // Falls back to the word main screen when StudyingIndex is past the last word, the entry
        // is null, or it has no lessons.
        boolean toWordFinish = true;
        if ((unitInfo.StudyingIndex < wordList.size())) {
            currentItem = wordList.get(unitInfo.StudyingIndex);
            if (currentItem != null && currentItem.lessons != null)
                toWordFinish = false;
        }
        if (toWordFinish) {
            activity.navController.navigate(R.id.id_wordmain, null, null);
            return;
        }

        activity.setTitles(unitInfo.unitname, currentItem.word);

        TextView titleView = rootView.findViewById(R.id.tvTitle);
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        star1View = rootView.findViewById(R.id.ivStar1);
        star2View = rootView.findViewById(R.id.ivStar2);
        star3View = rootView.findViewById(R.id.ivStar3);
        attemptCount = 0;
        wrongCount = 0;
        selectedOption = -1;

        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                activity.navController.navigate(R.id.id_wordwrite, null, null);
            }
        });

        rootView.findViewById(R.id.ivMenu).setVisibility(View.INVISIBLE);
        int wordCount = wordList.size();
        // StudyingIndex is zero-based, so the third of ten words shows "运用练习 3/10".
        titleView.setText(String.format(Locale.CHINESE, "运用练习 %d/%d",
                unitInfo.StudyingIndex + 1, wordCount));
        if (unitInfo.StudyingIndex == 0) prevButton.setVisibility(View.INVISIBLE);
        else prevButton.setVisibility(View.VISIBLE);
        // Chooses the label that NavClickListener dispatches on. Example: a word with 2 lessons at
        // lessonIndex 0 gets "继续". At its last lesson it gets "结束" if it is the unit's last word,
        // else "下一个".
        if (currentItem.lessonIndex < currentItem.lessons.size() - 1) nextButton.setText("继续");
        else if (unitInfo.StudyingIndex == wordCount - 1) nextButton.setText("结束");
        else nextButton.setText("下一个");

        // lessonIndex is not range-checked here; it must be below lessons.size().
        question = currentItem.lessons.get(currentItem.lessonIndex);

        //图片名超过2个字符时显示图片
        String imgName = question.audioUrl;//ivExercise
        if (imgName == null) imgName = "";
        ImageView iv = rootView.findViewById(R.id.ivExercise);
        TextView infoView = rootView.findViewById(R.id.tvExerciseInfo);
        if (imgName.length() > 2) {
            infoView.setText("请根据题干和图片，选出正确的选项。");
            // Width is the screenWidth value minus 152 units scaled by density, rounded. The height
            // keeps a 4:3 ratio. Example: 1080 - 304 = 776 wide and 582 high.
            int width = MainApp.screenWidth - (int) (152 * MainApp.density + 0.5f);
            int height = (int) (width * 0.75);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) iv.getLayoutParams();
            params.height = height;
            iv.setLayoutParams(params);

            // Pictures are read from filesDir/book<bookId>/img/<name>.
            File image = new File(MainApp.filesDir + "/book"
                    + MainApp.currentBook.bookId + "/img/" + imgName);
            if (image.exists()) {
                iv.setImageURI(Uri.fromFile(image));
            } else {
                // A missing file shows the load-failure drawable, scaled to the same box as the
                // picture.
                iv.setImageBitmap(ScreenUtils.loadBitmap(activity,
                        R.drawable.img_load_failure, width, height, false));
            }
        } else {
            infoView.setText("请根据题干，选出正确的选项。");
            iv.setVisibility(View.GONE);
        }

        TextView questionView = rootView.findViewById(R.id.tvQuestion);
        String questionText = question.chapterName;//题干
        if (!TextUtils.isEmpty(questionText)) {
            // Only the text before the first "^" is the stem; the rest is the hint revealed by
            // HintClickListener. Each "___" becomes a highlighted five-underscore blank, matched
            // left to right, so "______" becomes two blanks.
            int hintPos = questionText.indexOf("^");
            String html = (hintPos < 0 ? questionText : questionText.substring(0, hintPos))
                    .replace("___", "<span style=\"background-color: #BDFD60;\">_____</span>");

            questionView.setText(Html.fromHtml(html));
        } else
            questionView.setText("");

        Button addWordBtn = rootView.findViewById(R.id.btAddword);
        addWordBtn.setText("加入单词本");
        // The book icon is bounded to 24dp square and drawn above the button text.
        Drawable draw = getResources().getDrawable(R.drawable.ic_add_word);
        draw.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
        addWordBtn.setCompoundDrawables(null, draw, null, null);
        addWordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only words with a positive wordId can be added. The request uses code 72, which
                // onResponse checks together with the stored tag.
                if (currentItem.wordId > 0)
                    addWordRequestTag = new RequestTask(activity).request(
                            String.valueOf(72), "0",
                            String.valueOf(currentItem.wordId),
                            String.valueOf(unitInfo._id), String.valueOf(MainApp.currentBook.bookId)
                    );
            }
        });

        ButtonTouchListener buttonTouchListener = new ButtonTouchListener();
        optionsLayout = rootView.findViewById(R.id.llItems);
        // Options sit in the lesson's startTime field, one per CRLF-separated line. Null or empty
        // text still yields one empty row, because splitting "" returns a single empty string.
        String options = question.startTime;
        if (options == null) options = "";
        String[] ss = options.split("\r\n");
        for (int j = 0; j < ss.length; j++) {//选项
            // Prefixes letters in order: index 0 gets "A. ", index 1 "B. ", and so on.
            ss[j] = (char) ('A' + j) + ". " + ss[j];

            TextView rb = new TextView(activity);
            rb.setGravity(Gravity.START);
            rb.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                    0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.START;
            layoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
            rb.setLayoutParams(layoutParams);
            rb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            rb.setPadding(0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                    0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
            rb.setText(ss[j]);
            rb.setTextColor(getResources().getColor(R.color.colorAndroidText));
            rb.setBackgroundResource(R.drawable.gradual_blue);
            // An empty 24dp drawable reserves the left icon slot, so every row keeps the same text
            // offset before any right/wrong or key icon replaces it.
            Drawable dr = activity.getDrawable(R.drawable.shape_none);
            if (dr != null)
                dr.setBounds(0, 0,
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            rb.setCompoundDrawablePadding(0);
            rb.setCompoundDrawables(dr, null, null, null);
            rb.setOnTouchListener(buttonTouchListener);
            // The tag is the zero-based option index. Touch grading reads it and compares it with
            // endTime as a decimal string.
            rb.setTag(j);
            optionsLayout.addView(rb);
        }

        // Must run after the star views are found above, since it sets their images.
        refreshUnitStats();

        TextView.OnClickListener clickListener = new NavClickListener();
        prevButton.setOnClickListener(clickListener);
        nextButton.setOnClickListener(clickListener);
        tipsView = rootView.findViewById(R.id.tvTips);
        tipsView.setOnClickListener(new HintClickListener());
        // Total and interval are both 3000 ms, so only onFinish matters. The timer is started only
        // by a hint reveal.
        hintTimer = new AnswerTimer(3000, 3000);
    }

    /**
     * 保存答案
     */
    public void saveAnswer() {
        // Units with a negative _id are not saved; refreshUnitStats checks the same condition.
        if (unitInfo._id < 0) return;

        String[] params = new String[7];
        params[0] = String.valueOf(unitInfo.m_questionCount);
        params[1] = String.valueOf(currentItem.wordId);
        // Sends the word's lesson count plus two, followed by its four stored scores in order,
        // under request code 111.
        params[2] = String.valueOf(currentItem.lessons.size() + 2);
        params[3] = String.valueOf(currentItem.score1);
        params[4] = String.valueOf(currentItem.score2);
        params[5] = String.valueOf(currentItem.score3);
        params[6] = String.valueOf(currentItem.score4);

        new RequestTask(activity).request(
                String.valueOf(111),
                params[0], params[1], params[2], params[3],
                params[4], params[5], params[6]
        );
    }

    /**
     * 刷新单元统计
     */
    public void refreshUnitStats() {
        // A unit with a negative _id keeps its old totals and star icons.
        if (unitInfo._id < 0) return;
        int completeNum = 0, errNum = 0, rightNum = 0;
        double readScore = 0.0, writeScore = 0.0, allScore = 0.0;
        BookDetail item;
        // The names do not follow the fields: s1a holds score4, and s2a through s5a hold star1
        // through star4.
        int s1, s2, s3, s1a, s2a, s3a, s4a;
        for (int j = 0; j < unitInfo.m_wordlist.size(); j++) {
            item = unitInfo.m_wordlist.get(j);

            s1 = item.score1;
            s2 = item.score2;
            s3 = item.score3;
            s1a = item.score4;
            s2a = item.star1;
            s3a = item.star2;
            s4a = item.star3;
            int s5a = item.star4;

            // A word counts as complete when score1 and score2 exceed 2 and score3 and score4 each
            // either exceed 2 or equal -1.
            if (s1 > 2 && s2 > 2 && (s3 == -1 || s3 > 2) && (s1a == -1 || s1a > 2))
                completeNum++;

            if (s1 > 0) {
                readScore += s1;
            }
            if (s2 > 0) {
                writeScore += s2;
            }
            if (s3 > 0) allScore += s3;
            if (s1a > 0) allScore += s1a;

            if (s2a > 2) rightNum++;
            if (s3a > 2) rightNum++;
            if (s4a > 2) rightNum++;
            if (s5a > 2) rightNum++;
            // Each of the four slots counts as an error when its score is 0 or more while its star
            // is below 3. A slot whose score is negative is never counted.
            if (s1 >= 0 && s2a < 3) errNum++;
            if (s2 >= 0 && s3a < 3) errNum++;
            if (s3 >= 0 && s4a < 3) errNum++;
            if (s1a >= 0 && s5a < 3) errNum++;
        }
        unitInfo.donecount = completeNum;
        if (unitInfo.wordcount > 0) {
            // Integer division truncates. Example: 10 words whose score1 values sum to 6000 give
            // 6000 / 10 / 10 = 60.
            unitInfo.readscore = (int) (readScore / unitInfo.wordcount / 10);
            unitInfo.writescore = (int) (writeScore / unitInfo.wordcount / 10);
        } else {
            unitInfo.readscore = unitInfo.writescore = 0;
        }
        // Exercise questions are taken as the unit's question count minus two per word. Example:
        // 30 questions and 10 words give 10, so a score3 plus score4 total of 8000 yields a use
        // score of 80.
        double d2 = unitInfo.m_questionCount - unitInfo.wordcount * 2;
        if (d2 > 0) unitInfo.usescore = (int) (allScore / d2 / 10);
        else unitInfo.usescore = 0;

        unitInfo.wordwrongcount = errNum;

        DecimalFormat df = new DecimalFormat("0.0");
        // Counts stars of 3 or more over the unit's question count, to one decimal place. Example:
        // 27 of 30 gives "90.0%".
        unitInfo.wordrightrate = df.format(rightNum * 100.0 / unitInfo.m_questionCount) + "%";

        if (currentItem.star1 < 3) star1View.setImageResource(R.drawable.ic_star_off);
        else star1View.setImageResource(R.drawable.ic_star_on);
        if (currentItem.star2 < 3) star2View.setImageResource(R.drawable.ic_star_off);
        else star2View.setImageResource(R.drawable.ic_star_on);

        // When both exercise stars are -1, the third icon lights only if star1 and star2 are both
        // at least 3. Otherwise it stays off while either exercise star is in 0..2, and lights in
        // every other case.
        if ((currentItem.star3 == -1 && currentItem.star4 == -1)) {
            if (currentItem.star1 < 3 || currentItem.star2 < 3)
                star3View.setImageResource(R.drawable.ic_star_off);
            else star3View.setImageResource(R.drawable.ic_star_on);
        } else if (currentItem.star3 >= 0 && currentItem.star3 < 3)
            star3View.setImageResource(R.drawable.ic_star_off);
        else if (currentItem.star4 >= 0 && currentItem.star4 < 3)
            star3View.setImageResource(R.drawable.ic_star_off);
        else star3View.setImageResource(R.drawable.ic_star_on);
    }

    @Override
    public void onResponse(int netTag, String tag, JSONArray tar,
                            String resultOfData, byte[] data) {
        // Only the reply to this fragment's own add-word request is handled; all other replies are
        // ignored.
        if (netTag != 72 || !tag.equals(addWordRequestTag)) return;

        String wordText = currentItem.word;
        String message;
        if (resultOfData.equals("OK")) {
            // On "OK" the book's wordListStale flag is set before the success toast is shown.
            MainApp.currentBook.wordListStale = true;
            message = "添加" + "单词“" + wordText + "”成功。";
        } else {
            message = "未能正确" + "添加" + "单词“" + wordText +
                    "，请稍后再试。";
        }
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * 触摸选项后判分并标记对错
     */
    public class ButtonTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // ACTION_DOWN only shows the pressed look. UP counts as an attempt and grades the
            // option; CANCEL only restores the look. Returning true consumes the gesture, so no
            // click listener fires.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(R.drawable.gradual_blue_d);
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                // A cancelled press restores the light-blue look if this row is the current pick,
                // else the plain look.
                v.setBackgroundResource(selectedOption == (int) v.getTag() ? R.drawable.gradual_lblue : R.drawable.gradual_blue);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                attemptCount++;

                TextView textView = (TextView) v;
                selectedOption = (int) v.getTag();

                String correct = question.endTime;//正确答案
                if (correct == null) correct = "";
                // Every row except the picked one is reset to the plain look. The correct row gets
                // the key icon, so after a wrong pick it is shown to the user.
                for (int j = 0; j < optionsLayout.getChildCount(); j++) {
                    if (j == selectedOption) continue;
                    TextView rb = (TextView) optionsLayout.getChildAt(j);
                    rb.setBackgroundResource(R.drawable.gradual_blue);

                    Drawable dr;
                    if (correct.equals(String.valueOf(j)))
                        dr = activity.getDrawable(R.drawable.ic_key_answer);
                    else
                        dr = activity.getDrawable(R.drawable.shape_none);
                    if (dr != null)
                        dr.setBounds(0, 0,
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                    rb.setCompoundDrawablePadding(0);
                    rb.setCompoundDrawables(dr, null, null, null);
                }

                int questionScore = 0;//题目分
                Drawable dr;
                // A right pick scores 60 plus the attempt share, and a wrong one only the attempt
                // share. Example: wrong then right gives (2 - 1) * 40 / 2 + 60 = 80, while a first
                // wrong pick gives 0.
                if (correct.equals(String.valueOf(selectedOption))) {//回答正确
                    activity.playRightSound();
                    dr = activity.getDrawable(R.drawable.ic_right);
                    questionScore = 60;
                } else {//回答错误
                    activity.playWrongSound();
                    dr = activity.getDrawable(R.drawable.ic_wrong);
                    wrongCount++;
                }
                if (dr != null) {
                    int left = getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
                    int offset = getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
                    // The result icon is bounded 16dp square, shifted 4dp from the left edge (left
                    // 4dp, right 20dp).
                    dr.setBounds(left, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp16) + offset,
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
                }
                textView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                textView.setCompoundDrawables(dr, null, null, null);
                textView.setBackgroundResource(R.drawable.gradual_lblue);

                double diffScore = (attemptCount - wrongCount) * 40.0 // 计算分数
                        / attemptCount + questionScore;
                int totalScore = ScreenUtils.toStars(diffScore);
                // lessonIndex 0 writes star3 and score3, and 1 writes star4 and score4; any other
                // index records nothing. Stored values only ever rise, so the best result is kept.
                // score is diffScore times ten, e.g. 80 becomes 800.
                if (currentItem.lessonIndex == 0) {
                    if (totalScore > currentItem.star3) {
                        currentItem.star3 = totalScore;
                        currentItem.score3 = (int) Math.round(diffScore
                                * 10);
                        saveAnswer();
                        refreshUnitStats();
                    }
                } else if (currentItem.lessonIndex == 1) {
                    if (totalScore > currentItem.star4) {
                        currentItem.star4 = totalScore;
                        currentItem.score4 = (int) Math.round(
                                diffScore * 10);
                        saveAnswer();
                        refreshUnitStats();
                    }
                }
            }
            return true;
        }
    }

    /**
     * 点击显示提示
     */
    public class HintClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Reveals only while the prompt shows "点击提示". Each reveal counts as one wrong attempt
            // and lowers any later score.
            if (tipsView.getText().equals("点击提示")) {
                attemptCount++;
                wrongCount++;
                String tips = question.chapterName;//提示
                if (tips == null) tips = "";
                // Text after the first "^" is shown; with no "^", indexOf gives -1 and the whole
                // text appears.
                tipsView.setText(tips.substring(tips.indexOf("^") + 1));
                hintTimer.cancel();
                // Cancel before start restarts the full three seconds.
                hintTimer.start();
            }
        }
    }

    /**
     * 导航按钮动作
     */
    public class NavClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Steps the index back (never below 0) and returns to the word main screen, not
            // straight to the previous exercise.
            if (v == prevButton) {//点击上一个
                activity.playClickSound();
                if (unitInfo.StudyingIndex > 0)
                    unitInfo.StudyingIndex--;

                activity.navController.navigate(R.id.id_wordmain, null, null);
            } else if (v == nextButton) {//点击继续
                if (selectedOption == -1) {
                    activity.playWrongSound();
                    Toast.makeText(activity, "请选择正确选项。", Toast.LENGTH_LONG).show();
                    return;
                } else activity.playClickSound();

                int questionScore = 0;//题目分
                String correct =
                        question.endTime;//正确答案

                // Regrades with the current counters, so hints taken after the last pick lower the
                // result. The result is stored only when its star value beats the saved one.
                if (!TextUtils.isEmpty(correct) && correct.equals(
                        String.valueOf(selectedOption))) {//选择正确
                    questionScore = 60;
                }

                double diffScore = (attemptCount - wrongCount) * 40.0 // 计算分数
                        / attemptCount + questionScore;
                int totalScore = ScreenUtils.toStars(diffScore);
                if (currentItem.lessonIndex == 0) {
                    if (totalScore > currentItem.star3) {//分值升高
                        currentItem.star3 = totalScore;
                        currentItem.score3 = (int) Math.round(diffScore
                                * 10);
                        saveAnswer();
                        refreshUnitStats();
                    }
                } else if (currentItem.lessonIndex == 1) {
                    if (totalScore > currentItem.star4) {//分值升高
                        currentItem.star4 = totalScore;
                        currentItem.score4 = (int) Math.round(
                                diffScore * 10);
                        saveAnswer();
                        refreshUnitStats();
                    }
                }

                if (nextButton.getText().equals("下一个")) {//下一个单词
                    unitInfo.StudyingIndex++;
                    activity.navController.navigate(R.id.id_wordmain, null, null);
                } else if (nextButton.getText().equals("继续")) {//下一题
                    // lessonIndex is advanced before the screen for the next lesson is chosen by
                    // its chapterIndex: 1 reopens this screen, 2 opens the second exercise type.
                    // Any other value stays here with lessonIndex already advanced.
                    currentItem.lessonIndex++;
                    int type =
                            currentItem.lessons.get(currentItem.lessonIndex).chapterIndex;
                    if (type == 1)
                        activity.navController.navigate(R.id.id_wordexercise1, null, null);
                    else if (type == 2)
                        activity.navController.navigate(R.id.id_wordexercise2, null, null);
                    else return;
                } else if (nextButton.getText().equals("结束")) {//结束练习
                    activity.navController.navigate(R.id.id_wordfinish, null, null);
                }
            }
        }
    }

    /**
     * 题目提示计时器
     */
    public class AnswerTimer extends CountDownTimer {
        /**
         * @param millisInFuture    表示以「ms」为单位倒计时的总数<br></br>
         *                          例如「millisInFuture=1000」表示1秒
         * @param countDownInterval 表示间隔 「ms」
         *                          例如「countDownInterval=1000」; 表示每「1000ms」调用一次「onTick()」
         */
        public AnswerTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override//用于在结束计时后需要执行的操作
        public void onFinish() {
            // The timer can finish after the fragment is gone; releaseResources cancels it, and this check
            // covers a late callback.
            if (destroyed) return;

            // Also skips the reset when the fragment has no context or the prompt view was never
            // found.
            if (getContext() != null && tipsView != null)
                tipsView.setText("点击提示");
        }

        @Override//用来处理间隔调用的，间隔之间需要执行的操作
        public void onTick(long millisUntilFinished) {
        }
    }
}
