package app.ui.dialog.model;

/**
 * Plain data holder. type and count start at zero, and the strings start null.
 */
public class BookParams {
    public String id;
    public String name;
    public String path;
    public String title;
    public String author;
    public String description;
    public String subtitle;
    public int type = 0;
    public int count = 0;
}
