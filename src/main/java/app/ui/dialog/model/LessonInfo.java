package app.ui.dialog.model;

import org.json.JSONArray;

public class LessonInfo {
    public int id;
    public String name;
    public int status = 0;
    public int order = 0;
    public String date;
    public String content;
    public String remark;
    public JSONArray items;
    /** Listening: [3]/[4] of the item row (start and end seconds of its audio), the header text,
     * the original text, the number of sub-questions and the item type. */
    public String cover, audio, text, answer;
    public int blankTotal, type;
    /** Listening: the user's answers (";"-separated), the graded score (0-1000), and whether the
     * result was sent. status is the user's result (0-5, -1 unanswered). */
    public String answers;
    public int score;
    public boolean reported;

    /**
     * completed starts false. progress, parentId and chapterIndex start at -1 values.
     */
    public boolean completed = false;
    public int progress = -1;
    public String parentId = "-1";
    public int chapterIndex = -1;
}
