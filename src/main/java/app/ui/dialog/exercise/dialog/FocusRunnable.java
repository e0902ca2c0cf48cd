package app.ui.dialog.exercise.dialog;

import com.quaderel.gzyydct.columns.diandu.DianduMain$PlayItemFocusRunner$1;

public class FocusRunnable implements Runnable {
    public final DianduMain$PlayItemFocusRunner$1 runner;

    public FocusRunnable(DianduMain$PlayItemFocusRunner$1 r1) {
        this.runner = r1;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.runner.this$1.this$0.listView.requestFocusFromTouch();
        this.runner.this$1.this$0.listView.setSelection(this.runner.this$1.position);
    }
}
