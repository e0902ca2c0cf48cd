/*
 * Shows one single-blank fill-in exercise from the current unit's exercise list and records the
 * learner's answer on that exercise's LessonRecord. onViewCreated lays the sentence out as word
 * labels and one answer box, wrapped into rows by measured width, then builds a shuffled letter
 * keyboard, the hint link, optional audio and the add/remove-book button. Letter keys append to
 * answerView, control keys clear, delete or check it, and checkAnswer scores the text against
 * slash-separated alternatives, stores the score and answer on the record and, for positive unit
 * ids, sends a request. Every screen change goes through unitInfo.StudyingIndex, which
 * navigateQuestion reads to pick the destination by chapterIndex. The listeners use views and
 * fields that onViewCreated assigns, and onDestroyView releases the player and cancels the hint
 * timer.
 */
package com.quaderel.gzyydct.columns.exercise;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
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
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import app.common.util.ui.ScreenUtils;
import app.ui.dialog.model.LessonRecord;
import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.base.RequestTask;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.userdata.BookInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

// 单空格填空题
public class exerType7 extends BaseFragment {

    // ==================================== members =======================================
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;
    /**
     * Created in onViewCreated as a single 3-second countdown. HintClickListener restarts it each
     * time a hint is shown, and its onFinish puts the "点击提示" prompt back. checkAnswer and
     * onDestroyView cancel it.
     */
    public HintTimer hintTimer; // 提示倒计时

    /**
     * Shows one of three texts: the "点击提示" prompt, the hint string kept in its tag, or the
     * correct-answer line. HintClickListener only reacts while the prompt text is shown, so once
     * the correct answer appears the hint can no longer be opened.
     */
    public TextView tipView;
    /**
     * Each "___" token in the sentence creates a new box and reassigns this field. Keyboard input
     * and checkAnswer therefore use the last box created. It stays null when the exercise has no
     * answer text.
     */
    public TextView answerView;
    /**
     * NavClickListener matches buttons by reference. The text of nextButton, "继续" or "结束", decides
     * whether it advances or ends.
     */
    public Button nextButton;
    public Button prevButton;
    /**
     * The tag holds the full path of the audio file. Image level 1 is shown until onPrepared
     * switches it to 0.
     */
    public ImageView audioIcon;
    /**
     * Image level 1 means a score of 3 or more, level 0 a lower score, and level 2 means not yet
     * scored.
     */
    public ImageView resultIcon;
    /**
     * The entry of m_exerlist at StudyingIndex. checkAnswer writes score, parentId and finished
     * straight into it, so the values survive navigation to other questions.
     */
    public LessonRecord question;
    /**
     * Created only when the audio file exists. It is reused for each playback through reset, and
     * released in onDestroyView.
     */
    public MediaPlayer mediaPlayer; // 音频播放器
    /**
     * Length of the longest answer alternative. LetterTouchListener accepts a key while the box
     * holds fewer than maxAnswerLength + 2 characters. For example, with "go/went" the value is 4,
     * so up to 6 letters can be typed.
     */
    public int maxAnswerLength;
    /**
     * Id returned by the add/remove request. onResponse drops any service-132 response whose
     * requestid does not equal it.
     */
    public String requestTag;

