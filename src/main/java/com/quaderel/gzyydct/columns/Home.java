/*
 * Builds the home grid from the COLUMNS table and routes each tap to that column's page. Columns
 * with a nonzero third value get a made-up current unit before navigating; if the book's units are
 * not loaded yet, the tap first requests funcId 100, and onResponse stores the units and then
 * calls open. The tapped position is kept in column so that open, whether it runs at once or after
 * the reply, uses the same tile.
 */
package com.quaderel.gzyydct.columns;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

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
 * The home page: the book's title and its columns; a tap opens the column's first page.
 */
public class Home extends BaseFragment {
    /** Label, first page and, for the columns that are not units of the book, the special unit id. */
    public static final Object[][] COLUMNS = {
            {"单词学习", R.id.id_wordunit, 0},
            {"单词本", R.id.id_wordbook, -100},
            {"词典查询", R.id.id_dictionary, 0},
            {"爱背单词", R.id.id_abdcunit, 0},
            {"单词游戏", R.id.id_gamehome, 0},
            {"单词视频", R.id.id_wordvideounit, 0},
            {"同步练习", R.id.id_exerciseunit, 0},
            {"错题本", R.id.id_exerbook, -400},
            {"听写助手", R.id.id_dictationunit, 0},
            {"听力练习", R.id.id_listeningunit, 0},
            {"口语指导", R.id.id_spokenunit, 0},
            {"重点句型", R.id.id_patternunit, 0},
            {"学霸笔记", R.id.id_notesunit, 0},
            {"课文点读", R.id.id_dianduunit, 0},
            {"课本朗读", R.id.id_textbookunit, 0},
            {"干货课堂", R.id.id_classunit, 0},
            {"视频学习", R.id.id_videounit, 0},
            {"我的收藏", R.id.id_favoritelist, -200},
            {"查找视频", R.id.id_findvideo, -300},
            {"英文歌曲", R.id.id_songunit, 0},
            {"经典童谣", R.id.id_rhymehome, 0},
            {"绘本", R.id.id_huibenhome, 0},
            {"字母入门", R.id.id_letterinduction, 0},
            {"趣学字母", R.id.id_letterunit, 0},
            {"自然拼读", R.id.id_pinduhome, 0},
            {"国际音标", R.id.id_phonetichome, 0},
    };

    /** The tapped tile. */
    public int column;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        tag = "HOME";
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles(MainApp.currentBook.bookName, MainApp.currentBook.subtitle);
        String[] labels = new String[COLUMNS.length];
        // Labels are taken in table order, so a grid position indexes straight back into COLUMNS.
        for (int i = 0; i < labels.length; i++) labels[i] = (String) COLUMNS[i][0];
        GridView gvColumns = view.findViewById(R.id.gvColumns);
        gvColumns.setAdapter(new ArrayAdapter<>(activity, R.layout.item_column, labels));
        gvColumns.setOnItemClickListener((parent, v, position, id) -> {
            activity.playClickSound();
            // Stored in a field because open may run later, from onResponse, once the units
            // arrive.
            column = position;
            // A special unit's free count is the book's: its units are fetched (100) first when no page has yet.
            if ((Integer) COLUMNS[position][2] != 0 && (MainApp.currentBook.units == null || MainApp.currentBook.units.isEmpty())) new RequestTask(activity).request(String.valueOf(100));
            else open();
        });
    }

    @Override
    public void onResponse(int funcId, String tag, JSONArray data, String message, byte[] bytes) {
        // Other funcIds and a null reply are ignored, so a failed unit request opens nothing.
        if (funcId != 100 || data == null) return;
        MainApp.currentBook.units = new Gson().fromJson(data.toString(), new TypeToken<ArrayList<BookInfo.UnitInfo>>() { }.getType());
        open();
    }

    /** Opens the tapped column's first page. */
    public void open() {
        // The third value is 0 for ordinary columns, which navigate with the current unit left as
        // it was; the negative values mark the four columns that are not units of the book.
        int unitId = (Integer) COLUMNS[column][2];
        if (unitId != 0) {
            BookInfo.UnitInfo unit = new BookInfo.UnitInfo();
            unit._id = unitId;
            unit.unitname = (String) COLUMNS[column][0];
            // freecount is the sum over all the book's units, e.g. units with 3, 0 and 2 free give
            // 5. The loop needs units loaded, which the tap handler ensures before calling open
            // for these columns.
            for (BookInfo.UnitInfo u : MainApp.currentBook.units) unit.freecount += u.freecount;
            MainApp.currentBook.currentUnit = unit;
        }
        // The destination is the column's second value, a navigation id.
        activity.navController.navigate((Integer) COLUMNS[column][1], null, null);
    }
}
