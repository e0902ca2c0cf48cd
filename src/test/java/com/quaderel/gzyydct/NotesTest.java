/*
 * A single Robolectric test opens the notes column for book 101 and taps unit row 0, then section
 * row 1, through SpokenTest.tapRow. It checks the page tag after each tap, and finally checks the
 * note title and text shown on NotesMain.
 */
package com.quaderel.gzyydct;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 学霸笔记: a unit's notes, and one note read. */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {
    @Test
    public void aChosenNoteShowsItsTitleAndText() throws Exception {
        MainActivity main = AppRun.start(101);
        AppRun.openColumn(main, "学霸笔记");
        SpokenTest.tapRow(main, R.id.lvUnitlist, 0);
        assertEquals("NotesList", main.permissionRequest.tag);
        // Section row 1, not row 0, holds the note whose title and text are checked below.
        SpokenTest.tapRow(main, R.id.lvSectionlist, 1);
        assertEquals("NotesMain", main.permissionRequest.tag);
        assertEquals("Saying your name", ((TextView) main.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("Say I'm ... to tell your name, and ask What's your name?",
                ((TextView) main.findViewById(R.id.tvnotes)).getText().toString());
    }
}
