/*
 * Robolectric tests for the listening column. Each test drives a MainActivity started through
 * AppRun by clicking and touching real views, then waits for the tag of the page held in
 * main.permissionRequest to change. The helpers open a unit, start a test in exam or practice mode
 * and type an answer with the on-screen letter keys. The tests then check the texts shown, the
 * request fields the test server received for each funcid, and the moves among the ListeningStart,
 * ListeningMain and ListeningFinish pages. The package-visible helpers are reused elsewhere, for
 * example lastReceived in ShopTest.
 */
package com.quaderel.gzyydct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/** The listening column (听力练习): units, starting a test, answering, the report. */
@RunWith(RobolectricTestRunner.class)
public class ListeningTest {

    /**
     * Blocks through AppRun.waitFor until the current page carries this tag. Tests call it after a
     * navigation and before reading that page's views, so they never read the old page.
     */
    static void waitPage(MainActivity main, String tag) {
        AppRun.waitFor(() -> tag.equals(main.permissionRequest.tag));
    }

    /**
     * Casts the view to TextView, so the id must belong to a TextView or a subclass such as
     * Button.
     */
    static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    static void click(MainActivity main, int id) {
        // AppRun.idle runs whatever the click handler posted, so the views read next reflect the
        // click.
        main.findViewById(id).performClick();
        AppRun.idle();
    }

    /** Taps the button and waits for the page it opens. */
    static void go(MainActivity main, int id, String page) {
        click(main, id);
        waitPage(main, page);
    }

    /** A finger down and up on the view, as its touch listener expects. */
    static void touch(View v) {
        // Both events use time 0 and point (0,0) and differ only in action, so the listener sees a
        // complete press.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        AppRun.idle();
    }

