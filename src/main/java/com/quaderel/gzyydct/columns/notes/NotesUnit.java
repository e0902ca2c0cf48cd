/*
 * Lists the current book's lesson units, marks the locked ones, and opens the column's next page
 * for an open unit. onViewCreated sends request 100 only when the book has no units yet.
 * onResponse parses that reply with Gson into currentBook.units and then calls refreshUnits, which
 * filters the units, builds their names, sets userType and fills UnitAdapter. UnitClickListener
 * reads that userType to choose between BeforeMainDialog and navigation; before navigating it
 * stores the chosen unit and its position in currentBook. A subclass sets page, column and next in
 * its constructor to reuse all of this for another column.
 */
package com.quaderel.gzyydct.columns.notes;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.userdata.BookInfo;

import java.util.ArrayList;

import org.json.JSONArray;

import app.ui.dialog.BeforeMainDialog;
import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.base.RequestTask;

/**
 * The book's units for 学霸笔记 (and, through PatternUnit, 重点句型): a locked unit opens
 * BeforeMainDialog, an open one becomes the current unit and opens the column's list.
 */
public class NotesUnit extends BaseFragment {
    public ListView unitList;
    /** The page name, the column's title and the page an open unit leads to. */
    public String page = "NotesUnit", column = "学霸笔记";
    public int next = R.id.id_noteslist;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // page is read here, so a subclass must set it before the view is created (in its
        // constructor) for its own tag to apply.
        tag = page;
        return inflater.inflate(R.layout.fragment_videounit, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles(MainApp.currentBook.bookName, column);
        unitList = rootView.findViewById(R.id.lvUnitlist);
        unitList.setOnItemClickListener(new UnitClickListener());
        // A unit list fetched earlier is reused. Only a missing or empty list sends request 100,
        // whose reply arrives in onResponse.
        if (MainApp.currentBook.units == null || MainApp.currentBook.units.size() <= 0) {
            new RequestTask(activity).request(String.valueOf(100));
        } else {
            refreshUnits();
        }
    }

    /** Units with is_lesson > 0, locked (userType <= 0) unless bought, as the other unit pages do. */
    public final void refreshUnits() {
        ArrayList<BookInfo.UnitInfo> results = new ArrayList<>();
        for (BookInfo.UnitInfo unit : MainApp.currentBook.units) {
            if (unit.is_lesson <= 0) continue;
            // The title is added only when it differs from the name. For example, name "Unit 1"
            // with title "Hello" gives "Unit 1 Hello", and equal strings give just "Unit 1".
            unit.fullName = !unit.unittitle.equals(unit.unitname) ? unit.unitname + " " + unit.unittitle : unit.unitname;
            // userType is 102 while autoNextPaused is set, and 101 for a purchased book. Otherwise
            // it is 2 − is_lesson: is_lesson 1 gives 1 (open), while 2 gives 0 and 3 gives −1
            // (both locked).
            unit.userType = MainApp.autoNextPaused ? 102 : (MainApp.currentBook.purchased ? 101 : 2 - unit.is_lesson);
            results.add(unit);
        }
        // With no lesson units, the adapter is left as it was and only a toast is shown.
        if (results.isEmpty()) {
            Toast.makeText(getContext(), "没有单元信息。", Toast.LENGTH_LONG).show();
            return;
        }
        unitList.setAdapter(new UnitAdapter(activity, results));
    }

    public static class UnitAdapter extends ArrayAdapter<BookInfo.UnitInfo> {
        public UnitAdapter(Context context, ArrayList<BookInfo.UnitInfo> units) {
            super(context, R.layout.item_simpleunit, units);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_simpleunit, parent, false);
            BookInfo.UnitInfo unit = getItem(position);
            ((TextView) convertView.findViewById(R.id.tvUnitName)).setText(unit.fullName + "  " + unit.namecn);
            // The lock row uses the same userType <= 0 test that UnitClickListener uses to refuse
            // a unit.
            convertView.findViewById(R.id.llLock).setVisibility(unit.userType <= 0 ? View.VISIBLE : View.GONE);
            return convertView;
        }
    }

    public class UnitClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The item comes from the adapter, so it is one of the filtered units. The position,
            // which unitIndex receives, counts within that filtered list, not within
            // currentBook.units.
            BookInfo.UnitInfo unit = (BookInfo.UnitInfo) parent.getItemAtPosition(position);
            if (unit == null) return;
            if (unit.userType <= 0) {
                new BeforeMainDialog(activity).showDialog();
                return;
            }
            activity.playClickSound();
            activity.prepareNavigation();
            MainApp.currentBook.currentUnit = unit;
            MainApp.currentBook.unitIndex = position;
            activity.navController.navigate(next, null, null);
        }
    }

    @Override
    public void onResponse(int funcId, String result, JSONArray data, String message, byte[] bytes) {
        if (funcId == 100 && data != null) {
            // Replaces units wholesale with the parsed array; Gson fills each UnitInfo's fields
            // from JSON keys of the same name.
            MainApp.currentBook.units = new Gson().fromJson(data.toString(), new TypeToken<ArrayList<BookInfo.UnitInfo>>() {
            }.getType());
            refreshUnits();
        }
    }
}
