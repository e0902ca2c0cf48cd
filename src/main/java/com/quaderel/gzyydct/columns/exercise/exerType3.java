/*
 * Word-ordering page. showQuestion builds one blank per word of endTime and a shuffled pool of the
 * same words, and the click handlers move words between the two. Each filled blank holds in its
 * tag the pool view its word came from. givenAnswer reads the blanks in order, and markAnswer
 * compares each with words[i] stripped of its final mark, so blanks and words must have the same
 * length and order.
 */
package com.quaderel.gzyydct.columns.exercise;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.quaderel.gzyydct.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.quaderel.gzyydct.utilitis.WordWrapView;

/**
 * 排序题: the words of endTime ("^" between them, in order) are offered shuffled; a tapped word goes
 * into the first empty blank and a tapped blank gives its word back. chapterName is the hint and
 * audioUrl the sentence read aloud.
 */
public class exerType3 extends exerTypeBase {
    public String[] words;
    public List<TextView> blanks = new ArrayList<>();

    @Override
    public String pageName() {
        return "ExerType3";
    }

    @Override
    public String typeName() {
        return "排序题";
    }

    /** A word without the punctuation that ends the sentence; the blank shows that mark. */
    public static String bare(String word) {
        // Only one final mark is dropped: "apples." becomes "apples" and "Hi!?" becomes "Hi!".
        return word.trim().replaceAll("[.?!,。？！，]$", "");
    }

    @Override
    public void showQuestion() {
        ((TextView) rootView.findViewById(R.id.tvExerciseInfo)).setText("    点击单词，按顺序放入空格；点击空格取回单词。");
        offerTip(currentItem.chapterName);
        offerAudio();
        // words keeps the punctuation; the pool below shows the words stripped of it.
        words = currentItem.endTime == null ? new String[0] : currentItem.endTime.split("\\^");
        WordWrapView blankView = rootView.findViewById(R.id.wwQuestion);
        final WordWrapView poolView = rootView.findViewById(R.id.wwAnswer);
        for (String word : words) {
            final TextView blank = wordView(blankView, "_____", R.drawable.shape_wordquestion);
            blank.setOnClickListener(v -> {
                TextView from = (TextView) blank.getTag();
                // A tap on an empty blank does nothing; a filled blank shows its pool word again
                // and goes back to "_____".
                if (from == null) return;
                from.setVisibility(View.VISIBLE);
                blank.setTag(null);
                blank.setText("_____");
            });
            blanks.add(blank);
        }
        // The shuffle works on a copy, so words keeps the right order for markAnswer.
        List<String> pool = new ArrayList<>(Arrays.asList(words));
        Collections.shuffle(pool);
        for (String word : pool) {
            final TextView option = wordView(poolView, bare(word), R.drawable.shape_clicktext);
            option.setOnClickListener(v -> {
                // The first blank with no tag takes the word; when every blank is filled the tap
                // does nothing.
                for (TextView blank : blanks) {
                    if (blank.getTag() != null) continue;
                    blank.setTag(option);
                    blank.setText(option.getText());
                    blank.setBackgroundResource(R.drawable.shape_wordquestion);
                    // GONE hides the used word and frees its place in the pool.
                    option.setVisibility(View.GONE);
                    return;
                }
            });
        }
    }

    public TextView wordView(WordWrapView parent, String text, int background) {
        TextView tv = new TextView(activity);
        tv.setGravity(Gravity.CENTER);
        // The horizontal padding is App_size_dp12 on each side, and the text is 18sp.
        int padding = getResources().getDimensionPixelSize(R.dimen.App_size_dp12);
        tv.setPadding(padding, 0, padding, 0);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tv.setText(text);
        tv.setTextColor(getResources().getColor(R.color.colorAndroidText));
        tv.setBackgroundResource(background);
        parent.addView(tv);
        return tv;
    }

    @Override
    public String givenAnswer() {
        List<String> answer = new ArrayList<>();
        boolean any = false;
        for (TextView blank : blanks) {
            any |= blank.getTag() != null;
            // Empty blanks give "", e.g. "I^^apples"; if no blank is filled the result is null.
            answer.add(blank.getTag() != null ? blank.getText().toString() : "");
        }
        return any ? String.join("^", answer) : null;
    }

    @Override
    public int markAnswer(String answer) {
        String[] given = answer.split("\\^", -1);
        int right = 0;
        for (int i = 0; i < blanks.size(); i++) {
            String word = i < given.length ? given[i] : "";
            // For endTime "I^like^apples." the answer "I^like^apples" gives 3 right; each given
            // word is trimmed before the comparison.
            boolean ok = bare(words[i]).equals(word.trim());
            if (ok) right++;
            // An empty part leaves the blank's current text, but the background still turns to
            // wrong.
            if (!word.isEmpty()) blanks.get(i).setText(word);
            blanks.get(i).setBackgroundResource(ok ? R.drawable.shape_wordquestionright : R.drawable.shape_wordquestionwrong);
        }
        tipView.setVisibility(View.VISIBLE);
        tipView.setText("正确答案：" + currentItem.endTime.replace("^", " "));
        return right;
    }

    @Override
    public int partCount() {
        return Math.max(blanks.size(), 1);
    }
}
