/*
 * These Robolectric tests cover four columns, each started from its home tile: 字母入门, 趣学字母, 自然拼读
 * and 国际音标. The helpers waitForPage, tap and text all work through main.permissionRequest and its
 * rootView, so they follow whichever page is current. toFollow walks the phonetic column from the
 * first phoneme to its follow-read page and is shared by two tests. Locked items are detected by a
 * newly showing dialog, video playback by the next started activity, and audio playback by the
 * drawable resource of a row's play icon.
 */
package com.quaderel.gzyydct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import android.widget.ImageView;
import android.widget.ListView;

import com.quaderel.gzyydct.columns.letter.LetterMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

/** 字母入门, 趣学字母, 自然拼读 and 国际音标, each driven from its home tile. */
@RunWith(RobolectricTestRunner.class)
public class LetterTest {

    /** Waits for the page with that name. */
    static void waitForPage(MainActivity main, String page) {
        // Waits on the null check as well as the tag, since the field can be null before any page
        // is set.
        AppRun.waitFor(() -> main.permissionRequest != null && page.equals(main.permissionRequest.tag));
    }

    /** Waits until the list has that many items, then taps the one at position. */
    static void tap(MainActivity main, int listId, int count, int position) {
        // Waits until the adapter exists and holds at least count items, because lists fill after
        // their data arrives.
        AppRun.waitFor(() -> {
            AdapterView<?> list = main.permissionRequest.rootView.findViewById(listId);
            return list.getAdapter() != null && list.getAdapter().getCount() >= count;
        });
        AdapterView<?> list = main.permissionRequest.rootView.findViewById(listId);
        // Uses the laid-out child when the position is on screen, for example position 3 with
        // first visible 0 gives child 3. Otherwise it uses a fresh adapter view.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row != null ? row : list.getAdapter().getView(position, null, list), position, position);
        AppRun.idle();
    }

    static String text(MainActivity main, int id) {
        return ((TextView) main.permissionRequest.rootView.findViewById(id)).getText().toString();
    }

