/*
 * Plain data for a coded item with name, level and description.
 */
package app.ui.dialog.model;

public class ItemInfo {
    public String code;
    public String name;
    public int level = 0;
    public String description;
}
