package app.ui.dialog.model;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 全局状态容器，存放应用运行时的静态变量
 */
public class GlobalState {

    /**
     * Every field is static, so all screens share and can overwrite a single copy.
     */
    public static int loadState = 0;
    public static int screenWidth = -1;
    public static String bookTitle = "";
    public static String searchText = "";
    public static String currentGrade = "0";
    public static String selectedSubject = "";
    public static int selectedSemester = -1;
    public static int selectedIndex = 0;
    public static int pendingRequest = -1;
    public static int retryCount = 0;
    public static String selectedBookId = "0";
    public static int errorCount = 0;
    public static String searchKeyword = "";
    public static int lastErrorCode = -100;
    public static String errorMessage = "";
    public static String lastMessage = "";
    public static int userLevel = 0;
    public static String query = "";
    public static int sortMode = 0;
    public static int totalCount = 0;
    public static int pageIndex = 0;
    public static int fontSize = 0;
    public static int lastPosition = -1;
    /**
     * The lists below start null and must be assigned before use. Code that reads them must check
     * for null or assign them first.
     */
    public static ArrayList<HashMap<String, Object>> rowList;
    public static ArrayList<BookDetail> bookList;
    public static ArrayList<BookDetail> favoriteList;
    /** The phonetic screens' entries: index 0 the sound taught, then its example words. */
    public static ArrayList<BookDetail> bookDetails;
    public static ArrayList<GradeInfo> gradeList;
    public static ArrayList<UnitInfo> unitList;
    public static String selectedUnitId = "0";
    public static ArrayList<LessonInfo> lessonList;
    public static int selectedTab = -1;
    public static ArrayList<Draft> drafts;
    public static int itemCount = 0;
    public static String currentText;
    /** The page mode (games: the unit index, -100 = continuous run). */
    public static int mode = 0;
    /** The current item (games: the level index). */
    public static int currentIndex = 0;
    /** Games: the game unit id sent as "unitid". */
    public static String lastUnitId = "0";
    /** The units and levels chosen for 爱背单词 (sent with funcid 115). */
    public static String unitsValue = "", levelsValue = "";
    /** Games: correct matches of the run (totalCount = attempts). */
    public static int correctTotal = 0;
    /** The unit chosen on a column's unit page (listening: its level). */
    public static int unitId = 0;
    public static String unitName = "";
    /** Rhyme: the chosen item's name, the page subtitle. */
    public static String videoName = "";
    /** Listening: -400 when opened from the exercise book. */
    public static int entryCode = 0;
    /** Phonics (pindu): the chosen subject title and book id. */
    public static String subject = "";
    public static int bookId = 0;
    /** Letters: the letter group's title and key (set by the group list). */
    public static String title = "";
    public static String bookKey = "";
    /** Sample rate of the recordings sent for scoring (the recorder records 16 kHz). */
    public static String sampleRate = "16000";
}
