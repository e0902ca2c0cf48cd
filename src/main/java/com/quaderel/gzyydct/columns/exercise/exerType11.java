/*
 * Runs one hint-and-fill exercise screen. It loads the current exercise record, lays out the
 * question text with tappable blanks, and builds a letter keyboard for the selected blank. Touch
 * listeners type, delete and clear letters in that blank. checkAnswers grades every blank against
 * the accepted answer sets, stores the answers and score on the record and, for positive unit ids,
 * sends request 130. The static selectedIndex is shared with BlankItem.isCorrect and is reset to
 * -1 before each grading pass, so all blanks are judged against one answer set.
 */
package com.quaderel.gzyydct.columns.exercise;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.TextUtils;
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

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.userdata.BookInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;

import app.common.util.ui.ScreenUtils;
import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.base.RequestTask;
import app.ui.dialog.model.LessonRecord;

/**
 * Screen that navigateToExercise opens for records whose chapterIndex is 11 or 13.
 */
public class exerType11 extends BaseFragment {
    /**
     * Answer set that the current grading pass has locked onto, or -1 before any blank matched.
     * Being static, it is shared by every BlankItem and every instance. onViewCreated, the next
     * button and the OK key each reset it before grading.
     */
    public static int selectedIndex;
    /**
     * Blanks in order of appearance across all question lines; each item's index equals its list
     * position, which selectBlank and selectedPosition rely on.
     */
    public ArrayList<BlankItem> blanks;
    /**
     * Tag returned by the request 132 call; onResponse shows a toast only for a response carrying
     * this tag.
     */
    public String addRequestTag;
    public Button nextButton;
    public Button prevButton;
    public LessonRecord exerInfo;
    public LinearLayout letterContainer;
    public ImageView resultImage;
    public TextView tipsText;
    /**
     * Blank that receives keyboard input; both touch listeners ignore input while it lies outside
     * 0 to blanks.size() - 1, which includes the default 0 when there are no blanks.
     */
    public int selectedPosition;
    /**
     * Read once when the fragment is constructed; reassigning currentUnit later does not change
     * this reference.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;
    public ImageView audioButton;
    /**
     * Created only when the exercise audio file exists, otherwise null; onDestroyView releases and
     * clears it.
     */
    public MediaPlayer mediaPlayer;
    /**
     * Stays null when the record has no answers; otherwise it is the 3-second timer that puts the
     * peek prompt back.
     */
    public PeekCountDownTimer peekTimer;
    public LetterTouchListener letterTouchListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tag = "ExerType11";
        return inflater.inflate(R.layout.fragment_exertype11, container, false);
    }

    @Override
    @SuppressLint({"ClickableViewAccessibility", "RtlHardcoded"})
    public void onViewCreated(View view, Bundle savedInstanceState) {
        TextView blankAnswerView;
        LinearLayout.LayoutParams blankParams;
        int blankWidth;
        int wordHeight;
        int wordWidth;
        super.onViewCreated(view, savedInstanceState);
        // A unit id of -400 switches titles, exit routes and the add/remove button to the 错题本
        // variant throughout this class.
        if (this.unitInfo._id == -400) {
            this.activity.setTitles("错题本", "提示填空题");
        } else {
            this.activity.setTitles("同步练习", "提示填空题");
        }
        // The assignment inside the condition loads exerInfo; an index past the list end or a null
        // record leaves the screen before any view is wired.
        if (this.unitInfo.StudyingIndex >= this.unitInfo.m_exerlist.size() ||
                (this.exerInfo = this.unitInfo.m_exerlist.get(this.unitInfo.StudyingIndex)) == null) {
            if (this.unitInfo._id == -400) {
                this.activity.navController.navigate(R.id.id_exerbook, null, null);
            } else {
                this.activity.navController.navigate(R.id.id_exerstart, null, null);
            }
            return;
        }
        TextView tvTitle = this.rootView.findViewById(R.id.tvTitle);
        this.prevButton = this.rootView.findViewById(R.id.btPre);
        this.nextButton = this.rootView.findViewById(R.id.btNxt);
        Button btGoback = this.rootView.findViewById(R.id.btGoback);
        this.resultImage = this.rootView.findViewById(R.id.ivIfdo);
        LinearLayout llQuestions = this.rootView.findViewById(R.id.llQuestions);
        this.tipsText = this.rootView.findViewById(R.id.tvTips);
        this.letterContainer = this.rootView.findViewById(R.id.llLetters);
        this.audioButton = this.rootView.findViewById(R.id.ivAudio);
        // Every screen starts with no answer set chosen, which the restore step further down
        // relies on.
        selectedIndex = -1;
        this.rootView.findViewById(R.id.ivBack).setOnClickListener(v -> {
            this.activity.playClickSound();
            // m_Exerstate 0 returns to the start or book screen; any other value goes to the
            // finish screen, like the go-back button below.
            if (this.unitInfo.m_Exerstate == 0) {
                if (this.unitInfo._id == -400) {
                    this.activity.navController.navigate(R.id.id_exerbook, null, null);
                } else {
                    this.activity.navController.navigate(R.id.id_exerstart, null, null);
                }
            } else {
                this.activity.navController.navigate(R.id.id_exerfinish, null, null);
            }
        });
        this.rootView.findViewById(R.id.ivMenu).setOnClickListener(new MenuClickListener());
        int StudyingCount = this.unitInfo.m_exerlist.size();
        tvTitle.setText(String.format(Locale.CHINESE, "同步测验（提示填空） %d/%d",
                this.unitInfo.StudyingIndex + 1, StudyingCount));
        this.prevButton.setText("上一题");
        // Hidden on the first exercise, so NavClickListener only sees taps where a previous
        // exercise exists.
        if (this.unitInfo.StudyingIndex == 0) {
            this.prevButton.setVisibility(View.INVISIBLE);
        } else {
            this.prevButton.setVisibility(View.VISIBLE);
        }
        // The label doubles as state: NavClickListener compares it with 继续 and 结束 to choose
        // between the next exercise and the finish screen.
        this.nextButton.setText(this.unitInfo.StudyingIndex == StudyingCount - 1 ? "结束" : "继续");
        Space spGoback = this.rootView.findViewById(R.id.spGoback);
        // Go-back button and its spacer show only for a nonzero m_Exerstate, and then jump
        // straight to the finish screen.
        if (this.unitInfo.m_Exerstate == 0) {
            btGoback.setVisibility(View.GONE);
            spGoback.setVisibility(View.GONE);
        } else {
            btGoback.setVisibility(View.VISIBLE);
            spGoback.setVisibility(View.VISIBLE);
            btGoback.setOnClickListener(v -> this.activity.navController.navigate(R.id.id_exerfinish, null, null));
        }
        ((TextView) this.rootView.findViewById(R.id.tvExerciseInfo)).setText(this.exerInfo.note);
        this.prevButton.setOnClickListener(new NavClickListener());
        this.nextButton.setOnClickListener(new NavClickListener());
        // One listener serves all three action buttons and tells them apart by the labels set just
        // below, so those labels must match its switch cases.
        ActionKeyTouchListener actionKeys = new ActionKeyTouchListener();
        this.letterTouchListener = new LetterTouchListener();
        Button btClear = this.rootView.findViewById(R.id.btClear);
        Button btDel = this.rootView.findViewById(R.id.btDel);
        Button btOK = this.rootView.findViewById(R.id.btOK);
        btClear.setText("清空");
        btOK.setText("确定");
        btDel.setText("删除");
        btClear.setOnTouchListener(actionKeys);
        btDel.setOnTouchListener(actionKeys);
        btOK.setOnTouchListener(actionKeys);
        String audioFile = this.exerInfo.audioUrl;
        AudioClickListener audioClickListener2 = new AudioClickListener();
        // Path is built from filesDir, "/book", the book id, "/audio/" and the record's audioUrl.
        String audioPath = ScreenUtils.buildPath(
                new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.currentBook.bookId, "/audio/", audioFile);
        File file = new File(audioPath);
        // A missing, non-regular or empty file hides the button and skips creating the
        // MediaPlayer, so mediaPlayer stays null for this screen.
        if (!file.exists() || !file.isFile() || file.length() <= 0L) {
            this.audioButton.setImageResource(R.drawable.ic_playdd);
            this.audioButton.setVisibility(View.GONE);
        } else {
            this.audioButton.setVisibility(View.VISIBLE);
            // AudioClickListener reads the path back from this tag.
            this.audioButton.setTag(audioPath);
            this.audioButton.setImageLevel(1);
            this.audioButton.setImageResource(R.drawable.ic_playdd);
            this.audioButton.setOnClickListener(audioClickListener2);
            this.mediaPlayer = new MediaPlayer();
            // Swaps to the pause icon once the player reports it is prepared.
            this.mediaPlayer.setOnPreparedListener(mp -> this.audioButton.setImageResource(R.drawable.ic_pausedd));
            // Completion can arrive after the view is gone; the destroyed check keeps it from
            // touching the button then.
            this.mediaPlayer.setOnCompletionListener(mp -> {
                if (this.destroyed) {
                    return;
                }
                if (this.audioButton != null) {
                    this.audioButton.setImageResource(R.drawable.ic_playdd);
                }
            });
            // Plays the audio once as soon as the screen opens.
            audioClickListener2.onClick(this.audioButton);
        }
        // Copied to a local for the lambda below; records with sortOrder 0 or less never send
        // request 132.
        int sortOrder2 = this.exerInfo.sortOrder;
        Button btAddexercise = this.rootView.findViewById(R.id.btAddexercise);
        if (this.unitInfo._id == -400) {
            btAddexercise.setText("移出错题本");
            Drawable drawable = getResources().getDrawable(R.drawable.ic_remove_word);
            drawable.setBounds(0, 0,
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            btAddexercise.setCompoundDrawables(null, drawable, null, null);
        } else {
            btAddexercise.setText("加入错题本");
            Drawable drawable2 = getResources().getDrawable(R.drawable.ic_add_word);
            drawable2.setBounds(0, 0,
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            btAddexercise.setCompoundDrawables(null, drawable2, null, null);
        }
        btAddexercise.setOnClickListener(v -> {
            if (sortOrder2 > 0) {
                // needRefresh is set before the request goes out, whatever its outcome.
                MainApp.currentBook.needRefresh = true;
                this.addRequestTag = new RequestTask(this.activity).request(
                        String.valueOf(132),
                        String.valueOf(sortOrder2),
                        String.valueOf(this.unitInfo._id));
            }
        });
        // endTime holds the answers: '/' separates accepted answer sets and '^' separates the
        // blanks inside one set.
        String answers = this.exerInfo.endTime;
        if (TextUtils.isEmpty(answers)) {
            this.tipsText.setVisibility(View.GONE);
        } else {
            // Example: "cat^dog/cats^dogs" becomes "【cat】【dog】/【cats】【dogs】", kept in the tag for
            // the peek listener.
            String str = ScreenUtils.builderOf("【")
                    .append(answers.replace("/", "】/【")
                            .replace("^", "】【"))
                    .append("】").toString();
            this.tipsText.setVisibility(View.VISIBLE);
            // The prompt text is also the state PeekClickListener checks before revealing the tag.
            this.tipsText.setText("点击偷看");
            this.tipsText.setTag(str);
            this.tipsText.setOnClickListener(new PeekClickListener());
            // Both durations are 3000 ms, so no tick does work; only onFinish runs, three seconds
            // after start.
            this.peekTimer = new PeekCountDownTimer(3000L, 3000L);
        }
        this.blanks = new ArrayList<>();
        // chapterName holds the question: '^' separates lines and a word "___" marks a blank.
        // Without both question and answers no blanks are built and the score display below is
        // skipped.
        String question = this.exerInfo.chapterName;
        if (!TextUtils.isEmpty(answers) && !TextUtils.isEmpty(question)) {
            // One row per accepted answer set, each split into the answers of the single blanks
            ArrayList<String[]> answerList = new ArrayList<>();
            // split("/") runs again on every pass; row i lands at list position i, keeping option
            // indexes aligned with answer sets.
            for (int i = 0; i < answers.split("/").length; i++) {
                answerList.add(answers.split("/")[i].split("\\^"));
            }
            String[] splitLines = question.split("\\^");
            LinearLayout blankLine = null;
            for (String line1 : splitLines) {
                // The usable row width is MainApp.screenWidth minus 64 scaled by MainApp.density and
                // rounded. A word or blank that would push the running lineWidth past this starts
                // a new row.
                int maxWidth = MainApp.screenWidth - ((int) ((64.0f * MainApp.density) + 0.5f));
                // Words are split on single spaces, so each piece, including "___", becomes its
                // own view.
                String[] words = line1.split(" ");
                // Width used on the current row, reset for every question line.
                int lineWidth = 0;
                for (String word : words) {
                    if (word.equals("___")) {
                        // Width already used on the current row before this blank.
                        int prevWidth = lineWidth;
                        // Number of blanks so far, so blankIndex picks the matching entry from
                        // each answer set.
                        int blankIndex = this.blanks.size();
                        BlankItem blankItem = new BlankItem();
                        // A new item has null options, so this always starts an empty array.
                        if (blankItem.options == null) {
                            blankItem.options = new String[0];
                        }
                        for (String[] row : answerList) {
                            String[] options = blankItem.options;
                            // Grows options by one per answer set, so options.length equals the
                            // number of sets and options[k] belongs to set k.
                            String[] nextOptions = Arrays.copyOf(options, options.length + 1);
                            blankItem.options = nextOptions;
                            // A set with fewer entries than blanks gets "" here, so under that set
                            // this blank counts as correct only when left empty.
                            if (blankIndex < row.length) {
                                blankItem.options[blankItem.options.length - 1] = row[blankIndex];
                                // Strict > keeps the first word of equal length. fullText gets a
                                // word only when it sets a new longest: options "ab", "abc", "xy"
                                // give "/ab/abc", so selectBlank's keyboard is built from those
                                // words alone.
                                if (row[blankIndex].length() > blankItem.longestLength) {
                                    blankItem.longestLength = row[blankIndex].length();
                                    blankItem.longestWord = row[blankIndex];
                                    blankItem.fullText += "/" + row[blankIndex];
                                }
                            } else {
                                blankItem.options[blankItem.options.length - 1] = "";
                            }
                        }
                        // Equals blankIndex, since the item is added right after.
                        blankItem.index = this.blanks.size();
                        this.blanks.add(blankItem);
                        blankItem.answerView = new TextView(this.activity);
                        blankAnswerView = blankItem.answerView;
                        blankAnswerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
                        blankItem.answerView.setTextColor(getResources().getColor(R.color.colorLightBlack));
                        blankItem.answerView.setPadding(
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                        blankItem.answerView.setGravity(Gravity.CENTER);
                        // Blank width is the text width of the longest accepted word plus four "X"
                        // characters, leaving room beyond the longest answer.
                        float blankTextWidth = blankItem.answerView.getPaint()
                                .measureText(blankItem.longestWord + "XXXX");
                        blankParams = new LinearLayout.LayoutParams((int) blankTextWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
                        blankParams.setMargins(
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp2), 0,
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                        blankParams.gravity = Gravity.CENTER;
                        blankItem.answerView.setLayoutParams(blankParams);
                        // blankWidth adds two dp4 to the measured text for row fitting only; the
                        // view itself is sized without it.
                        blankWidth = (int) (blankTextWidth
                                + (getResources().getDimensionPixelSize(R.dimen.App_size_dp4) * 2));
                        wordWidth = blankWidth + prevWidth;
                        // Starts a new row when this line has none yet or the blank would pass
                        // maxWidth; a blank wider than maxWidth still gets a row of its own.
                        if (blankLine == null || wordWidth > maxWidth) {
                            blankLine = new LinearLayout(this.activity);
                            LinearLayout.LayoutParams lineLp = ScreenUtils.createLayoutParams(blankLine, 0, Gravity.LEFT, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            lineLp.gravity = Gravity.LEFT;
                            blankLine.setLayoutParams(lineLp);
                            llQuestions.addView(blankLine);
                            lineWidth = blankWidth;
                        } else {
                            lineWidth = prevWidth + blankWidth;
                        }
                        blankLine.addView(blankItem.answerView);
                        // The lambda captures this item, so a tap selects the blank by its index.
                        blankItem.answerView.setOnClickListener(v -> selectBlank(blankItem.index));
                    } else {
                        TextView textView3 = new TextView(this.activity);
                        textView3.setGravity(Gravity.CENTER);
                        textView3.setPadding(0, 0, 0, 0);
                        blankParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        blankParams.setMargins(
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp2), 0,
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp2), 0);
                        blankParams.gravity = Gravity.BOTTOM;
                        textView3.setLayoutParams(blankParams);
                        textView3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
                        textView3.setText(word);
                        textView3.setGravity(Gravity.BOTTOM);
                        textView3.setTextColor(getResources().getColor(R.color.colorAndroidText));
                        // wordHeight holds the word's width: measured text plus padding plus two
                        // dp4, fitted against maxWidth the same way as a blank.
                        wordHeight = (int) (textView3.getPaint().measureText(word)
                                + textView3.getPaddingLeft() + textView3.getPaddingRight()
                                + (getResources().getDimensionPixelSize(R.dimen.App_size_dp4) * 2));
                        wordWidth = wordHeight + lineWidth;
                        if (blankLine == null || wordWidth > maxWidth) {
                            blankLine = new LinearLayout(this.activity);
                            LinearLayout.LayoutParams lineLp = ScreenUtils.createLayoutParams(blankLine, 0, Gravity.LEFT, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            lineLp.gravity = Gravity.LEFT;
                            blankLine.setLayoutParams(lineLp);
                            llQuestions.addView(blankLine);
                            lineWidth = wordHeight;
                        } else {
                            lineWidth += wordHeight;
                        }
                        blankLine.addView(textView3);
                    }
                }
                // A 1-pixel gray divider closes each question line, and clearing blankLine forces
                // the next line onto a new row.
                View lineSpacer = new View(this.activity);
                LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
                spacerParams.setMargins(0,
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1), 0,
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                lineSpacer.setLayoutParams(spacerParams);
                lineSpacer.setBackgroundColor(getResources().getColor(R.color.colorSplitGray));
                llQuestions.addView(lineSpacer);
                blankLine = null;
            }
            // Selects the first blank and builds its keyboard; with no blanks selectBlank returns
            // before touching the keyboard.
            selectBlank(0);
            // A negative score means ungraded and shows level 2; otherwise 3 or more shows level 1
            // and less shows level 0, the same rule checkAnswers applies.
            if (this.exerInfo.score >= 0) {
                if (this.exerInfo.score >= 3) {
                    this.resultImage.setImageLevel(1);
                } else {
                    this.resultImage.setImageLevel(0);
                }
                if (this.blanks != null) {
                    // Restore the previously saved answers
                    if (this.exerInfo.parentId != null) {
                        // parentId holds the saved answers joined by '^'; the -1 limit keeps
                        // trailing empty answers so the count can match. On a count mismatch
                        // nothing is restored.
                        String[] record = this.exerInfo.parentId.split("\\^", -1);
                        if (this.blanks.size() == record.length) {
                            for (int i2 = 0; i2 < this.blanks.size(); i2++) {
                                BlankItem bi = this.blanks.get(i2);
                                String cs = record[i2];
                                bi.answerView.setText(Html.fromHtml("<b>" + cs + "</b>"));
                                // selectedIndex is still -1 here, so the first restored answer
                                // that matches a set fixes that set for the remaining blanks.
                                bi.answerView.setTextColor(bi.isCorrect(cs)
                                        ? getResources().getColor(R.color.colorRight)
                                        : getResources().getColor(R.color.colorWrong));
                            }
                        }
                    }
                    // After grading, the tip shows all answers; since the text is no longer 点击偷看,
                    // the peek listener stops reacting.
                    String str2 = ScreenUtils.builderOf("【")
                            .append(answers.replace("/", "】/【")
                                    .replace("^", "】【"))
                            .append("】").toString();
                    this.tipsText.setText(String.format(Locale.CHINESE, "正确答案：%s", str2));
                }
            } else {
                this.resultImage.setImageLevel(2);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops, releases and clears the player; the timer is cancelled so onFinish does not run
        // after the view is gone.
        if (this.mediaPlayer != null) {
            if (this.mediaPlayer.isPlaying()) {
                this.mediaPlayer.stop();
            }
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
        if (this.peekTimer != null) {
            this.peekTimer.cancel();
        }
    }

    @Override
    public void onResponse(int requestCode, String requestTag, JSONArray datas, String message, byte[] plain) {
        String action;
        String toast;
        // Handles only the response to this screen's own request 132; other codes or tags are
        // ignored.
        if (requestCode == 132 && requestTag.equals(this.addRequestTag)) {
            if (this.unitInfo._id == -400) {
                action = "移出";
            } else {
                action = "添加";
            }
            // Any message other than "OK" is reported as failure.
            if (message.equals("OK")) {
                toast = ScreenUtils.builderOf(action)
                        .append("错题本成功。").toString();
            } else {
                toast = ScreenUtils.concat("未能正确", action)
                        .append("错题本，请稍后再试。").toString();
            }
            Toast.makeText(this.activity, toast, Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    public final void selectBlank(int position) {
        if (this.blanks == null) {
            return;
        }
        if (this.letterContainer == null) {
            return;
        }
        this.selectedPosition = position;
        LinearLayout line = null;
        BlankItem selectedItem = null;
        for (int i = 0; i < this.blanks.size(); i++) {
            BlankItem bi = this.blanks.get(i);
            if (i == position) {
                bi.answerView.setBackgroundResource(R.drawable.layer_editing);
                selectedItem = bi;
            } else {
                bi.answerView.setBackgroundResource(R.drawable.layer_edit);
            }
        }
        if (selectedItem == null) {
            return;
        }
        // fullText like "/ab/abc" becomes "ababc", whose distinct characters a, b, c start the
        // keyboard; an empty result leaves the keyboard cleared.
        String followString = selectedItem.fullText.trim().replace("/", "");
        this.letterContainer.removeAllViews();
        int followStringLength = followString.length();
        if (followStringLength > 0) {
            // Keyboard: the letters of the answers plus some random extra letters
            ArrayList<String> letters = new ArrayList<>();
            for (int i2 = 0; i2 < followStringLength; i2++) {
                String cs = followString.substring(i2, i2 + 1);
                if (!letters.contains(cs)) {
                    letters.add(cs);
                }
            }
            // Target is distinct letters plus extraLetters. Example with 4 extra: 6 distinct give
            // 10, below 22, so 4 random letters are added; 20 distinct give 24, not below 22, so
            // every missing a–z letter is added instead.
            int addLetters = letters.size() + MainApp.currentBook.extraLetters;
            if (addLetters < 26 - MainApp.currentBook.extraLetters) {
                while (letters.size() < addLetters) {
                    // Math.random() * 26 + 97 truncates to a code from 97 to 122, a lowercase
                    // letter; duplicates are drawn again. With a non-negative extraLetters the
                    // target stays below 26 minus extraLetters, so enough unused letters remain
                    // for the loop to end.
                    String cs2 = String.valueOf((char) ((int) (Math.random() * 26.0d + 97.0d)));
                    if (!letters.contains(cs2)) {
                        letters.add(cs2);
                    }
                }
            } else {
                for (int i3 = 0; i3 < 26; i3++) {
                    String cs3 = String.valueOf((char) (i3 + 97));
                    if (!letters.contains(cs3)) {
                        letters.add(cs3);
                    }
                }
            }
            // Shuffled so the keys do not follow the answer's letter order.
            Collections.shuffle(letters);
            // Each key takes 44dp plus 1dp margins on both sides, and a row may use the screen
            // width minus 12dp per side. lineCount is the fewest rows needed and itemCount spreads
            // keys evenly: 10 keys with 7 per row give 2 rows of 5 instead of 7 and 3.
            int itemWidth = getResources().getDimensionPixelSize(R.dimen.App_size_dp44)
                    + (getResources().getDimensionPixelSize(R.dimen.App_size_dp1) * 2);
            int itemNumPerRow = (MainApp.screenWidth - (getResources().getDimensionPixelSize(R.dimen.App_size_dp12) * 2)) / itemWidth;
            int lineCount = (int) Math.ceil((double) letters.size() / itemNumPerRow);
            int itemCount = (int) Math.ceil((double) letters.size() / lineCount);
            for (int i4 = 0; i4 < letters.size(); i4++) {
                // A row starts at every multiple of itemCount, beginning at 0, so line is set
                // before the first key is added.
                if (i4 % itemCount == 0) {
                    line = new LinearLayout(this.activity);
                    LinearLayout.LayoutParams lineLp = ScreenUtils.createLayoutParams(line, 0, Gravity.CENTER, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lineLp.gravity = Gravity.CENTER;
                    line.setLayoutParams(lineLp);
                    this.letterContainer.addView(line);
                }
                TextView tv = new TextView(this.activity);
                tv.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp44),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp44));
                tvParams.gravity = Gravity.CENTER;
                tvParams.setMargins(
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                tv.setLayoutParams(tvParams);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
                tv.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                tv.setText(letters.get(i4));
                tv.setTextColor(getResources().getColor(R.color.colorAndroidText));
                tv.setBackgroundResource(R.drawable.gradual_blue);
                tv.setOnTouchListener(this.letterTouchListener);
                line.addView(tv);
            }
        }
    }

    /**
     * One blank: its view, one option per answer set, and the longest option used for the box
     * width, the keyboard letters and the input cap.
     */
    public static class BlankItem {
        public TextView answerView;
        public String[] options;
        /**
         * Stays -1 until the item is added to blanks.
         */
        public int index = -1;
        public String fullText = "";
        public String longestWord = "";
        public int longestLength = 0;

        public BlankItem() {
        }

        // Once a blank matched one answer set, the following blanks are checked against that same set
        public boolean isCorrect(String word) {
            int i;
            // Example for sets "cat^dog/cats^dogs": "cats" in blank 0 picks set 1, then "dog" in
            // blank 1 fails against "dogs".
            if (exerType11.selectedIndex >= 0) {
                return this.options[exerType11.selectedIndex].equals(word);
            }
            int i2 = 0;
            // With no set chosen, takes the first set whose option equals word; a match stores it
            // in selectedIndex, a miss leaves -1 so the next blank searches again.
            while (true) {
                if (i2 >= this.options.length) {
                    i = -1;
                    break;
                } else if (this.options[i2].equals(word)) {
                    i = i2;
                    break;
                } else {
                    i2++;
                }
            }
            if (i < 0) {
                return false;
            }
            exerType11.selectedIndex = i;
            return true;
        }
    }

    /**
     * Types a key's letter into the selected blank.
     */
    public class LetterTouchListener implements View.OnTouchListener {
        public LetterTouchListener() {
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (exerType11.this.blanks == null) {
                return true;
            }
            if (exerType11.this.selectedPosition < 0 || exerType11.this.selectedPosition >= exerType11.this.blanks.size()) {
                return true;
            }
            BlankItem gap = exerType11.this.blanks.get(exerType11.this.selectedPosition);
            // A press only shows the pressed look. Release and cancel both restore the look, and
            // only a release types the letter.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                view.setBackgroundResource(R.drawable.gradual_blue_d);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                view.setBackgroundResource(R.drawable.gradual_blue);
                if (event.getAction() == MotionEvent.ACTION_CANCEL) return true;
                String cs = ((TextView) view).getText().toString();
                String answer = gap.answerView.getText().toString();
                // Caps input at longestLength + 2 characters: with a 4-letter longest answer a key
                // is accepted while the text has 5 or fewer characters, so at most 6 fit; further
                // keys play the wrong sound.
                if (answer.length() < gap.longestLength + 2) {
                    exerType11.this.activity.playClickSound();
                    // The text is set again as bold HTML; getText().toString() above yields the
                    // plain letters, so appending works on characters.
                    gap.answerView.setText(Html.fromHtml("<b>" + answer + cs + "</b>"));
                } else {
                    exerType11.this.activity.playWrongSound();
                }
            }
            // The event is consumed in every case, also when input is ignored.
            return true;
        }
    }

    public class NavClickListener implements View.OnClickListener {
        public NavClickListener() {
        }

        @Override
        public void onClick(View view) {
            if (view == exerType11.this.prevButton) {
                exerType11.this.activity.playClickSound();
                // StudyingIndex never goes below 0.
                if (exerType11.this.unitInfo.StudyingIndex > 0) {
                    exerType11.this.unitInfo.StudyingIndex--;
                }
                exerType11.navigateToExercise(exerType11.this, exerType11.this.unitInfo.StudyingIndex);
            } else if (view == exerType11.this.nextButton) {
                // Grades silently before leaving, so answers and score are saved and reported even
                // without pressing OK.
                exerType11.selectedIndex = -1;
                exerType11.checkAnswers(exerType11.this, false);
                if (exerType11.this.nextButton.getText().equals("继续")) {
                    // Pre-increments StudyingIndex so the unit points at the next exercise before
                    // its screen reads it; 继续 is only shown when one exists.
                    exerType11.navigateToExercise(exerType11.this, ++exerType11.this.unitInfo.StudyingIndex);
                } else if (exerType11.this.nextButton.getText().equals("结束")) {
                    exerType11.this.activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            }
        }
    }

    public class ActionKeyTouchListener implements View.OnTouchListener {
        public ActionKeyTouchListener() {
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (exerType11.this.blanks == null) {
                return true;
            }
            if (exerType11.this.selectedPosition < 0 || exerType11.this.selectedPosition >= exerType11.this.blanks.size()) {
                return true;
            }
            BlankItem gap = exerType11.this.blanks.get(exerType11.this.selectedPosition);
            // A press shows the pressed background and other moves are consumed; release or cancel
            // restore it and only a release acts.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                view.setBackgroundResource(R.drawable.gradual_yellow_d);
                return true;
            } else if (event.getAction() != MotionEvent.ACTION_UP && event.getAction() != MotionEvent.ACTION_CANCEL) {
                return true;
            } else {
                view.setBackgroundResource(R.drawable.gradual_yellow);
                if (event.getAction() == MotionEvent.ACTION_CANCEL) return true;
                String cs = ((Button) view).getText().toString();
                switch (cs) {
                    case "删除":
                        exerType11.this.activity.playClickSound();
                        String txt = gap.answerView.getText().toString();
                        // Removes the last character and keeps the current color; an empty blank
                        // is left unchanged.
                        if (txt.length() > 0) {
                            gap.answerView.setText(Html.fromHtml("<b>" + txt.substring(0, txt.length() - 1) + "</b>"));
                            return true;
                        }
                        return true;
                    case "清空":
                        exerType11.this.activity.playClickSound();
                        // Clearing also resets the color left by grading.
                        gap.answerView.setText("");
                        gap.answerView.setTextColor(exerType11.this.getResources().getColor(R.color.colorLightBlack));
                        return true;
                    case "确定":
                        // Resets the chosen set so grading starts fresh, then grades with sound.
                        exerType11.selectedIndex = -1;
                        exerType11.checkAnswers(exerType11.this, true);
                        return true;
                    default:
                        return true;
                }
            }
        }
    }

    public class MenuClickListener implements View.OnClickListener {
        public MenuClickListener() {
        }

        @Override
        public void onClick(View view) {
            if (exerType11.this.unitInfo.m_exerlist == null) {
                return;
            }
            exerType11.this.activity.playClickSound();
            PopupMenu popupMenu = new PopupMenu(exerType11.this.activity, view);
            Menu menu = popupMenu.getMenu();
            int exerListCount = exerType11.this.unitInfo.m_exerlist.size();
            for (int i = 0; i < exerListCount; i++) {
                LessonRecord ei = exerType11.this.unitInfo.m_exerlist.get(i);
                // Item id is position + 1 and order is position; each title is the record's
                // localPath.
                menu.add(0, i + 1, i, ei.localPath);
            }
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    exerType11.this.activity.playClickSound();
                    // Sets StudyingIndex before navigating, so the opened screen shows the chosen
                    // exercise.
                    int position = menuItem.getItemId() - 1;
                    exerType11.this.unitInfo.StudyingIndex = position;
                    exerType11.navigateToExercise(exerType11.this, position);
                    return true;
                }
            });
            popupMenu.show();
        }
    }

    public class PeekClickListener implements View.OnClickListener {
        public PeekClickListener() {
        }

        @Override
        public void onClick(View v) {
            // Acts only while the prompt shows: the answers from the tag appear and the timer
            // restarts from 3 seconds, after which onFinish puts the prompt back.
            if (exerType11.this.tipsText.getText().equals("点击偷看")) {
                exerType11.this.tipsText.setText((String) v.getTag());
                if (exerType11.this.peekTimer != null) {
                    exerType11.this.peekTimer.cancel();
                    exerType11.this.peekTimer.start();
                }
            }
        }
    }

    public class PeekCountDownTimer extends CountDownTimer {
        public PeekCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // Skips the reset when the timer fires after the fragment is destroyed or its view is
            // gone.
            if (exerType11.this.destroyed) {
                return;
            }
            if (exerType11.this.getView() != null && exerType11.this.tipsText != null) {
                exerType11.this.tipsText.setText("点击偷看");
            }
        }
    }

    public class AudioClickListener implements View.OnClickListener {
        public AudioClickListener() {
        }

        @Override
        public void onClick(View v) {
            String str = (String) v.getTag();
            if (str == null) {
                return;
            }
            if (!ScreenUtils.fileExists(str)) {
                return;
            }
            if (exerType11.this.mediaPlayer != null) {
                // Taps during playback are ignored; otherwise the player is reset and prepared
                // synchronously from the tagged path before starting. A failed load is logged and
                // nothing plays.
                if (exerType11.this.mediaPlayer.isPlaying()) {
                    return;
                }
                exerType11.this.mediaPlayer.reset();
                try {
                    exerType11.this.mediaPlayer.setDataSource(str);
                    exerType11.this.mediaPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                exerType11.this.mediaPlayer.start();
            }
        }
    }

    /**
     * Opens the screen for the exercise at index by its chapterIndex; 11 and 13 both open this
     * screen and any unlisted value does nothing. index must be valid in m_exerlist, and each
     * caller sets StudyingIndex to it first.
     */
    public static void navigateToExercise(exerType11 type, int index) {
        switch (type.unitInfo.m_exerlist.get(index).chapterIndex) {
            case 1:
                type.activity.navController.navigate(R.id.id_exertype1, null, null);
                return;
            case 2:
                type.activity.navController.navigate(R.id.id_exertype2, null, null);
                return;
            case 3:
                type.activity.navController.navigate(R.id.id_exertype3, null, null);
                return;
            case 4:
                type.activity.navController.navigate(R.id.id_exertype4, null, null);
                return;
            case 5:
                type.activity.navController.navigate(R.id.id_exertype5, null, null);
                return;
            case 6:
                type.activity.navController.navigate(R.id.id_exertype6, null, null);
                return;
            case 7:
                type.activity.navController.navigate(R.id.id_exertype7, null, null);
                return;
            case 8:
                type.activity.navController.navigate(R.id.id_exertype8, null, null);
                return;
            case 9:
                type.activity.navController.navigate(R.id.id_exertype9, null, null);
                return;
            case 11:
            case 13:
                type.activity.navController.navigate(R.id.id_exertype11, null, null);
                return;
            case 14:
                type.activity.navController.navigate(R.id.id_exertype14, null, null);
                return;
            case 15:
                type.activity.navController.navigate(R.id.id_exertype15, null, null);
                return;
            case 16:
                type.activity.navController.navigate(R.id.id_exertype16, null, null);
                return;
            default:
                return;
        }
    }

    /**
     * Grades every blank, saves answers and score into exerInfo, shows the correct answers and
     * result image, and reports for positive unit ids. Does nothing without blanks; callers reset
     * selectedIndex first.
     */
    public static void checkAnswers(exerType11 type, boolean playSound) {
        if (type.blanks != null && type.blanks.size() > 0) {
            StringBuilder currentAnswer = new StringBuilder();
            int rightSum = 0;
            for (BlankItem bi : type.blanks) {
                String cs = bi.answerView.getText().toString();
                // Each answer is followed by '^'; the joined text goes through
                // ScreenUtils.formatResult into parentId, which onViewCreated splits on '^' to
                // restore.
                currentAnswer.append(cs).append("^");
                if (bi.isCorrect(cs)) {
                    rightSum++;
                    bi.answerView.setTextColor(type.getResources().getColor(R.color.colorRight));
                } else {
                    bi.answerView.setTextColor(type.getResources().getColor(R.color.colorWrong));
                }
            }
            type.exerInfo.parentId = ScreenUtils.formatResult(currentAnswer, 1, 0);
            // Integer division happens before the float cast, so Math.round has no fraction to
            // round: 2 of 3 right gives 2002/3 = 667 and score 3 (level 1); 1 of 2 gives 500 and
            // score 2 (level 0); all right gives 1001 and score 5.
            type.exerInfo.lessonId = Math.round((float) (rightSum * 1001 / type.blanks.size()));
            type.exerInfo.score = type.exerInfo.lessonId / 200;
            String right = type.exerInfo.endTime;
            StringBuilder str = ScreenUtils.builderOf("【");
            str.append(right.replace("/", "】/【").replace("^", "】【"))
                    .append("】");
            right = String.format(Locale.CHINESE, "正确答案：%s", str.toString());
            type.tipsText.setText(right);
            if (type.exerInfo.score >= 0) {
                if (type.exerInfo.score >= 3) {
                    type.resultImage.setImageLevel(1);
                    if (playSound) {
                        type.activity.playRightSound();
                    }
                } else {
                    type.resultImage.setImageLevel(0);
                    if (playSound) {
                        type.activity.playWrongSound();
                    }
                }
            } else {
                type.resultImage.setImageLevel(2);
            }
            // Only positive unit ids are reported, so the -400 list never sends request 130; the
            // request carries duration, sortOrder, score, lessonId and the saved answers.
            if (type.unitInfo._id > 0) {
                type.unitInfo.dataupdated = true;
                new RequestTask(type.activity).request(String.valueOf(130), String.valueOf(type.exerInfo.duration), String.valueOf(type.exerInfo.sortOrder), String.valueOf(type.exerInfo.score), String.valueOf(type.exerInfo.lessonId), type.exerInfo.parentId);
            }
            // finished is set whether or not anything was reported.
            type.exerInfo.finished = true;
        }
    }
}
