package app.ui.dialog.model;

/**
 * Plain data holder. The numeric fields start at zero, and the strings start null.
 */
public class UnitInfo {
    public String code;
    public String title;
    public String summary;
    public int index = 0;
    public int count = 0;
    public int level = 0;
    /** Game unit row (gameUnit): rate and time as shown, unit id (<= 0 locked), game type. */
    public String rateText, timeText;
    public int unitId, gameType;
}
