/*
 * A holder of public fields in which every string starts empty rather than null and version starts
 * at 0.
 */
package app.ui.dialog.model;

public class Draft {
    public String first = "";
    public String last = "";
    public String subject = "";
    public String body = "";
    public String recipient = "";
    public String attachment = "";
    public String signature = "";

    public int version;
}
