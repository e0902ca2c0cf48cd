/*
 * Loads the book's units with request 100 unless they are already cached, shows those with words
 * in a checkable list, and collects the user's unit and level choices. onViewCreated either fills
 * the list at once or shows a waiting popup that onResponse or onDestroyView dismisses. Tapped
 * units go into chosenUnits, which the adapter reads to draw check marks, and the start button
 * turns chosenUnits and the checked boxes into comma lists in GlobalState before navigating to the
 * main page.
 */
package com.quaderel.gzyydct.columns.abdc;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.userdata.BookInfo;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

import app.ui.dialog.BeforeMainDialog;
import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.base.RequestTask;
import app.ui.dialog.model.GlobalState;

/**
 * 爱背单词: the book's units with how many of their words stand at each level; the user picks units
 * and word levels, which AbdcMain then asks the server for.
 */
public class AbdcUnit extends BaseFragment {
    /** The word levels of the four boxes: new words, then the levels AbdcMain's buttons set. */
    public static final int[] LEVELS = {0, 1, 3, 5};

    public ListView unitListView;
    public CheckBox[] levelChecks;
    /**
     * Units in tap order; the adapter's check marks and the start button's id list both come from
     * here.
     */
    public final ArrayList<BookInfo.UnitInfo> chosenUnits = new ArrayList<>();

    @Override
    public void onResponse(int funcId, String tag, JSONArray data, String message, byte[] bytes) {
        if (funcId != 100) return;
        if (data != null) {
            MainApp.currentBook.units = new Gson().fromJson(data.toString(), new TypeToken<ArrayList<BookInfo.UnitInfo>>() {}.getType());
            populateList();
        }
        // The popup is dismissed even when data is null, so a failed request still clears the
        // waiting view.
        if (loadingPopup != null) {
            loadingPopup.dismiss();
            loadingPopup = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tag = "AbdcUnit";
        return inflater.inflate(R.layout.fragment_abdcunit, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles(MainApp.currentBook.bookName, "爱背单词");
        unitListView = rootView.findViewById(R.id.lvUnitlist);
        levelChecks = new CheckBox[]{rootView.findViewById(R.id.cbLevel0), rootView.findViewById(R.id.cbLevel1),
                rootView.findViewById(R.id.cbLevel2), rootView.findViewById(R.id.cbLevel3)};
        rootView.findViewById(R.id.btStart).setOnClickListener(new StartClickListener());
        // Units already fetched by another page are reused, with no request and no popup.
        if (MainApp.currentBook.units != null && MainApp.currentBook.units.size() > 0) {
            populateList();
            return;
        }
        loadingPopup = new PopupWindow();
        loadingPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        loadingPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        loadingPopup.setFocusable(true);
        loadingPopup.setContentView(View.inflate(getContext(), R.layout.popwindow_waiting, null));
        // The popup stays over the whole window until the unit reply arrives.
        loadingPopup.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        new RequestTask(activity).request(String.valueOf(100));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Leaving before the reply would otherwise leave the popup showing; onResponse later finds
        // it null and skips dismissing.
        if (loadingPopup != null) {
            loadingPopup.dismiss();
            loadingPopup = null;
        }
    }

    /** Lists the units that have words; the units the content data gives free words open, the others are locked. */
    public final void populateList() {
        ArrayList<BookInfo.UnitInfo> units = new ArrayList<>();
        for (int i = 0; i < MainApp.currentBook.units.size(); i++) {
            BookInfo.UnitInfo unit = MainApp.currentBook.units.get(i);
            // _index records the position in the full unit list and is set before the word-count
            // filter, so for listed units it still points into MainApp.currentBook.units.
            unit._index = i;
            if (unit.wordcount <= 0) continue;
            // fullName is just unitname when the title is missing or repeats it, otherwise the
            // name, a space and the title, e.g. "Unit 1 Hello".
            unit.fullName = unit.unittitle == null || unit.unittitle.equals(unit.unitname) ? unit.unitname : unit.unitname + " " + unit.unittitle;
            // userType decides locking: 102 when review mode is on, 101 for a bought book,
            // otherwise the unit's freecount; any value at or below 0 is locked, e.g. freecount 0
            // in a book not bought.
            if (MainApp.autoNextPaused) unit.userType = 102;
            else if (MainApp.currentBook.purchased) unit.userType = 101;
            else unit.userType = unit.freecount;
            units.add(unit);
        }
        // With no listed units, the old adapter and visibleUnits are left untouched.
        if (units.size() == 0) {
            Toast.makeText(getContext(), "没有单元信息。", Toast.LENGTH_LONG).show();
            return;
        }
        MainApp.currentBook.visibleUnits = units;
        // The adapter holds the filtered list, so a click position refers to it, not to the full
        // units list.
        unitListView.setAdapter(new UnitAdapter(getContext(), units));
        unitListView.setOnItemClickListener(new UnitClickListener());
    }

    /** A tap chooses an open unit or drops it again; a locked unit opens the purchase prompt. */
    public class UnitClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            BookInfo.UnitInfo unit = (BookInfo.UnitInfo) parent.getItemAtPosition(position);
            // Uses the same rule as the lock icon: userType at or below 0 is locked.
            if (unit.userType <= 0) {
                new BeforeMainDialog(activity).showDialog();
                return;
            }
            activity.playClickSound();
            // remove returns true when the unit was already chosen, so each tap moves it in or out
            // of the list.
            if (!chosenUnits.remove(unit)) chosenUnits.add(unit);
            ((BaseAdapter) parent.getAdapter()).notifyDataSetChanged();
        }
    }

