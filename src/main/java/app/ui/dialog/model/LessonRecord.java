/*
 * Plain record of one lesson's identifiers, media paths and URLs, and play state; Serializable, so
 * it can be passed in an Intent or Bundle. parentId, chapterIndex and score start at -1 rather
 * than zero.
 */
package app.ui.dialog.model;

import java.io.Serializable;

public class LessonRecord implements Serializable {
    public int lessonId;
    public String parentId = "-1";
    public String chapterName;
    public String startTime;
    public String endTime;
    public String type;
    public String path;
    public String localPath;
    public String wavPath;
    public String url;
    public int chapterIndex = -1;
    public String videoUrl;
    public String audioUrl;
    public String pdfUrl;
    public int duration = 0;
    public int position = 0;
    public boolean finished = false;
    public int playCount = 0;
    public int score = -1;
    public String note;
    public int sortOrder = 0;
    public boolean downloaded = false;
}
