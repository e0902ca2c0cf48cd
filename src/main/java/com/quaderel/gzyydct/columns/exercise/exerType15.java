/*
 * Reading-comprehension page. showQuestion shows the passage and an optional picture and builds
 * one RadioGroup per question. givenAnswer turns the checked options into zero-based indexes, and
 * markAnswer compares them with the keys and marks the options. groups and keys are filled in
 * showQuestion and read by the other two methods in the same order. exerType16 reuses all of this,
 * changing only the instruction and the passage text.
 */
package com.quaderel.gzyydct.columns.exercise;

import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 阅读理解题: the passage (chapterName) with its picture (img/<audioUrl>), and the questions of
 * startTime ("##" between them, each "stem^option^option…"); endTime holds the index of each right
 * option ("^" between them).
 */
public class exerType15 extends exerTypeBase {
    public String[] keys;
    public List<RadioGroup> groups = new ArrayList<>();

    @Override
    public String pageName() {
        return "ExerType15";
    }

    @Override
    public String typeName() {
        return "阅读理解题";
    }

    /**
     * This is public so exerType16 can supply its own instruction.
     */
    public String instruction() {
        return "    阅读短文，选出正确的选项。";
    }

    @Override
    public void showQuestion() {
        ((TextView) rootView.findViewById(R.id.tvExerciseInfo)).setText(instruction());
        File picture = new File(MainApp.filesDir + "/book" + MainApp.currentBook.bookId + "/img/" + currentItem.audioUrl);
        // The picture shows only when audioUrl is longer than 2 characters and names an existing
        // file; otherwise ivExercise keeps the visibility the base page set.
        if (currentItem.audioUrl != null && currentItem.audioUrl.length() > 2 && picture.isFile()) {
            ImageView pictureView = rootView.findViewById(R.id.ivExercise);
            pictureView.setVisibility(View.VISIBLE);
            pictureView.setImageURI(Uri.fromFile(picture));
        }
        ((TextView) rootView.findViewById(R.id.tvQuestion)).setText(currentItem.chapterName);
        keys = currentItem.endTime == null ? new String[0] : currentItem.endTime.split("\\^");
        LinearLayout questions = rootView.findViewById(R.id.llItems);
        String items = currentItem.startTime == null ? "" : currentItem.startTime;
        for (String item : items.split("##")) {
            // Blank pieces, such as the one before a leading "##", are skipped; numbering follows
            // groups.size(), so skipped pieces leave no gap.
            if (item.trim().isEmpty()) continue;
            String[] parts = item.split("\\^");
            TextView stem = new TextView(activity);
            stem.setTextSize(18);
            stem.setText((groups.size() + 1) + ". " + parts[0].trim());
            questions.addView(stem);
            RadioGroup group = new RadioGroup(activity);
            for (int i = 1; i < parts.length; i++) {
                RadioButton option = new RadioButton(activity);
                // Each button needs an id so the RadioGroup can track its check and chosen() can
                // find it.
                option.setId(View.generateViewId());
                option.setText((char) ('A' + i - 1) + ". " + parts[i].trim());
                // The tag holds the zero-based option index, the form the keys use: option "B."
                // carries 1.
                option.setTag(i - 1);
                group.addView(option);
            }
            groups.add(group);
            questions.addView(group);
        }
    }

    /** The chosen option's index in the group, or -1. */
    public static int chosen(RadioGroup group) {
        View option = group.findViewById(group.getCheckedRadioButtonId());
        // With nothing checked the id is -1, no view is found, and -1 is returned.
        return option == null ? -1 : (Integer) option.getTag();
    }

    @Override
    public String givenAnswer() {
        List<String> answer = new ArrayList<>();
        boolean any = false;
        for (RadioGroup group : groups) {
            any |= chosen(group) >= 0;
            // Unanswered questions give "-1"; e.g. choosing only B in the second of three
            // questions gives "-1^1^-1". If none is answered the result is null.
            answer.add(String.valueOf(chosen(group)));
        }
        return any ? String.join("^", answer) : null;
    }

    @Override
    public int markAnswer(String answer) {
        String[] given = answer.split("\\^", -1);
        int right = 0;
        for (int i = 0; i < groups.size(); i++) {
            RadioGroup group = groups.get(i);
            // Missing answer parts count as "-1", and missing keys become "", which matches no
            // answer.
            String choice = i < given.length ? given[i].trim() : "-1";
            String key = i < keys.length ? keys[i].trim() : "";
            if (choice.equals(key)) right++;
            for (int j = 0; j < group.getChildCount(); j++) {
                RadioButton option = (RadioButton) group.getChildAt(j);
                String index = String.valueOf(j);
                // Checking the given option brings a kept answer back on screen.
                if (index.equals(choice)) option.setChecked(true);
                // The key option gets the right icon and a wrong choice gets the wrong icon; all
                // other options get none.
                option.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                        index.equals(key) ? R.drawable.ic_right : index.equals(choice) ? R.drawable.ic_wrong : 0, 0);
            }
        }
        return right;
    }

    @Override
    public int partCount() {
        return Math.max(groups.size(), 1);
    }
}
