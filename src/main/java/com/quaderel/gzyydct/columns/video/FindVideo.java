/*
 * Searches the current book's videos for a typed word and shows the hits with VideoList.showList,
 * so taps behave as in the unit video list. Pressing find clears the current unit's m_videolist
 * and sends request 107 with the keyword and book id. onResponse appends one row per hit with its
 * userType and redraws the list. The results stay on the unit, so coming back to the page shows
 * the last search.
 */
package com.quaderel.gzyydct.columns.video;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.userdata.BookInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

import app.common.util.ui.ScreenUtils;
import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.base.RequestTask;

/** 查找视频 (unit -300): the book's videos that hold a word; a tap opens VideoMain. */
public class FindVideo extends BaseFragment {
    /**
     * Taken from the current book when the fragment is constructed, so currentUnit must be set
     * before this page is created.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;
    public ListView sectionList;
    public TextView tipsView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tag = "FindVideo";
        return inflater.inflate(R.layout.fragment_findvideo, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles(null, unitInfo.unitname);
        sectionList = rootView.findViewById(R.id.lvSectionlist);
        tipsView = rootView.findViewById(R.id.tvTips);
        EditText wordView = rootView.findViewById(R.id.etWord);
        // A list from an earlier search is shown again at once.
        if (unitInfo.m_videolist != null) VideoList.showList(this, sectionList, unitInfo);
        rootView.findViewById(R.id.btFind).setOnClickListener(v -> {
            String word = wordView.getText().toString().trim();
            // A blank or whitespace-only word sends nothing.
            if (word.isEmpty()) return;
            activity.playClickSound();
            // Emptied before the request because onResponse only appends to it.
            unitInfo.m_videolist = new ArrayList<>();
            HashMap<String, String> params = ScreenUtils.buildParams("funcid", String.valueOf(107), "keyword", word);
            params.put("bookid", String.valueOf(MainApp.currentBook.bookId));
            RequestTask task = new RequestTask(activity);
            task.setParams(params);
            task.url = "https://service.example/v3/userdata/findvideo";
            task.executeOnExecutor(RequestTask.executor);
        });
    }

    @Override
    public void onResponse(int funcId, String tag, JSONArray rows, String message, byte[] bytes) {
        // Other replies, and a missing row array, leave the list as it is.
        if (funcId != 107 || rows == null) return;
        for (int i = 0; i < rows.length(); i++) {
            // Same rule as VideoList: 102 when autoNextPaused, 101 for a purchased book, otherwise
            // hits before index freecount get 1 (free) and the rest 0 (locked).
            unitInfo.m_videolist.add(VideoList.videoRow(rows.optJSONArray(i),
                    MainApp.autoNextPaused ? 102 : MainApp.currentBook.purchased ? 101 : i < unitInfo.freecount ? 1 : 0));
        }
        tipsView.setText("没有找到视频。");
        // The "none found" tip is only shown when the search returned no rows.
        tipsView.setVisibility(rows.length() == 0 ? View.VISIBLE : View.GONE);
        VideoList.showList(this, sectionList, unitInfo);
    }
}
