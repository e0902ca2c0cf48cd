/*
 * Plain data for one textbook: name, link, publisher, version and enabled flag.
 */
package app.ui.dialog.model;

public class TextbookInfo {
    public boolean enabled = false;
    public String name;
    public String url;
    public String publisher;
    public String version;
}
