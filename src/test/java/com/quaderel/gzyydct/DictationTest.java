/*
 * Drives the 听写助手 column of a started app under Robolectric. choose() taps a unit and a button of
 * the type dialog, and each test then reads the page left in main.permissionRequest: its list
 * views, its MediaPlayer, its letter pad, and the requests AppRun.server received. list() waits
 * for the page to finish loading before any row is read. idle() moves the main looper's clock
 * forward, so timed playback can be followed step by step. MainApp.flagUnused is static state: the
 * tests that need the level boxes set it, and settle() clears it.
 */
package com.quaderel.gzyydct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.columns.tingxie.DtTextOnline;
import com.quaderel.gzyydct.columns.tingxie.DtTextPaper;
import com.quaderel.gzyydct.columns.tingxie.DtWordOnline;
import com.quaderel.gzyydct.columns.tingxie.DtWordPaper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;


/** 听写助手: the unit list, the type dialog and the four dictation pages. */
@RunWith(RobolectricTestRunner.class)
public class DictationTest {

    /** Leaves the level boxes hidden again for the next test. */
    @After
    public void settle() {
        // JUnit runs this after a failing test too, so a test that stops midway still clears the
        // static flag.
        MainApp.flagUnused = false;
    }

    /** Opens 听写助手 on a fresh start, taps the unit and the dialog button, checking the level boxes given. */
    private static MainActivity choose(int unit, int button, int... levels) throws Exception {
        // Preferences are cleared after the start, so interval, repeat and level values saved by
        // an earlier test cannot change what this test plays or asserts.
        MainActivity main = AppRun.start(101);
        RuntimeEnvironment.getApplication().getSharedPreferences("YSGZYYDCTFiles", 0).edit().clear().commit();
        AppRun.openColumn(main, "听写助手");
        ListView units = main.findViewById(R.id.lvUnitlist);
        // The unit list's adapter is set later than the column opens, so the click waits until
        // there is a row to build.
        AppRun.waitFor(() -> units.getAdapter() != null);
        // getView with a null convertView builds a new row for that position, and the same number
        // is passed as both position and id.
        units.performItemClick(units.getAdapter().getView(unit, null, units), unit, unit);
        AppRun.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With a button of 0 the dialog is left open and nothing is checked or clicked.
        if (button == 0) return main;
        // Boxes are checked before the button is clicked, so the page sees them when it opens;
        // with no levels given, no box is touched.
        for (int level : levels) ((CheckBox) dialog.findViewById(level)).setChecked(true);
        dialog.findViewById(button).performClick();
        AppRun.idle();
        return main;
    }

    private static ListView list(MainActivity main, int id) {
        ListView list = main.findViewById(id);
        // Both conditions are needed: rows are read only once the adapter exists and the page's
        // loadingPopup has been cleared.
        AppRun.waitFor(() -> list.getAdapter() != null && main.permissionRequest.loadingPopup == null);
        return list;
    }

    private static TextView cell(ListView list, int position, int textId) {
        // Each call builds a new row view, so it shows the adapter's state at that moment; the
        // btSpy check below relies on this to see tvTxtcn change.
        return list.getAdapter().getView(position, null, list).findViewById(textId);
    }

    private static String row(ListView list, int position, int textId) {
        return cell(list, position, textId).getText().toString();
    }

    private static DataSource playing(MediaPlayer player) {
        // The shadow's data source is the file the player was last given, so it reflects the
        // current track even while paused between tracks.
        return shadowOf(player).getDataSource();
    }