    // ===================================================================================

    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup viewGroup, Bundle savedInstanceState) {
        tag = "ExerType7";
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflator.inflate(R.layout.fragment_exertype7, viewGroup,false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mediaPlayer != null) // 发音释放
        {
            // stop is called only while playing, and release follows either way. Nulling the field
            // stops the listeners from touching the released player.
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Cancelling stops onFinish from firing after teardown. onFinish also checks destroyed as
        // a second guard.
        if (hintTimer != null) hintTimer.cancel();
    }

    @Override
    @SuppressLint({"ClickableViewAccessibility", "RtlHardcoded"})
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A unit id of -400 shows the wrong-answer-book titles, and also changes the exit target,
        // the book button label and the response toast further down.
        if (unitInfo._id == -400) activity.setTitles("错题本", "填空题");
        else activity.setTitles("同步练习", "填空题");

        // The assignment to question sits inside the condition. If the index is past the end, or
        // the entry is null, the screen goes back to the list and returns before any view is bound
        // or listener set.
        if (unitInfo.StudyingIndex >= unitInfo.m_exerlist.size() ||
                ((question = unitInfo.m_exerlist.get(unitInfo.StudyingIndex)) == null)) {
            if (unitInfo._id == -400) activity.navController.navigate(R.id.id_exerbook, null, null);
            else activity.navController.navigate(R.id.id_exerstart, null, null);
            return;
        }

        final TextView tvTitle = rootView.findViewById(R.id.tvTitle);
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        final Button btnGoback = rootView.findViewById(R.id.btGoback);

        resultIcon = rootView.findViewById(R.id.ivIfdo);

        final LinearLayout llQuestions = rootView.findViewById(R.id.llQuestions);
        audioIcon = rootView.findViewById(R.id.ivAudio);
        tipView = rootView.findViewById(R.id.tvTips);
        final LinearLayout llLetter = rootView.findViewById(R.id.llLetters);

        // 返回按钮
        final ImageView exitImageView = rootView.findViewById(R.id.ivBack);
        exitImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.playClickSound();
                // m_Exerstate 0 returns to the start or book screen. Any other value goes to the
                // finish screen.
                if (unitInfo.m_Exerstate == 0) {
                    if (unitInfo._id == -400)
                        activity.navController.navigate(R.id.id_exerbook, null, null);
                    else activity.navController.navigate(R.id.id_exerstart, null, null);
                } else
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
            }
        });

        // 列表框
        final ImageView ivMenu = rootView.findViewById(R.id.ivMenu);
        ivMenu.setOnClickListener(new QuestionMenuClickListener());

        // 页面头部文字设置
        int cnszm = unitInfo.m_exerlist.size();
        // Shows a 1-based position. For example, StudyingIndex 2 in a list of 10 reads "3/10".
        tvTitle.setText(String.format(Locale.CHINESE, "同步测验（单空格填空） %d/%d",
                unitInfo.StudyingIndex + 1, cnszm));

        // 前一题与下一题按钮
        prevButton.setText("上一题");
        // INVISIBLE rather than GONE, so the first question keeps the button's space and the
        // layout does not shift.
        if (unitInfo.StudyingIndex == 0)
            prevButton.setVisibility(View.INVISIBLE);
        else prevButton.setVisibility(View.VISIBLE);

        // NavClickListener compares against these exact strings, so they must stay in step with
        // it.
        if (unitInfo.StudyingIndex == cnszm - 1) nextButton.setText("结束");
        else nextButton.setText("继续");
        final Space spGoback = rootView.findViewById(R.id.spGoback);
        // The go-back button and its spacer appear only when m_Exerstate is non-zero, and only
        // then get a click listener.
        if (unitInfo.m_Exerstate == 0) {
            btnGoback.setVisibility(View.GONE);
            spGoback.setVisibility(View.GONE);
        } else {
            btnGoback.setVisibility(View.VISIBLE);
            spGoback.setVisibility(View.VISIBLE);
            btnGoback.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            });
        }

        // 大题型介绍
        TextView exerInfo = rootView.findViewById(R.id.tvExerciseInfo);
        exerInfo.setText("    请在空格处填空。完成后点击确认按钮。");

        // goto
        final NavClickListener navClickListener = new NavClickListener();
        // One listener serves both buttons and tells them apart by view identity.
        prevButton.setOnClickListener(navClickListener);
        nextButton.setOnClickListener(navClickListener);

        // ok kb delete
        final ControlKeyTouchListener tl; // 控制键事件
        final Button btClear = rootView.findViewById(R.id.btClear);
        final Button btDel = rootView.findViewById(R.id.btDel);
        final Button btOK = rootView.findViewById(R.id.btOK);

        btClear.setText("清空");
        btOK.setText("确定");
        btDel.setText("删除");
        // ControlKeyTouchListener picks its action by switching on the button text. The three
        // labels set just above must match its case strings exactly.
        tl = new ControlKeyTouchListener();
        btClear.setOnTouchListener(tl);
        btDel.setOnTouchListener(tl);
        btOK.setOnTouchListener(tl);

        // 显示内容
        String mpzcs = question.endTime; // 含多个正确答案，中间用/分割
        // When endTime is null, no sentence, keyboard or stored score is shown, and answerView
        // stays null.
        if (mpzcs != null) {
            maxAnswerLength = 0;
            // Strict > keeps the first of equally long alternatives. For example, "go/went" gives
            // maxAnswerLength 4 and maxAnswer "went".
            String[] arAnswers = mpzcs.split("/");
            String maxAnswer = "";
            for (String answer : arAnswers) {
                if (answer.length() > maxAnswerLength) {
                    maxAnswerLength = answer.length();
                    maxAnswer = answer;
                }
            }
            // 解析提示信息，中间用##分开
            String infoTxt = question.chapterName;
            // A null or blank chapterName leaves the sentence area empty but still builds the
            // keyboard.
            if (infoTxt != null && infoTxt.trim().length() > 0) {
                // Splits at the first "##". For example, "I ___ home.##past tense" gives the
                // sentence "I ___ home." and the hint "past tense". Without "##" the whole text is
                // the sentence and the tip view is hidden.
                int chafidx = infoTxt.indexOf("##");
                String tmstr = chafidx >= 0 ? infoTxt.substring(0, chafidx) : infoTxt;
                String tipstr = chafidx >= 0 ? infoTxt.substring(chafidx + 2) : "";
                // The hint text is kept in the view's tag for HintClickListener, while the visible
                // text stays the prompt.
                if (tipstr.length() > 0) {
                    tipView.setVisibility(View.VISIBLE);
                    tipView.setText("点击提示");
                    tipView.setTag(tipstr);
                    tipView.setOnClickListener(new HintClickListener());
                } else tipView.setVisibility(View.GONE);

                // Current row. Null forces a new row for the first item.
                LinearLayout ll = null;
                // Row width budget for the sentence: screenWidth less 64 scaled by density, rounded.
                // For example, 1080 - (int)(64*3.0 + 0.5) = 1080 - 192 = 888.
                int cdh = MainApp.screenWidth - (int) (64 * MainApp.density + 0.5f);
                // Running width of the current row in pixels. Each item's width is added before
                // the overflow test.
                int ccd = 0;
                // Splits on single spaces, so repeated spaces give empty words. Each empty word
                // still becomes a label that takes up its two 4dp margins.
                String[] arr = tmstr.split(" ");
                for (String s : arr) {
                    String word = s.trim();
                    // Any word containing "___" becomes the answer box. Its other characters are
                    // not drawn, except a trailing punctuation mark, which is added as its own
                    // label below.
                    if (word.indexOf("___") >= 0) {
                        answerView = new TextView(activity);
                        answerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                        answerView.setTextColor(getResources().getColor(R.color.colorLightBlack));
                        answerView.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                        answerView.setGravity(Gravity.CENTER);
                        answerView.setTextColor(getResources().getColor(R.color.colorAndroidText));
                        // The box is sized from the longest alternative plus four extra "X"
                        // widths, so any allowed answer fits without the box resizing.
                        float flen = answerView.getPaint().measureText(maxAnswer + "XXXX");
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) flen, LinearLayout.LayoutParams.WRAP_CONTENT);
                        lp.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0,
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0);
                        lp.gravity = Gravity.CENTER;
                        answerView.setLayoutParams(lp);
                        answerView.setBackgroundResource(R.drawable.layer_edit);
                        // The width counted for the row includes the 4dp margin on each side.
                        int chaCdh = (int) (flen + 2 * getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                        ccd += chaCdh;
                        // Wraps when the new item would overflow. For example, with a budget of
                        // 888, a row at 850 and an item of 60 pixels, 910 > 888, so a new row
                        // starts and ccd resets to 60.
                        if (ll == null || ccd > cdh) {
                            ll = new LinearLayout(activity);
                            LinearLayout.LayoutParams lparam = ScreenUtils.createLayoutParams(ll, 0,
                                    Gravity.LEFT, LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            lparam.gravity = Gravity.LEFT;
                            ll.setLayoutParams(lparam);
                            llQuestions.addView(ll);
                            ccd = chaCdh;
                        }
                        ll.addView(answerView);

                        // 如果最后一个字符是标点符号，单独加入
                        int insloc = word.length() - 1;
                        String punk = word.substring(insloc);
                        // Covers both ASCII and full-width forms of the period, question mark,
                        // exclamation mark and comma.
                        if (punk.equals(".") || punk.equals("?") || punk.equals("!") || punk.equals(",") ||
                                punk.equals("。") || punk.equals("？") || punk.equals("！") || punk.equals("，")) {
                            TextView ptkView = new TextView(activity);
                            ptkView.setGravity(Gravity.CENTER);
                            ptkView.setPadding(0, 0, 0, 0);
                            ptkView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                            ptkView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                            ptkView.setText(punk);
                            ptkView.setTextColor(getResources().getColor(R.color.colorAndroidText));
                            float flen2 = ptkView.getPaint().measureText(punk);
                            // The padding is zero and no margins are set, so the counted width is
                            // just the text width.
                            int chaCdh2 = (int) (flen2 + ptkView.getPaddingLeft() + ptkView.getPaddingRight());
                            ccd += chaCdh2;
                            // The punctuation mark can wrap alone onto a new row, apart from its
                            // box.
                            if (ccd > cdh) {
                                ll = new LinearLayout(activity);
                                LinearLayout.LayoutParams lparam = ScreenUtils.createLayoutParams(ll, 0,
                                        Gravity.LEFT, LinearLayout.LayoutParams.MATCH_PARENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT);
                                lparam.gravity = Gravity.LEFT;
                                ll.setLayoutParams(lparam);
                                llQuestions.addView(ll);
                                ccd = chaCdh2;
                            }
                            ll.addView(ptkView);
                        }
                    } else {
                        TextView cyTxt = new TextView(activity);
                        cyTxt.setGravity(Gravity.CENTER);
                        cyTxt.setPadding(0, 0, 0, 0);
                        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        layout.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0,
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0);
                        cyTxt.setLayoutParams(layout);
                        cyTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                        cyTxt.setText(word);
                        cyTxt.setTextColor(getResources().getColor(R.color.colorAndroidText));
                        float flen = cyTxt.getPaint().measureText(word);
                        // Counts the text width, the zero padding and both 4dp margins, matching
                        // the margins set on the label above.
                        int chaCdh = (int) (flen + cyTxt.getPaddingLeft() + cyTxt.getPaddingRight()
                                + 2 * getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                        ccd += chaCdh;
                        if (ll == null || ccd > cdh) {
                            ll = new LinearLayout(activity);
                            LinearLayout.LayoutParams lparam = ScreenUtils.createLayoutParams(ll, 0,
                                    Gravity.LEFT, LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            lparam.gravity = Gravity.LEFT;
                            ll.setLayoutParams(lparam);
                            llQuestions.addView(ll);
                            ccd = chaCdh;
                        }
                        ll.addView(cyTxt);
                    }
                }
            }  // 显示内容

            // 添加所有字母
            String letters = mpzcs.trim().replace("/", "");
            int lglen = letters.length();
            if (lglen > 0) {
                // Removes duplicates and keeps the first occurrence. Order does not matter, since
                // the list is shuffled later.
                List<String> lbls = new ArrayList<>();
                for (int i = 0; i < lglen; i++) {
                    String lc = letters.substring(i, i + 1);
                    if (!lbls.contains(lc)) lbls.add(lc);
                }
                // Adds extraLetters distractors. For example, "cat" gives 3 letters, and with 4
                // extras the target is 7. Since 7 < 22, random letters are drawn; if the target
                // were too large, the whole alphabet would be used instead.
                int lengthwithExtra = lbls.size() + MainApp.currentBook.extraLetters;
                if (lengthwithExtra < 26 - MainApp.currentBook.extraLetters) {
                    while (lbls.size() < lengthwithExtra) {
                        // 97 is 'a', and 26 * Math.random() falls in [0, 26), giving 'a' through
                        // 'z'. The guard above leaves more than extraLetters unused letters, so
                        // this loop always ends.
                        String lc = String.valueOf((char) (97 + (int) (26 * Math.random())));
                        if (!lbls.contains(lc)) lbls.add(lc);
                    }
                } else {
                    // Adds each lowercase letter not yet present, so the keyboard holds all 26
                    // plus any other characters from the answers.
                    for (int i = 0; i < 26; i++) {
                        String lc = String.valueOf((char) (97 + i));
                        if (!lbls.contains(lc)) lbls.add(lc);
                    }
                }
                // Shuffling hides the answer's letter order from the key layout.
                Collections.shuffle(lbls);

                // Each key is 44dp wide plus a 1dp margin on each side. itmLin is how many keys
                // fit in screenWidth after a 12dp inset on each side.
                int clcdh = getResources().getDimensionPixelSize(R.dimen.App_size_dp44) + 2 * (getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                int itmLin = (MainApp.screenWidth - 2 * (getResources().getDimensionPixelSize(R.dimen.App_size_dp12))) / clcdh;
                // lincnt is the number of rows needed, and ilin spreads the keys evenly across
                // them. For example, 15 keys with 7 per line give 3 rows and ilin 5, so the rows
                // hold 5, 5 and 5 keys rather than 7, 7 and 1.
                int lincnt = (int) (Math.ceil(lbls.size() / (double) itmLin));
                int ilin = (int) (Math.ceil((double) lbls.size() / lincnt));
                LinearLayout ll = null;
                final LetterTouchListener letterListener = new LetterTouchListener(); // 点击字母事件
                for (int i = 0; i < lbls.size(); i++) {
                    // A new centred row starts at every multiple of ilin.
                    if ((i % ilin) == 0) {
                        ll = new LinearLayout(activity);
                        LinearLayout.LayoutParams lparam = ScreenUtils.createLayoutParams(ll, 0,
                                Gravity.CENTER, LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        lparam.gravity = Gravity.CENTER;
                        ll.setLayoutParams(lparam);
                        llLetter.addView(ll);
                    }

                    TextView lctv = new TextView(activity);
                    lctv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    LinearLayout.LayoutParams layout1 = new LinearLayout.LayoutParams(
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp44),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp44));
                    layout1.gravity = Gravity.CENTER;
                    layout1.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                    lctv.setLayoutParams(layout1);
                    lctv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    lctv.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    lctv.setText(lbls.get(i));
                    lctv.setTextColor(getResources().getColor(R.color.colorAndroidText));
                    lctv.setBackgroundResource(R.drawable.gradual_blue);
                    lctv.setOnTouchListener(letterListener); // 设定字母点击事件
                    ll.addView(lctv);
                }
            }

            // A score of 0 or more means the question was checked before. The saved answer is
            // restored and coloured, and the correct answers are shown in tipView.
            if (question.score >= 0) { // 成绩显示
                if (question.score >= 3) resultIcon.setImageLevel(1);
                else resultIcon.setImageLevel(0);
                if (answerView != null && question.parentId != null) {
                    answerView.setText(question.parentId);
                    boolean ret = false;
                    for (String answer : arAnswers) {
                        // An exact, case-sensitive match against each trimmed alternative, the
                        // same test checkAnswer uses.
                        if (question.parentId.equals(answer.trim())) {
                            ret = true;
                            break;
                        }
                    }
                    if (ret) answerView.setTextColor(getResources().getColor(R.color.colorRight));
                    else answerView.setTextColor(getResources().getColor(R.color.colorWrong));
                    String zcda = String.format(Locale.CHINESE, "正确答案：%s", mpzcs.trim());
                    tipView.setText(zcda); // 正确答案提示
                }
            } else resultIcon.setImageLevel(2);

        }
        // A single 3-second period, so onTick does nothing and only onFinish matters.
        hintTimer = new HintTimer(3000, 3000);

        // audio
        String wav = question.audioUrl; // 音频相对路径
        final AudioClickListener ual = new AudioClickListener();
        // The path is built from the app files directory, the book id and the relative audio path.
        String fn = MainApp.filesDir + "/book" + MainApp.currentBook.bookId + "/audio/" + wav;
        File lm = new File(fn);
        // Audio is enabled only for an existing, non-empty regular file. Otherwise the icon is
        // hidden.
        if (lm.exists() && lm.isFile() && lm.length() > 0) {
            audioIcon.setVisibility(View.VISIBLE);
            audioIcon.setTag(fn);
            audioIcon.setImageLevel(1);
            audioIcon.setOnClickListener(ual);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(final MediaPlayer mp) {
                    audioIcon.setImageLevel(0);
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(final MediaPlayer mp) {
                    // Playback can finish after teardown, and the destroyed flag stops the icon
                    // from being touched then.
                    if (destroyed) return;
                    if (audioIcon != null) resetAudioIcon(audioIcon);
                }
            });
            // Calls the listener directly so the audio plays once as soon as the question opens.
            ual.onClick(audioIcon); // 自动发音
        } else {
            audioIcon.setImageLevel(0);
            audioIcon.setVisibility(View.GONE);
        }

        // 加入错题本
        final int exerId = question.sortOrder;
        // 加入错题本
        final Button btAddExercise = rootView.findViewById(R.id.btAddexercise);
        Drawable db;
        // With unit id -400 the button removes the question from the book; otherwise it adds it.
        // onResponse uses the same test to word its toast.
        if (unitInfo._id == -400) {
            btAddExercise.setText("移出错题本");
            db = getResources().getDrawable(R.drawable.ic_remove_word);
        } else {
            btAddExercise.setText("加入错题本");
            db = getResources().getDrawable(R.drawable.ic_add_word);
        }
        // setCompoundDrawables draws the drawable using its current bounds, so it is given an
        // explicit 24dp square.
        db.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
        btAddExercise.setCompoundDrawables(null, db, null, null);
        btAddExercise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a positive sortOrder sends the request. needRefresh is set first, and the
                // returned tag lets onResponse recognise the reply.
                if (exerId > 0) {
                    MainApp.currentBook.needRefresh = true;
                    RequestTask rt = new RequestTask(activity);
                    requestTag = rt.request(String.valueOf(132),
                            String.valueOf(exerId), String.valueOf(unitInfo._id));
                }
            }
        });

    }

    // ========================================================================
    // checkanswer--检查答案
    public void checkAnswer(boolean isOK) {
        // Stays -1 when endTime is null. That case sets icon level 2 and leaves the score and
        // answer on the record unchanged.
        int score = -1;
        String stuAnswer = answerView.getText().toString().trim();
        String trueanswer = question.endTime;

        if (trueanswer != null) {
            String[] arAnswers = trueanswer.split("/");
            boolean ret = false;
            for (String answer : arAnswers) {
                // Both sides are trimmed and compared exactly. Case differences count as wrong,
                // and an empty box matches only a blank alternative.
                if (stuAnswer.equals(answer.trim())) {
                    ret = true;
                    break;
                }
            }
            if (ret) {
                // Right scores 5 and wrong scores 0, and the display threshold of 3 separates
                // them. isOK is true only for the confirm key, so checking through the next button
                // plays no sound.
                score = 5;
                if (isOK) activity.playRightSound();
                answerView.setTextColor(getResources().getColor(R.color.colorRight));
            } else {
                score = 0;
                if (isOK) activity.playWrongSound();
                answerView.setTextColor(getResources().getColor(R.color.colorWrong));
            }
            question.score = score;
            // The typed answer is kept in parentId, which onViewCreated reads back to redisplay
            // it.
            question.parentId = stuAnswer;
            String zcda = String.format(Locale.CHINESE, "正确答案：%s", trueanswer.trim());
            // The timer is cancelled before the correct answer is written, so a pending onFinish
            // cannot overwrite it with the prompt.
            if (hintTimer != null) hintTimer.cancel();
            tipView.setText(zcda); // 正确答案提示
        }

        if (score >= 0) {
            if (score >= 3) resultIcon.setImageLevel(1);
            else resultIcon.setImageLevel(0);
        } else resultIcon.setImageLevel(2);

        // Only positive unit ids report results, so the -400 book and other non-positive ids skip
        // the request. The request sends duration, sortOrder, score, "0" and the typed answer.
        if (unitInfo._id > 0) {
            unitInfo.dataupdated = true;
            RequestTask rt = new RequestTask(activity);
            String wt = String.valueOf(question.duration);
            String cnszm = String.valueOf(question.sortOrder);
            String css = String.valueOf(question.score);
            rt.request(String.valueOf(130), wt, cnszm, css, "0", question.parentId);
        }
        // Set even when endTime is null and nothing was scored.
        question.finished = true;
    }

    // =====================================================================================

    // 显示题目
    public void navigateQuestion(int quecnt) {
        int gid;
        // Maps the record's chapterIndex to its exercise screen. 11 and 13 share one screen. Any
        // other value returns without navigating, though the caller may already have changed
        // StudyingIndex. quecnt must be a valid index, or get throws.
        switch (unitInfo.m_exerlist.get(quecnt).chapterIndex) {
            case 1:
                gid = R.id.id_exertype1;
                break;
            case 2:
                gid = R.id.id_exertype2;
                break;
            case 3:
                gid = R.id.id_exertype3;
                break;
            case 4:
                gid = R.id.id_exertype4;
                break;
            case 5:
                gid = R.id.id_exertype5;
                break;
            case 6:
                gid = R.id.id_exertype6;
                break;
            case 7:
                gid = R.id.id_exertype7;
                break; // 同步填空题
            case 8:
                gid = R.id.id_exertype8;
                break;
            case 9:
                gid = R.id.id_exertype9;
                break;
            case 11:
            case 13:
                gid = R.id.id_exertype11;
                break;
            case 14:
                gid = R.id.id_exertype14;
                break;
            case 15:
                gid = R.id.id_exertype15;
                break;
            case 16:
                gid = R.id.id_exertype16;
                break;
            default:
                return;
        }
        activity.navController.navigate(gid, null, null);
    }

    // ========================================================================
    // 显示错题本操作结果提示
    @Override
    public void onResponse(int serviceid, String requestid, JSONArray jsa, String result, byte[] ret_data) {
        // Only service 132 is handled, and only when the reply carries the tag of this fragment's
        // latest request. The result "OK" gives the success toast; any other result gives the
        // retry message.
        if (serviceid == 132) {
            if (!requestid.equals(requestTag)) return;
            String action;
            if (unitInfo._id == -400) action = "移出";
            else action = "添加";
            String tips;
            if (result.equals("OK"))
                tips = ScreenUtils.builderOf(action).append("错题本成功。").toString();
            else tips = ScreenUtils.concat("未能正确", action).append("错题本，请稍后再试。").toString();
            Toast.makeText(activity, tips, Toast.LENGTH_SHORT).show();
        }
    }

    // ========================================================================
    // 定时器

    public class HintTimer extends CountDownTimer {
        public HintTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() { // 恢复提示文字
            // Returns early if the fragment is destroyed or has no activity, so a late tick never
            // touches a dead view.
            if (destroyed) return;
            if (getActivity() == null) return;
            if (tipView != null) tipView.setText("点击提示");
        }
    }

    // ========================================================================
    // 提示点击事件
    public class HintClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            // Reacts only while the prompt is shown. A tap while the hint or the correct answer is
            // displayed does nothing.
            if (tipView.getText().equals("点击提示")) {
                final String hintStr = (String) (v.getTag());
                tipView.setText(hintStr);
                // cancel before start resets the countdown, so the hint always stays up for a full
                // 3 seconds.
                hintTimer.cancel();
                hintTimer.start(); // 重新计时倒计时
            }
        }
    }

    // ========================================================================
    // 播放音频
    public class AudioClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            String sfile = (String) (v.getTag()); // 音频文件全名在tag里
            // Returns quietly when the tag or the file is missing.
            if (sfile == null) return;
            if (!ScreenUtils.fileExists(sfile)) return;
            if (mediaPlayer != null) {
                // A tap during playback is ignored rather than restarting the audio.
                if (mediaPlayer.isPlaying()) return;
                // reset returns the player to the idle state, which setDataSource requires when
                // the player has been used before.
                mediaPlayer.reset();
                try {
                    mediaPlayer.setDataSource(sfile);
                    // prepare is synchronous, so start can follow right away. On IOException the
                    // trace is printed and nothing plays.
                    mediaPlayer.prepare();
                } catch (IOException aioe) {
                    aioe.printStackTrace();
                    return;
                }
                mediaPlayer.start();
            }
        }
    }

    // ========================================================================
    // 全部字母点击事件
    public class LetterTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // A press shows the darker background. Release or cancel restores it, and only a
            // release types the letter.
            if (event.getAction() == MotionEvent.ACTION_DOWN)
                v.setBackgroundResource(R.drawable.gradual_blue_d);
            else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setBackgroundResource(R.drawable.gradual_blue);
                if (event.getAction() == MotionEvent.ACTION_CANCEL) return true;
                String ltt = ((TextView) (v)).getText().toString();
                String spans = answerView.getText().toString();
                // Below the limit the letter is appended with a click sound. At the limit the
                // wrong sound plays and the text is unchanged.
                if (spans.length() < maxAnswerLength + 2) {
                    activity.playClickSound();
                    spans += ltt;
                    answerView.setText(spans);
                } else activity.playWrongSound();
            }
            // Consuming every event keeps the following UP and CANCEL events coming to this
            // listener.
            return true;
        }
    }

    // =====================================================================================
    // 控制键--清空、确定、删除
    public class ControlKeyTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
                v.setBackgroundResource(R.drawable.gradual_yellow_d);
            else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setBackgroundResource(R.drawable.gradual_yellow);
                if (event.getAction() == MotionEvent.ACTION_CANCEL) return true;
                String ltt = ((Button) (v)).getText().toString();
                // Dispatches on the button label set in onViewCreated.
                switch (ltt) {
                    case "清空": {
                        activity.playClickSound();
                        answerView.setText("");
                        break;
                    }
                    case "确定": {
                        checkAnswer(true);
                        break;
                    }
                    case "删除": {
                        activity.playClickSound();
                        String oldLetters = answerView.getText().toString();
                        // Removes the last character. An empty box stays as it is, though the
                        // click sound still plays.
                        if (oldLetters.length() > 0) {
                            oldLetters = oldLetters.substring(0, oldLetters.length() - 1);
                            answerView.setText(oldLetters);
                        }
                        break;
                    }
                }
            }
            return true;
        }
    }

    // =====================================================================================
    // goto
    public class NavClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            // Previous stops at index 0. On the first question it navigates back to the same
            // question.
            if (v == prevButton) { // 前一题
                activity.playClickSound();
                if (unitInfo.StudyingIndex > 0) unitInfo.StudyingIndex--;
                navigateQuestion(unitInfo.StudyingIndex);
            } else if (v == nextButton) { // 下一题
                // Moving on always scores the current box, so an untouched box is saved with score
                // 0 unless an alternative is blank.
                checkAnswer(false);
                // The pre-increment stores the new index before navigating. "继续" is shown only
                // when a next question exists, so the index stays in range.
                if (nextButton.getText().equals("继续"))
                    navigateQuestion(++unitInfo.StudyingIndex);
                else if (nextButton.getText().equals("结束"))
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
            }
        }
    }

    // ========================================================================
    // 列表框
    public class QuestionMenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            if (unitInfo.m_exerlist == null) return;
            activity.playClickSound();
            PopupMenu popup = new PopupMenu(activity, v);
            Menu menu = popup.getMenu();
            int cnszm = unitInfo.m_exerlist.size();
            for (int i = 0; i < cnszm; i++) {
                LessonRecord rec = unitInfo.m_exerlist.get(i);
                // Item ids are the list index plus one, and the click handler subtracts one to get
                // the index back. Titles come from each record's localPath.
                menu.add(Menu.NONE, i + 1, i, rec.localPath);
            }
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    activity.playClickSound();
                    // Jumping from the menu does not call checkAnswer, so the answer in the box is
                    // not saved.
                    int i = item.getItemId() - 1;
                    unitInfo.StudyingIndex = i;
                    navigateQuestion(i);
                    return true;
                }
            });
            popup.show();
        }
    }
}
