/*
 * Lists the sections of the unit chosen on the previous screen and opens the id_rhymemain
 * destination for unlocked ones. onViewCreated titles the screen with GlobalState.unitName, then
 * either rebinds sectionData or shows a waiting popup, starts an empty list and sends command 80
 * with "137" and GlobalState.unitId. onResponse turns each reply row into a HashMap, including a
 * computed UserType access value, appends it and binds everything through a SimpleAdapter whose
 * SectionViewBinder draws the lock and free markers. SectionItemClickListener hands the whole list
 * and the tapped position to GlobalState before navigating, or shows BeforeMainDialog for locked
 * rows.
 */
package com.quaderel.gzyydct.columns.rhyme;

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

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

import app.common.util.ui.ScreenUtils;
import app.ui.dialog.BeforeMainDialog;
import app.ui.dialog.model.GlobalState;
import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.base.RequestTask;

public class rhymeList extends BaseFragment {
    /**
     * Each map is keyed by column name. On a tap, this same list object is handed to
     * GlobalState.rowList.
     */
    public ArrayList<HashMap<String, Object>> sectionData;
    public ListView sectionListView;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Prevents the waiting window from outliving the fragment if the reply never arrives.
        if (loadingPopup != null) {
            loadingPopup.dismiss();
            loadingPopup = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles("经典童谣", GlobalState.unitName);

        sectionListView = rootView.findViewById(R.id.lvSectionlist);

        if (sectionData != null && sectionData.size() > 0) {
            refreshSections();
        } else {
            //PopupWindow 实现屏幕中间加载圈
            loadingPopup = new PopupWindow();
            //设置窗口大小。
            loadingPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            loadingPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);

            //设置窗口焦点
            loadingPopup.setFocusable(true);

            View popupView = View.inflate(getContext(), R.layout.popwindow_waiting, null);
            loadingPopup.setContentView(popupView);
            //设置窗口的显示位置
            View vatl = getActivity().getWindow().getDecorView();
            loadingPopup.showAtLocation(vatl, Gravity.CENTER, 0, 0);

            // The list must exist before the request, because onResponse appends to it rather than
            // creating a new one.
            sectionData = new ArrayList<>();
            new RequestTask(activity).request(String.valueOf(80),
                    "137", String.valueOf(GlobalState.unitId));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tag = "RhymeList";
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_videolist, container, false);
    }

    @Override
    public void onResponse(int commandID, String commandState, JSONArray jsonResult, String jsonObjectForParam, byte[] resultBuffer) {
        // The comment below counts fields from 1, while the code reads the same fields at
        // positions 0 to 7, so field n sits at index n-1.
        if (commandID == 80) {
            //learn：1,VideoID；2，VideoName；3，FileName；4，FileURL；5，MediaType；
            //6，Script；7，Part；8，SubName
            if (jsonResult != null) {
                JSONArray jsonArray;
                for (int ii = 0; ii < jsonResult.length(); ii++) {
                    jsonArray = jsonResult.optJSONArray(ii);
                    int VideoID = jsonArray.optInt(0, 0);
                    String VideoName = jsonArray.optString(1, "");
                    String FileName = jsonArray.optString(2, "");
                    String FileURL = jsonArray.optString(3, "");
                    int MediaType = jsonArray.optInt(4, 0);
                    String Script = jsonArray.optString(5, "");
                    int Part = jsonArray.optInt(6, 0);
                    String SubName = jsonArray.optString(7, "");
                    int Seconds = jsonArray.optInt(8, 0);
                    int userType;//=0表示未解锁
                    if (MainApp.autoNextPaused) {
                        userType = 102;
                    } else if (MainApp.currentBook.purchased) {
                        userType = 101;
                    } else {
                        // Outside the two global cases, only the first row (ii = 0) gets 1. For
                        // example, three rows in an unpurchased book get 1, 0, 0, so the first is
                        // free and the other two are locked.
                        userType = ii < 1 ? 1 : 0;
                    }
                    // These keys must match ItemMember in refreshSections, and the click listener
                    // reads UserType and VideoName back from them.
                    HashMap<String, Object> hashMap = new HashMap<String, Object>();
                    hashMap.put("VideoID", VideoID);
                    hashMap.put("VideoName", VideoName);
                    hashMap.put("SubName", SubName);
                    hashMap.put("FileName", FileName);
                    hashMap.put("FileURL", FileURL);
                    hashMap.put("MediaType", MediaType);
                    hashMap.put("UserType", userType);
                    hashMap.put("Script", Script);
                    hashMap.put("Part", Part);
                    sectionData.add(hashMap);
                }

                // Sections are rebound only when a result came back; the popup is closed either
                // way.
                refreshSections();
            }
            //关闭PopupWindow
            if (loadingPopup != null) {
                loadingPopup.dismiss();
                loadingPopup = null;
            }
        }
    }

    public final void refreshSections() {
        // Pairs by position with the ids below: UserType binds to rlSection, VideoName to
        // tvSectionName and SubName to tvSubName.
        String[] ItemMember = new String[]{"UserType", "VideoName", "SubName"};

        SimpleAdapter adapterSections = new SimpleAdapter(activity, sectionData, R.layout.item_videosection, ItemMember,
                new int[]{R.id.rlSection, R.id.tvSectionName, R.id.tvSubName});
        /**
         * 逐一根据绑定的元素和数据进行比较绑定
         */
        adapterSections.setViewBinder(new SectionViewBinder());
        sectionListView.setAdapter(adapterSections);
        sectionListView.setOnItemClickListener(new SectionItemClickListener());
    }

    public static class SectionViewBinder implements SimpleAdapter.ViewBinder {
        /**
         * 可单独配置每一个View如何绑定数据
         */
        @Override
        public boolean setViewValue(View view, Object data, String textRepresentation) {
            // String values such as VideoName and SubName go straight into their TextViews.
            if (view instanceof TextView && (data instanceof String)) {
                ((TextView) view).setText((String) data);
                return true;
            } else if (view instanceof RelativeLayout && data instanceof Integer) {
                RelativeLayout rlView = (RelativeLayout) view;
                int Level = (int) data;
                ImageView ivLock = rlView.findViewById(R.id.ivLock);
                TextView tvFree = rlView.findViewById(R.id.tvFree);
                // UserType 0 gives the dark background and the lock icon. Values 1 to 99 show the
                // free label, and 100 or more show neither. For example, 1 shows the label and 101
                // shows no marker.
                if (Level == 0) {
                    rlView.setBackgroundColor(MainApp.instance.getResources().getColor(R.color.colorPrimaryDark));
                    ivLock.setVisibility(View.VISIBLE);
                    tvFree.setVisibility(View.GONE);
                } else {
                    rlView.setBackgroundColor(MainApp.instance.getResources().getColor(R.color.colorPrimary));
                    ivLock.setVisibility(View.GONE);
                    tvFree.setVisibility(Level < 100 ? View.VISIBLE : View.GONE);
                }
            } else {
                // Returning false lets SimpleAdapter apply its default binding to this view.
                return false;
            }
            return true;
        }
    }

    public class SectionItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            HashMap map = (HashMap) parent.getItemAtPosition(position);
            if (map == null) {
                return;
            }

            // UserType is read back as text and parsed with 0 as the fallback, and any value above
            // 0 opens the section.
            int userType = ScreenUtils.parseInt(String.valueOf(map.get("UserType")), 0);

            if (userType > 0) {
                activity.prepareNavigation();
                GlobalState.selectedIndex = position;
                GlobalState.videoName = (String) map.get("VideoName");
                // rowList points at sectionData itself, so the destination sees the same maps, and
                // selectedIndex indexes into them.
                GlobalState.rowList = sectionData;
                activity.navController.navigate(R.id.id_rhymemain, null, null);
            } else {
                new BeforeMainDialog(activity).showDialog();
            }
        }

    }
}
