package com.quaderel.gzyydct.userdata;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import app.ui.dialog.model.BookDetail;
import app.ui.dialog.model.LessonRecord;
import app.ui.dialog.model.Measurement;
import app.ui.dialog.model.Profile;
import app.ui.dialog.model.ServerConfig;

/**
 * The current book (MainApp.currentBook): filled from the book-info reply, then its units and
 * the unit the user is working on.
 */
public class BookInfo {
    /** 0 = no book chosen; 137 is a fixed book whose selection is refused. */
    public int bookId;
    public int code;
    public String bookName = "";
    public String subtitle = "";
    /** Purchase flag: true once the server says this book is bought. */
    public boolean purchased;
    public String cover = "";
    public int version, type, price, pageCount, chapterCount, wordCount, textCount;
    public UnitInfo currentUnit;
    public int unitIndex;
    public ArrayList<UnitInfo> units = new ArrayList<>();
    public ArrayList<UnitInfo> visibleUnits;
    /** Number of decoy letters in the spelling pads. */
    public int extraLetters = 4;
    public boolean needRefresh;
    public boolean wordListStale;
    public boolean videoListChanged;
    /** The last dictionary result. */
    public com.quaderel.gzyydct.columns.Dictionary.WordResult currentWord;
    public int mode;
    public int gameType;
    public boolean paramsLoaded;
    public int level1Limit = 60, level2Limit = 95, level3Limit = 120, level4Limit = 95, level5Limit = 70, level6Limit = 98;
    public int starCount;
    public int state;

    /** One unit of the book; the server's field names are kept, as Gson reads them. */
    public static class UnitInfo {
        /** -100 word book, -200 favourites, -300 find video, -400 exercise book. */
        public int _id;
        public String unitname, unittitle, namecn, photo, photourl;
        public int is_video, is_lesson, is_exercise, wordcount, videocount, freecount, unittype;
        public String fullName;
        /** <=0 locked, 1-99 free, 101 purchased, 102 review mode. */
        public int userType;
        public int _index;
        public int StudyingIndex, StudyingPage;
        public int donecount, readscore, writescore, usescore;
        public int wordwrongcount, exerlastscore;
        /** 爱背单词: how many of the unit's words stand at level 1, 3 and 5. */
        public int level1word, level2word, level3word;
        /** The unit's word right rate as shown, e.g. "75.0%". */
        public String wordrightrate = "";
        public String exerrightrate;
        public int m_Exerstate;
        public Date m_ExerStarttime;
        public int m_exerCount, m_questionCount;
        public boolean dataupdated;
        public ArrayList<BookDetail> m_wordlist;
        public ArrayList<LessonRecord> m_exerlist;
        public ArrayList<ServerConfig> m_dtwordlist;
        public ArrayList<Measurement> m_dttextlist;
        public ArrayList<HashMap<String, Object>> m_classlist, m_songlist, m_noteslist, m_videolist;
        public ArrayList<Profile> m_patternlist;
        public int m_wordtype;
        /** The section chosen for the talking book (DianduMain). */
        public SectionData m_cursection;
    }
}
