package com.quaderel.gzyydct.columns.pindu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.Toast;

import com.quaderel.gzyydct.R;

import org.json.JSONArray;

import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.base.RequestTask;
import app.ui.dialog.model.GlobalState;

/**
 * The home of 自然拼读: the phonics subjects (letter combinations by kind), which the server lists as
 * the chapters of the phonics set (request 136, like LetterInduction's letter videos). A tap sets
 * the subject's title and id and opens its videos (PDMain).
 */
public class PDHome extends BaseFragment {
    /** The id of the phonics set whose chapters are the subjects. */
    public static final String PHONICS_ID = "13578";

    public GridView gridView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tag = "PDHome";
        return inflater.inflate(R.layout.fragment_letterunit, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles("自然拼读", "");
        gridView = rootView.findViewById(R.id.gvUnits);
        new RequestTask(activity).request(String.valueOf(136), PHONICS_ID);
    }

    @Override
    public void onResponse(int type, String tag, JSONArray data, String message, byte[] bytes) {
        if (type != 136 || data == null) return;
        final int[] ids = new int[data.length()];
        final String[] names = new String[data.length()];
        for (int i = 0; i < data.length(); i++) {
            JSONArray row = data.optJSONArray(i);
            ids[i] = row.optInt(0, 0);
            names[i] = row.optString(1, "");
        }
        if (names.length == 0) {
            Toast.makeText(activity, "数据整理中...", Toast.LENGTH_SHORT).show();
            return;
        }
        gridView.setAdapter(new ArrayAdapter<>(activity, R.layout.item_column, names));
        gridView.setOnItemClickListener((parent, v, position, id) -> {
            GlobalState.subject = names[position];
            GlobalState.bookId = ids[position];
            activity.prepareNavigation();
            activity.navController.navigate(R.id.id_pdmain, null, null);
        });
    }
}
