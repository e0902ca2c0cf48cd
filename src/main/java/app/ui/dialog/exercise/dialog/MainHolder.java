/*
 * Wraps a DianduMain as a RoleSelectDialog.SelectCallback, so the dialog can reach the reading
 * screen.
 */
package app.ui.dialog.exercise.dialog;

import com.quaderel.gzyydct.columns.diandu.DianduMain;

public class MainHolder implements RoleSelectDialog.SelectCallback {
    public final DianduMain main;

    public MainHolder(DianduMain main2) {
        this.main = main2;
    }
}
