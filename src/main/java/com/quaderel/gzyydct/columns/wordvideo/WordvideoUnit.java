/*
 * Lists the current book's units that have videos and opens the word videos of the one tapped. The
 * units live in MainApp.currentBook.units, shared with other pages. They are fetched with request
 * 100 only when absent, parsed by Gson in onResponse, and otherwise reused. showUnits rebuilds
 * both the adapter rows and units, whose positions match the rows. A tap on an unlocked unit
 * stores it as currentUnit before navigating, because the word-video list reads it when built.
 */
package com.quaderel.gzyydct.columns.wordvideo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.columns.video.favoriteList;
import com.quaderel.gzyydct.userdata.BookInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

import app.ui.dialog.BeforeMainDialog;
import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.base.RequestTask;

/** 单词视频: the units that have videos, locked as in 视频学习; a tap opens the unit's word videos. */
public class WordvideoUnit extends BaseFragment {
    public ListView unitList;
    /**
     * The shown units in row order, so a tapped position maps straight to its unit.
     */
    public final ArrayList<BookInfo.UnitInfo> units = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tag = "WordvideoUnit";
        return inflater.inflate(R.layout.fragment_videounit, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles(MainApp.currentBook.bookName, "单词视频");
        unitList = rootView.findViewById(R.id.lvUnitlist);
        // Null and empty both count as not loaded; a filled list skips the request.
        if (MainApp.currentBook.units == null || MainApp.currentBook.units.isEmpty()) new RequestTask(activity).request(String.valueOf(100));
        else showUnits();
    }

    @Override
    public void onResponse(int funcId, String tag, JSONArray rows, String message, byte[] bytes) {
        if (funcId != 100 || rows == null) return;
        // Replaces the shared list; Gson fills UnitInfo by the server's field names.
        MainApp.currentBook.units = new Gson().fromJson(rows.toString(), new TypeToken<ArrayList<BookInfo.UnitInfo>>() { }.getType());
        showUnits();
    }

    public final void showUnits() {
        ArrayList<HashMap<String, Object>> rows = new ArrayList<>();
        // Cleared so repeated calls keep units aligned with the new rows.
        units.clear();
        for (BookInfo.UnitInfo unit : MainApp.currentBook.units) {
            // Units with is_video 0 or less are left out of both lists.
            if (unit.is_video <= 0) continue;
            // Same order as the word list: 102, then 101, else 2 - is_video, so is_video 1 gives 1
            // (open) and is_video 2 gives 0 (locked). The value is written onto the shared
            // UnitInfo object.
            unit.userType = MainApp.autoNextPaused ? 102 : MainApp.currentBook.purchased ? 101 : 2 - unit.is_video;
            units.add(unit);
            HashMap<String, Object> row = new HashMap<>();
            row.put("UserType", unit.userType);
            // With no title the unit name stands alone; otherwise the two are joined by one space.
            row.put("Name", unit.unittitle == null ? unit.unitname : unit.unitname + " " + unit.unittitle);
            row.put("NameCn", unit.namecn);
            rows.add(row);
        }
        SimpleAdapter adapter = new SimpleAdapter(activity, rows, R.layout.item_videosection,
                new String[]{"UserType", "Name", "NameCn"}, new int[]{R.id.rlSection, R.id.tvSectionName, R.id.tvSubName});
        adapter.setViewBinder(new favoriteList.SectionViewBinder());
        unitList.setAdapter(adapter);
        unitList.setOnItemClickListener((parent, v, position, id) -> {
            BookInfo.UnitInfo unit = units.get(position);
            if (unit.userType <= 0) {
                new BeforeMainDialog(activity).showDialog();
                return;
            }
            activity.prepareNavigation();
            // Must come before navigate, since WordvideoList reads currentUnit in its field
            // initializer.
            MainApp.currentBook.currentUnit = unit;
            activity.navController.navigate(R.id.id_wordvideolist, null, null);
        });
    }
}
