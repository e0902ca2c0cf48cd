/*
 * Fetches and lists the picture books of the current book, then routes a tapped book either to the
 * unlock dialog or to the reader screen. onViewCreated sends the list request. onResponse turns
 * each returned row into a UnitItem and binds the rows to the list view. The click listener reads
 * the same items back. UnitItem fields carry other meanings here: level holds the book id, detail
 * the title and width the free flag. The row view and the click handler both test width with the
 * same <= 0 rule, so a row that shows the lock badge always opens the dialog.
 */
package com.quaderel.gzyydct.columns.huiben;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

import app.common.util.ui.ScreenUtils;
import app.ui.dialog.BeforeMainDialog;
import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.base.RequestTask;
import app.ui.dialog.model.GlobalState;
import app.ui.dialog.model.UnitItem;

/**
 * The picture books of the current book (funcid 160): a locked one (free flag <= 0) opens
 * BeforeMainDialog, an open one becomes GlobalState.bookId/bookTitle and is read in hbMain.
 */
public class hbHome extends BaseFragment {
    public ListView listView;
    public ArrayList<UnitItem> books;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tag = "HBHome";
        return inflater.inflate(R.layout.fragment_videounit, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Titles are set right away, before any data arrives, so the header shows even if the list
        // comes back empty.
        activity.setTitles(MainApp.currentBook.bookName, "绘本");
        listView = rootView.findViewById(R.id.lvUnitlist);
        listView.setOnItemClickListener(new BookClickListener());
        RequestTask task = new RequestTask(activity);
        // funcid 160 marks this request, and onResponse drops any reply whose funcId differs.
        // putIdAndAttach is called with the current book id, the key "bookid", the task and this
        // map.
        HashMap params = ScreenUtils.paramsOf("funcid", String.valueOf(160));
        ScreenUtils.putIdAndAttach(MainApp.currentBook.bookId, params, "bookid", task, params);
        task.url = "https://books.example/v3/huiben/booklist";
        task.executeOnExecutor(RequestTask.executor);
    }

    @Override
    public void onResponse(int funcId, String result, JSONArray data, String message, byte[] bytes) {
        // A reply for another function, or one with no data array, leaves the list as it was.
        if (funcId != 160 || data == null) return;
        // Rows: [0] book id, [1] title, [4] free flag.
        books = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            JSONArray row = data.optJSONArray(i);
            UnitItem book = new UnitItem();
            book.level = row.optInt(0, 0);
            book.detail = row.optString(1, "");
            // optInt falls back to 0 when the flag is missing or not a number, and 0 counts as
            // locked below.
            book.width = row.optInt(4, 0);
            books.add(book);
        }
        // With no rows, only the toast appears; no adapter is set, so the list keeps whatever it
        // showed before.
        if (books.isEmpty()) {
            Toast.makeText(activity, "内容整理中...", Toast.LENGTH_SHORT).show();
            return;
        }
        listView.setAdapter(new ArrayAdapter<UnitItem>(activity, R.layout.item_simpleunit, books) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled row views are reused, and a new one is inflated only when the list has
                // none to give.
                if (convertView == null) convertView = LayoutInflater.from(activity).inflate(R.layout.item_simpleunit, parent, false);
                UnitItem book = getItem(position);
                ((TextView) convertView.findViewById(R.id.tvUnitName)).setText(book.detail);
                // The lock badge shows when the free flag is 0 or negative, and hides for 1 or
                // above. This matches the test in onItemClick.
                convertView.findViewById(R.id.llLock).setVisibility(book.width <= 0 ? View.VISIBLE : View.GONE);
                return convertView;
            }
        });
    }

    public class BookClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            UnitItem book = (UnitItem) parent.getItemAtPosition(position);
            if (book == null) return;
            // A locked book only opens the dialog: no click sound, no state change and no
            // navigation.
            if (book.width <= 0) {
                new BeforeMainDialog(activity).showDialog();
                return;
            }
            activity.playClickSound();
            // GlobalState must be set before navigating, because hbMain reads bookId for its
            // request and bookTitle for its header when its view is created.
            activity.prepareNavigation();
            GlobalState.bookId = book.level;
            GlobalState.bookTitle = book.detail;
            activity.navController.navigate(R.id.id_huibenmain, null, null);
        }
    }
}
