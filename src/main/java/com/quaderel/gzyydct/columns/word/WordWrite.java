/*
 * Spelling exercise for the current word of the current unit: the word's letters plus some random
 * extra ones appear shuffled as buttons, and the user fills a row of blanks, deletes or clears,
 * and may peek at the word for three seconds. checkAnswer colours each letter and scores the
 * attempt from the right letters and the number of actions. It keeps a better score as the word's
 * second score, sends it with request 111 and has updateUnitStats recompute the unit figures.
 * next, back and previous move between word pages through the unit's StudyingIndex and the
 * navController, and each visit rebuilds this page from that index.
 */
package com.quaderel.gzyydct.columns.word;

import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.userdata.BookInfo;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import app.common.util.ui.ScreenUtils;
import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.base.RequestTask;
import app.ui.dialog.model.BookDetail;

/**
 * 单词拼写：用给出的字母拼出当前单词，确定后判分（写的成绩，用 111 上报），再去运用练习或下一个单词。
 */
public class WordWrite extends BaseFragment {
    /**
     * Read when the fragment is constructed, so currentUnit and its m_wordlist must be set before
     * this page is created.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;
    public final ArrayList<BookDetail> wordList = unitInfo.m_wordlist;
    public BookDetail currentWord;
    public TextView wordView, scoreText, commentText, peekView;
    public LinearLayout shieldLayout, scoreLayout;
    /**
     * Five shield images; checkAnswer fills as many as the score's level.
     */
    public final ImageView[] shields = new ImageView[5];
    public Button prevButton, nextButton;
    public MediaPlayer player;
    public CountDownTimer peekTimer;
    /**
     * The empty answer row, one "_ " per character of the word, e.g. "cat" gives "_ _ _ ".
     */
    public String blankText;
    /** Letters put in, deletions and peeks since the last clear. */
    public int actionCount;
    /** True until the letters change, so a word is scored once per attempt. */
    public boolean answered;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tag = "WordWrite";
        return inflater.inflate(R.layout.fragment_hbwordwrite, container, false);
    }

    @Override
    public void releaseResources() {
        super.releaseResources();
        if (player != null) {
            player.release();
            player = null;
        }
        // Cancels a pending peek so its finish does not run after the page is gone.
        if (peekTimer != null) peekTimer.cancel();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // An index past the last word starts again at the first word.
        if (unitInfo.StudyingIndex >= wordList.size()) unitInfo.StudyingIndex = 0;
        currentWord = wordList.get(unitInfo.StudyingIndex);
        activity.setTitles(unitInfo.unitname, currentWord.word);
        wordView = rootView.findViewById(R.id.tvWorden);
        scoreText = rootView.findViewById(R.id.tvScore);
        commentText = rootView.findViewById(R.id.tvComment);
        shieldLayout = rootView.findViewById(R.id.llShield);
        scoreLayout = rootView.findViewById(R.id.llScore);
        int[] shieldIds = {R.id.ivShield1, R.id.ivShield2, R.id.ivShield3, R.id.ivShield4, R.id.ivShield5};
        for (int i = 0; i < 5; i++) shields[i] = rootView.findViewById(shieldIds[i]);
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        rootView.findViewById(R.id.ivBack).setOnClickListener(v -> {
            activity.playClickSound();
            activity.navController.navigate(R.id.id_wordread, null, null);
        });

        // Unit id -100 gets the word book title; the counter shows the 1-based position out of
        // wordcount, and the meaning shown below is split into lines at each "|".
        String title = unitInfo._id == -100 ? "单词本-拼写（第%d/%d个）" : "拼写（第%d/%d个）";
        ((TextView) rootView.findViewById(R.id.tvTitle)).setText(String.format(Locale.CHINESE, title, unitInfo.StudyingIndex + 1, unitInfo.wordcount));
        ((TextView) rootView.findViewById(R.id.tvWordcn)).setText(Html.fromHtml(currentWord.meaning.replace("|", "<br>")));
        ((TextView) rootView.findViewById(R.id.tvPhonetic)).setText(currentWord.phonetic);
        // No previous button on the first word.
        prevButton.setVisibility(unitInfo.StudyingIndex == 0 ? View.INVISIBLE : View.VISIBLE);
        // In dictation mode (2) the page steps word by word; otherwise "继续" goes on to the use exercises.
        if (MainApp.settings.version == 2) nextButton.setText(unitInfo.StudyingIndex == unitInfo.wordcount - 1 ? "结束" : "下一个");
        else nextButton.setText("继续");
        prevButton.setOnClickListener(v -> {
            activity.playClickSound();
            if (unitInfo.StudyingIndex > 0) unitInfo.StudyingIndex--;
            // Going back reopens this page for the earlier word in version 2, otherwise the word's
            // main page.
            activity.navController.navigate(MainApp.settings.version == 2 ? R.id.id_wordwrite : R.id.id_wordmain, null, null);
        });
        nextButton.setOnClickListener(v -> next());

        // 单词读音
        ImageView audioIcon = rootView.findViewById(R.id.ivAudio0);
        String audioPath = MainApp.filesDir + "/book" + MainApp.currentBook.bookId + "/audio/" + currentWord.ukAudio;
        File audioFile = new File(audioPath);
        // The player is released in releaseResources, and the completion listener only resets the
        // icon while the page is alive.
        player = new MediaPlayer();
        player.setOnCompletionListener(mp -> {
            if (!destroyed) resetAudioIcon(audioIcon);
        });
        // Audio is only offered when a non-empty local file exists; the icon's tag holds the path
        // that play reads, and the word plays once on opening.
        if (audioFile.isFile() && audioFile.length() > 0) {
            audioIcon.setTag(audioPath);
            audioIcon.setImageLevel(1);
            audioIcon.setOnClickListener(v -> play(audioIcon));
            play(audioIcon);
        } else {
            audioIcon.setImageLevel(0);
            audioIcon.setEnabled(false);
        }

        // The letters of the word once each, with extraLetters others, shuffled into rows as wide as the page.
        ArrayList<String> letters = new ArrayList<>();
        // Distinct letters only, so "book" gives b, o, k.
        for (char c : currentWord.word.toCharArray()) if (!letters.contains(String.valueOf(c))) letters.add(String.valueOf(c));
        int target = letters.size() + MainApp.currentBook.extraLetters;
        // Random lowercase letters are added until there are extraLetters more, with 26 letters at
        // most, e.g. "book" with extraLetters 4 ends with 7 letters.
        while (letters.size() < Math.min(target, 26)) {
            String c = String.valueOf((char) ('a' + (int) (Math.random() * 26)));
            if (!letters.contains(c)) letters.add(c);
        }
        Collections.shuffle(letters);
        LinearLayout llLetters = rootView.findViewById(R.id.llLetters);
        LinearLayout row = null;
        int size = getResources().getDimensionPixelSize(R.dimen.App_size_dp44), margin = getResources().getDimensionPixelSize(R.dimen.App_size_dp1);
        // Cells per row are the page width minus two dp8 paddings over one cell plus its two
        // margins; at 1080 px with 24 px padding, 132 px cells and 3 px margins that is
        // (1080-48)/138 = 7, and never less than 1.
        int perRow = Math.max(1, (getResources().getDisplayMetrics().widthPixels - 2 * getResources().getDimensionPixelSize(R.dimen.App_size_dp8)) / (size + 2 * margin));
        for (int i = 0; i < letters.size(); i++) {
            // A new centred row starts at every perRow-th letter, so row is set before its first
            // use.
            if (i % perRow == 0) {
                row = new LinearLayout(activity);
                row.setGravity(Gravity.CENTER);
                llLetters.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            TextView cell = new TextView(activity);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            cell.setGravity(Gravity.CENTER);
            cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            cell.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            cell.setTextColor(getResources().getColor(R.color.colorLightBlack));
            cell.setBackgroundResource(R.drawable.gradual_blue);
            cell.setText(letters.get(i));
            // A tap types the cell's letter into the first blank.
            cell.setOnClickListener(v -> putLetter(((TextView) v).getText().toString()));
            row.addView(cell, params);
        }
        // The (?s) flag makes "." match every character, line breaks included, so each slot is two
        // characters and letter i sits at index 2*i.
        blankText = currentWord.word.replaceAll("(?s).", "_ ");
        wordView.setText(blankText);
        // Starts as answered so pressing OK before typing anything does not score the word.
        answered = true;
        actionCount = 0;
        // Runs on opening so the unit figures are current even if this word is never scored.
        updateUnitStats();
        shieldLayout.setVisibility(View.INVISIBLE);
        scoreLayout.setVisibility(View.INVISIBLE);

        Button btClear = rootView.findViewById(R.id.btClear), btDel = rootView.findViewById(R.id.btDel), btOK = rootView.findViewById(R.id.btOK);
        btClear.setText("清空");
        btDel.setText("删除");
        btOK.setText("确定");
        btClear.setOnClickListener(v -> {
            activity.playClickSound();
            // Clearing starts a new attempt with zero actions, so OK right after it scores 0.
            answered = false;
            actionCount = 0;
            wordView.setText(blankText);
        });
        btDel.setOnClickListener(v -> {
            activity.playClickSound();
            answered = false;
            actionCount++;
            // The slot before the first blank is cleared; with none left, the last one.
            String text = wordView.getText().toString();
            // E.g. "c a _ " has its first blank at 4, so slot 2 is cleared to "c _ _ "; a full "c
            // a t " uses 6 and becomes "c a _ "; an empty row, with its blank at 0, is unchanged.
            int idx = text.indexOf("_ ");
            if (idx < 0) idx = text.length();
            if (idx >= 2) wordView.setText(text.substring(0, idx - 2) + "_ " + text.substring(idx));
        });
        btOK.setOnClickListener(v -> {
            activity.playClickSound();
            checkAnswer();
        });
        peekView = rootView.findViewById(R.id.tvSpy);
        peekView.setOnClickListener(v -> {
            // While the word is shown, further taps do nothing and add no action.
            if (!peekView.getText().equals("点此偷看")) return;
            actionCount++;
            peekView.setText(currentWord.word);
            // Restarting gives the full three seconds before the hint text returns.
            peekTimer.cancel();
            peekTimer.start();
        });
        // Only onFinish does anything: after 3 s the hint text returns.
        peekTimer = new CountDownTimer(3000, 3000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                if (!destroyed) peekView.setText("点此偷看");
            }
        };
    }

    public void play(ImageView icon) {
        // A tap while the word is playing is ignored.
        if (player == null || player.isPlaying()) return;
        try {
            player.reset();
            player.setDataSource((String) icon.getTag());
            player.prepare();
            // The icon goes to level 0 while the sound plays; resetAudioIcon runs on completion.
            icon.setImageLevel(0);
            player.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Puts the letter into the first blank slot; with none left, the wrong sound. */
    public void putLetter(String letter) {
        // Any letter tap, even on a full row, lets the next OK score again.
        answered = false;
        String text = wordView.getText().toString();
        int idx = text.indexOf("_ ");
        // A full row plays the wrong sound and counts no action.
        if (idx < 0) {
            activity.playWrongSound();
            return;
        }
        activity.playClickSound();
        actionCount++;
        // Replaces the "_" and keeps the following space, e.g. "c _ _ " plus "a" gives "c a _ ".
        wordView.setText(text.substring(0, idx) + letter + text.substring(idx + 1));
    }

    /**
     * Marks each letter right (green) or wrong (red) and scores the word: the share of right letters
     * times 100, scaled down when more actions were taken than the word has letters. A better score
     * becomes the word's writing score and is sent with 111.
     */
    public void checkAnswer() {
        // Each attempt is scored once; only a letter tap, delete or clear allows another score.
        if (answered) return;
        answered = true;
        String answer = currentWord.word, text = wordView.getText().toString();
        Spannable spans = new SpannableString(text);
        int right = 0;
        for (int i = 0; i < answer.length(); i++) {
            // Letter i is compared with text index 2*i, ignoring case; a remaining "_" counts as
            // wrong.
            boolean ok = answer.substring(i, i + 1).equalsIgnoreCase(text.substring(i * 2, i * 2 + 1));
            if (ok) right++;
            // The colour covers the letter and its following space.
            spans.setSpan(new ForegroundColorSpan(ok ? Color.GREEN : Color.RED), i * 2, i * 2 + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        wordView.setText(spans);
        double score = 0;
        // With no actions the score stays 0; otherwise "cat" typed as c, x, delete, a, t (5
        // actions, 3 right) gives 3*100/5 = 60, and three clean taps give 100.
        if (actionCount > 0 && answer.length() > 0)
            score = right * 100.0 / Math.max(answer.length(), actionCount);
        // ScreenUtils.toStars turns the score into the level used for the shields and star2.
        int level = ScreenUtils.toStars(score);
        scoreText.setText(String.format(Locale.CHINESE, "得分：%s", new DecimalFormat("0.0").format(score)));
        commentText.setText(ScreenUtils.getScoreComment(score));
        for (int i = 0; i < 5; i++) shields[i].setImageResource(level > i ? R.drawable.ic_shield_full_d : R.drawable.ic_shield_full_u);
        scoreLayout.setVisibility(View.VISIBLE);
        shieldLayout.setVisibility(View.VISIBLE);
        // score2 is kept ten times larger, so 60 becomes 600; only a better result replaces it and
        // is submitted.
        if (score * 10 > currentWord.score2) {
            currentWord.score2 = (int) Math.round(score * 10);
            currentWord.star2 = level;
            // Units with a negative id, such as the word book, are not submitted.
            if (unitInfo._id >= 0)
                new RequestTask(activity).request(String.valueOf(111), String.valueOf(unitInfo.m_questionCount),
                        String.valueOf(currentWord.wordId), String.valueOf((currentWord.lessons == null ? 0 : currentWord.lessons.size()) + 2),
                        String.valueOf(currentWord.score1), String.valueOf(currentWord.score2),
                        String.valueOf(currentWord.score3), String.valueOf(currentWord.score4));
            // Unit figures are only recomputed when score2 changed.
            updateUnitStats();
        }
    }

    /** The unit's figures that WordFinish shows, counted as the other word pages count them. */
    public void updateUnitStats() {
        // The word book and other units with a negative id keep no unit figures.
        if (unitInfo._id < 0) return;
        int done = 0, right = 0, wrong = 0;
        double[] totals = new double[3];
        for (BookDetail w : wordList) {
            int[] scores = {w.score1, w.score2, w.score3, w.score4}, levels = {w.star1, w.star2, w.star3, w.star4};
            // A word is done when its read and write scores are above 2 and each use score is
            // above 2 or -1.
            if (w.score1 > 2 && w.score2 > 2 && (w.score3 == -1 || w.score3 > 2) && (w.score4 == -1 || w.score4 > 2)) done++;
            for (int i = 0; i < 4; i++) {
                // Scores 3 and 4 both add to totals[2], so the use average covers both.
                if (scores[i] > 0) totals[Math.min(i, 2)] += scores[i];
                // right and wrong count score slots by level: above 2 is right, below 3 is wrong
                // unless the score is negative.
                if (levels[i] > 2) right++;
                if (scores[i] >= 0 && levels[i] < 3) wrong++;
            }
        }
        unitInfo.donecount = done;
        // Dividing by wordcount and by 10 undoes the tenfold scale, e.g. read scores summing 2400
        // over 4 words give 60.
        unitInfo.readscore = unitInfo.wordcount > 0 ? (int) (totals[0] / unitInfo.wordcount / 10) : 0;
        unitInfo.writescore = unitInfo.wordcount > 0 ? (int) (totals[1] / unitInfo.wordcount / 10) : 0;
        // Use exercises are the questions beyond two per word, e.g. 14 questions for 4 words leave
        // 6.
        int useCount = unitInfo.m_questionCount - unitInfo.wordcount * 2;
        unitInfo.usescore = useCount > 0 ? (int) (totals[2] / useCount / 10) : 0;
        unitInfo.wordwrongcount = wrong;
        // Right slots over m_questionCount with one decimal, e.g. 9 of 14 gives "64.3%".
        unitInfo.wordrightrate = new DecimalFormat("0.0").format(right * 100.0 / unitInfo.m_questionCount) + "%";
    }

    /** "下一个"/"结束" step through the words; "继续" goes to the word's first use exercise, else to the next word. */
    public void next() {
        activity.playClickSound();
        // The current letters are scored before leaving unless already scored.
        checkAnswer();
        String label = nextButton.getText().toString();
        // Keeps the index from stepping past the last word.
        boolean last = unitInfo.StudyingIndex >= wordList.size() - 1;
        // "继续" on a word with use exercises starts at its first lesson; chapterIndex 2 picks the
        // second exercise page and any other value the first.
        if (label.equals("继续") && currentWord.lessons != null && currentWord.lessons.size() > 0) {
            currentWord.lessonIndex = 0;
            int type = currentWord.lessons.get(0).chapterIndex;
            activity.navController.navigate(type == 2 ? R.id.id_wordexercise2 : R.id.id_wordexercise1, null, null);
        } else if (label.equals("结束") || last) {
            activity.navController.navigate(unitInfo._id == -100 ? R.id.id_wordbook : R.id.id_wordfinish, null, null);
        } else {
            unitInfo.StudyingIndex++;
            // The index moves on before navigating; "下一个" reopens this page for the next word,
            // while "继续" without exercises goes to the word main page.
            activity.navController.navigate(label.equals("下一个") ? R.id.id_wordwrite : R.id.id_wordmain, null, null);
        }
    }
}
