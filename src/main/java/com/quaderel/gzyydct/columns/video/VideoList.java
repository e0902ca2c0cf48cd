/*
 * Loads one unit's videos and shows them in a list whose open rows lead to the video player page.
 * onViewCreated resets the unit's m_videolist and sends request 80 with the book id and unit id.
 * onResponse turns each reply row into a map with videoRow and calls showList. Both helpers are
 * static, so FindVideo builds and shows its search results the same way, and the chosen row is
 * passed on through the unit's StudyingIndex.
 */
package com.quaderel.gzyydct.columns.video;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.userdata.BookInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

import app.ui.dialog.BeforeMainDialog;
import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.base.RequestTask;

/** The videos of a unit (视频学习), the first freecount of them free; a tap opens VideoMain. */
public class VideoList extends BaseFragment {
    /**
     * Fixed at construction from MainApp.currentBook.currentUnit, which must already be set.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;
    public ListView sectionList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tag = "VideoList";
        return inflater.inflate(R.layout.fragment_videolist, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles("视频学习", unitInfo.unitname);
        sectionList = rootView.findViewById(R.id.lvSectionlist);
        // Emptied before the request because onResponse appends, so reopening the page does not
        // double the rows.
        unitInfo.m_videolist = new ArrayList<>();
        new RequestTask(activity).request(String.valueOf(80), String.valueOf(MainApp.currentBook.bookId), String.valueOf(unitInfo._id));
    }

    @Override
    public void onResponse(int funcId, String tag, JSONArray rows, String message, byte[] bytes) {
        // Other function ids and a null array are ignored.
        if (funcId != 80 || rows == null) return;
        for (int i = 0; i < rows.length(); i++) {
            // userType is 102 when autoNextPaused, 101 for a purchased book, otherwise 1 for rows
            // before freecount and 0 after, e.g. freecount 2 makes rows 0 and 1 free and row 2
            // locked.
            unitInfo.m_videolist.add(videoRow(rows.optJSONArray(i),
                    MainApp.autoNextPaused ? 102 : MainApp.currentBook.purchased ? 101 : i < unitInfo.freecount ? 1 : 0));
        }
        showList(this, sectionList, unitInfo);
    }

    /** A video row [id, name, file, url, media type, script, part, sub name] as the player reads it. */
    public static HashMap<String, Object> videoRow(JSONArray row, int userType) {
        // Missing or mistyped fields fall back to 0 or "", so a short row still gives a full map.
        HashMap<String, Object> item = new HashMap<>();
        item.put("VideoID", row.optInt(0, 0));
        item.put("VideoName", row.optString(1, ""));
        item.put("FileName", row.optString(2, ""));
        item.put("FileURL", row.optString(3, ""));
        item.put("MediaType", row.optInt(4, 0));
        item.put("Script", row.optString(5, ""));
        item.put("Part", row.optInt(6, 0));
        item.put("SubName", row.optString(7, ""));
        // showList's click handler reads this key, and the adapter also binds it to the row
        // layout.
        item.put("UserType", userType);
        return item;
    }

    /** Lists the unit's videos; a locked one asks to buy, another opens VideoMain. */
    public static void showList(BaseFragment page, ListView list, BookInfo.UnitInfo unit) {
        // The three keys are bound in order to the section layout, the name view and the sub name
        // view; the binder set next is asked first for each of them.
        SimpleAdapter adapter = new SimpleAdapter(page.activity, unit.m_videolist, R.layout.item_videosection,
                new String[]{"UserType", "VideoName", "SubName"}, new int[]{R.id.rlSection, R.id.tvSectionName, R.id.tvSubName});
        adapter.setViewBinder(new favoriteList.SectionViewBinder());
        list.setAdapter(adapter);
        list.setOnItemClickListener((AdapterView<?> parent, View v, int position, long id) -> {
            // The locked test reads the map's UserType, so it follows whatever value videoRow was
            // given.
            if ((int) unit.m_videolist.get(position).get("UserType") <= 0) {
                new BeforeMainDialog(page.activity).showDialog();
                return;
            }
            page.activity.prepareNavigation();
            // The tapped position is stored on the unit before navigating to the player page.
            unit.StudyingIndex = position;
            page.activity.navController.navigate(R.id.id_videomain, null, null);
        });
    }
}
