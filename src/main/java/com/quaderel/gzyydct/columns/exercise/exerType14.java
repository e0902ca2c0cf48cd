/*
 * Fill-in-the-blank page. showQuestion turns each "___" token into an EditText, givenAnswer joins
 * the typed words, and markAnswer scores them against keys. keys and boxes are shared by the three
 * methods, and box i is checked against keys[i].
 */
package com.quaderel.gzyydct.columns.exercise;

import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.utilitis.WordWrapView;

import java.util.ArrayList;
import java.util.List;

/**
 * 单词填空题: the sentences of chapterName ("^" between them) with a box for each "___"; endTime holds
 * the words of the boxes in order ("^" between them, "/" between accepted spellings). note leads
 * the instruction.
 */
public class exerType14 extends exerTypeBase {
    public String[] keys;
    public List<EditText> boxes = new ArrayList<>();

    @Override
    public String pageName() {
        return "ExerType14";
    }

    @Override
    public String typeName() {
        return "单词填空题";
    }

    @Override
    public void showQuestion() {
        ((TextView) rootView.findViewById(R.id.tvExerciseInfo)).setText((currentItem.note == null ? "" : currentItem.note) + "在空格处填写单词，完成后点击确定按钮。");
        // keys must be set before the boxes are built, because their count caps the number of
        // boxes.
        keys = currentItem.endTime == null ? new String[0] : currentItem.endTime.split("\\^");
        LinearLayout lines = rootView.findViewById(R.id.llItems);
        String question = currentItem.chapterName == null ? "" : currentItem.chapterName;
        for (String line : question.split("\\^")) {
            WordWrapView row = new WordWrapView(activity);
            lines.addView(row);
            for (String word : line.split(" ")) {
                // A box is made only while boxes are fewer than keys, so boxes.size() stays at or
                // below keys.length and markAnswer's keys[i] stays in range; any extra "___"
                // tokens show as text.
                if (word.startsWith("___") && boxes.size() < keys.length) {
                    EditText box = new EditText(activity);
                    box.setMinEms(4);
                    box.setSingleLine(true);
                    box.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    boxes.add(box);
                    row.addView(box);
                    // Text glued to the blank stays after the box; e.g. "___," gives a box
                    // followed by ",", while a bare "___" adds no text view.
                    word = word.substring(3);
                    if (word.isEmpty()) continue;
                }
                TextView text = new TextView(activity);
                text.setTextSize(18);
                text.setText(word);
                row.addView(text);
            }
        }
    }

    @Override
    public String givenAnswer() {
        List<String> answer = new ArrayList<>();
        boolean any = false;
        for (EditText box : boxes) {
            String word = box.getText().toString().trim();
            // Typed words "cat", "" and "dog" give "cat^^dog"; if every box is empty the result is
            // null, and OK does nothing.
            any |= !word.isEmpty();
            answer.add(word);
        }
        return any ? String.join("^", answer) : null;
    }

    @Override
    public int markAnswer(String answer) {
        // The -1 limit keeps trailing empty parts, so "cat^^" still splits into three parts; boxes
        // beyond the answer's parts count as empty.
        String[] given = answer.split("\\^", -1);
        int right = 0;
        for (int i = 0; i < boxes.size(); i++) {
            String word = i < given.length ? given[i] : "";
            boolean ok = false;
            // A key may list spellings split by "/", each trimmed and matched exactly, case
            // included: key "colour/color" accepts "color" but not "Color".
            for (String key : keys[i].split("/")) ok |= key.trim().equals(word);
            if (ok) right++;
            boxes.get(i).setText(word);
            boxes.get(i).setTextColor(getResources().getColor(ok ? R.color.colorRight : R.color.colorWrong));
        }
        tipView.setVisibility(View.VISIBLE);
        tipView.setText("正确答案：" + currentItem.endTime.replace("^", "  "));
        return right;
    }

    @Override
    public int partCount() {
        // This is at least 1, because the caller divides the right count by it.
        return Math.max(boxes.size(), 1);
    }
}
