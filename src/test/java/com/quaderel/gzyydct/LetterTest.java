package com.quaderel.gzyydct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/** 字母入门, 趣学字母, 自然拼读 and 国际音标, each driven from its home tile. */
@RunWith(RobolectricTestRunner.class)
public class LetterTest {

    /** Waits for the page with that name. */
    static void waitForPage(MainActivity main, String page) {
        AppRun.waitFor(() -> main.permissionRequest != null && page.equals(main.permissionRequest.tag));
    }

    /** Waits until the list has that many items, then taps the one at position. */
    static void tap(MainActivity main, int listId, int count, int position) {
        AppRun.waitFor(() -> {
            AdapterView<?> list = main.permissionRequest.rootView.findViewById(listId);
            return list.getAdapter() != null && list.getAdapter().getCount() >= count;
        });
        AdapterView<?> list = main.permissionRequest.rootView.findViewById(listId);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        AppRun.idle();
    }

    static String text(MainActivity main, int id) {
        return ((TextView) main.permissionRequest.rootView.findViewById(id)).getText().toString();
    }

    static boolean sent(String funcid, String key, String value) {
        for (Map<String, String> p : AppRun.server.received())
            if (funcid.equals(p.get("funcid")) && value.equals(p.get(key))) return true;
        return false;
    }

    @Test
    public void letterIntroductionsPlayTheFirstThreeAndLockTheRest() throws Exception {
        MainActivity main = AppRun.start(101);
        AppRun.openColumn(main, "字母入门");
        waitForPage(main, "LetterInduction");
        tap(main, R.id.gridView, 4, 2);
        assertEquals("Cc", text(main, R.id.tt_tv));
        tap(main, R.id.gridView, 4, 3);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Cc", text(main, R.id.tt_tv));
    }

    @Test
    public void aLetterGroupsWordOpensWithItsPicture() throws Exception {
        MainActivity main = AppRun.start(101);
        AppRun.openColumn(main, "趣学字母");
        waitForPage(main, "LetterUnit");
        tap(main, R.id.gvUnits, 26, 0);
        waitForPage(main, "LetterWords");
        assertEquals("Aa", text(main, R.id.tvTitle));
        AppRun.waitFor(() -> main.permissionRequest.loadingPopup == null);
        tap(main, R.id.gvWords, 3, 1);
        waitForPage(main, "LetterMain");
        assertTrue(sent("110", "a1", "A"));
        assertEquals("apple", text(main, R.id.tvWorden));
    }

    @Test
    public void aPhonicsSubjectPlaysItsVideosAndLocksTheFourth() throws Exception {
        MainActivity main = AppRun.start(101);
        AppRun.openColumn(main, "自然拼读");
        waitForPage(main, "PDHome");
        tap(main, R.id.gvUnits, 2, 1);
        waitForPage(main, "PDMain");
        tap(main, R.id.gridView, 4, 1);
        assertEquals("ch", text(main, R.id.tt_tv));
        assertTrue(sent("136", "a1", "135782"));
        tap(main, R.id.gridView, 4, 3);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
