/*
 * Shows the current book's units that have words as a grid of cards and opens the word list for an
 * open unit. onViewCreated makes the unit image folder, then either uses the units already on
 * MainApp.currentBook or sends request 100 behind a waiting popup. onResponse stores the parsed
 * units, calls showUnits and closes the popup through releaseResources. showUnits filters and
 * labels the units, publishes them as visibleUnits and sets the click handler, while UnitAdapter
 * draws each card and loads its image from the folder or the network.
 */
package com.quaderel.gzyydct.columns.word;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.userdata.BookInfo;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

import app.common.util.ui.ScreenUtils;
import app.ui.dialog.BeforeMainDialog;
import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.base.ImageLoadTask;
import app.ui.dialog.base.RequestTask;

/**
 * 单词学习的单元列表：有单词的单元，未解锁的带锁；选中单元后进入单词列表。
 */
public class WordUnit extends BaseFragment {
    public GridView gridView;
    /**
     * Folder prefix for unit images; the adapter appends each unit's photo name to it.
     */
    public String unitDir;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tag = "WordUnit";
        return inflater.inflate(R.layout.fragment_wordunit, container, false);
    }

    @Override
    public void releaseResources() {
        // Besides the base cleanup the waiting popup is closed; onResponse relies on this to end
        // the wait.
        super.releaseResources();
        if (loadingPopup != null) {
            loadingPopup.dismiss();
            loadingPopup = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles(MainApp.currentBook.bookName, "单词学习");
        gridView = rootView.findViewById(R.id.gvUnitlist);
        // Built from filesDir, "/book", the book id and "/unit/", so each book has its own image
        // folder.
        unitDir = ScreenUtils.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.currentBook.bookId, "/unit/");
        File dir = new File(unitDir);
        // When the folder is missing and cannot be created the page stays empty: no units are
        // shown and no request is made.
        if (!dir.exists() && !dir.mkdirs()) return;
        // Units loaded earlier for this book are reused without a request.
        if (MainApp.currentBook.units != null && MainApp.currentBook.units.size() > 0) {
            showUnits();
        } else {
            // 取单元列表，期间显示等待窗口
            loadingPopup = new PopupWindow();
            loadingPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            loadingPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            loadingPopup.setContentView(View.inflate(getContext(), R.layout.popwindow_waiting, null));
            loadingPopup.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            new RequestTask(activity).request(String.valueOf(100));
        }
    }

    @Override
    public void onResponse(int funcId, String tag, JSONArray data, String message, byte[] bytes) {
        // Only the reply to request 100 is handled.
        if (funcId != 100) return;
        if (data != null) {
            MainApp.currentBook.units = new Gson().fromJson(data.toString(), new TypeToken<ArrayList<BookInfo.UnitInfo>>() {}.getType());
            showUnits();
        }
        // Closes the popup even when data is null.
        releaseResources();
    }

    /** 只列出有单词的单元；userType 按试用单元（freecount>0）、已购买或 autoNextPaused 决定是否上锁。 */
    public final void showUnits() {
        ArrayList<BookInfo.UnitInfo> units = new ArrayList<>();
        for (int i = 0; i < MainApp.currentBook.units.size(); i++) {
            BookInfo.UnitInfo unit = MainApp.currentBook.units.get(i);
            // _index is the position in units, which WordFinish's next unit counts on.
            unit._index = i;
            // Units without words are skipped after they got their _index, so indexes still count
            // the full list.
            if (unit.wordcount <= 0) continue;
            // Name and title are joined with a space unless they are equal, e.g. "Unit 1" and
            // "Hello" give "Unit 1 Hello".
            unit.fullName = unit.unittitle.equals(unit.unitname) ? unit.unitname : unit.unitname + " " + unit.unittitle;
            // 102 when autoNextPaused, 101 for a purchased book, otherwise 1 for a unit with
            // freecount above 0 and 0 (locked) for the rest.
            unit.userType = MainApp.autoNextPaused ? 102 : MainApp.currentBook.purchased ? 101 : unit.freecount <= 0 ? 0 : 1;
            units.add(unit);
        }
        // If no unit has words a toast says so and the grid stays empty.
        if (units.isEmpty()) {
            Toast.makeText(getContext(), "没有单元信息。", Toast.LENGTH_LONG).show();
            return;
        }
        // Here visibleUnits is the filtered list, so its positions can differ from each unit's
        // _index.
        MainApp.currentBook.visibleUnits = units;
        gridView.setAdapter(new UnitAdapter(units));
        gridView.setOnItemClickListener((parent, v, position, id) -> {
            // The filtered list is read by position, which matches the adapter's order.
            BookInfo.UnitInfo unit = units.get(position);
            if (unit.userType <= 0) {
                new BeforeMainDialog(activity).showDialog();
                return;
            }
            activity.prepareNavigation();
            MainApp.currentBook.currentUnit = unit;
            // unitIndex gets the unit's position in the full list, not its position in the grid.
            MainApp.currentBook.unitIndex = unit._index;
            activity.navController.navigate(R.id.id_wordlist, null, null);
        });
    }

    public class UnitAdapter extends ArrayAdapter<BookInfo.UnitInfo> {
        public UnitAdapter(ArrayList<BookInfo.UnitInfo> units) {
            super(activity, R.layout.item_textbookunit, units);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) view = LayoutInflater.from(getContext()).inflate(R.layout.item_textbookunit, parent, false);
            BookInfo.UnitInfo unit = getItem(position);
            ImageView face = view.findViewById(R.id.ivUnitface);
            // Local cache path of this unit's image.
            String path = unitDir + unit.photo;
            File file = new File(path);
            // The tag marks which image this reused card now wants; the load callback compares it
            // so a late bitmap for an earlier unit is not drawn on the card.
            face.setTag(path);
            // A non-empty cached file is decoded directly; otherwise the image is fetched from
            // photourl and saved to path.
            if (file.isFile() && file.length() > 0) face.setImageBitmap(BitmapFactory.decodeFile(path));
            else new ImageLoadTask((Bitmap bitmap) -> { if (path.equals(face.getTag())) face.setImageBitmap(bitmap); }, true).executeOnExecutor(RequestTask.executor, unit.photourl, path);
            // The lock shows for userType 0 or less.
            view.findViewById(R.id.ivLock).setVisibility(unit.userType <= 0 ? View.VISIBLE : View.GONE);
            // The free badge shows only for values 1 to 99, so not for 101 or 102, and INVISIBLE
            // keeps its space in the layout.
            view.findViewById(R.id.tvFree).setVisibility(unit.userType > 0 && unit.userType < 100 ? View.VISIBLE : View.INVISIBLE);
            ((TextView) view.findViewById(R.id.tvTitle)).setText(unit.unitname);
            ((TextView) view.findViewById(R.id.tven)).setText(unit.unittitle);
            ((TextView) view.findViewById(R.id.tvcn)).setText(unit.namecn);
            return view;
        }
    }
}
