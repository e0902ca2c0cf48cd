package app.ui.dialog.model;

import org.json.JSONArray;

public class LessonInfo {
    public String id;
    public String name;
    public int status = 0;
    public int order = 0;
    public String date;
    public String content;
    public String remark;
    public JSONArray items;

    /**
     * completed starts false. progress, parentId and chapterIndex start at -1 values.
     */
    public boolean completed = false;
    public int progress = -1;
    public String parentId = "-1";
    public int chapterIndex = -1;
}
