/*
 * Drives the word-memorising column through the real activity under Robolectric. The helpers build
 * one path: openUnits waits for the unit list, and memorise taps the first unit, sets the four
 * level boxes, starts and waits for AbdcMain's first word. The tests check reading, spelling and
 * rating a word along with the requests that rating sends. They also check that the settings
 * switch off the letter colouring and the spinning picture, and that a locked unit shows the
 * purchase prompt.
 */
package com.quaderel.gzyydct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.quaderel.gzyydct.columns.abdc.AbdcMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import app.ui.dialog.record.RecordCallbacks;

/** 爱背单词: choosing units and levels, then memorising the words one by one. */
@RunWith(RobolectricTestRunner.class)
public class AbdcTest {

    private static MainActivity openUnits() throws Exception {
        MainActivity main = AppRun.start(101);
        AppRun.openColumn(main, "爱背单词");
        ListView units = main.findViewById(R.id.lvUnitlist);
        // The column is ready once its unit list has an adapter.
        AppRun.waitFor(() -> units.getAdapter() != null);
        return main;
    }

    private static void tapUnit(MainActivity main, int position) {
        ListView units = main.findViewById(R.id.lvUnitlist);
        // performItemClick needs a row view, so one is built from the adapter for that position,
        // and the position doubles as the id.
        units.performItemClick(units.getAdapter().getView(position, null, units), position, position);
        AppRun.idle();
    }

    /** Chooses the first unit with the given levels (boxes 新词, 第一关, 第二关, 第三关) and waits for its first word. */
    private static AbdcMain memorise(MainActivity main, boolean... levels) {
        tapUnit(main, 0);
        int[] boxes = {R.id.cbLevel0, R.id.cbLevel1, R.id.cbLevel2, R.id.cbLevel3};
        // levels needs at least four values, matched in order to the boxes.
        for (int i = 0; i < boxes.length; i++) ((CheckBox) main.findViewById(boxes[i])).setChecked(levels[i]);
        main.findViewById(R.id.btStart).performClick();
        AppRun.idle();
        // The activity's permissionRequest holds the page now showing, here the memorising page.
        AbdcMain page = (AbdcMain) main.permissionRequest;
        // The word loads in the background, so the helper returns only once it is set.
        AppRun.waitFor(() -> page.currentWord != null);
        return page;
    }

    private static String title(AbdcMain page) {
        return page.tvTitle.getText().toString();
    }

    @Test
    public void wordsOfTheChosenUnitAreSeenHeardReadSpelledAndRated() throws Exception {
        MainActivity main = openUnits();
        // The unit list's second text line gives the first unit's word counts per level.
        assertEquals("第一关 1 个  第二关 1 个  第三关 0 个", DictionaryTest.texts(main.findViewById(R.id.lvUnitlist)).split("\n")[1]);
        // 新词, 第一关 and 第二关 are checked, so three words take part.
        AbdcMain page = memorise(main, true, true, true, false);
        assertEquals("爱背单词（第1/3个）", title(page));
        assertEquals("hello", page.tvWordEn.getText().toString());
        // Waits for both the picture and the audio button's tag naming the word's UK recording.
        AppRun.waitFor(() -> page.ivWord.getDrawable() != null && page.ivAudio0.getTag().toString().endsWith("abdc_101101_uk.mp3"));

        int tone = RecordCallbacks.SAMPLE_RATE * 6 / 10; // "hello": 2 syllables
        // The microphone is fed the tone; delivered counts the samples handed out so far.
        AtomicInteger delivered = AppRun.microphone(tone);
        page.btRead.performClick();
        Dialog reading = ShadowDialog.getLatestDialog();
        reading.findViewById(R.id.rlRecord).performClick();
        TextView score = reading.findViewById(R.id.tvScore);
        // The score is awaited only once more than twice the tone's length has been delivered.
        AppRun.waitFor(() -> delivered.get() > tone * 2);
        AppRun.waitFor(() -> score.getText().toString().startsWith("得分："));
        // Clears the audio source so later recordings get nothing from it.
        ShadowAudioRecord.clearSource();
        reading.findViewById(R.id.btBack).performClick();

        page.btSpell.performClick();
        Dialog spell = ShadowDialog.getLatestDialog();
        ((EditText) spell.findViewById(R.id.etAnswer)).setText("Hello ");
        spell.findViewById(R.id.btCheck).performClick();
        // The capital letter and trailing space in the answer still pass.
        assertEquals("拼写正确！", ((TextView) spell.findViewById(R.id.tvResult)).getText().toString());
        spell.findViewById(R.id.btClose).performClick();

        // Rating hello with the second-level button moves on to the second of three words.
        page.btLevel2.performClick();
        assertEquals("爱背单词（第2/3个）", title(page));
        assertEquals("hi", page.tvWordEn.getText().toString());
        // After hi is rated with the third-level button the count reads two of two. The ratings
        // send request 116 with levels 3 and 5, and the start sent 115 with levels 0,1,3 for the
        // three checked boxes.
        page.btLevel3.performClick();
        assertEquals("爱背单词（第2/2个）", title(page));
        assertEquals("goodbye", page.tvWordEn.getText().toString());
        // the requests go out in parallel, so they may reach the stand-in in any order
        AppRun.waitFor(() -> DictionaryTest.sent("funcid", "116", "wordid", "101102", "wordlevel", "5")
                && DictionaryTest.sent("funcid", "116", "unitid", "1011", "wordid", "101101", "wordlevel", "3")
                && DictionaryTest.sent("funcid", "115", "units", "1011", "levels", "0,1,3"));
    }

