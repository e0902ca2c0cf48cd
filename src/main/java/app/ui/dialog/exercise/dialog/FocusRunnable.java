/*
 * A deferred task for the reading screen's list view: it takes focus and selects the stored row,
 * scrolling that row into view.
 */
package app.ui.dialog.exercise.dialog;

public class FocusRunnable implements Runnable {
    public final MainHolder runner;
    public final int position;

    public FocusRunnable(MainHolder r1, int position) {
        this.runner = r1;
        this.position = position;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.runner.main.listView.requestFocusFromTouch();
        this.runner.main.listView.setSelection(this.position);
    }
}
