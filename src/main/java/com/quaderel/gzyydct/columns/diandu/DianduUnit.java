/*
 * Lists the lesson units of the current book and opens an unlocked one. The unit list is cached in
 * MainApp.currentBook.units. onViewCreated requests it (100) only when that list is null or empty,
 * and onResponse stores the parsed reply there; both paths end in refreshUnits. refreshUnits
 * filters and grades the units and builds the adapter. On a tap it either shows the purchase
 * dialog or stores the unit as currentBook.currentUnit and navigates to next(), where the section
 * page reads it.
 */
package com.quaderel.gzyydct.columns.diandu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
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
 * The units of 课文点读 (those with lessons): a locked unit opens the purchase prompt, an open one
 * becomes the current unit and opens its sections (DianduSection).
 */
public class DianduUnit extends BaseFragment {
    public ListView unitList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tag = "DianduUnit";
        return inflater.inflate(R.layout.fragment_dianduunit, container, false);
    }

    /** The column's title and the page an open unit leads to. */
    public String column() {
        return "课文点读";
    }

    public int next() {
        return R.id.id_diandusection;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The title pairs the book name with column().
        activity.setTitles(MainApp.currentBook.bookName, column());
        unitList = rootView.findViewById(R.id.lvUnitlist);
        if (MainApp.currentBook.units == null || MainApp.currentBook.units.isEmpty()) new RequestTask(activity).request(String.valueOf(100));
        else refreshUnits();
    }

    @Override
    public void onResponse(int funcId, String tag, JSONArray data, String message, byte[] bytes) {
        if (funcId != 100 || data == null) return;
        MainApp.currentBook.units = new Gson().fromJson(data.toString(), new TypeToken<ArrayList<BookInfo.UnitInfo>>() { }.getType());
        refreshUnits();
    }

    public final void refreshUnits() {
        final ArrayList<BookInfo.UnitInfo> units = new ArrayList<>();
        for (int i = 0; i < MainApp.currentBook.units.size(); i++) {
            BookInfo.UnitInfo unit = MainApp.currentBook.units.get(i);
            // _index is the unit's position in the full book list and is set before the lesson
            // filter, so skipped units still take up positions; e.g. with units [A (no lesson),
            // B], B gets _index 1.
            unit._index = i;
            // Units whose is_lesson is 0 or less stay out of the list.
            if (unit.is_lesson <= 0) continue;
            // userType grades access: 102 when autoNextPaused, 101 when the book is purchased,
            // else 2 - is_lesson. So is_lesson 1 gives 1 (open, marked free) and is_lesson 2 gives
            // 0 (locked).
            unit.userType = MainApp.autoNextPaused ? 102 : (MainApp.currentBook.purchased ? 101 : 2 - unit.is_lesson);
            units.add(unit);
        }
        // With no lesson units a toast is shown and the list's adapter is left as it was.
        if (units.isEmpty()) {
            Toast.makeText(activity, "没有单元信息。", Toast.LENGTH_LONG).show();
            return;
        }
        unitList.setAdapter(new ArrayAdapter<BookInfo.UnitInfo>(activity, R.layout.item_dianduunit, units) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) convertView = LayoutInflater.from(activity).inflate(R.layout.item_dianduunit, parent, false);
                BookInfo.UnitInfo unit = units.get(position);
                ((TextView) convertView.findViewById(R.id.tven)).setText(unit.unittitle == null ? unit.unitname : unit.unitname + " " + unit.unittitle);
                ((TextView) convertView.findViewById(R.id.tvcn)).setText(unit.namecn);
                ((ImageView) convertView.findViewById(R.id.ivUnitface)).setImageResource(unit.userType <= 0 ? R.drawable.ic_locked : 0);
                // The free label shows only for userType 1 to 99, so rows with 101 or 102 carry
                // neither the lock nor the label; INVISIBLE still reserves the label's space.
                convertView.findViewById(R.id.tvFree).setVisibility(unit.userType > 0 && unit.userType < 100 ? View.VISIBLE : View.INVISIBLE);
                return convertView;
            }
        });
        unitList.setOnItemClickListener((parent, v, position, id) -> {
            BookInfo.UnitInfo unit = units.get(position);
            // A locked unit (userType 0 or less) opens the purchase dialog and leaves the current
            // unit unchanged.
            if (unit.userType <= 0) {
                new BeforeMainDialog(activity).showDialog();
                return;
            }
            activity.prepareNavigation();
            MainApp.currentBook.currentUnit = unit;
            activity.navController.navigate(next(), null, null);
        });
    }
}