    private static void idle(int ms) {
        // The clock is simulated: ms of delayed messages run at once, with no real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Touches each tile of the letter pad whose letter is next in the text, in order. */
    private static void spell(ViewGroup pad, String text) {
        // For each character, every row of the pad is scanned; every tile must be a TextView.
        for (char c : text.toCharArray()) {
            View tile = null;
            for (int r = 0; r < pad.getChildCount(); r++) {
                ViewGroup row = (ViewGroup) pad.getChildAt(r);
                for (int i = 0; i < row.getChildCount(); i++) {
                    // The scan never stops early, so if two tiles show the same letter the last
                    // one wins.
                    if (((TextView) row.getChildAt(i)).getText().toString().equals(String.valueOf(c))) tile = row.getChildAt(i);
                }
            }
            touch(tile);
        }
    }

    private static void touch(View v) {
        // A DOWN and an UP at 0,0 go through dispatchTouchEvent, not performClick, so touch
        // listeners on the view receive them.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** The colours of the checked answer, G for right and R for wrong, one a character. */
    private static String marks(TextView answer) {
        // The cast needs styled text, which the answer has only after btOK has checked it.
        Spanned s = (Spanned) answer.getText();
        StringBuilder out = new StringBuilder();
        for (ForegroundColorSpan span : s.getSpans(0, s.length(), ForegroundColorSpan.class)) {
            // Any colour other than Color.GREEN counts as R.
            out.append(span.getForegroundColor() == Color.GREEN ? 'G' : 'R');
        }
        return out.toString();
    }

    @Test
    public void theChosenLevelsDecideWhichWordsOfTheUnitAreDictated() throws Exception {
        // Set before choose() so the dialog opens with the level rows shown.
        MainApp.flagUnused = true;
        // Unit 0 with levels 1 and 4 checked leaves two words, hello and name; without levels the
        // paper test below also plays hi, and row 2 is goodbye.
        MainActivity main = choose(0, R.id.btWordPaper, R.id.cbLevel1, R.id.cbLevel4);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.llText).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.llLevel1).getVisibility());
        DtWordPaper page = (DtWordPaper) main.permissionRequest;
        ListView words = list(main, R.id.lvWordlist);
        assertEquals(2, words.getAdapter().getCount());
        assertEquals("hello", row(words, 0, R.id.tvShowen));
        assertEquals("name", row(words, 1, R.id.tvShowen));
        assertEquals("听写 Unit 1", ((TextView) main.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(1011, page.unitInfo._id);
        // The page sends funcid 33 with the unit id 1011 as a1, the same id as page.unitInfo._id.
        assertTrue(DictionaryTest.sent("funcid", "33", "a1", "1011"));
    }

    @Test
    public void levelsWithNoWordsOfTheUnitAreReported() throws Exception {
        MainApp.flagUnused = true;
        // No level is checked here, so no word qualifies and the page only reports it.
        MainActivity main = choose(0, R.id.btWordOnline);
        // Waiting for the popup too makes sure the page has finished before navigating up.
        AppRun.waitFor(() -> "没有符合的单词。".equals(ShadowToast.getTextOfLatestToast()) && main.permissionRequest.loadingPopup == null);
        main.onSupportNavigateUp();
        AppRun.idle();
        ListView units = list(main, R.id.lvUnitlist);
        // The second unit answers with the purchase prompt in place of the type dialog.
        units.performItemClick(units.getAdapter().getView(1, null, units), 1, 1);
        TextView prompt = ShadowDialog.getLatestDialog().findViewById(R.id.tvSelectBook);
        assertTrue(prompt.getText().toString().startsWith("您尚未购买"));
    }

    @Test
    public void wordsPlayOnPaperWithTheIntervalRepeatsAndLoopChosen() throws Exception {
        MainActivity main = choose(0, R.id.btWordPaper);
        DtWordPaper page = (DtWordPaper) main.permissionRequest;
        list(main, R.id.lvWordlist);
        // All three controls are set before playing; progress 1 is saved as DTWordInterval 1 but
        // DTWordRepeat 2, as checked at the end.
        page.intervalSeekBar.setProgress(1);
        page.repeatSeekBar.setProgress(1);
        page.loopSwitch.setChecked(true);
        String mp3 = MainApp.filesDir + "/book101/mp3/dictation_";
        page.actionButton.performClick();
        assertEquals("暂停", page.actionButton.getText().toString());
        // The first track starts at once on the click.
        assertEquals(DataSource.toDataSource(mp3 + "hello_uk.mp3"), playing(page.mediaPlayer));
        // Timeline: at 700 ms hello_uk still plays; at 1300 ms hello_us has started; at 2500 ms
        // hi_uk has started.
        idle(700);
        assertEquals(DataSource.toDataSource(mp3 + "hello_uk.mp3"), playing(page.mediaPlayer));
        idle(600);
        assertEquals(DataSource.toDataSource(mp3 + "hello_us.mp3"), playing(page.mediaPlayer));
        idle(1200);
        assertEquals(DataSource.toDataSource(mp3 + "hi_uk.mp3"), playing(page.mediaPlayer));
        // Seeing name and then hello again shows that, with loop on, playback returns to the first
        // word.
        AppRun.waitFor(() -> "name".equals(page.currentItem.region));
        AppRun.waitFor(() -> page.currentItem != null && "hello".equals(page.currentItem.region));
        // A second click while playing pauses, and the label goes back to 播放.
        page.actionButton.performClick();
        assertEquals("播放", page.actionButton.getText().toString());
        assertEquals(1, main.getSharedPreferences("YSGZYYDCTFiles", 0).getInt("DTWordInterval", 0));
        assertEquals(2, main.getSharedPreferences("YSGZYYDCTFiles", 0).getInt("DTWordRepeat", 0));
    }

    @Test
    public void aWordSpelledWithTheLetterTilesIsChecked() throws Exception {
        MainActivity main = choose(0, R.id.btWordOnline);
        DtWordOnline page = (DtWordOnline) main.permissionRequest;
        ListView words = list(main, R.id.lvWordlist);
        // Row 2 is goodbye, 7 letters, so the mask shows seven "_ " pairs.
        words.performItemClick(words.getAdapter().getView(2, null, words), 2, 2);
        assertEquals("goodbye", page.currentItem.region);
        assertEquals("_ _ _ _ _ _ _ ", page.wordDisplay.getText().toString());
        // goodbey swaps the last two letters, so the check marks five G and then two R.
        spell(page.lettersLayout, "goodbey");
        touch(main.findViewById(R.id.btOK));
        assertEquals("GGGGGRR", marks(page.wordDisplay));
        // Two deletes drop "ey", and "ye" then completes goodbye, all seven green.
        touch(main.findViewById(R.id.btDel));
        touch(main.findViewById(R.id.btDel));
        spell(page.lettersLayout, "ye");
        touch(main.findViewById(R.id.btOK));
        assertEquals("GGGGGGG", marks(page.wordDisplay));
        // The row's tvTxtcn stays GONE until btSpy reveals it.
        assertEquals(View.GONE, cell(words, 2, R.id.tvTxtcn).getVisibility());
        main.findViewById(R.id.btSpy).performClick();
        assertEquals(View.VISIBLE, cell(words, 2, R.id.tvTxtcn).getVisibility());
        assertEquals("goodbye", row(words, 2, R.id.tvTxtcn));
    }

    @Test
    public void aTextIsDictatedSentenceBySentenceOnPaperAndSpelledOnScreen() throws Exception {
        MainActivity main = choose(0, R.id.btTextPaper);
        DtTextPaper paper = (DtTextPaper) main.permissionRequest;
        ListView text = list(main, R.id.lvTextlist);
        assertEquals(3, text.getAdapter().getCount());
        assertEquals("I'm Sam.", row(text, 1, R.id.tvShowen));
        // With repeat progress 0, the page moves on after one play; 1300 ms later the second
        // sentence is current.
        paper.sbRepeat.setProgress(0);
        paper.btAction.performClick();
        assertEquals("Hello!", paper.currentItem.title);
        idle(1300);
        assertEquals("I'm Sam.", paper.currentItem.title);
        // Text dictation sends funcid 114 with the same unit id 1011.
        assertTrue(DictionaryTest.sent("funcid", "114", "a1", "1011"));

        // A second choose() starts a new activity and clears the preferences again.
        main = choose(0, R.id.btTextOnline);
        DtTextOnline online = (DtTextOnline) main.permissionRequest;
        text = list(main, R.id.lvTextlist);
        text.performItemClick(text.getAdapter().getView(2, null, text), 2, 2);
        // One underscore for each of the 8 characters of "Goodbye!", the capital and the mark
        // included.
        assertEquals("________", online.wordText.getText().toString());
        spell(online.lettersLayout, "Goodbye!");
        touch(main.findViewById(R.id.btOK));
        assertEquals("GGGGGGGG", marks(online.wordText));
    }

    @Test
    public void deleteAfterClearingBeforeAnyTextPlayedLeavesTheAnswerEmpty() throws Exception {
        MainActivity main = choose(0, R.id.btTextOnline);
        DtTextOnline online = (DtTextOnline) main.permissionRequest;
        list(main, R.id.lvTextlist);
        // Clear and then delete before anything has been typed or played; delete on an empty
        // answer leaves "".
        touch(main.findViewById(R.id.btClear));
        touch(main.findViewById(R.id.btDel));
        assertEquals("", online.wordText.getText().toString());
    }
}
