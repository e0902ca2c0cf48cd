/*
 * Runs one spelling exercise for the word in GlobalState.gradeList at GlobalState.currentIndex:
 * the word's remark is shown as one "_ " slot per character, and tapping shuffled letter tiles
 * fills the slots from left to right. The clear, delete and confirm buttons edit the same wordView
 * text, and checkAnswer compares it slot by slot with remark, colours each slot, and turns the
 * match ratio, scaled by hintCount, into a score and up to five lit shield images. The answered
 * flag and hintCount are shared by every listener: any edit clears answered so that the next check
 * scores again, and navigation checks the answer before it moves the shared index and navigates. A
 * MediaPlayer plays the word's audio from a cached file or a proxy URL, and a three-second
 * PeekTimer briefly shows the answer.
 */
package com.quaderel.gzyydct.columns.huiben;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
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

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;

import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.model.GlobalState;
import app.ui.dialog.model.GradeInfo;
import app.common.util.ui.ScreenUtils;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class hbWordWrite extends BaseFragment {

    /**
     * Holds the same list object as GlobalState.gradeList, so the index stored in
     * GlobalState.currentIndex selects from it directly.
     */
    public final ArrayList<GradeInfo> words = GlobalState.gradeList;

    public ImageView audioIcon;
    public Button prevButton;
    public Button nextButton;
    public TextView wordView;
    public TextView scoreText;
    public TextView commentView;
    public LinearLayout shieldLayout;
    public LinearLayout scoreLayout;
    public ImageView shield1Image;
    public ImageView shield2Image;
    public ImageView shield3Image;
    public ImageView shield4Image;
    public ImageView shield5Image;
    public TextView peekView;
    public GradeInfo currentWord;
    public PeekTimer peekTimer;
    /**
     * True means the current text has already been scored, or nothing has been typed yet.
     * checkAnswer does nothing while this is true.
     */
    public boolean answered;
    /**
     * Counts letter taps, deletes and peeks since the last clear. checkAnswer divides by it once
     * it reaches the word length.
     */
    public int hintCount;
    /**
     * One "_ " pair per character of currentWord.remark. The clear button restores it, and
     * checkAnswer relies on its two-characters-per-slot layout.
     */
    public String blankText;
    public MediaPlayer player;

    @Override
    public void releaseResources() {
        // The player is set to null after release, so AudioClickListener's null check skips
        // playback after teardown.
        super.releaseResources();

        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }

            player.release();
            player = null;
        }

        if (peekTimer != null) {
            // PeekTimer.onFinish also checks destroyed, in case a finish callback is already
            // queued.
            peekTimer.cancel();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tag = "HBWordWrite";

        return inflater.inflate(R.layout.fragment_hbwordwrite, container, false);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity.logEvent(GlobalState.bookTitle, "绘本单词");

        // Resets an index that is out of range for the shared list to 0 before the words.get call
        // below uses it.
        if (GlobalState.currentIndex >= words.size() || GlobalState.currentIndex < 0) {
            GlobalState.currentIndex = 0;
        }

        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Level 0 marks playback in progress; the completion listener sets it back to 1,
                // the ready-to-play level.
                audioIcon.setImageLevel(0);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // A completion can arrive after the fragment is torn down, so the view is left
                // untouched then.
                if (hbWordWrite.this.destroyed) {
                    return;
                }

                audioIcon.setImageLevel(1);
            }
        });

        TextView tvTitle = rootView.findViewById(R.id.tvTitle);
        wordView = rootView.findViewById(R.id.tvWorden);
        TextView tvWordCn = rootView.findViewById(R.id.tvWordcn);
        TextView tvPhonetic = rootView.findViewById(R.id.tvPhonetic);
        audioIcon = rootView.findViewById(R.id.ivAudio0);
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        shieldLayout = rootView.findViewById(R.id.llShield);
        scoreLayout = rootView.findViewById(R.id.llScore);
        scoreText = rootView.findViewById(R.id.tvScore);
        commentView = rootView.findViewById(R.id.tvComment);
        shield1Image = rootView.findViewById(R.id.ivShield1);
        shield2Image = rootView.findViewById(R.id.ivShield2);
        shield3Image = rootView.findViewById(R.id.ivShield3);
        shield4Image = rootView.findViewById(R.id.ivShield4);
        shield5Image = rootView.findViewById(R.id.ivShield5);

        LinearLayout llLetters = rootView.findViewById(R.id.llLetters);
        hintCount = 0;
        // Starts as true so that pressing confirm or next before any input does not score an empty
        // answer.
        answered = true;
        currentWord = words.get(GlobalState.currentIndex);

        View ivBack = rootView.findViewById(R.id.ivBack);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.playClickSound();

                activity.navController.navigate(R.id.id_huibenwordread, null, null);
            }
        });

        int wordCount;
        wordCount = words.size();
        String titleText = String.format(Locale.CHINESE, "单词拼写（第%d/%d个）",
                GlobalState.currentIndex + 1, wordCount);
        tvTitle.setText(titleText);
        // On the first word there is no previous one, so the previous button is hidden but keeps
        // its space in the layout.
        if (GlobalState.currentIndex == 0) {
            prevButton.setVisibility(View.INVISIBLE);
        } else {
            prevButton.setVisibility(View.VISIBLE);
        }
        // The label text also selects the branch in NavClickListener, so both labels must stay in
        // step with that switch.
        if (GlobalState.currentIndex == wordCount - 1) {
            nextButton.setText("结束");
        } else {
            nextButton.setText("下一个");
        }
        prevButton.setOnClickListener(new NavClickListener());
        nextButton.setOnClickListener(new NavClickListener());

        // An empty remark leaves the blank text empty and builds no letter tiles.
        blankText = "";
        int length = currentWord.remark.length();
        if (length > 0) {
            ArrayList<String> letters = new ArrayList<>();
            StringBuilder sBuilder = new StringBuilder();
            String tmp;
            for (int i = 0; i < length; i++) {
                sBuilder.append("_ ");
                // Collects each distinct character of the answer once, so repeated letters get a
                // single tile.
                tmp = currentWord.remark.substring(i, i + 1);
                if (!letters.contains(tmp)) {
                    letters.add(tmp);
                }
            }
            blankText = sBuilder.toString();

            int extraLetters = MainApp.currentBook.extraLetters;
            // If adding extraLetters random letters would not leave fewer than 26 - extraLetters
            // tiles, the whole alphabet is used instead. This also keeps the random loop from
            // running short of unused letters.
            int letterCount = 26 - extraLetters;
            int letterCountRan = letters.size() + extraLetters;
            if (letterCountRan < letterCount) {
                while (letters.size() < letterCountRan) {
                    // Math.random() * 26 lies in [0, 26), so after the cast the character is one
                    // of 'a' to 'z'. Letters already present are skipped, and the loop retries
                    // until the target count is reached.
                    tmp = String.valueOf((char) (97 + Math.random() * 26));
                    if (!letters.contains(tmp)) {
                        letters.add(tmp);
                    }
                }
            } else {
                for (int i = 0; i < 26; i++) {
                    tmp = String.valueOf((char) (97 + i));
                    if (!letters.contains(tmp)) {
                        letters.add(tmp);
                    }
                }
            }
            Collections.shuffle(letters);
            int cellWidth = getResources().getDimensionPixelSize(R.dimen.App_size_dp44)
                    + getResources().getDimensionPixelSize(R.dimen.App_size_dp1) * 2;
            // Columns fit into MainApp.screenWidth less 12dp padding on each side. Each cell is
            // 44dp plus a 1dp margin on each side.
            int columnCount = (MainApp.screenWidth - getResources().getDimensionPixelSize(R.dimen.App_size_dp12) * 2) / cellWidth;
            // Uses as few rows as the width allows, then spreads tiles evenly over them. For
            // example, a 1080 px screen at 3x density gives cells of 132 + 6 = 138 px and (1080 -
            // 72) / 138 = 7 columns. With 8 letters that makes 2 rows, and step = ceil(8 / 2) = 4
            // tiles per row.
            int rowCount = (int) Math.ceil((double) letters.size() / columnCount);
            int step = (int) Math.ceil((double) letters.size() / rowCount);
            LinearLayout linearLayout = null;
            LinearLayout.LayoutParams lParams;
            TextView cell;
            LetterTouchListener letterTouchListener = new LetterTouchListener();
            for (int i = 0; i < letters.size(); i++) {
                // A new row is started every step tiles, so linearLayout is never null when the
                // tile is added at the end of the loop.
                if (i % step == 0) {
                    linearLayout = new LinearLayout(activity);
                    lParams = ScreenUtils.createLayoutParams(linearLayout,
                            0,
                            Gravity.CENTER, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lParams.gravity = Gravity.CENTER;
                    linearLayout.setLayoutParams(lParams);
                    llLetters.addView(linearLayout);
                }

                cell = new TextView(activity);
                cell.setGravity(Gravity.CENTER);
                lParams = new LinearLayout.LayoutParams(
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp44),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp44));
                lParams.gravity = Gravity.CENTER;
                lParams.setMargins(
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                cell.setLayoutParams(lParams);
                cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                cell.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                cell.setText(letters.get(i));
                cell.setTextColor(getResources().getColor(R.color.colorLightBlack));
                cell.setBackgroundResource(R.drawable.gradual_blue);
                // One shared listener serves every tile; it reads the letter from the touched
                // TextView.
                cell.setOnTouchListener(letterTouchListener);
                linearLayout.addView(cell);
            }
        }
        wordView.setText(blankText);
        // The meaning text uses '|' as a separator, which becomes an HTML line break.
        tvWordCn.setText(Html.fromHtml(currentWord.gradeCode.replace("|", "<br>")));
        tvPhonetic.setText(currentWord.gradeName);
        boolean enabled = false;
        // Only words with a semester value have audio; otherwise the icon shows level 0 and is
        // disabled.
        if (!TextUtils.isEmpty(currentWord.semester)) {
            audioIcon.setImageLevel(1);
            enabled = true;
            AudioClickListener audioClickListener = new AudioClickListener();
            audioIcon.setOnClickListener(audioClickListener);
        } else {
            audioIcon.setImageLevel(0);
        }
        audioIcon.setEnabled(enabled);
        shieldLayout.setVisibility(View.INVISIBLE);
        scoreLayout.setVisibility(View.INVISIBLE);

        // Buttons are handled by touch rather than click so that the pressed background can be
        // shown; the label text then picks the action.
        ActionTouchListener actionTouchListener = new ActionTouchListener();

        Button btClear = rootView.findViewById(R.id.btClear);
        Button btDelete = rootView.findViewById(R.id.btDel);
        Button btOk = rootView.findViewById(R.id.btOK);

        btClear.setText("清空");
        btOk.setText("确定");
        btDelete.setText("删除");

        btClear.setOnTouchListener(actionTouchListener);
        btDelete.setOnTouchListener(actionTouchListener);
        btOk.setOnTouchListener(actionTouchListener);

        peekView = rootView.findViewById(R.id.tvSpy);
        peekView.setOnClickListener(new PeekClickListener());

        // Interval equals duration, so the timer acts as a single three-second delay; only
        // onFinish does any work.
        peekTimer = new PeekTimer(3000L, 3000L);
    }

    public class PeekTimer extends CountDownTimer {

        public PeekTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Nothing
        }

        @Override
        public void onFinish() {
            if (hbWordWrite.this.destroyed) {
                return;
            }

            if (hbWordWrite.this.getActivity() != null && peekView != null) {
                // Restores the prompt label, which also re-arms PeekClickListener, because that
                // listener only acts while this exact text is shown.
                peekView.setText("点此偷看");
            }
        }
    }

    public class PeekClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // While the answer is showing the label differs, so further taps are ignored until the
            // timer restores it.
            if (peekView.getText().equals("点此偷看")) {
                // A peek counts as an action and lowers the score once the action count reaches
                // the word length.
                hintCount++;
                peekView.setText(currentWord.remark);
                // Cancelling before starting makes each peek run a fresh three-second window.
                peekTimer.cancel();
                peekTimer.start();
            }
        }
    }

    public class AudioClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if (player != null) {
                if (player.isPlaying()) {
                    // A tap during playback is ignored rather than restarting the clip.
                    return;
                }

                // Returns the player to its idle state so a new data source can be set for every
                // tap.
                player.reset();
                try {
                    String audioFilePath = currentWord.shortName + "&filename=" + currentWord.semester;
                    File file = new File(MainApp.videoCacheDir + MainApp.currentBook.bookId + "_" + currentWord.semester);
                    // A cached file named from videoCacheDir, bookId and the semester value is
                    // played locally when it exists and is non-empty. Otherwise the remote name,
                    // built from shortName and the semester value, is routed through the proxy
                    // server.
                    if (file.exists() && file.length() > 0) {
                        audioFilePath = MainApp.videoCacheDir + MainApp.currentBook.bookId + "_" + currentWord.semester;
                    } else {
                        audioFilePath = MainApp.getProxyServer().getProxyUrl(audioFilePath);
                    }
                    player.setDataSource(audioFilePath);
                    // prepare is synchronous, so the onPrepared listener has already run when
                    // start is called.
                    player.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                player.start();
            }
        }
    }

    public class LetterTouchListener implements View.OnTouchListener {

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(R.drawable.gradual_blue_d);
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setBackgroundResource(R.drawable.gradual_blue);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // Any letter tap means there is new input to score.
                answered = false;
                v.setBackgroundResource(R.drawable.gradual_blue);
                String wordBlank = wordView.getText().toString();
                String mark = "_ ";
                int idx = wordBlank.indexOf(mark);
                // indexOf finds the leftmost empty slot, so letters fill from left to right.
                // Replacing only the '_' keeps the trailing space, for example "c _ _ " plus 'a'
                // gives "c a _ ". If no slot is free, the wrong sound plays and the count is
                // unchanged.
                if (idx > -1) {
                    activity.playClickSound();
                    String word = ((TextView) v).getText().toString();
                    hintCount++;
                    String wordView = wordBlank.substring(0, idx) + word + wordBlank.substring(idx + 1);
                    hbWordWrite.this.wordView.setText(wordView);
                } else {
                    activity.playWrongSound();
                }
            }
            // Returning true consumes the whole gesture, which is needed for the later UP and
            // CANCEL events to arrive.
            return true;
        }
    }

    public class ActionTouchListener implements View.OnTouchListener {

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                view.setBackgroundResource(R.drawable.gradual_yellow_d);
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                view.setBackgroundResource(R.drawable.gradual_yellow);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                view.setBackgroundResource(R.drawable.gradual_yellow);
                String word;
                String wordBlank;
                int idx;
                String mark;
                switch (((Button) view).getText().toString()) {
                    case "清空":
                        activity.playClickSound();
                        answered = false;
                        // Clearing resets the action count as well as the text, so a fresh attempt
                        // is not penalised for earlier edits.
                        hintCount = 0;
                        wordView.setText(blankText);
                        break;
                    case "删除":
                        activity.playClickSound();
                        answered = false;
                        hintCount++;
                        wordBlank = wordView.getText().toString();
                        mark = "_ ";
                        idx = wordBlank.indexOf(mark);

                        // The default empties the last slot, which covers a fully filled word: "c
                        // a t " becomes "c a _ ". When the first slot is already blank (idx 0), it
                        // rewrites the last blank slot with itself, so the text does not change.
                        word = wordBlank.length() < 2 ? wordBlank : wordBlank.substring(0, wordBlank.length() - 2) + mark;
                        // With a blank at idx, the filled slot just before it is emptied. For
                        // example, for "c a _ " idx is 4, and "c " + "_ " + "_ " gives "c _ _ ".
                        if (idx >= 2) {
                            word = wordBlank.substring(0, idx - mark.length()) + mark + wordBlank.substring(idx);
                        }
                        wordView.setText(word);
                        break;
                    case "确定":
                        activity.playClickSound();
                        checkAnswer(hbWordWrite.this);
                        break;
                }
            }
            return true;
        }
    }

    public class NavClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if (view == prevButton) {
                activity.playClickSound();
                // The guard keeps the shared index from going below 0; the main word screen then
                // reloads for that index.
                if (GlobalState.currentIndex > 0) {
                    GlobalState.currentIndex--;
                }
                activity.navController.navigate(R.id.id_huibenwordmain, null, null);
            } else if (view == nextButton) {
                activity.playClickSound();
                String tag = nextButton.getText().toString();
                switch (tag) {
                    case "下一个":
                        // The current answer is scored before leaving, but only if it was edited
                        // since the last check.
                        checkAnswer(hbWordWrite.this);
                        GlobalState.currentIndex++;
                        activity.navController.navigate(R.id.id_huibenwordmain, null, null);
                        break;
                    case "结束":
                        checkAnswer(hbWordWrite.this);
                        activity.navController.navigate(R.id.id_huibenwordlist, null, null);
                        break;
                }
            }
        }
    }

    public static void checkAnswer(hbWordWrite fragment) {
        // Setting answered here stops a second confirm from rescoring the same text.
        if (!fragment.answered) {
            fragment.answered = true;
            String answer = fragment.currentWord.remark;
            String word = fragment.wordView.getText().toString();
            StringBuilder sBuilder = new StringBuilder();
            Spannable spanText = new SpannableString(word);
            int itemLength = answer.length();
            int index;
            String expectedChar;
            String typedChar;
            int pos1;
            int pos2;
            int correctCount = 0;
            // Each slot in the displayed text is one letter (or '_') followed by a space.
            for (int i = 0; i < itemLength; i++) {
                index = i + 1;
                expectedChar = answer.substring(i, index);
                pos1 = i * 2;
                pos2 = i * 2 + 1;
                // Needs the text to hold at least 2 * itemLength characters, which blankText and
                // the slot-preserving edits provide.
                typedChar = word.substring(pos1, pos2);
                sBuilder.append(typedChar);
                ForegroundColorSpan cSpan = null;
                // The comparison ignores case, so an upper-case answer letter matches the
                // lower-case tile.
                if (expectedChar.toLowerCase().equals(typedChar.toLowerCase())) {
                    correctCount++;
                    cSpan = new ForegroundColorSpan(Color.GREEN);
                } else {
                    cSpan = new ForegroundColorSpan(Color.RED);
                }
                // Each span covers the letter and its following space.
                spanText.setSpan(cSpan, pos1, pos2 + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            fragment.wordView.setText(spanText);
            int starCount;
            double perCount;
            double score;
            String formatResult;
            String comment;
            String scoreText;
            perCount = 0.0d;
            if (itemLength > 0) {
                perCount = (double) correctCount / (double) itemLength;
            }
            score = 0.0d;
            // With no actions at all, for example straight after a clear, the score stays 0.
            if (fragment.hintCount > 0) {
                // Scale the score down when more actions were taken than the word has letters.
                if (fragment.hintCount < fragment.currentWord.remark.length()) {
                    score = perCount * 100;
                } else {
                    // For example, "cat" spelled correctly in three taps gives hintCount 3, which
                    // is not below 3, so the score is 100 * 3 / 3 = 100. Adding one delete and one
                    // retype makes it 5, which gives 100 * 3 / 5 = 60.
                    score = perCount * 100 * fragment.currentWord.remark.length() / fragment.hintCount;
                }
            }
            starCount = ScreenUtils.toStars(score);
            comment = ScreenUtils.getScoreComment(score);
            formatResult = new DecimalFormat("0.0").format(score);
            scoreText = String.format(Locale.CHINESE, "得分：%s", formatResult);
            fragment.scoreText.setText(scoreText);
            fragment.commentView.setText(comment);

            // Shields 1 to starCount get the filled image and the rest get the other image, so the
            // row reads like a star rating.
            if (starCount >= 1) {
                fragment.shield1Image.setImageResource(R.drawable.ic_shield_full_d);
            } else {
                fragment.shield1Image.setImageResource(R.drawable.ic_shield_full_u);
            }
            if (starCount >= 2) {
                fragment.shield2Image.setImageResource(R.drawable.ic_shield_full_d);
            } else {
                fragment.shield2Image.setImageResource(R.drawable.ic_shield_full_u);
            }
            if (starCount >= 3) {
                fragment.shield3Image.setImageResource(R.drawable.ic_shield_full_d);
            } else {
                fragment.shield3Image.setImageResource(R.drawable.ic_shield_full_u);
            }
            if (starCount >= 4) {
                fragment.shield4Image.setImageResource(R.drawable.ic_shield_full_d);
            } else {
                fragment.shield4Image.setImageResource(R.drawable.ic_shield_full_u);
            }
            if (starCount >= 5) {
                fragment.shield5Image.setImageResource(R.drawable.ic_shield_full_d);
            } else {
                fragment.shield5Image.setImageResource(R.drawable.ic_shield_full_u);
            }

            // The score and shield rows were hidden in onViewCreated and only appear after a
            // scored check.
            fragment.scoreLayout.setVisibility(View.VISIBLE);
            fragment.shieldLayout.setVisibility(View.VISIBLE);
        }
    }
}
