/*
 * Shows the word game menu with a link-game tile and a crossword tile under the current book's
 * title. When the current book's game parameters are not loaded yet, onViewCreated sends a request
 * with funcid 121 and leaves both tiles without click handlers. onResponse then stores six level
 * limits from the reply on MainApp.currentBook, marks them loaded and only then attaches the tile
 * listeners. When they are already loaded, the listeners are attached at once and no request is
 * sent.
 */
package com.quaderel.gzyydct.columns.games;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;

import java.util.HashMap;

import org.json.JSONArray;

import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.base.RequestTask;
import app.ui.dialog.exercise.listener.WordLinkTileClickListener;
import app.ui.dialog.exercise.listener.CrosswordTileClickListener;

public class gameHome extends BaseFragment {

    public LinearLayout linkLinkLayout;
    public LinearLayout crosswordLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tag = "GameHome";
        return inflater.inflate(R.layout.fragment_gamehome, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity.setTitles(MainApp.currentBook.bookName, "单词游戏");

        linkLinkLayout = rootView.findViewById(R.id.llLinkLink);
        crosswordLayout = rootView.findViewById(R.id.llCrossWord);

        ImageView ivLinkLink = rootView.findViewById(R.id.ivLinkLink);
        ImageView ivCrossWord = rootView.findViewById(R.id.ivCrossword);

        // The paramsLoaded flag sits on the shared current book, so after one successful reply
        // later visits to this screen skip the request.
        if (!MainApp.currentBook.paramsLoaded) {
            // The game entries become clickable once the parameters have arrived
            RequestTask task = new RequestTask(activity);

            String funcId = String.valueOf(121);
            HashMap<String, String> params = new HashMap<>();
            params.put("funcid", funcId);
            task.setParams(params);
            task.method = 1;
            task.url = "https://api.vendor.example/v3/game/gamepara";
            task.executeOnExecutor(RequestTask.executor);
        } else {
            linkLinkLayout.setOnClickListener(new WordLinkTileClickListener(this));
            crosswordLayout.setOnClickListener(new CrosswordTileClickListener(this));
        }

        ivLinkLink.setImageResource(R.drawable.pic_link);
        ivCrossWord.setImageResource(R.drawable.pic_cross);

    }

    @Override
    public void onResponse(int requestCode, String msg, JSONArray data, String name, byte[] image) {
        switch (requestCode) {
            case 121: {
                // A null or empty reply returns before the listeners are attached, so the tiles
                // stay unclickable, paramsLoaded stays false and the next visit asks again.
                if (data == null || data.length() <= 0) {
                    return;
                }

                JSONArray datum = data.optJSONArray(0);

                // Each limit falls back to its default when that position is missing or not a
                // number, e.g. a four-element row keeps 70 and 98 for levels five and six.
                MainApp.currentBook.level1Limit = datum.optInt(0, 60);
                MainApp.currentBook.level2Limit = datum.optInt(1, 95);
                MainApp.currentBook.level3Limit = datum.optInt(2, 120);
                MainApp.currentBook.level4Limit = datum.optInt(3, 95);
                MainApp.currentBook.level5Limit = datum.optInt(4, 70);
                MainApp.currentBook.level6Limit = datum.optInt(5, 98);
                MainApp.currentBook.paramsLoaded = true;

                linkLinkLayout.setOnClickListener(new WordLinkTileClickListener(this));
                crosswordLayout.setOnClickListener(new CrosswordTileClickListener(this));
                break;
            }
        }
    }
}
