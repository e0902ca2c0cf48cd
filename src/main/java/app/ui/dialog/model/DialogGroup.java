/*
 * Data for one expandable group of selectable options, with title, key, summary and a linked
 * hbMain.HuibenTextbook.
 */
package app.ui.dialog.model;

import com.quaderel.gzyydct.columns.huiben.hbMain;

import java.util.ArrayList;

public class DialogGroup {
    public String title;
    public String key;
    public String summary;
    public hbMain.HuibenTextbook textbook;
    public boolean expanded = false;
    public ArrayList<Option> options;
    /**
     * One entry in the group's options list; all its flags start false and position at 0.
     */
    public static class Option {
        public String code;
        public String name;
        public String value;
        public String label;
        public String hint;
        public int position = 0;
        public boolean enabled = false;
        public boolean visible = false;
        public boolean selected = false;
        public boolean checked = false;
    }
}
