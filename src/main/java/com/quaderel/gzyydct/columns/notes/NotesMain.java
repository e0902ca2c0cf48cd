/*
 * Shows one study note of the current unit: the note at the unit's StudyingIndex, with its title
 * as plain text and its body rendered from HTML.
 */
package com.quaderel.gzyydct.columns.notes;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.userdata.BookInfo;

import java.util.HashMap;

import app.ui.dialog.base.BaseFragment;

/** One note of the current unit: m_noteslist[StudyingIndex], its "NoteTitle" and "NoteData". */
public class NotesMain extends BaseFragment {
    /**
     * Read once when the fragment is constructed, so the page keeps the unit that was current
     * then, even if currentBook.currentUnit changes later.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tag = "NotesMain";
        return inflater.inflate(R.layout.fragment_notesmain, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles("学霸笔记", unitInfo.unitname);
        // StudyingIndex must be a valid index into m_noteslist. The body is HTML, so Html.fromHtml
        // renders its tags instead of showing them as text.
        HashMap<String, Object> note = unitInfo.m_noteslist.get(unitInfo.StudyingIndex);
        ((TextView) rootView.findViewById(R.id.tvTitle)).setText((String) note.get("NoteTitle"));
        ((TextView) rootView.findViewById(R.id.tvnotes)).setText(Html.fromHtml((String) note.get("NoteData")));
    }
}
