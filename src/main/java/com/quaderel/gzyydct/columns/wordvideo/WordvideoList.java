/*
 * Lists the word videos of the unit in MainApp.currentBook.currentUnit and plays the one tapped.
 * After the view is built it sends request 108 with the book id and unit id. onResponse turns each
 * reply row into a map in videos and binds them with a SimpleAdapter, so list positions index
 * straight into videos. The unit is read once, when the fragment object is built, so currentUnit
 * must be set before navigating here, as WordvideoUnit does.
 */
package com.quaderel.gzyydct.columns.wordvideo;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.userdata.BookInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

import com.quaderel.gzyydct.columns.video.favoriteList;

import app.ui.dialog.BeforeMainDialog;
import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.base.RequestTask;

/** The word videos of a unit; a tap plays one in portrait (FilmPlayPortrait). */
public class WordvideoList extends BaseFragment {
    /**
     * Captured at construction, so a later change to currentUnit doesn't reach this page.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;
    public final ArrayList<HashMap<String, Object>> videos = new ArrayList<>();
    public ListView sectionList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tag = "WordvideoList";
        return inflater.inflate(R.layout.fragment_videolist, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles("单词视频", unitInfo.unitname);
        sectionList = rootView.findViewById(R.id.lvSectionlist);
        new RequestTask(activity).request(String.valueOf(108), String.valueOf(MainApp.currentBook.bookId), String.valueOf(unitInfo._id));
    }

    /** Rows [word id, word, meaning, file name, url]. */
    @Override
    public void onResponse(int funcId, String tag, JSONArray rows, String message, byte[] bytes) {
        // Replies to other requests through this shared callback, and empty replies, are ignored.
        if (funcId != 108 || rows == null) return;
        for (int i = 0; i < rows.length(); i++) {
            JSONArray row = rows.optJSONArray(i);
            HashMap<String, Object> video = new HashMap<>();
            // Column 0, the word id, is unused; a missing column becomes an empty string.
            video.put("Word", row.optString(1, ""));
            video.put("Meaning", row.optString(2, ""));
            video.put("FileName", row.optString(3, ""));
            video.put("FileURL", row.optString(4, ""));
            // Checked in order: 102 in review mode, 101 for a bought book, otherwise the first
            // freecount rows get 1 and the rest 0. With freecount 3 and no purchase, rows 0 to 2
            // get 1 and row 3 gets 0, which the click handler treats as locked.
            video.put("UserType", MainApp.autoNextPaused ? 102 : MainApp.currentBook.purchased ? 101 : i < unitInfo.freecount ? 1 : 0);
            videos.add(video);
        }
        SimpleAdapter adapter = new SimpleAdapter(activity, videos, R.layout.item_videosection,
                new String[]{"UserType", "Word", "Meaning"}, new int[]{R.id.rlSection, R.id.tvSectionName, R.id.tvSubName});
        adapter.setViewBinder(new favoriteList.SectionViewBinder());
        sectionList.setAdapter(adapter);
        sectionList.setOnItemClickListener((parent, v, position, id) -> {
            activity.playClickSound();
            HashMap<String, Object> video = videos.get(position);
            // Zero or less is locked, so the purchase dialog opens instead of the player.
            if ((int) video.get("UserType") <= 0) {
                new BeforeMainDialog(activity).showDialog();
                return;
            }
            String fileName = (String) video.get("FileName");
            String path = MainApp.videoCacheDir + MainApp.currentBook.bookId + "_" + fileName;
            // A cached copy is named by book id and file name, e.g. book 101 and a.mp4 give
            // 101_a.mp4. Without it, the remote URL plays through the app's proxy, with the file
            // name added as a further query parameter.
            if (!new File(path).isFile()) path = MainApp.getProxyServer().getProxyUrl(video.get("FileURL") + "&filename=" + fileName);
            Intent intent = new Intent(activity, FilmPlayPortrait.class);
            intent.putExtra("url", path);
            intent.putExtra("title", (String) video.get("Word"));
            startActivityForResult(intent, 11);
        });
    }
}
