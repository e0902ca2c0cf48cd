package com.quaderel.gzyydct.columns.exercise;

import android.widget.TextView;

import com.quaderel.gzyydct.R;

/**
 * 完形填空题: the passage of chapterName with its blanks ("___") numbered, and for each blank the
 * options of startTime, as in 阅读理解题 (each "^option^option…", "##" between the blanks).
 */
public class exerType16 extends exerType15 {
    @Override
    public String pageName() {
        return "ExerType16";
    }

    @Override
    public String typeName() {
        return "完形填空题";
    }

    @Override
    public String instruction() {
        return "    阅读短文，为每个空格选出正确的选项。";
    }

    @Override
    public void showQuestion() {
        super.showQuestion();
        String[] pieces = (currentItem.chapterName == null ? "" : currentItem.chapterName).split("___", -1);
        StringBuilder passage = new StringBuilder(pieces[0]);
        for (int i = 1; i < pieces.length; i++) passage.append("__").append(i).append("__").append(pieces[i]);
        ((TextView) rootView.findViewById(R.id.tvQuestion)).setText(passage);
    }
}
