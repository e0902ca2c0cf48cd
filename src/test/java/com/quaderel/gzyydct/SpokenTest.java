/*
 * Checks the spoken-guidance column: a free unit leads to its lesson page with English text and
 * video, the next lesson and a locked unit are refused, the lesson menu lists two lessons, and
 * full screen hands the video path to FilmPlayOnActivity. tapRow is static and package-private, so
 * other classes in the package can call it.
 */
package com.quaderel.gzyydct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import com.quaderel.gzyydct.columns.video.FilmPlayOnActivity;
import com.quaderel.gzyydct.utilitis.CustomVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** 口语指导: units, lessons and the lesson video. */
@RunWith(RobolectricTestRunner.class)
public class SpokenTest {

    /** Waits for the page's list to fill, then taps its row. */
    static void tapRow(MainActivity main, int listId, int position) {
        // The list is looked up inside the wait and again after it, because tapping can replace
        // the page and with it the ListView found under this id.
        AppRun.waitFor(() -> {
            ListView list = main.findViewById(listId);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() > position;
        });
        ListView list = main.findViewById(listId);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        AppRun.idle();
    }

    @Test
    public void aFreeLessonPlaysItsVideoAndTheLockedNextOneIsRefused() throws Exception {
        MainActivity main = AppRun.start(101);
        AppRun.openColumn(main, "口语指导");
        tapRow(main, R.id.lvUnitlist, 0);
        assertEquals("SpokenList", main.permissionRequest.tag);
        // The lesson list uses the same lvUnitlist id, so the second tapRow picks the first
        // lesson.
        tapRow(main, R.id.lvUnitlist, 0);
        assertEquals("SpokenMain", main.permissionRequest.tag);
        assertEquals("Say hello", ((TextView) main.findViewById(R.id.tvEn)).getText().toString());
        CustomVideoView video = main.findViewById(R.id.vvSpoken);
        AppRun.waitFor(() -> video.videoPath != null);
        assertTrue(video.videoPath.endsWith("/book101/spoken/spoken_hello.mp4"));

        // btNxt on this lesson only gives a toast and leaves the page at SpokenMain.
        main.findViewById(R.id.btNxt).performClick();
        assertEquals("无法读取后一课信息，请检查您是否已购买本书。", ShadowToast.getTextOfLatestToast());
        assertEquals("SpokenMain", main.permissionRequest.tag);

        main.findViewById(R.id.ivMenu).performClick();
        Menu lessons = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        assertEquals(2, lessons.size());
        assertEquals("说再见", lessons.getItem(1).getTitle().toString());

        main.findViewById(R.id.qp_bt).performClick();
        // The full-screen player is started with the lesson's video path as its url extra.
        Intent full = shadowOf(main).getNextStartedActivity();
        assertEquals(FilmPlayOnActivity.class.getName(), full.getComponent().getClassName());
        assertEquals(video.videoPath, full.getStringExtra("url"));
    }

    @Test
    public void aLockedUnitOpensThePurchasePrompt() throws Exception {
        MainActivity main = AppRun.start(101);
        AppRun.openColumn(main, "口语指导");
        tapRow(main, R.id.lvUnitlist, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The locked unit shows a dialog while the page stays SpokenUnit.
        assertTrue(dialog.isShowing());
        assertEquals("SpokenUnit", main.permissionRequest.tag);
    }
}
