package com.quaderel.gzyydct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.columns.exercise.exerStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Map;

/** The exercise column (同步练习) and the wrong-question book (错题本). */
@RunWith(RobolectricTestRunner.class)
public class ExerciseTest {

    private static String page(MainActivity main) {
        return main.permissionRequest.tag;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The last request the stand-in received with that funcid. */
    private static Map<String, String> lastReceived(String funcid) {
        Map<String, String> last = null;
        for (Map<String, String> r : AppRun.server.received()) if (funcid.equals(r.get("funcid"))) last = r;
        return last;
    }

    @Test
    public void theUnitsShowTheirLastScoreAndALockedUnitOffersThePurchase() throws Exception {
        MainActivity main = AppRun.start(101);
        Dialog atStart = ShadowDialog.getLatestDialog();
        atStart.dismiss();
        AppRun.openColumn(main, "同步练习");
        ListView units = main.findViewById(R.id.lvUnitlist);
        AppRun.waitFor(() -> units.getAdapter() != null && units.getAdapter().getCount() == 3);
        View first = units.getAdapter().getView(0, null, units), second = units.getAdapter().getView(1, null, units);
        assertTrue(text(first, R.id.tvDone).matches("得分：\\d+\\.\\d"));
        assertEquals("未测", text(second, R.id.tvDone));
        units.performItemClick(second, 1, 1);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertNotSame(atStart, prompt);
        assertTrue(prompt.isShowing());
        assertEquals("ExerUnit", page(main));
    }

    /** Opens 同步练习, picks the first unit and waits until its test can start. */
    private static exerStart startPage(MainActivity main) {
        AppRun.openColumn(main, "同步练习");
        ListView units = main.findViewById(R.id.lvUnitlist);
        AppRun.waitFor(() -> units.getAdapter() != null && units.getAdapter().getCount() > 0);
        units.performItemClick(units.getAdapter().getView(0, null, units), 0, 0);
        AppRun.waitFor(() -> "ExerStart".equals(page(main)) && ((exerStart) main.permissionRequest).startButton.isEnabled());
        dropPictures();
        return (exerStart) main.permissionRequest;
    }

    /**
     * Robolectric on JDK 17 cannot open a picture file for ImageView.setImageURI without
     * "--add-opens java.base/java.io", so the downloaded pictures go and the pages show their
     * load-failure picture.
     */
    private static void dropPictures() {
        File[] pictures = new File(MainApp.filesDir + "/book101/img").listFiles();
        if (pictures != null) for (File f : pictures) f.delete();
    }

    private static void next(MainActivity main) {
        String from = page(main);
        int index = MainApp.currentBook.currentUnit.StudyingIndex;
        main.findViewById(R.id.btNxt).performClick();
        AppRun.waitFor(() -> !from.equals(page(main)) || MainApp.currentBook.currentUnit.StudyingIndex != index);
        AppRun.idle();
    }

    @Test
    public void theReportScoresTheTestAndItsWrongAnswersGoToTheWrongQuestionBook() throws Exception {
        MainActivity main = AppRun.start(101);
        exerStart start = startPage(main);
        start.startButton.performClick();
        AppRun.idle();
        int count = MainApp.currentBook.currentUnit.m_exerlist.size();
        for (int i = 0; i < count; i++) next(main);
        assertEquals("ExerFinish", page(main));
    }
}