    private static boolean spelling(AbdcMain page) {
        CharSequence word = page.tvWordEn.getText();
        // The letter effect shows as coloured spans on the word, so any ForegroundColorSpan means
        // it is on.
        return word instanceof Spanned && ((Spanned) word).getSpans(0, word.length(), ForegroundColorSpan.class).length > 0;
    }

    private static float spin(AbdcMain page) {
        page.ivWord.setRotationY(0);
        // Rotation is reset, the picture tapped and the looper moved on 500 ms; a non-zero
        // rotation means the spin ran.
        page.ivWord.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return page.ivWord.getRotationY();
    }

    @Test
    public void theSettingsTurnTheSpelledLettersAndTheSpinningPictureOff() throws Exception {
        MainActivity main = openUnits();
        // Cleared preferences put both effects back on their defaults, which the first run shows
        // as on.
        RuntimeEnvironment.getApplication().getSharedPreferences("YSGZYYDCTFiles", 0).edit().clear().commit();
        AbdcMain page = memorise(main, true, true, true, true);
        AppRun.waitFor(() -> spelling(page));
        assertNotEquals(0f, spin(page), 0.01f);

        page.rootView.findViewById(R.id.ivMenu).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        ((Switch) settings.findViewById(R.id.swLetterSound)).setChecked(false);
        ((Switch) settings.findViewById(R.id.swWordAnimate)).setChecked(false);
        // OK saves the switches; going back and choosing again builds a new page that reads them.
        settings.findViewById(R.id.btOK).performClick();
        page.rootView.findViewById(R.id.ivBack).performClick();
        AppRun.idle();
        AbdcMain again = memorise(main, true, true, true, true);
        // Two seconds give the letter colouring time to appear if it were still on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertFalse(spelling(again));
        assertEquals(0f, spin(again), 0.01f);
    }

    @Test
    public void aLockedUnitOpensThePurchasePromptAndNothingStartsWithoutAChoice() throws Exception {
        MainActivity main = openUnits();
        // The second unit is locked for this book.
        tapUnit(main, 1);
        TextView prompt = ShadowDialog.getLatestDialog().findViewById(R.id.tvSelectBook);
        assertTrue(prompt.getText().toString().startsWith("您尚未购买"));
        ShadowDialog.getLatestDialog().dismiss();
        // Start with no unit chosen leaves the unit page in place.
        main.findViewById(R.id.btStart).performClick();
        AppRun.idle();
        assertEquals("AbdcUnit", main.permissionRequest.tag);
    }
}
