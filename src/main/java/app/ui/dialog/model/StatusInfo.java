/*
 * A holder of public fields with no initializers, so strings start null and ints at zero.
 */
package app.ui.dialog.model;

public class StatusInfo {
    public String title;
    public String message;
    public int code;
    public int type;
    public String detail;
    public int state;
    public int count;
    public String url;
}
