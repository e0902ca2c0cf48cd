/*
 * A holder of public fields with no initializers, so strings start null, numbers at zero and
 * enabled false.
 */
package app.ui.dialog.model;

public class Measurement {
    public double weight;
    public String label;
    public int count;
    public double scale;
    public boolean enabled;
    public String title;
    public String note;
}
