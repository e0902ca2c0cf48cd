package com.quaderel.gzyydct.columns.phonetic;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.Toast;

import com.quaderel.gzyydct.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.base.RequestTask;
import app.ui.dialog.model.BookDetail;
import app.ui.dialog.model.GlobalState;
import app.ui.dialog.model.TextbookInfo;

/**
 * The home of 国际音标: the phonemes (request 138). A tap hands the phoneme to PhoneticMain as
 * GlobalState.bookDetails: entry 0 the sound (symbol, tips, video, the lines of 跟我读), then up to
 * three example words with their audio.
 */
public class PhoneticHome extends BaseFragment {
    public GridView gridView;
    public ArrayList<ArrayList<BookDetail>> phonemes = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tag = "PhoneticHome";
        return inflater.inflate(R.layout.fragment_letterunit, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles("国际音标", "");
        gridView = rootView.findViewById(R.id.gvUnits);
        RequestTask task = new RequestTask(activity);
        HashMap<String, String> params = new HashMap<>();
        params.put("funcid", String.valueOf(138));
        task.setParams(params);
        task.url = "https://app.service.example/v3/bookdata/phonetic";
        task.executeOnExecutor(RequestTask.executor);
    }

    /** Rows [id, symbol, tips, video file, video URL, [[word, explanation, audio, URL, explanation audio, URL]], [[line, Chinese, audio, URL]]]. */
    @Override
    public void onResponse(int funcId, String tag, JSONArray data, String message, byte[] bytes) {
        if (funcId != 138 || data == null) return;
        phonemes.clear();
        ArrayList<String> symbols = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            JSONArray row = data.optJSONArray(i);
            ArrayList<BookDetail> details = new ArrayList<>();
            BookDetail sound = new BookDetail();
            sound.bookId = row.optString(0, "");
            sound.word = row.optString(1, "");
            sound.content = row.optString(2, "");
            sound.videoName = row.optString(3, "");
            sound.videoUrl = row.optString(4, "");
            sound.textbooks = new ArrayList<>();
            JSONArray lines = row.optJSONArray(6);
            for (int j = 0; lines != null && j < lines.length(); j++) {
                JSONArray l = lines.optJSONArray(j);
                TextbookInfo line = new TextbookInfo();
                line.version = l.optString(0, "");
                line.publisher = l.optString(1, "");
                line.url = l.optString(2, "");
                line.name = l.optString(3, "");
                sound.textbooks.add(line);
            }
            details.add(sound);
            JSONArray examples = row.optJSONArray(5);
            for (int j = 0; examples != null && j < examples.length() && j < 3; j++) {
                JSONArray e = examples.optJSONArray(j);
                BookDetail example = new BookDetail();
                example.word = e.optString(0, "");
                example.explanation = e.optString(1, "");
                example.audioName = e.optString(2, "");
                example.audioUrl = e.optString(3, "");
                example.empAudioName = e.optString(4, "");
                example.empAudioUrl = e.optString(5, "");
                details.add(example);
            }
            phonemes.add(details);
            symbols.add(sound.word);
        }
        if (symbols.isEmpty()) {
            Toast.makeText(activity, "数据整理中...", Toast.LENGTH_SHORT).show();
            return;
        }
        gridView.setAdapter(new ArrayAdapter<>(activity, R.layout.item_column, symbols));
        gridView.setOnItemClickListener((parent, v, position, id) -> {
            GlobalState.bookDetails = phonemes.get(position);
            activity.prepareNavigation();
            activity.navController.navigate(R.id.id_phoneticmain, null, null);
        });
    }
}
