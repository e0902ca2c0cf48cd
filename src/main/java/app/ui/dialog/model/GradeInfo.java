/*
 * Plain data for one grade entry: its name, code, subject, semester and sort order.
 */
package app.ui.dialog.model;

public class GradeInfo {
    public String gradeName;
    public String gradeCode;
    public String subject;
    public String subjectCode;
    public String semester;
    public String shortName;
    public String remark;
    public int sortOrder = 0;
}