    /** The first text view under root that shows exactly this text. */
    static TextView find(View root, String label) {
        // Searches depth-first with children in index order, so when two views match, the earlier
        // one in the tree wins. The match is on the whole text, so "Tom" does not match "My name
        // is Tom.".
        if (root instanceof TextView && label.equals(((TextView) root).getText().toString())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView t = find(((ViewGroup) root).getChildAt(i), label);
                if (t != null) return t;
            }
        }
        return null;
    }

    static Map<String, String> lastReceived(String funcid) {
        Map<String, String> last = null;
        // Walks every request the test server has received, in order, and overwrites the result on
        // each match. The result is therefore the latest request with this funcid, or null when
        // none was sent.
        for (Map<String, String> p : AppRun.server.received()) if (funcid.equals(p.get("funcid"))) last = p;
        return last;
    }

    /** Opens the column from the home tile and taps the unit at that position. */
    private static MainActivity openUnit(int position) throws Exception {
        // Book 101 is used by every listening test.
        MainActivity main = AppRun.start(101);
        AppRun.openColumn(main, "听力练习");
        ListView list = main.findViewById(R.id.lvUnitlist);
        // The unit list fills only after a reply arrives, so the click waits for at least position
        // + 1 rows; position 0 needs one row.
        AppRun.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > position);
        // The adapter builds a fresh row view to pass as the clicked view, and position also
        // serves as the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        AppRun.idle();
        return main;
    }

    /** Opens unit 1 and starts a test in the chosen mode once the start page has loaded. */
    private static MainActivity startTest(boolean exam) throws Exception {
        MainActivity main = openUnit(0);
        waitPage(main, "ListeningStart");
        // btStart stays disabled until the start page has loaded, so the mode button is pressed
        // only after that.
        AppRun.waitFor(() -> main.findViewById(R.id.btStart).isEnabled());
        main.findViewById(exam ? R.id.rbExam : R.id.rbExer).performClick();
        go(main, R.id.btStart, "ListeningMain");
        return main;
    }

    /** Types "Tom" into the selected blank of item 1 with the letter keys and confirms it. */
    private static void answerFirstItem(MainActivity main) {
        View letters = main.findViewById(R.id.llLetters);
        // Each letter is found by its exact text under llLetters. A letter with no key there would
        // give null and make touch fail.
        for (String letter : new String[] {"T", "o", "m"}) touch(find(letters, letter));
        touch(main.findViewById(R.id.btOK));
    }

    @Test
    public void aFreeUnitOpensItsTestAndALockedOneThePurchasePrompt() throws Exception {
        MainActivity main = openUnit(0);
        waitPage(main, "ListeningStart");
        AppRun.waitFor(() -> main.findViewById(R.id.btStart).isEnabled());
        // The leading spaces are part of the shown text, so the comparison needs them.
        assertEquals("        本次测验共2题。", text(main, R.id.tvExerCount));
        // Opening the unit sent funcid 142 for unit 1011.
        assertEquals("1011", lastReceived("142").get("unitid"));
        // The latest dialog is kept so that a newly shown one can be told apart by identity.
        Dialog before = ShadowDialog.getLatestDialog();
        main.onSupportNavigateUp();
        waitPage(main, "ListeningUnit");
        ListView list = main.findViewById(R.id.lvUnitlist);
        AppRun.waitFor(() -> list.getAdapter() != null);
        // Row 1 is a locked unit. Tapping it shows a new dialog, and the page stays ListeningUnit.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertNotSame(before, prompt);
        assertTrue(prompt.isShowing());
        assertEquals("ListeningUnit", main.permissionRequest.tag);
    }

    @Test
    public void anExamHidesPlaybackAndItsResultsCanBeCheckedAndRetried() throws Exception {
        // The request count is taken before starting, so sentSince looks only at requests sent
        // afterwards.
        int before = AppRun.server.received().size();
        MainActivity main = startTest(true);
        assertEquals("考试模式", text(main, R.id.btShowModal));
        assertEquals(View.GONE, main.findViewById(R.id.ibtPalyAudio).getVisibility());
        // sent beside the move to the test
        AppRun.waitFor(() -> DictionaryTest.sentSince(before, "funcid", "143", "unitid", "1011", "item1", "2"));
        // With nothing answered, two presses of btNextSection pass both items and reach the
        // report.
        go(main, R.id.btNextSection, "ListeningMain");
        go(main, R.id.btNextSection, "ListeningFinish");
        // btPre on the report returns to the start page, where btCheck and btTryagain are each
        // waited for until enabled.
        go(main, R.id.btPre, "ListeningStart");
        AppRun.waitFor(() -> main.findViewById(R.id.btCheck).isEnabled());
        go(main, R.id.btCheck, "ListeningFinish");
        // With no answers the score is 0.0.
        assertEquals("0.0", text(main, R.id.tvScore));
        go(main, R.id.btPre, "ListeningStart");
        AppRun.waitFor(() -> main.findViewById(R.id.btTryagain).isEnabled());
        go(main, R.id.btTryagain, "ListeningMain");
        // The retry starts again at item 1 of 2.
        assertEquals("1/2", text(main, R.id.tvExerCount));
    }

    @Test
    @Config(qualifiers = "de")
    public void theReportShowsItsScoreWhereTheDecimalSeparatorIsAComma() throws Exception {
        MainActivity main = startTest(true);
        go(main, R.id.btNextSection, "ListeningMain");
        go(main, R.id.btNextSection, "ListeningFinish");
        // Under the German locale the score still reads 0.0 with a point, not a comma.
        assertEquals("0.0", text(main, R.id.tvScore));
    }

    @Test
    public void lettersTypedIntoABlankStayWhenTheTranscriptIsShown() throws Exception {
        MainActivity main = startTest(false);
        // The letters are typed without pressing btOK; the test checks that showing the transcript
        // does not clear them.
        for (String letter : new String[] {"T", "o", "m"}) touch(find(main.findViewById(R.id.llLetters), letter));
        click(main, R.id.tvOriginText);
        assertTrue(find(main.findViewById(R.id.llQuestions), "Tom") != null);
    }

    @Test
    public void practiceShowsTheTranscriptAndTheLetterKeysFillTheBlank() throws Exception {
        MainActivity main = startTest(false);
        assertEquals("练习模式", text(main, R.id.btShowModal));
        answerFirstItem(main);
        // Confirming sends funcid 144. The test waits for the latest such request whose a6 is
        // "Tom;", then checks that its a4 is "5".
        AppRun.waitFor(() -> lastReceived("144") != null && "Tom;".equals(lastReceived("144").get("a6")));
        assertEquals("5", lastReceived("144").get("a4"));
        click(main, R.id.tvOriginText);
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvShowText).getVisibility());
        assertTrue(text(main, R.id.tvShowText).contains("My name is Tom."));
    }

    @Test
    public void theReportScoresEachItemAndLeadsBackToOneOrARetry() throws Exception {
        MainActivity main = startTest(false);
        answerFirstItem(main);
        go(main, R.id.btNextSection, "ListeningMain");
        View questions = main.findViewById(R.id.llQuestions);
        // Item 2 is answered by touching the option view whose whole text is "B. blue".
        touch(find(questions, "B. blue"));
        go(main, R.id.btNextSection, "ListeningFinish");
        // Both answers are right, so the score and the right rate are both 100.0.
        assertEquals("100.0", text(main, R.id.tvScore));
        assertEquals("100.0%", text(main, R.id.tvRightrate));
        // Clicking the third child of the first row in llResult opens ListeningMain at 2/2 in
        // 检查模式.
        ViewGroup row = (ViewGroup) ((ViewGroup) main.findViewById(R.id.llResult)).getChildAt(0);
        row.getChildAt(2).performClick();
        waitPage(main, "ListeningMain");
        assertEquals("2/2", text(main, R.id.tvExerCount));
        assertEquals("检查模式", text(main, R.id.btShowModal));
        // btTips leads back to the report, and btNxt from there starts over at item 1 in 练习模式.
        go(main, R.id.btTips, "ListeningFinish");
        go(main, R.id.btNxt, "ListeningMain");
        assertEquals("1/2", text(main, R.id.tvExerCount));
        assertEquals("练习模式", text(main, R.id.btShowModal));
    }
}
