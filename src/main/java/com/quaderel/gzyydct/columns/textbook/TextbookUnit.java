package com.quaderel.gzyydct.columns.textbook;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.columns.diandu.DianduUnit;

/** The units of 课本朗读: the read-along unit list, an open unit leading to its reading (TextbookMain). */
public class TextbookUnit extends DianduUnit {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        tag = "TextbookUnit";
        return view;
    }

    @Override
    public String column() {
        return "课本朗读";
    }

    @Override
    public int next() {
        return R.id.id_textbookmain;
    }
}
