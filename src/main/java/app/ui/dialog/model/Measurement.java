package app.ui.dialog.model;

/**
 * Plain data holder with no logic; unset fields keep the Java defaults of 0, false or null.
 */
public class Measurement {
    public double value;
    public String tag;
    public int index;
    public double scale;
    public boolean enabled;
    public String name;
    public String unit;
}
