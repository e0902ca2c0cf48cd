/*
 * Robolectric tests for MainActivity's shell: choosing a book from the drawer, from the title bar
 * or from the start-up prompt; the toolbar item, whose title changes with the state; and the
 * back-key exit dialog. chooseSecondBook picks a grade and a book on SelectBook, which finishes
 * the activity. AppRun.follow then steps through Advert to the new MainActivity, whose title shows
 * the chosen book. MainApp.currentBook is shared state that the tests read and, in one case, set.
 */
package com.quaderel.gzyydct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.quaderel.gzyydct.application.MainApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The shell's jobs: book selection, the toolbar item, the start-up prompt and leaving the app. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    private static String title(MainActivity main) {
        return ((TextView) main.findViewById(R.id.tvBarTitle)).getText().toString();
    }

    private static void choose(ListView list, int position) {
        // Waits until the adapter holds more than position rows, then passes a row built by the
        // adapter, with position as the id.
        AppRun.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > position);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Picks grade 0, book 1 (英语 三年级下册) on the open SelectBook page and follows the restart. */
    private static MainActivity chooseSecondBook(MainActivity main) {
        AppRun.waitFor(() -> "SelectBook".equals(main.permissionRequest.tag));
        choose(main.findViewById(R.id.lvGrade), 0);
        choose(main.findViewById(R.id.lvBook), 1);
        // Choosing a book finishes the current activity, and the restart passes through Advert
        // before reaching a new MainActivity.
        assertTrue(main.isFinishing());
        Advert advert = AppRun.follow(main, Advert.class);
        return AppRun.follow(advert, MainActivity.class);
    }

    @Test
    public void choosingABookFromTheDrawerChangesTheTitle() throws Exception {
        MainActivity main = AppRun.start(101);
        main.navigationView.getMenu().performIdentifierAction(R.id.menu_selectbook, 0);
        MainActivity reloaded = chooseSecondBook(main);
        assertEquals("英语 三年级下册", title(reloaded));
        // The second book of grade 0 has id 102.
        assertEquals(102, MainApp.currentBook.bookId);
    }

    @Test
    public void choosingABookFromTheTitleBarChangesTheTitle() throws Exception {
        MainActivity main = AppRun.start(101);
        main.findViewById(R.id.llTitleBar).performClick();
        assertEquals("英语 三年级下册", title(chooseSecondBook(main)));
    }

    @Test
    public void aBookThatIsNotBoughtShowsThePurchasePromptAtStart() throws Exception {
        AppRun.start(101);
        // Book 101 is not bought, so starting on it shows the prompt with a 购买 button. btClose
        // dismisses the prompt.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("购买", ((Button) dialog.findViewById(R.id.btSelect)).getText().toString());
        dialog.findViewById(R.id.btClose).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void withNoBookChosenThePromptLeadsToBookSelection() throws Exception {
        // Book 0 means no book has been chosen. The prompt then asks for a grade and a book, and
        // its btSelect opens SelectBook.
        MainActivity main = AppRun.start(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("请选择年级和课本", ((TextView) dialog.findViewById(R.id.tvTitle)).getText().toString());
        dialog.findViewById(R.id.btSelect).performClick();
        assertEquals("英语 三年级下册", title(chooseSecondBook(main)));
    }

    @Test
    public void theToolbarItemRoutesByItsTitle() throws Exception {
        MainActivity main = AppRun.start(101);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        Menu menu = toolbar.getMenu();
        assertEquals("购买", menu.findItem(R.id.action_menu_back).getTitle().toString());
        Dialog prompt = ShadowDialog.getLatestDialog();
        // The start-up prompt is dismissed and kept, so the dialog opened by the toolbar item can
        // be told apart from it.
        prompt.dismiss();
        menu.performIdentifierAction(R.id.action_menu_back, 0);
        assertTrue(ShadowDialog.getLatestDialog() != prompt && ShadowDialog.getLatestDialog().isShowing());

        MainApp.currentBook.purchased = true; // a bought book, set by the test alone
        main.navController.navigate(R.id.id_selectBook);
        AppRun.idle();
        // For a bought book on SelectBook the item reads 首页 and leads HOME. There it reads 退出, and
        // tapping it shows an AlertDialog.
        assertEquals("首页", menu.findItem(R.id.action_menu_back).getTitle().toString());
        menu.performIdentifierAction(R.id.action_menu_back, 0);
        AppRun.idle();
        assertEquals("HOME", main.permissionRequest.tag);
        assertEquals("退出", menu.findItem(R.id.action_menu_back).getTitle().toString());
        menu.performIdentifierAction(R.id.action_menu_back, 0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    private static AlertDialog pressBackThreeTimes(MainActivity main) {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // After three back presses, the latest dialog is the exit AlertDialog.
        for (int i = 0; i < 3; i++) main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        return exit;
    }

    @Test
    public void confirmingExitEndsTheAppAndCancellingKeepsIt() throws Exception {
        MainActivity main = AppRun.start(101);
        // The negative button leaves the activity running, and the positive one finishes it.
        pressBackThreeTimes(main).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppRun.idle();
        assertFalse(main.isFinishing());
        pressBackThreeTimes(main).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        assertTrue(main.isFinishing());
    }
}
