/*
 * Lists the current book's units for dictation and lets an open unit start a dictation through
 * DictationTypeDialog. onViewCreated either shows the units already held in
 * MainApp.currentBook.units or shows a waiting popup and sends request 100. onResponse parses the
 * reply into that same shared list, calls populateList and closes the popup. populateList sets
 * each unit's display name and userType, and both the adapter and UnitListener read userType to
 * treat a unit as locked (zero or less) or open.
 */
package com.quaderel.gzyydct.columns.tingxie;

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

import androidx.navigation.NavController;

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
import app.ui.dialog.exercise.paper.DictationTypeDialog;

/**
 * 听写助手: the book's units; tapping an open unit asks for the dictation type in
 * DictationTypeDialog, which then opens that dictation page with the unit.
 */
public class DictationUnit extends BaseFragment {
    /**
     * populateList needs this view, which is why the request that leads there is only sent from
     * onViewCreated after it is bound.
     */
    public ListView unitListView;

    @Override
    public void onResponse(int funcId, String tag, JSONArray data, String message, byte[] bytes) {
        // Only the reply to request 100 is handled; any other funcId is ignored.
        if (funcId != 100) return;
        if (data != null) {
            // Gson turns the JSON array into the unit list and stores it on the shared current
            // book, so opening this page again skips the request.
            MainApp.currentBook.units = new Gson().fromJson(data.toString(), new TypeToken<ArrayList<BookInfo.UnitInfo>>() {}.getType());
            populateList();
        }
        // The popup is closed whether or not data came back, so a null reply still ends the wait.
        if (loadingPopup != null) {
            loadingPopup.dismiss();
            loadingPopup = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tag = "DictationUnit";
        return inflater.inflate(R.layout.fragment_dictationunit, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles(MainApp.currentBook.bookName, "听写助手");
        unitListView = rootView.findViewById(R.id.lvUnitlist);
        // Units already loaded for this book, for example by WordUnit, are reused with no popup
        // and no request.
        if (MainApp.currentBook.units != null && MainApp.currentBook.units.size() > 0) {
            populateList();
            return;
        }
        loadingPopup = new PopupWindow();
        loadingPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        loadingPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable, so the waiting popup takes input focus while it is shown.
        loadingPopup.setFocusable(true);
        loadingPopup.setContentView(View.inflate(getContext(), R.layout.popwindow_waiting, null));
        loadingPopup.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        // The reply is expected in onResponse with funcId 100.
        new RequestTask(activity).request(String.valueOf(100));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // If the page is left before the reply, the popup is dismissed here so it does not stay
        // over the next page; onResponse then finds it null.
        if (loadingPopup != null) {
            loadingPopup.dismiss();
            loadingPopup = null;
        }
    }

    /** Lists every unit; the units the content data gives free words open, the others are locked. */
    public final void populateList() {
        ArrayList<BookInfo.UnitInfo> units = MainApp.currentBook.units;
        // An empty list gives a toast and leaves the list view without an adapter.
        if (units.size() == 0) {
            Toast.makeText(getContext(), "没有单元信息。", Toast.LENGTH_LONG).show();
            return;
        }
        for (int i = 0; i < units.size(); i++) {
            BookInfo.UnitInfo unit = units.get(i);
            // _index records the unit's position in the full list.
            unit._index = i;
            // The title is appended only when present and different from the name, e.g. name "Unit
            // 1" and title "Hello" give "Unit 1 Hello", while a null or equal title gives just
            // "Unit 1".
            unit.fullName = unit.unittitle == null || unit.unittitle.equals(unit.unitname) ? unit.unitname : unit.unitname + " " + unit.unittitle;
            // autoNextPaused gives 102, a purchased book 101, otherwise the unit's own freecount,
            // so a unit with freecount 0 ends up locked.
            if (MainApp.autoNextPaused) unit.userType = 102;
            else if (MainApp.currentBook.purchased) unit.userType = 101;
            else unit.userType = unit.freecount;
        }
        // Every unit is shown here, so visibleUnits is the same list as units.
        MainApp.currentBook.visibleUnits = units;
        unitListView.setAdapter(new UnitAdapter(getContext(), units));
        unitListView.setOnItemClickListener(new UnitListener());
    }

    /** An open unit opens the type dialog with this unit; a locked one the purchase prompt. */
    public class UnitListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            // getItemAtPosition returns the UnitInfo from UnitAdapter.getItem.
            final BookInfo.UnitInfo unit = (BookInfo.UnitInfo) parent.getItemAtPosition(position);
            // A locked unit opens the purchase prompt and never reaches the dialog.
            if (unit.userType <= 0) {
                new BeforeMainDialog(activity).showDialog();
                return;
            }
            activity.playClickSound();
            DictationTypeDialog dialog = new DictationTypeDialog(activity, new DictationTypeDialog.UnitNavigator() {
                @Override
                public BookInfo.UnitInfo unitInfo() {
                    return unit;
                }

                @Override
                public int unitIndex() {
                    return position;
                }

                @Override
                public NavController navController() {
                    // prepareNavigation runs each time the dialog asks for the controller, just
                    // before it is handed over.
                    activity.prepareNavigation();
                    return activity.navController;
                }
            });
            // The dialog's own content view is put into its window before the window is sized and
            // shown.
            dialog.dialog.getWindow().setContentView(dialog.contentView);
            // Width is 88% of the screen, e.g. 1080 px gives (int) 950.4 = 950 px; height wraps
            // the content.
            dialog.dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.88), ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.dialog.show();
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
            // A new item view is only inflated when the list offers none to reuse.
            if (convertView == null) convertView = inflater.inflate(R.layout.item_simpleunit, parent, false);
            BookInfo.UnitInfo unit = units.get(position);
            ((TextView) convertView.findViewById(R.id.tvUnitName)).setText(unit.fullName);
            // The lock overlay uses the same userType <= 0 test as UnitListener.
            convertView.findViewById(R.id.llLock).setVisibility(unit.userType <= 0 ? View.VISIBLE : View.GONE);
            return convertView;
        }
    }
}