    /** Hands the chosen units and levels to AbdcMain, which fetches their words. */
    public class StartClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            StringBuilder units = new StringBuilder(), levels = new StringBuilder();
            // Ids join in tap order, e.g. units 12 then 15 give "12,15".
            for (BookInfo.UnitInfo unit : chosenUnits) units.append(units.length() > 0 ? "," : "").append(unit._id);
            for (int i = 0; i < LEVELS.length; i++) {
                // Each checked box adds its LEVELS value, e.g. the first and third boxes give
                // "0,3".
                if (levelChecks[i].isChecked()) levels.append(levels.length() > 0 ? "," : "").append(LEVELS[i]);
            }
            // Nothing is stored or opened until at least one unit and one level are chosen.
            if (units.length() == 0 || levels.length() == 0) {
                Toast.makeText(getContext(), "请选择单元和单词级别。", Toast.LENGTH_SHORT).show();
                return;
            }
            GlobalState.unitsValue = units.toString();
            GlobalState.levelsValue = levels.toString();
            activity.prepareNavigation();
            activity.navController.navigate(R.id.id_abdcmain, null, null);
        }
    }

    public class UnitAdapter extends BaseAdapter {
        public final ArrayList<BookInfo.UnitInfo> units;
        public final LayoutInflater inflater;

        public UnitAdapter(Context context, ArrayList<BookInfo.UnitInfo> units) {
            this.units = units;
            this.inflater = LayoutInflater.from(context);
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
            if (convertView == null) convertView = inflater.inflate(R.layout.item_abdcunit, parent, false);
            BookInfo.UnitInfo unit = units.get(position);
            CheckBox check = convertView.findViewById(R.id.cbUnit);
            check.setText(unit.fullName);
            // The check mark is redrawn from chosenUnits on every bind, since a recycled row would
            // otherwise show the previous row's state.
            check.setChecked(chosenUnits.contains(unit));
            ((TextView) convertView.findViewById(R.id.tvLevels)).setText(String.format(Locale.CHINESE,
                    "第一关 %d 个  第二关 %d 个  第三关 %d 个", unit.level1word, unit.level2word, unit.level3word));
            // Locked rows show the lock icon under the same userType test the click listener uses.
            convertView.findViewById(R.id.ivLock).setVisibility(unit.userType <= 0 ? View.VISIBLE : View.GONE);
            return convertView;
        }
    }
}
