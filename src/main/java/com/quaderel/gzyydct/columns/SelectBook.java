/*
 * Drives a two-step choice: onViewCreated requests the grade list (funcid 53), a grade tap
 * requests that grade's books (funcid 54), and onResponse fills the matching ListView from each
 * reply. GlobalState.gradeList and books hold the rows in adapter order, so a tap position indexes
 * them directly. A book tap hands its id to chooseBook.
 */
package com.quaderel.gzyydct.columns;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quaderel.gzyydct.Advert;
import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;

import app.common.util.ui.ScreenUtils;
import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.base.RequestTask;
import app.ui.dialog.model.BookParams;
import app.ui.dialog.model.GlobalState;
import app.ui.dialog.model.GradeInfo;

/**
 * Book selection: the grades, then the books of the chosen grade. Choosing a book stores it as
 * "CurBook" and starts the app again from Advert, which loads it.
 */
public class SelectBook extends BaseFragment {
    public ListView lvGrade, lvBook;
    public final ArrayList<BookParams> books = new ArrayList<>();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        tag = "SelectBook";
        return inflater.inflate(R.layout.fragment_selectbook, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles("选择课本", "请选择年级和课本");
        lvGrade = view.findViewById(R.id.lvGrade);
        lvBook = view.findViewById(R.id.lvBook);
        lvGrade.setOnItemClickListener((parent, v, position, id) -> {
            activity.playClickSound();
            // The chosen grade code is kept globally and sent as gradecode; its reply replaces the
            // book list.
            GlobalState.currentGrade = GlobalState.gradeList.get(position).gradeCode;
            send("booklist", ScreenUtils.buildParams("funcid", "54", "gradecode", GlobalState.currentGrade));
        });
        lvBook.setOnItemClickListener((parent, v, position, id) -> {
            activity.playClickSound();
            // The id arrives as a string in the reply row and is parsed to an int here.
            chooseBook(Integer.parseInt(books.get(position).id));
        });
        send("gradelist", ScreenUtils.paramsOf("funcid", "53"));
    }

    /**
     * action becomes the last path segment of the request URL.
     */
    public void send(String action, HashMap params) {
        RequestTask task = new RequestTask(activity);
        task.setParams(params);
        task.method = 1;
        task.url = "https://api.readingapp.example/v3/bookdata/" + action;
        task.executeOnExecutor(RequestTask.executor);
    }

    public void chooseBook(int bookId) {
        GlobalState.selectedBookId = String.valueOf(bookId);
        // CurBook is written to the same preferences file that MainApp reads its settings from.
        activity.getApplicationContext().getSharedPreferences("YSGZYYDCTFiles", 0).edit().putInt("CurBook", bookId).apply();
        // Every activity MainApp tracks is finished before Advert starts.
        MainApp.instance.clearActivities();
        Intent intent = new Intent(activity.getApplicationContext(), Advert.class);
        intent.putExtra("hasadv", 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    @Override
    public void onResponse(int funcId, String tag, JSONArray data, String message, byte[] bytes) {
        // A reply with no data, or one arriving after the view is destroyed, changes nothing.
        if (data == null || destroyed) return;
        ArrayList<String> names = new ArrayList<>();
        switch (funcId) {
            case 53:
                // A fresh list replaces the old one, so grade tap positions match the adapter
                // built below.
                GlobalState.gradeList = new ArrayList<>();
                for (int i = 0; i < data.length(); i++) {
                    JSONArray row = data.optJSONArray(i);
                    GradeInfo grade = new GradeInfo();
                    // Each grade row is an array holding the code, then the name.
                    grade.gradeCode = row.optString(0);
                    grade.gradeName = row.optString(1);
                    GlobalState.gradeList.add(grade);
                    names.add(grade.gradeName);
                }
                lvGrade.setAdapter(new ArrayAdapter<>(activity, R.layout.item_column, names));
                break;
            case 54:
                // books is cleared first so positions in lvBook line up with this reply only.
                books.clear();
                for (int i = 0; i < data.length(); i++) {
                    JSONArray row = data.optJSONArray(i);
                    BookParams book = new BookParams();
                    // Book rows hold id, name and author in that order; the list shows name and
                    // author on two lines.
                    book.id = row.optString(0);
                    book.name = row.optString(1);
                    book.author = row.optString(2);
                    books.add(book);
                    names.add(book.name + "\n" + book.author);
                }
                lvBook.setAdapter(new ArrayAdapter<>(activity, R.layout.item_column, names));
                break;
        }
    }
}
