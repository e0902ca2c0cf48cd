package com.quaderel.gzyydct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.columns.word.WordMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import app.ui.dialog.base.BaseFragment;

/** The word column (单词学习) and the word book (单词本), from their home tiles. */
@RunWith(RobolectricTestRunner.class)
public class WordTest {

    private static BaseFragment page(MainActivity main, String tag) {
        AppRun.waitFor(() -> tag.equals(main.permissionRequest.tag) && main.permissionRequest.rootView != null);
        return main.permissionRequest;
    }

    private static <T extends View> T view(MainActivity main, int id) {
        return AppRun.notNull(main.permissionRequest.rootView.findViewById(id));
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) view(main, id)).getText().toString();
    }

    private static void tap(MainActivity main, int id) {
        view(main, id).performClick();
        AppRun.idle();
    }

    private static void tapItem(AdapterView<?> list, int position) {
        AppRun.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > position);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        AppRun.idle();
    }

    /** A finger lifted from the view, as the option and picture listeners read it. */
    private static void release(View v) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        AppRun.idle();
    }

    /** The last request with that funcid that the stand-in received, or null. */
    private static Map<String, String> lastReceived(String funcid) {
        Map<String, String> last = null;
        for (Map<String, String> r : AppRun.server.received()) if (funcid.equals(r.get("funcid"))) last = r;
        return last;
    }

    /** Opens 单词学习, then the unit at that position, and waits for its words and files. */
    private static MainActivity openUnit(int position) throws Exception {
        MainActivity main = AppRun.start(101);
        AppRun.openColumn(main, "单词学习");
        page(main, "WordUnit");
        tapItem(view(main, R.id.gvUnitlist), position);
        page(main, "WordList");
        AppRun.waitFor(() -> main.permissionRequest.loadingPopup == null);
        return main;
    }

    /** A study-mode button: the first tap selects the mode, the second opens the first word in it. */
    private static void chooseMode(MainActivity main, int button) {
        tap(main, button);
        tap(main, button);
    }

    @Test
    public void aUnitsWordListPlaysAWordAndOpensTheChosenMode() throws Exception {
        MainActivity main = openUnit(0);
        assertEquals("Unit 1", text(main, R.id.tvTitle));
        AdapterView<?> words = view(main, R.id.lvWords);
        assertEquals(6, words.getAdapter().getCount());
        View row = words.getAdapter().getView(0, null, words);
        assertEquals("hello", ((TextView) row.findViewById(R.id.tvWord)).getText().toString());
        row.findViewById(R.id.ivclickplay).performClick();
        assertTrue(MainApp.filesDir + "/book101/audio/word_10111_uk.mp3",
                ((com.quaderel.gzyydct.columns.word.WordList) main.permissionRequest).mediaPlayer.isPlaying());
        chooseMode(main, R.id.btFollow);
        page(main, "WordRead");
        assertEquals("读音（第1/6个）", text(main, R.id.tvTitle));
        assertEquals("110", lastReceived("110").get("funcid"));
        assertEquals("1011", lastReceived("110").get("a1"));
    }

    @Test
    public void aLockedUnitOpensThePurchasePrompt() throws Exception {
        MainActivity main = AppRun.start(101);
        Dialog startPrompt = ShadowDialog.getLatestDialog();
        AppRun.openColumn(main, "单词学习");
        page(main, "WordUnit");
        AdapterView<?> units = view(main, R.id.gvUnitlist);
        tapItem(units, 1);
        assertNotSame(startPrompt, ShadowDialog.getLatestDialog());
        assertEquals("购买", ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.btSelect)).getText().toString());
        assertEquals("WordUnit", main.permissionRequest.tag);
    }

    @Test
    public void studyingAWordShowsItsNotesAndTheWordBookTakesItAndGivesItBack() throws Exception {
        MainActivity main = openUnit(0);
        tapItem(view(main, R.id.lvWords), 0);
        page(main, "WordMain");
        assertEquals("hello", text(main, R.id.tvWorden));
        ViewGroup examples = view(main, R.id.llExample);
        assertEquals("Hello, Tom!", ((TextView) examples.getChildAt(1)).getText().toString());
        examples.getChildAt(1).performClick();
        assertTrue(((WordMain) main.permissionRequest).mediaPlayer.isPlaying());
        ((ViewGroup) view(main, R.id.llSynonym)).getChildAt(((ViewGroup) view(main, R.id.llSynonym)).getChildCount() - 1).performClick();
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
        assertEquals("近义词辨析:hello / hi", shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        tap(main, R.id.btAddword);
        AppRun.waitFor(() -> "添加单词“hello”成功。".equals(ShadowToast.getTextOfLatestToast()));

        while (!"HOME".equals(main.permissionRequest.tag)) {
            main.onSupportNavigateUp();
            AppRun.idle();
        }
        AppRun.openColumn(main, "单词本");
        page(main, "WordBook");
        tapItem(view(main, R.id.lvWords), 0);
        page(main, "WordMain");
        assertEquals("移出单词本", text(main, R.id.btAddword));
        tap(main, R.id.btAddword);
        AppRun.waitFor(() -> "移出单词“hello”成功。".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("-100", lastReceived("72").get("a3"));
    }
}
