/*
 * These Robolectric tests cover the 绘本 column: reading a page aloud, word study, letter-tile
 * spelling, the word link game and the settings that turn off spelled letters and the spin.
 * openBook and openWord are package-visible static helpers that walk from the home tile to a book
 * page or a word page, checking the page tag on main.permissionRequest at each step. Assertions
 * read views, the player's shadow data source and the TempLetter file under MainApp.filesDir.
 * quiet runs after every test to clear the recorded-audio source set by AppRun.microphone, so no
 * input carries over into the next test.
 */
package com.quaderel.gzyydct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.columns.huiben.hbGameLink;
import com.quaderel.gzyydct.columns.huiben.hbMain;
import com.quaderel.gzyydct.columns.huiben.hbWordMain;
import com.quaderel.gzyydct.columns.huiben.hbWordRead;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import app.ui.dialog.common.LetterSounds;
import app.ui.dialog.model.GlobalState;
import app.ui.dialog.model.GradeInfo;

/** 绘本: reading a picture book, its words, spelling, the link game and the settings. */
@RunWith(RobolectricTestRunner.class)
public class HuibenTest {

    @After
    public void quiet() {
        ShadowAudioRecord.clearSource();
    }

    /**
     * Opens the first book and returns only once the section list adapter holds at least one row,
     * so callers can read rows right away.
     */
    static MainActivity openBook() throws Exception {
        MainActivity main = AppRun.start(101);
        AppRun.openColumn(main, "绘本");
        SpokenTest.tapRow(main, R.id.lvUnitlist, 0);
        assertEquals("HBMain", main.permissionRequest.tag);
        AppRun.waitFor(() -> ((ListView) main.findViewById(R.id.lvSectionlist)).getAdapter().getCount() > 0);
        return main;
    }

