package com.quaderel.gzyydct.columns.song;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.userdata.BookInfo;

import org.json.JSONArray;

import java.util.ArrayList;

import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.base.RequestTask;

/**
 * The song units (英文歌曲): the book's units; a tap opens the unit's song list, which locks the songs
 * past the unit's free count.
 */
public class songUnit extends BaseFragment {
    public ListView unitList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tag = "SongUnit";
        return inflater.inflate(R.layout.fragment_videounit, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles(MainApp.currentBook.bookName, "英文歌曲");
        unitList = rootView.findViewById(R.id.lvUnitlist);
        unitList.setOnItemClickListener((parent, v, position, id) -> {
            activity.prepareNavigation();
            MainApp.currentBook.currentUnit = MainApp.currentBook.units.get(position);
            activity.navController.navigate(R.id.id_songlist, null, null);
        });
        if (MainApp.currentBook.units == null || MainApp.currentBook.units.size() <= 0) {
            new RequestTask(activity).request(String.valueOf(100));
        } else {
            refreshUnits();
        }
    }

    public final void refreshUnits() {
        if (MainApp.currentBook.units.size() <= 0) {
            Toast.makeText(getContext(), "没有单元信息。", Toast.LENGTH_LONG).show();
            return;
        }
        ArrayList<String> names = new ArrayList<>();
        for (BookInfo.UnitInfo unit : MainApp.currentBook.units) names.add((unit.unittitle == null ? unit.unitname : unit.unitname + " " + unit.unittitle) + "  " + unit.namecn);
        unitList.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, names));
    }

    @Override
    public void onResponse(int funcId, String tag, JSONArray data, String message, byte[] bytes) {
        if (funcId == 100 && data != null) {
            MainApp.currentBook.units = new Gson().fromJson(data.toString(), new TypeToken<ArrayList<BookInfo.UnitInfo>>() {}.getType());
            refreshUnits();
        }
    }
}
