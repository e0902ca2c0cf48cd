/*
 * Shows a list of units fetched from a request, marks each one as locked or open, and navigates to
 * the section list for open units. onViewCreated either rebinds units already held in the field,
 * or shows a centred waiting popup and sends command 120 with argument "137". The reply is handled
 * in onResponse, which builds UnitItem objects, drops the last one, binds the rest through
 * UnitAdapter and closes the popup. The width field of each item carries its access value.
 * UnitAdapter shows the lock row when width is zero or less, and UnitItemClickListener uses the
 * same test to choose between storing the unit in GlobalState and navigating, or opening a
 * BeforeMainDialog.
 */
package com.quaderel.gzyydct.columns.rhyme;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

import app.ui.dialog.BeforeMainDialog;
import app.ui.dialog.model.GlobalState;
import app.ui.dialog.model.UnitItem;
import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.base.RequestTask;

public class rhymeHome extends BaseFragment {
    /**
     * Filled only by onResponse. When it is non-empty, onViewCreated binds it again without
     * sending a new request.
     */
    public ArrayList<UnitItem> units;
    public ListView unitListView;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps a fragment destroyed before the reply from leaving the waiting
        // window on screen. Setting the field to null makes onResponse skip its own dismiss.
        if (loadingPopup != null) {
            loadingPopup.dismiss();
            loadingPopup = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles(null, "经典童谣");

        String vPath = MainApp.filesDir + "/book137/unit/";
        File vFileTest = new File(vPath);
        // If the directory is missing and cannot be created, the method returns before the list
        // view and click listener are set up and before any request is sent.
        if (vFileTest.exists() == false) {//判断文件目录是否存在
            if (vFileTest.mkdirs() == false) return;
        }

        unitListView = rootView.findViewById(R.id.lvUnitlist);
        unitListView.setOnItemClickListener(new UnitItemClickListener());

        // A non-empty list means an earlier reply already filled it, so the list is only rebound.
        if (units != null && units.size() > 0) {
            refreshUnits();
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
            // Anchoring to the activity's decor view with Gravity.CENTER centres the popup over
            // the whole window, not just this fragment's view.
            loadingPopup.showAtLocation(vatl, Gravity.CENTER, 0, 0);
            // The popup stays up until onResponse receives commandID 120.
            new RequestTask(activity).request(String.valueOf(120), "137");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tag = "RhymeHome";
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_videounit, container, false);
    }

    @Override
    public void onResponse(int commandID, String commandState, JSONArray jsonResult, String jsonObjectForParam, byte[] resultBuffer) {
        // Replies with any other commandID are ignored entirely. A 120 reply closes the popup even
        // when jsonResult is null.
        if (commandID == 120) {
            if (jsonResult != null) {
                // A fresh list per reply means a repeated response replaces the units rather than
                // appending to them.
                units = new ArrayList<>();
                JSONArray jsonArray;
                for (int ii = 0; ii < jsonResult.length(); ii++) {
                    // Each row is itself a JSON array read by position: 0 level, 1 name, 2 title,
                    // 3 image URL, 4 type, 5 height. A missing position falls back to 0 or "".
                    jsonArray = jsonResult.optJSONArray(ii);
                    int unitLevel = jsonArray.optInt(0, 0);
                    String unitName = jsonArray.optString(1, "");
                    String unitTitle = jsonArray.optString(2, "");
                    String unitImageURL = jsonArray.optString(3, "");
                    int unitImageType = jsonArray.optInt(4, 0);
                    int unitImageHeight = jsonArray.optInt(5, 0);
                    if (unitImageHeight > 0) {//0表示空行,隐藏不显示
                        UnitItem unitItem = new UnitItem();
                        unitItem.level = unitLevel;
                        unitItem.detail = unitName;
                        unitItem.code = unitTitle;
                        unitItem.source = unitImageURL;
                        unitItem.flags = unitImageType;
                        unitItem.height = unitImageHeight;
                        // Access value stored in width: 102 when autoNextPaused is set, 101 when
                        // the current book is purchased, and otherwise 2 - height. For example,
                        // height 1 gives 1 (open), height 2 gives 0 (locked) and height 5 gives -3
                        // (locked).
                        if (MainApp.autoNextPaused) {
                            unitItem.width = 102;
                        } else if (MainApp.currentBook.purchased) {
                            unitItem.width = 101;
                        } else {
                            unitItem.width = 2 - unitImageHeight;
                        }
                        units.size();
                        units.add(unitItem);
                    }
                }
                // At least two kept rows are needed, because the last one is removed before
                // display; for example, 4 kept rows leave 3 on screen. With only one kept row the
                // list is cleared and the toast is shown, and any adapter already set stays in
                // place.
                if (units.size() > 1) {
                    // 最后一项不显示
                    units.remove(units.size() - 1);
                    refreshUnits();
                } else {
                    units.clear();
                    Toast.makeText(getContext(), "没有单元信息。", Toast.LENGTH_LONG).show();
                }
            }
            //关闭PopupWindow
            if (loadingPopup != null) {
                loadingPopup.dismiss();
                loadingPopup = null;
            }
        }
    }

    /**
     * Each call builds a new adapter over this same list object. An empty list only shows the
     * toast and leaves the current adapter untouched.
     */
    public final void refreshUnits() {
        if (units.size() > 0) {
            UnitAdapter unitAdapter = new UnitAdapter(getContext(), units);

            unitListView.setAdapter(unitAdapter);
        } else {
            Toast.makeText(getContext(), "没有单元信息。", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Positions map directly to list indices, and getItemId returns the position itself.
     */
    public static class UnitAdapter extends BaseAdapter {
        public ArrayList<UnitItem> units;
        public LayoutInflater inflater;

        public UnitAdapter(Context context, ArrayList<UnitItem> list) {
            units = list;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return units.size();
        }

        @Override
        public Object getItem(int position) {
            return units.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are inflated only when convertView is null, with their views cached in the tag.
            // Recycled rows reuse the holder, so every displayed field must be set on every call;
            // this is why visibility is set in both branches below.
            UnitViewHolder unitViewHolder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_simpleunit, parent, false);
                unitViewHolder = new UnitViewHolder();
                unitViewHolder.titleView = convertView.findViewById(R.id.tvUnitName);
                unitViewHolder.lockView = convertView.findViewById(R.id.llLock);

                convertView.setTag(unitViewHolder);
            } else {
                unitViewHolder = (UnitViewHolder) convertView.getTag();
            }
            UnitItem item = units.get(position);
            unitViewHolder.titleView.setText(item.detail);
            // This is the same width test the click listener uses, so a row shows the lock exactly
            // when a tap opens the dialog.
            if (item.width <= 0) {//根据权限显示锁定
                unitViewHolder.lockView.setVisibility(View.VISIBLE);
            } else {
                unitViewHolder.lockView.setVisibility(View.GONE);
            }
            return convertView;
        }

        public static class UnitViewHolder {
            public TextView titleView;
            public LinearLayout lockView;
        }
    }


    /**
     * A non-static inner class, so it can reach the fragment's activity.
     */
    public class UnitItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            UnitItem item = (UnitItem) parent.getItemAtPosition(position);
            if (item == null) return;

            // GlobalState is written before navigating because rhymeList reads unitId and unitName
            // in its onViewCreated to title the screen and build its request.
            if (item.width > 0) {
                activity.prepareNavigation();
                GlobalState.unitId = item.level;
                GlobalState.unitName = item.detail;

                activity.navController.navigate(R.id.id_rhymelist, null, null);
            } else {
                new BeforeMainDialog(activity).showDialog();
            }
        }

    }
}
