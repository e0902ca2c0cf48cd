package com.quaderel.gzyydct.columns.pattern;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.columns.notes.NotesUnit;

/** The book's units for 重点句型; an open unit leads to its patterns. */
public class PatternUnit extends NotesUnit {
    public PatternUnit() {
        page = "PatternUnit";
        column = "重点句型";
        next = R.id.id_patternlist;
    }
}
