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
    public static ArrayList<GradeInfo> gradeList;
    public static ArrayList<UnitInfo> unitList;
    public static String selectedUnitId = "0";
    public static ArrayList<LessonInfo> lessonList;
    public static int selectedTab = -1;
    public static ArrayList<Draft> drafts;
    public static int itemCount = 0;
    public static String currentText;
}
