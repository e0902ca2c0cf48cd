/*
 * Lists a picture book's words and leads into their study page and the word game. onViewCreated
 * wires the list and the game button, then sends request 162 with the book id under "hbid".
 * onResponse turns each returned row into a GradeInfo, stores the whole list in
 * GlobalState.gradeList and shows one label per word. A tapped row hands its position over through
 * GlobalState.currentIndex. The game button does nothing until a response has filled gradeList
 * with at least one word.
 */
package com.quaderel.gzyydct.columns.huiben;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.quaderel.gzyydct.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

import app.common.util.ui.ScreenUtils;
import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.base.RequestTask;
import app.ui.dialog.model.GlobalState;
import app.ui.dialog.model.GradeInfo;

/**
 * The words of the picture book GlobalState.bookId (funcid 162), kept in GlobalState.gradeList:
 * a word opens its study page (hbWordMain) at GlobalState.currentIndex; "单词游戏" opens hbGameLink.
 */
public class hbWordlist extends BaseFragment {
    public ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tag = "HBWordlist";
        return inflater.inflate(R.layout.fragment_hbwordlist, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles(GlobalState.bookTitle, "绘本单词");
        listView = rootView.findViewById(R.id.lvSectionlist);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                activity.playClickSound();
                activity.prepareNavigation();
                // The words and the labels are added in the same loop, so a list position is also
                // the word's index in GlobalState.gradeList.
                GlobalState.currentIndex = position;
                activity.navController.navigate(R.id.id_huibenwordmain, null, null);
            }
        });
        rootView.findViewById(R.id.btGame).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores a tap that comes before any response, or after a response with no words.
                if (GlobalState.gradeList == null || GlobalState.gradeList.isEmpty()) return;
                activity.playClickSound();
                activity.prepareNavigation();
                activity.navController.navigate(R.id.id_hbgamelink, null, null);
            }
        });
        RequestTask task = new RequestTask(activity);
        HashMap params = ScreenUtils.paramsOf("funcid", String.valueOf(162));
        ScreenUtils.putIdAndAttach(GlobalState.bookId, params, "hbid", task, params);
        task.url = "https://books.example/v3/huiben/bookwords";
        task.executeOnExecutor(RequestTask.executor);
    }

    @Override
    public void onResponse(int funcId, String result, JSONArray data, String message, byte[] bytes) {
        // Any other func id, or a null data, is ignored, which leaves the list and gradeList as
        // they were.
        if (funcId != 162 || data == null) return;
        // Rows: [0] word, [1] phonetic, [2] meanings ("|" between them), [3] audio name, [4] audio URL.
        ArrayList<GradeInfo> words = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            JSONArray row = data.optJSONArray(i);
            GradeInfo word = new GradeInfo();
            word.remark = row.optString(0, "");
            word.gradeName = row.optString(1, "");
            word.gradeCode = row.optString(2, "");
            word.semester = row.optString(3, "");
            word.shortName = row.optString(4, "");
            words.add(word);
            // A label joins word, phonetic and meanings with two spaces and shows each "|" as "；".
            // For example, the row ["cat", "/kæt/", "猫|小猫"] gives "cat  /kæt/  猫；小猫".
            labels.add(word.remark + "  " + word.gradeName + "  " + word.gradeCode.replace("|", "；"));
        }
        // gradeList is replaced even when the reply has no words, and an empty list keeps the game
        // button inactive.
        GlobalState.gradeList = words;
        if (words.isEmpty()) Toast.makeText(activity, "内容整理中...", Toast.LENGTH_SHORT).show();
        listView.setAdapter(new ArrayAdapter<>(activity, R.layout.item_simplesection, R.id.tvSectionName, labels));
    }
}
