/*
 * These Robolectric tests drive the word games column through MainActivity. openGame starts the
 * app, opens the column, taps a game tile and waits for a three-unit grid. The helpers tapUnit,
 * tapTile and press then play a unit. Outcomes are read from the newest dialog
 * (ShadowDialog.getLatestDialog) and from requests the test server received, using helpers from
 * ListeningTest and DictionaryTest. Each test starts its own activity with AppRun.start, so no
 * state is shared between tests.
 */
package com.quaderel.gzyydct;

import static com.quaderel.gzyydct.ListeningTest.find;
import static com.quaderel.gzyydct.ListeningTest.lastReceived;
import static com.quaderel.gzyydct.ListeningTest.touch;
import static com.quaderel.gzyydct.ListeningTest.waitPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.quaderel.gzyydct.columns.games.gameCross;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;

/** The word games column (单词游戏): the game, the unit, word link, crossword, the result dialog. */
@RunWith(RobolectricTestRunner.class)
public class GamesTest {

    /** Opens the column from the home tile and taps the game's tile once the level limits are in. */
    private static MainActivity openGame(int tile) throws Exception {
        MainActivity main = AppRun.start(101);
        AppRun.openColumn(main, "单词游戏");
        // Clicking before a listener is attached would do nothing, so the click waits until the
        // tile has one.
        AppRun.waitFor(() -> main.findViewById(tile).hasOnClickListeners());
        main.findViewById(tile).performClick();
        waitPage(main, "GameUnit");
        // The unit data used here yields exactly three units, so a count of 3 means the grid has
        // been filled.
        AppRun.waitFor(() -> ((GridView) main.findViewById(R.id.gvGameUnit)).getCount() == 3);
        return main;
    }

    /**
     * Builds a fresh row view from the adapter and passes the position as both position and id. It
     * then idles so the page change or dialog the click starts has run before the caller checks.
     */
    private static void tapUnit(MainActivity main, int position) {
        GridView grid = main.findViewById(R.id.gvGameUnit);
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        AppRun.idle();
    }

