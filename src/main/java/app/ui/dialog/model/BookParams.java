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
    /** Talking-book dialogue line (DianduMain reply 113): number, text, Chinese, audio file, start/end seconds as sent, score (> 0 = scored), role, avatar. */
    public int itemNo = 0;
    public String text = "";
    public String cnText = "";
    public String audioName = "";
    public String startTime = "";
    public String endTime = "";
    public int score = 0;
    public String roleName = "";
    public String photo = "";
}
