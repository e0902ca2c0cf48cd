package app.ui.dialog.model;

/**
 * One row of a column's unit list; width carries the free flag (0 or less = locked).
 */
public class UnitItem {
    public int level;
    public String detail;
    public String message;
    public String code;
    public String source;
    public int width;
    public int flags;
    public int height;
}