    /**
     * Reads tvRate from a freshly built row, so the text reflects the adapter's current data, for
     * example "--" for a locked unit or "75%" after a played one.
     */
    private static String unitRate(MainActivity main, int position) {
        GridView grid = main.findViewById(R.id.gvGameUnit);
        return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.tvRate)).getText().toString();
    }

    /** Taps the tile showing this word or meaning. */
    private static void tapTile(MainActivity main, String text) {
        // find returns the text view holding the word. Its parent is the tile that reacts to
        // touch, so the touch goes to the parent.
        touch((View) find(main.findViewById(R.id.llLinkItem), text).getParent());
    }

    /**
     * Sends one event of the given action to target at the screen centre of at. For example, at
     * placed at (100, 200) with width 40 and height 20 gives (120, 210). This lets target handle a
     * touch positioned over one of its children.
     */
    private static void press(View target, int action, View at) {
        int[] xy = new int[2];
        at.getLocationOnScreen(xy);
        target.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, xy[0] + at.getWidth() / 2f, xy[1] + at.getHeight() / 2f, 0));
    }

    @Test
    public void eachGameTileOpensTheUnitsOfItsGame() throws Exception {
        MainActivity main = openGame(R.id.llLinkLink);
        // The word link tile asks for units with gametype "0".
        assertEquals("0", lastReceived("122").get("gametype"));
        main.onSupportNavigateUp();
        waitPage(main, "GameHome");
        main.findViewById(R.id.llCrossWord).performClick();
        waitPage(main, "GameUnit");
        // Going back and picking the crossword tile sends gametype "1". The wait covers a request
        // sent after the page opens.
        AppRun.waitFor(() -> "1".equals(lastReceived("122").get("gametype")));
    }

    @Test
    public void lockedUnitsAndTheContinuousRunShowThePurchasePromptAndAFreeUnitOpensItsGame() throws Exception {
        MainActivity main = openGame(R.id.llLinkLink);
        // Unit 1 shows "--" and is locked. Keeping the current dialog lets assertNotSame prove
        // that tapping shows a new one.
        assertEquals("--", unitRate(main, 1));
        Dialog start = ShadowDialog.getLatestDialog();
        tapUnit(main, 1);
        Dialog locked = ShadowDialog.getLatestDialog();
        assertNotSame(start, locked);
        assertTrue(locked.isShowing());
        locked.findViewById(R.id.btClose).performClick();
        // The continuous run also shows a new prompt, and the tag staying "GameUnit" shows no game
        // page opened.
        main.findViewById(R.id.llContinue).performClick();
        assertNotSame(locked, ShadowDialog.getLatestDialog());
        assertEquals("GameUnit", main.permissionRequest.tag);
        tapUnit(main, 0);
        waitPage(main, "GameLink");
        AppRun.waitFor(() -> DictionaryTest.sent("funcid", "123", "unitid", "1011")); // the page sends it as it opens
    }

    @Test
    public void wordLinkMatchesPairsAndItsResultIsKeptForTheUnit() throws Exception {
        MainActivity main = openGame(R.id.llLinkLink);
        tapUnit(main, 0);
        waitPage(main, "GameLink");
        AppRun.waitFor(() -> find(main.findViewById(R.id.llLinkItem), "hello") != null);
        // hello paired with 名字 is a wrong match, which leaves the rate at 0.00%.
        tapTile(main, "hello");
        tapTile(main, "名字");
        assertEquals("正确率  0.00%", ((TextView) main.findViewById(R.id.tvRate)).getText().toString());
        // Runs main-looper tasks due within 600 ms so the wrong-pair response finishes before the
        // next taps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Dialog before = ShadowDialog.getLatestDialog();
        // Three correct pairs after one wrong attempt give 3 of 4 tries right, matching the 75.00%
        // checked on the result dialog.
        for (String[] pair : new String[][] {{"hello", "你好"}, {"name", "名字"}, {"friend", "朋友"}}) {
            tapTile(main, pair[0]);
            tapTile(main, pair[1]);
        }
        Dialog result = ShadowDialog.getLatestDialog();
        assertNotSame(before, result);
        assertEquals("正确率  75.00%", ((TextView) result.findViewById(R.id.tvRate)).getText().toString());
        assertEquals(View.VISIBLE, result.findViewById(R.id.btNext).getVisibility());
        result.findViewById(R.id.btNext).performClick();
        waitPage(main, "GameUnit");
        // After btNext the unit page is back and a dialog is again showing over it.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The page opens with an empty grid that fills once 122 answers.
        AppRun.waitFor(() -> ((GridView) main.findViewById(R.id.gvGameUnit)).getCount() > 0 && "75%".equals(unitRate(main, 0)));
    }

    @Test
    public void theCrosswordShowsHintsAndIsCheckedWhenFilled() throws Exception {
        MainActivity main = openGame(R.id.llCrossWord);
        tapUnit(main, 0);
        waitPage(main, "GameCross");
        gameCross game = (gameCross) main.permissionRequest;
        // press uses on-screen location and size, so the loop waits until the first empty slot is
        // laid out with a width above 0.
        AppRun.waitFor(() -> game.emptySlots != null && !game.emptySlots.isEmpty() && game.emptySlots.get(0).getWidth() > 0);
        main.findViewById(R.id.btTips).performClick();
        Dialog hints = ShadowDialog.getLatestDialog();
        // The hint dialog lists each word with its meaning, here "CAT  猫".
        assertNotNull(find(hints.getWindow().getDecorView(), "CAT  猫"));
        find(hints.getWindow().getDecorView(), "知道了").performClick();
        View drag = main.findViewById(R.id.rlDrag);
        // Counts the requests received so far, so sentSince only matches a report sent after the
        // grid is filled.
        int before = AppRun.server.received().size();
        // Iterates a copy so the loop is unaffected if the game changes emptySlots while slots are
        // filled.
        for (TextView slot : new ArrayList<>(game.emptySlots)) {
            TextView cell = null;
            // Picks an item with state 1 whose answerText equals the slot's text. If several
            // match, the last one wins.
            for (TextView tv : game.itemViews) {
                gameCross.ItemTag tag = (gameCross.ItemTag) tv.getTag();
                if (tag.state == 1 && tag.answerText.equals(slot.getText().toString())) cell = tv;
            }
            // Both events go to rlDrag: down over the slot, then up over the matching cell, which
            // moves the answer into place.
            press(drag, MotionEvent.ACTION_DOWN, slot);
            press(drag, MotionEvent.ACTION_UP, cell);
            AppRun.idle();
        }
        Dialog result = ShadowDialog.getLatestDialog();
        assertNotSame(hints, result);
        // Every slot filled correctly gives 100.00%.
        assertEquals("正确率  100.00%", ((TextView) result.findViewById(R.id.tvRate)).getText().toString());
        // reported beside the result
        AppRun.waitFor(() -> DictionaryTest.sentSince(before, "funcid", "124", "a3", "10000"));
    }
}