    /** A fresh view of the shown row. */
    static View row(MainActivity main, int position) {
        // Every call builds a new view from the adapter, so text read from it reflects state
        // changed by earlier clicks.
        ListView list = main.findViewById(R.id.lvSectionlist);
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void aPageSentenceIsHeardRecordedScoredAndPlayedBack() throws Exception {
        MainActivity main = openBook();
        hbMain page = (hbMain) main.permissionRequest;
        // The first book has two pages, and the title starts on page 1 of 2.
        assertEquals("第1/2页", PatternTest.text(main, R.id.tvTitle));
        assertEquals("Hello, I am a cat.", text(row(main, 0), R.id.tvEn));
        row(main, 0).findViewById(R.id.tvEn).performClick();
        assertTrue(page.player.isPlaying());

        // Microphone input is set up before recording starts, so the recorder has audio to
        // capture.
        AppRun.microphone(16000);
        row(main, 0).findViewById(R.id.btRecord).performClick();
        assertEquals("停止", text(row(main, 0), R.id.btRecord));
        // Lets real time pass while recording runs before the second click stops it.
        Thread.sleep(300);
        row(main, 0).findViewById(R.id.btRecord).performClick();
        AppRun.waitFor(() -> text(row(main, 0), R.id.tvScore).startsWith("得分："));
        // Once scored, the first item keeps a .wav path, and the play button shows 播放中 while it
        // plays back.
        assertTrue(page.textbook.items.get(0).playPath.endsWith(".wav"));
        assertEquals("播放中", text(row(main, 0), R.id.btPlay));
        assertTrue(page.player.isPlaying());

        // btNxt moves to page 2, whose first sentence differs from page 1.
        main.findViewById(R.id.btNxt).performClick();
        assertEquals("第2/2页", PatternTest.text(main, R.id.tvTitle));
        assertEquals("Goodbye, cat!", text(row(main, 0), R.id.tvEn));
    }

    @Test
    public void backFromTheWordListShowsTheBookPagesOnce() throws Exception {
        MainActivity main = openBook();
        main.findViewById(R.id.btWords).performClick();
        AppRun.idle();
        assertEquals("HBWordlist", main.permissionRequest.tag);
        main.getOnBackPressedDispatcher().onBackPressed();
        // Waits for both the tag and a page title, then checks the title is page 1 of 2.
        AppRun.waitFor(() -> "HBMain".equals(main.permissionRequest.tag) && PatternTest.text(main, R.id.tvTitle).startsWith("第"));
        assertEquals("第1/2页", PatternTest.text(main, R.id.tvTitle));
    }

    /** From the picture book to its word list, then word 0's study page. */
    static MainActivity openWord() throws Exception {
        MainActivity main = openBook();
        main.findViewById(R.id.btWords).performClick();
        AppRun.idle();
        assertEquals("HBWordlist", main.permissionRequest.tag);
        SpokenTest.tapRow(main, R.id.lvSectionlist, 0);
        assertEquals("HBWordMain", main.permissionRequest.tag);
        return main;
    }

    /**
     * Advances the main looper clock by ms milliseconds and runs the tasks that come due.
     */
    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Builds the data source expected for the current word from GlobalState: the proxy URL for
     * shortName + "&filename=" + semester.
     */
    static DataSource wordAudio() {
        GradeInfo word = GlobalState.gradeList.get(GlobalState.currentIndex);
        return DataSource.toDataSource(MainApp.getProxyServer().getProxyUrl(word.shortName + "&filename=" + word.semester));
    }

    /**
     * A down then an up at (0, 0). It reaches views that act on touch events, which performClick
     * would bypass.
     */
    static void touch(View v) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void aWordIsSpelledAloudThenReadAloudAndScored() throws Exception {
        MainActivity main = openWord();
        hbWordMain study = (hbWordMain) main.permissionRequest;
        assertEquals("cat", PatternTest.text(main, R.id.tvWorden));
        // TempLetter holds one clip per letter of "cat", so its length is 3 times CLIP_BYTES.
        assertEquals(3 * LetterSounds.CLIP_BYTES, new File(MainApp.filesDir, "TempLetter").length());
        AppRun.waitFor(() -> wordAudio().equals(shadowOf(study.player).getDataSource()));

        main.findViewById(R.id.btNxt).performClick();
        AppRun.idle();
        assertEquals("HBWordRead", main.permissionRequest.tag);
        hbWordRead read = (hbWordRead) main.permissionRequest;
        AppRun.microphone(16000);
        main.findViewById(R.id.rlRecord).performClick();
        AppRun.waitFor(() -> PatternTest.text(main, R.id.tvScore).startsWith("得分："));
        // After scoring, the player is given the recording, recordPath with ".wav" appended.
        AppRun.waitFor(() -> DataSource.toDataSource(read.recordPath + ".wav").equals(shadowOf(read.player).getDataSource()));
    }

    @Test
    public void aWordSpelledWithTheLetterTilesScoresFull() throws Exception {
        MainActivity main = openWord();
        // The first btNxt opens HBWordRead and the second opens HBWordWrite.
        main.findViewById(R.id.btNxt).performClick();
        AppRun.idle();
        main.findViewById(R.id.btNxt).performClick();
        AppRun.idle();
        assertEquals("HBWordWrite", main.permissionRequest.tag);
        ViewGroup letters = main.findViewById(R.id.llLetters);
        // For each letter in order, every tile showing it in every row is touched. The word view
        // then reads "c a t ", each letter followed by a space.
        for (char c : "cat".toCharArray()) {
            for (int r = 0; r < letters.getChildCount(); r++) {
                ViewGroup rowView = (ViewGroup) letters.getChildAt(r);
                for (int i = 0; i < rowView.getChildCount(); i++) {
                    TextView tile = (TextView) rowView.getChildAt(i);
                    if (tile.getText().toString().equals(String.valueOf(c))) touch(tile);
                }
            }
        }
        assertEquals("c a t ", PatternTest.text(main, R.id.tvWorden));
        touch(main.findViewById(R.id.btOK));
        assertEquals("得分：100.0", PatternTest.text(main, R.id.tvScore));
    }

    @Test
    public void theWordLinkGameEndsWithItsResultDialog() throws Exception {
        MainActivity main = openWord();
        // ivBack returns to the word list, where btGame opens the link game.
        main.findViewById(R.id.ivBack).performClick();
        AppRun.idle();
        assertEquals("HBWordlist", main.permissionRequest.tag);
        main.findViewById(R.id.btGame).performClick();
        AppRun.idle();
        assertEquals("HBGameLink", main.permissionRequest.tag);
        ArrayList<View> cards = new ArrayList<>();
        ViewGroup board = main.findViewById(R.id.llLinkItem);
        // Only children carrying a tag are cards. Four cards make two word pairs.
        for (int r = 0; r < board.getChildCount(); r++) {
            ViewGroup rowView = (ViewGroup) board.getChildAt(r);
            for (int i = 0; i < rowView.getChildCount(); i++) if (rowView.getChildAt(i).getTag() != null) cards.add(rowView.getChildAt(i));
        }
        assertEquals(4, cards.size());
        // Touches two distinct cards with the same word while both still have state 0. A pair
        // whose cards have left state 0 is not touched again.
        for (View a : cards) {
            for (View b : cards) {
                hbGameLink.Card ca = (hbGameLink.Card) a.getTag(), cb = (hbGameLink.Card) b.getTag();
                if (a != b && ca.state == 0 && cb.state == 0 && ca.word.equals(cb.word)) {
                    touch(a);
                    touch(b);
                }
            }
        }
        Dialog result = ShadowDialog.getLatestDialog();
        assertTrue(result.isShowing());
        // btBack on the result dialog returns to the word list.
        result.findViewById(R.id.btBack).performClick();
        AppRun.idle();
        assertEquals("HBWordlist", main.permissionRequest.tag);
    }

    @Test
    public void theSettingsTurnOffTheSpelledLettersAndTheSpin() throws Exception {
        MainActivity main = openWord();
        hbWordMain study = (hbWordMain) main.permissionRequest;
        // Before the settings change, the letter clip file exists and the word view's spin reaches
        // a rotationY of 360.
        File letters = new File(MainApp.filesDir, "TempLetter");
        assertTrue(letters.exists());
        AppRun.waitFor(() -> study.wordView.getRotationY() == 360f);

        main.findViewById(R.id.btSettings).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        ((Switch) settings.findViewById(R.id.swLetterSound)).setChecked(false);
        ((Switch) settings.findViewById(R.id.swWordAnimate)).setChecked(false);
        settings.findViewById(R.id.btOK).performClick();
        // The file is deleted after the settings are saved, so its absence later shows no new
        // letter clip was written.
        letters.delete();
        main.findViewById(R.id.btNxt).performClick();
        AppRun.idle();
        // Going forward then back gives a new HBWordMain, which must still load the word audio.
        main.findViewById(R.id.ivBack).performClick();
        AppRun.idle();
        hbWordMain again = (hbWordMain) main.permissionRequest;
        assertEquals(wordAudio(), shadowOf(again.player).getDataSource());
        assertFalse(letters.exists());
        // After 500 ms the rotationY is still 0, so no spin ran.
        idleFor(500);
        assertEquals(0f, again.wordView.getRotationY(), 0f);
    }
}
