/*
 * Closes an exercise unit's loading popup, if one is set, as a Runnable that can be posted.
 */
package app.ui.selector.role.callback;

import android.widget.PopupWindow;

import com.quaderel.gzyydct.columns.exercise.exerUnit;

public class DismissUnitPopupTask implements Runnable {
    public final exerUnit unit;

    public DismissUnitPopupTask(exerUnit unit) {
        this.unit = unit;
    }

    @Override
    public void run() {
        PopupWindow window = unit.loadingPopup;
        if (window != null) {
            window.dismiss();
            // Clearing the field makes a repeated run a no-op.
            unit.loadingPopup = null;
        }
    }
}
