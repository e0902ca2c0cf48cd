/*
 * Shows the current unit's pattern entries as a two-line list, and fetches them from the server
 * when the unit has none stored. The fragment captures the current unit from MainApp when it is
 * created. onViewCreated then either builds the list at once from that unit's m_patternlist, or
 * shows a waiting popup and sends request 150. The reply comes back through onResponse, which
 * fills that same list and calls setupList. PatternAdapter reads the shared list directly, and a
 * tap stores the chosen position on the unit before navigating to the pattern screen.
 */
package com.quaderel.gzyydct.columns.pattern;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.userdata.BookInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

import app.ui.dialog.model.Profile;
import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.base.RequestTask;
import app.common.util.ui.ScreenUtils;

public class patternList extends BaseFragment {
    /**
     * Captured once, when the fragment is created, so later changes to
     * MainApp.currentBook.currentUnit do not reach this fragment. The unit's m_patternlist acts as
     * a store kept on the unit object, so a later visit to the same unit reuses it without a
     * request.
     */
    public final BookInfo.UnitInfo _unitinfo = MainApp.currentBook.currentUnit;
    public ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tag = "PatternList";
        return inflater.inflate(R.layout.fragment_videolist, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Without a unit there is nothing to load, so a long toast is shown and the method returns
        // before the list view is looked up.
        if (_unitinfo == null) {
            Toast.makeText(getContext(), "单元信息出错。", Toast.LENGTH_LONG).show();
            return;
        }
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles("重点句型",_unitinfo.unitname);
        listView = rootView.findViewById(R.id.lvSectionlist);
        // An empty list is handled like a missing one, so a unit whose earlier request produced no
        // rows is requested again on each visit.
        if (_unitinfo.m_patternlist == null || _unitinfo.m_patternlist.size() <= 0) {
            // No cached patterns: show a waiting popup and request them from the server
            loadingPopup = new PopupWindow();
            loadingPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            loadingPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            loadingPopup.setFocusable(true);
            View contentView = View.inflate(getContext(), R.layout.popwindow_waiting, null);
            loadingPopup.setContentView(contentView);
            loadingPopup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            // At this point the list is either null or already empty. It is replaced by a fresh
            // ArrayList that onResponse appends to.
            if(_unitinfo.m_patternlist != null) {
                _unitinfo.m_patternlist.clear();
                _unitinfo.m_patternlist.trimToSize();
                _unitinfo.m_patternlist = null;
            }
            _unitinfo.m_patternlist = new ArrayList<>();
            RequestTask request = new RequestTask(activity);
            // The value 150 passed as funcid here is the same value onResponse checks to pick out
            // this reply.
            HashMap<String, Object> params = ScreenUtils.paramsOf("funcid", String.valueOf(150));
            ScreenUtils.putIdAndAttach(_unitinfo._id, params, "unitid", request, params);
            request.method = 1;
            request.url = "https://service.example/v3/Lesson/patternlist";
            // Returns at once. The rows arrive later in onResponse while the popup stays up.
            request.executeOnExecutor(RequestTask.executor, new String[0]);
        } else {
            setupList();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismisses the popup if the view is destroyed before the reply arrives, so it is not left
        // on the activity window.
        if(loadingPopup != null) {
            loadingPopup.dismiss();
            loadingPopup = null;
        }
    }

    /**
     * Wraps the unit's list itself rather than a copy, so the adapter shows whatever m_patternlist
     * holds when it is set.
     */
    public final void setupList() {
        PatternAdapter adapter = new PatternAdapter(activity, _unitinfo.m_patternlist);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ItemClickListener());
    }

    public static class PatternAdapter extends BaseAdapter {
        public final ArrayList<Profile> items;
        public LayoutInflater inflater;

        public PatternAdapter(Context context, ArrayList<Profile> items) {
            this.items = items;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // A null list yields zero rows instead of failing.
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled. A new row is inflated and its holder attached only when no old
            // view is passed in; otherwise the holder stored in the tag is reused, which avoids
            // repeated findViewById calls.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_pattern, parent, false);
                ViewHolder holder = new ViewHolder();
                holder.textEn = convertView.findViewById(R.id.tvShowen);
                holder.textCn = convertView.findViewById(R.id.tvTxtcn);
                convertView.setTag(holder);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            Profile item = items.get(position);
            // address is shown in the tvShowen view and displayName in tvTxtcn.
            holder.textEn.setText(item.address);
            holder.textCn.setText(item.displayName);
            return convertView;
        }

        public static class ViewHolder {
            public TextView textEn;
            public TextView textCn;
        }
    }

    @Override
    public void onResponse(int funcId, String error, JSONArray jsonRes, String url, byte[] postData) {
        // Replies with any other function id are ignored entirely, including the popup handling
        // below.
        if (funcId == 150) {
            if (jsonRes != null) {
                // Each element is itself an array read by column position: column 0 goes into
                // gender, 1 into address, 2 into displayName, and so on through 12 into hometown.
                // A missing column gives 0 for the two int fields and an empty string for the
                // rest. For example, a row with only three columns yields an item with gender,
                // address and displayName set and every other field empty or zero.
                for (int i = 0; i < jsonRes.length(); i++) {
                    Profile item = new Profile();
                    JSONArray json = jsonRes.optJSONArray(i);
                    int gender = json.optInt(0, 0);
                    String address = json.optString(1, "");
                    String displayName = json.optString(2, "");
                    String id = json.optString(3, "");
                    String phone = json.optString(4, "");
                    String company = json.optString(5, "");
                    String bio = json.optString(6, "");
                    int age = json.optInt(7, 0);
                    String location = json.optString(8, "");
                    String title = json.optString(9, "");
                    String avatarUrl = json.optString(10, "");
                    String website = json.optString(11, "");
                    String hometown = json.optString(12, "");
                    item.gender = gender;
                    item.address = address;
                    item.displayName = displayName;
                    item.id = id;
                    item.phone = phone;
                    item.company = company;
                    item.bio = bio;
                    item.age = age;
                    item.location = location;
                    item.title = title;
                    item.avatarUrl = avatarUrl;
                    item.website = website;
                    item.hometown = hometown;
                    _unitinfo.m_patternlist.add(item);
                }
                // A reply with no rows leaves the list empty, so a short toast is shown instead of
                // attaching an adapter.
                if (_unitinfo.m_patternlist.size() > 0) {
                    setupList();
                } else {
                    Toast.makeText(activity, "内容整理中...", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(activity, "未获取到句型！", Toast.LENGTH_SHORT).show();
            }
            // Runs after every outcome for request 150: list built, empty reply, or null reply.
            if(loadingPopup != null) {
                loadingPopup.dismiss();
                loadingPopup = null;
            }
        }
    }

    public class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Profile item = (Profile) parent.getItemAtPosition(position);
            if (item == null) {
                return;
            }
            activity.playClickSound();
            // The tapped position reaches the next screen only through this unit field, since
            // navigate is given no arguments.
            _unitinfo.StudyingIndex = position;
            activity.navController.navigate(R.id.id_patternmain, null, null);
        }
    }

}
