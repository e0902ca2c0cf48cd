/*
 * Shows the current unit's videos as a list and opens the chosen one. When the view is created and
 * the unit's m_songlist is empty, it shows a waiting popup and starts request 149. onResponse
 * fills m_songlist with one map per returned row, then calls populateList. Because the list is
 * kept on the shared unit, a later visit shows it without a new request. SectionViewBinder styles
 * each row by its UserType, and SectionClickListener either refuses locked rows or stores the
 * position in StudyingIndex and navigates to the player.
 */
package com.quaderel.gzyydct.columns.song;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.userdata.BookInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

import app.common.util.ui.ScreenUtils;
import app.ui.dialog.BeforeMainDialog;
import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.base.RequestTask;

public class songList extends BaseFragment {
    public ListView listView;
    /**
     * Captured once when the fragment is built, so later changes to
     * MainApp.currentBook.currentUnit do not reach this fragment; its m_songlist also serves as
     * the cache checked in onViewCreated.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;

    @Override
    public void releaseResources() {
        super.releaseResources();
        // Dismissing here keeps the waiting popup from staying on screen after release; setting it
        // to null leaves onResponse nothing to dismiss.
        if (loadingPopup != null) {
            loadingPopup.dismiss();
            loadingPopup = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        tag = "SongList";
        return inflater.inflate(R.layout.fragment_videolist, container, false);
    }

    @Override
    public void onResponse(int requestId, String rawData, JSONArray dataList, String strParam, byte[] byteArray) {
        // Only request 149, the one onViewCreated starts, is handled; any other id is ignored.
        switch (requestId) {
            case 149:
                if (dataList != null) {
                    for (int i = 0; i < dataList.length(); i++) {
                        // Each row is an array read by position: 0 id, 1 name, 2 file name, 3 URL,
                        // 4 media type, 5 script, 6 part, 7 sub name, 8 video type; missing values
                        // fall back to 0 or an empty string.
                        JSONArray jParams = dataList.optJSONArray(i);
                        int iVideoID = jParams.optInt(0, 0);
                        String strVideoName = jParams.optString(1, "");
                        String strFileName = jParams.optString(2, "");
                        String strFileURL = jParams.optString(3, "");
                        int iMediaType = jParams.optInt(4, 0);
                        String strScript = jParams.optString(5, "");
                        int iPart = jParams.optInt(6, 0);
                        String strSubName = jParams.optString(7, "");
                        int iVideoType = jParams.optInt(8, 0);
                        // 用户类型：102 自动续播暂停，101 已购买，0 超出免费数量(锁定)，1 免费
                        int userType = MainApp.autoNextPaused ? 102 :
                                (MainApp.currentBook.purchased ? 101 :
                                        (i >= unitInfo.freecount ? 0 : 1));
                        // Example: with autoNextPaused false, purchased false and freecount 3,
                        // rows 0 to 2 get UserType 1 and rows from 3 on get 0, which the binder
                        // draws locked and the click listener refuses.
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("VideoID", iVideoID);
                        map.put("VideoName", strVideoName);
                        map.put("SubName", strSubName);
                        map.put("FileName", strFileName);
                        map.put("FileURL", strFileURL);
                        map.put("MediaType", iMediaType);
                        map.put("VideoType", iVideoType);
                        map.put("UserType", userType);
                        map.put("Script", strScript);
                        map.put("Part", iPart);
                        // Rows are appended in response order, so a row's list position is the
                        // same index later saved as StudyingIndex.
                        unitInfo.m_songlist.add(map);
                    }
                    // The adapter is built only once every row is in the list.
                    populateList();
                }
                // The popup is dismissed even when dataList is null, so a load that returns no
                // data still clears the waiting indicator.
                if (loadingPopup != null) {
                    loadingPopup.dismiss();
                    loadingPopup = null;
                }
                break;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Without a unit it shows a message and returns before super.onViewCreated runs and before
        // listView is set.
        if (unitInfo == null) {
            Toast.makeText(getContext(), "单元信息出错。", Toast.LENGTH_LONG).show();
            return;
        }
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles("视频学习", unitInfo.unitname);
        listView = (ListView) rootView.findViewById(R.id.lvSectionlist);
        // A missing or empty list triggers a load; a filled one is shown at once through
        // populateList below.
        if (unitInfo.m_songlist == null || unitInfo.m_songlist.size() <= 0) {
            loadingPopup = new PopupWindow();
            loadingPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            loadingPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            loadingPopup.setFocusable(true);
            View contentView = View.inflate(getContext(), R.layout.popwindow_waiting, null);
            loadingPopup.setContentView(contentView);
            loadingPopup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            // An existing empty list is dropped and replaced so that onResponse appends into a
            // fresh list.
            if(unitInfo.m_songlist != null) {
                unitInfo.m_songlist.clear();
                unitInfo.m_songlist.trimToSize();
                unitInfo.m_songlist = null;
            }
            unitInfo.m_songlist = new ArrayList<>();
            // The arguments are the id 149 that onResponse switches on, then the book id and the
            // unit id; the method returns without populating and leaves that to onResponse.
            new RequestTask(activity).execute(String.valueOf(149), String.valueOf(MainApp.currentBook.bookId), String.valueOf(unitInfo._id));
            return;
        }
        populateList();
    }

    public final void populateList() {
        // Each key feeds one view: UserType goes to the row layout rlSection, VideoName and
        // SubName to their text views. A new adapter replaces any earlier one on every call, and
        // listView must already have been set by onViewCreated.
        SimpleAdapter adapter = new SimpleAdapter(activity,
                unitInfo.m_songlist,
                R.layout.item_videosection,
                new String[]{"UserType", "VideoName", "SubName"},
                new int[]{R.id.rlSection, R.id.tvSectionName, R.id.tvSubName});
        adapter.setViewBinder(new SectionViewBinder());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new SectionClickListener());
    }

    /**
     * Strings become text, while the integer UserType sets the row's background, lock icon and
     * free label.
     */
    public static class SectionViewBinder implements SimpleAdapter.ViewBinder {
        @Override
        public boolean setViewValue(View view, Object data, String textRepresentation) {
            if ((view instanceof TextView) && (data instanceof String)) {
                ((TextView) view).setText((String) data);
                // Returning true tells SimpleAdapter the view is bound; the final false leaves any
                // other pair to its default binding.
                return true;
            }
            else if (view instanceof RelativeLayout && data instanceof Integer) {
                RelativeLayout rlSecion = (RelativeLayout) view;
                int userType = (int) data;
                ImageView ivLock = (ImageView) rlSecion.findViewById(R.id.ivLock);
                TextView tvFree = (TextView) rlSecion.findViewById(R.id.tvFree);
                // UserType 0 gives a dark background, the lock shown and the free label hidden; 1
                // gives the primary colour, no lock and the free label; 101 or 102 give the
                // primary colour with neither lock nor label.
                if (userType == 0) {
                    rlSecion.setBackgroundColor(MainApp.instance.getResources().getColor(R.color.colorPrimaryDark));
                    ivLock.setVisibility(View.VISIBLE);
                } else {
                    rlSecion.setBackgroundColor(MainApp.instance.getResources().getColor(R.color.colorPrimary));
                    ivLock.setVisibility(View.GONE);
                    if (userType < 100) {
                        tvFree.setVisibility(View.VISIBLE);
                        return true;
                    }
                }
                tvFree.setVisibility(View.GONE);
                return true;
            }
            return false;
        }
    }

    public class SectionClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Items are the maps that onResponse built.
            HashMap<String, Object> item = (HashMap<String, Object>) parent.getItemAtPosition(position);
            if (item == null) return;
            // UserType is read back through its string form; 0 or below, which covers locked rows,
            // opens BeforeMainDialog instead of navigating.
            int userType = ScreenUtils.parseInt(String.valueOf(item.get("UserType")), 0);
            //指定小节不能看
            if (userType <= 0) {
                new BeforeMainDialog(activity).showDialog();
                return;
            }
            activity.prepareNavigation();
            // The tapped position is saved on the shared unit before navigating to the id_songmain
            // destination.
            unitInfo.StudyingIndex = position;
            activity.navController.navigate(R.id.id_songmain, null, null);
        }
    }
}
