/*
 * Lists the sections of the current 课文点读 unit and lets one be opened. onViewCreated sends request
 * 112 with the unit's _id. The reply reaches onResponse, which parses the JSON array into
 * SectionData and only then installs the adapter and the click handler. A tap stores the chosen
 * section in MainApp.currentBook.currentUnit.m_cursection before navigating, so the page that
 * opens reads its section from that shared field.
 */
package com.quaderel.gzyydct.columns.diandu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.userdata.BookInfo;
import com.quaderel.gzyydct.userdata.SectionData;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.base.RequestTask;

/**
 * The sections (dialogues) of the current 课文点读 unit (request 112): a tap makes the section the
 * unit's current one and opens it (DianduMain).
 */
public class DianduSection extends BaseFragment {
    public ListView sectionList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The tag names this page; the layout is the same list layout the unit page uses, and the
        // list is found by lvUnitlist below.
        tag = "DianduSection";
        return inflater.inflate(R.layout.fragment_dianduunit, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The unit comes from shared app state that the unit page sets before navigating here; the
        // request below needs its _id.
        BookInfo.UnitInfo unit = MainApp.currentBook.currentUnit;
        activity.setTitles(unit.unitname, "课文点读");
        sectionList = rootView.findViewById(R.id.lvUnitlist);
        RequestTask task = new RequestTask(activity);
        HashMap<String, String> params = new HashMap<>();
        params.put("funcid", String.valueOf(112));
        params.put("unitid", String.valueOf(unit._id));
        task.setParams(params);
        task.url = "https://app.service.example/v3/diandu2/getsection";
        // The reply arrives later through onResponse; until then the list stays empty.
        task.executeOnExecutor(RequestTask.executor);
    }

    @Override
    public void onResponse(int funcId, String tag, JSONArray data, String message, byte[] bytes) {
        // Replies for other function ids, or replies with no data, leave the list as it is.
        if (funcId != 112 || data == null) return;
        final ArrayList<SectionData> sections = new Gson().fromJson(data.toString(), new TypeToken<ArrayList<SectionData>>() { }.getType());
        // An empty reply shows a toast and installs no adapter, so there is nothing to tap.
        if (sections.isEmpty()) {
            Toast.makeText(activity, "数据整理中...", Toast.LENGTH_SHORT).show();
            return;
        }
        sectionList.setAdapter(new ArrayAdapter<SectionData>(activity, R.layout.item_dianduunit, sections) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) convertView = LayoutInflater.from(activity).inflate(R.layout.item_dianduunit, parent, false);
                ((TextView) convertView.findViewById(R.id.tven)).setText(sections.get(position).sectionname);
                ((TextView) convertView.findViewById(R.id.tvcn)).setText(sections.get(position).sectioncn);
                // Sections carry no free label, so that view is hidden in every row.
                convertView.findViewById(R.id.tvFree).setVisibility(View.GONE);
                return convertView;
            }
        });
        sectionList.setOnItemClickListener((parent, v, position, id) -> {
            // prepareNavigation runs before the shared section is changed and the page is opened.
            activity.prepareNavigation();
            MainApp.currentBook.currentUnit.m_cursection = sections.get(position);
            activity.navController.navigate(R.id.id_diandumain, null, null);
        });
    }
}
