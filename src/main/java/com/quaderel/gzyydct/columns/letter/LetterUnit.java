/*
 * Shows the 26 letter pairs in a grid. A tap hands the chosen pair to the words page through
 * GlobalState and then navigates there.
 */
package com.quaderel.gzyydct.columns.letter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.quaderel.gzyydct.R;

import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.model.GlobalState;

/**
 * The letter groups of 趣学字母, one a letter (Aa … Zz): a tap sets the group's title and key and
 * opens its words (LetterWords).
 */
public class LetterUnit extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tag = "LetterUnit";
        return inflater.inflate(R.layout.fragment_letterunit, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles("趣学字母", "");
        final String[] groups = new String[26];
        // Builds each pair from a char offset, so i = 0 gives "Aa" and i = 25 gives "Zz".
        for (int i = 0; i < groups.length; i++) groups[i] = "" + (char) ('A' + i) + (char) ('a' + i);
        GridView gridView = rootView.findViewById(R.id.gvUnits);
        gridView.setAdapter(new ArrayAdapter<>(activity, R.layout.item_column, groups));
        gridView.setOnItemClickListener((parent, v, position, id) -> {
            GlobalState.title = groups[position];
            // The key is the pair's upper-case letter alone, for example "B" for "Bb", while title
            // keeps the whole pair.
            GlobalState.bookKey = groups[position].substring(0, 1);
            activity.prepareNavigation();
            activity.navController.navigate(R.id.id_letterwords, null, null);
        });
    }
}
