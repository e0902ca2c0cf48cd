/*
 * Plain data for one chapter's title, link, note and progress.
 */
package app.ui.dialog.model;

public class ChapterInfo {
    public String title;
    public String url;
    public String note;
    public int progress = 0;
    public boolean finished = false;
}