    @Test
    public void letterIntroductionsPlayTheFirstThreeAndLockTheRest() throws Exception {
        MainActivity main = AppRun.start(101);
        AppRun.openColumn(main, "字母入门");
        waitForPage(main, "LetterInduction");
        // Item 2 is playable and shows Cc. Item 3 shows a dialog and leaves the text at Cc, so
        // only the first three are open.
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
        // The unit grid has 26 groups, and group 0 opens as Aa.
        tap(main, R.id.gvUnits, 26, 0);
        waitForPage(main, "LetterWords");
        assertEquals("Aa", text(main, R.id.tvTitle));
        // Word taps wait until the loading popup has cleared.
        AppRun.waitFor(() -> main.permissionRequest.loadingPopup == null);
        tap(main, R.id.gvWords, 3, 1);
        waitForPage(main, "LetterMain");
        // Opening the word sends funcid 110 with a1 set to the group letter.
        assertTrue(DictionaryTest.sent("funcid", "110", "a1", "A"));
        assertEquals("apple", text(main, R.id.tvWorden));
        LetterMain word = (LetterMain) main.permissionRequest;
        assertTrue(word.wordImage.isShown() && word.wordVideoView.isShown());
        assertNotSame(word.wordVideoView.getParent(), word.wordImage.getParent()); // the picture does not cover the word video
        AppRun.microphone(9600);
        // btNxt moves to the recording step, and rlRecord starts recording.
        main.permissionRequest.rootView.findViewById(R.id.btNxt).performClick();
        main.permissionRequest.rootView.findViewById(R.id.rlRecord).performClick();
        // The regex accepts 得分： followed by 60 to 99 or by 100, each with anything after.
        AppRun.waitFor(() -> text(main, R.id.tvScore).matches("得分：[6-9][0-9].*|得分：100.*"));
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void aLetterGroupWithoutWordsSaysSo() throws Exception {
        MainActivity main = AppRun.start(101);
        AppRun.openColumn(main, "趣学字母");
        waitForPage(main, "LetterUnit");
        // Group 2 has no words, so the title shows 数据整理中... in place of a letter.
        tap(main, R.id.gvUnits, 26, 2);
        waitForPage(main, "LetterWords");
        AppRun.waitFor(() -> "数据整理中...".equals(text(main, R.id.tvTitle)));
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
        // Item 1 of subject 1 is ch, and opening it sends funcid 136.
        assertTrue(DictionaryTest.sent("funcid", "136", "a1", "135782"));
        // qp_bt starts FilmPlayOnActivity for a result.
        main.permissionRequest.rootView.findViewById(R.id.qp_bt).performClick();
        assertEquals(com.quaderel.gzyydct.columns.video.FilmPlayOnActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // Item 3 is locked and shows a dialog.
        tap(main, R.id.gridView, 4, 3);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    static int icon(ImageView view) {
        // Returns the resource id the icon's drawable was created from, so tests can compare it
        // against R.drawable ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** 国际音标 → /iː/ → 跟我读 → 继续: the follow-read page of the first phoneme. */
    static ListView toFollow(MainActivity main) throws Exception {
        AppRun.openColumn(main, "国际音标");
        waitForPage(main, "PhoneticHome");
        tap(main, R.id.gvUnits, 2, 0);
        waitForPage(main, "PhoneticMain");
        assertEquals("see", text(main, R.id.en_tv1));
        main.permissionRequest.rootView.findViewById(R.id.continue_bt).performClick();
        waitForPage(main, "PhoneticRead");
        tap(main, R.id.lvPhonetic, 2, 1);
        ListView read = main.permissionRequest.rootView.findViewById(R.id.lvPhonetic);
        // Waits for row 1's play icon to switch to ic_pausedd after tapping it.
        AppRun.waitFor(() -> icon(read.getChildAt(1).findViewById(R.id.play_iv)) == R.drawable.ic_pausedd);
        main.permissionRequest.rootView.findViewById(R.id.continue_bt).performClick();
        waitForPage(main, "PhoneticFollow");
        // Reaching the follow page sends funcid 139 with wordid 501.
        assertTrue(DictionaryTest.sent("funcid", "139", "wordid", "501"));
        return main.permissionRequest.rootView.findViewById(R.id.lvPhonetic);
    }

    @Test
    public void aPhonemeWithTwoExamplesHidesTheThirdExplanationRow() throws Exception {
        MainActivity main = AppRun.start(101);
        AppRun.openColumn(main, "国际音标");
        waitForPage(main, "PhoneticHome");
        tap(main, R.id.gvUnits, 2, 1);
        waitForPage(main, "PhoneticMain");
        assertEquals("big", text(main, R.id.en_tv2));
        // its play icon would read a third example that /ɪ/ does not have
        assertEquals(View.GONE, main.permissionRequest.rootView.findViewById(R.id.emp_l3).getVisibility());
    }

    @Test
    public void aPhonemeLineIsFollowReadAndScored() throws Exception {
        MainActivity main = AppRun.start(101);
        // delivered counts audio handed out by the fake microphone, which the test uses to time
        // stopping.
        AtomicInteger delivered = AppRun.microphone(4800);
        ListView lines = toFollow(main);
        AppRun.waitFor(() -> lines.getChildCount() == 2);
        assertEquals("I see a tree.", ((TextView) lines.getChildAt(1).findViewById(R.id.tv1)).getText().toString());
        lines.getChildAt(0).findViewById(R.id.record_iv).performClick();
        // Recording is stopped only after more than 9600 have been delivered, so the score is
        // based on real input.
        AppRun.waitFor(() -> delivered.get() > 9600);
        lines.getChildAt(0).findViewById(R.id.record_iv).performClick();
        // The regex needs a score with a first digit of 1 to 9, so a score of 0 fails.
        AppRun.waitFor(() -> ((TextView) lines.getChildAt(0).findViewById(R.id.tvScore)).getText().toString().matches("得分：[1-9][0-9]*"));
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void thePhonemeExerciseAndSayFastPlayTheirAudio() throws Exception {
        MainActivity main = AppRun.start(101);
        toFollow(main);
        main.permissionRequest.rootView.findViewById(R.id.continue_bt).performClick();
        waitForPage(main, "PhoneticExercise");
        tap(main, R.id.lvPhonetic, 2, 1);
        ListView items = main.permissionRequest.rootView.findViewById(R.id.lvPhonetic);
        assertEquals("meet", ((TextView) items.getChildAt(1).findViewById(R.id.tv1)).getText().toString());
        // On the exercise page the playing icon is ic_pause_accent, not ic_pausedd.
        AppRun.waitFor(() -> icon(items.getChildAt(1).findViewById(R.id.play_iv)) == R.drawable.ic_pause_accent);
        main.permissionRequest.rootView.findViewById(R.id.continue_bt).performClick();
        waitForPage(main, "PhoneticSayfast");
        // The say-fast page holds a single tongue twister at position 0.
        tap(main, R.id.lvPhonetic, 1, 0);
        ListView twisters = main.permissionRequest.rootView.findViewById(R.id.lvPhonetic);
        AppRun.waitFor(() -> icon(twisters.getChildAt(0).findViewById(R.id.play_iv)) == R.drawable.ic_pausedd);
        assertEquals("Three trees need green leaves.", ((TextView) twisters.getChildAt(0).findViewById(R.id.tv1)).getText().toString());
    }
}
