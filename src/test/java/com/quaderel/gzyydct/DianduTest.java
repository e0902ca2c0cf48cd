/*
 * Exercises two reading columns from their home tiles: 课文点读, where a dialogue plays line by line
 * and a chosen role's lines are read by the user, and 课本朗读, where one sentence is recorded, scored
 * and played back. Each test starts a fresh run and walks unit and section lists with LetterTest's
 * helpers, waiting on the page tag held by MainActivity.permissionRequest. Recording tests feed
 * AudioRecord through AppRun.microphone, wait until enough samples were read, stop the take, then
 * wait for a score between 60 and 99. They clear the audio source at the end, so the tone does not
 * carry into later reads.
 */
package com.quaderel.gzyydct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.quaderel.gzyydct.columns.diandu.DianduMain;
import com.quaderel.gzyydct.columns.textbook.TextbookMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicInteger;

/** 课文点读 and 课本朗读, each driven from its home tile. */
@RunWith(RobolectricTestRunner.class)
public class DianduTest {

    /** 课文点读 → Unit 1 → its first section, played through to its last line. */
    static DianduMain openDialogue(MainActivity main) {
        AppRun.openColumn(main, "课文点读");
        LetterTest.waitForPage(main, "DianduUnit");
        // Unit row 1 answers with a dialog, which is checked and dismissed before unit row 0 is
        // opened.
        LetterTest.tap(main, R.id.lvUnitlist, 3, 1);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        LetterTest.tap(main, R.id.lvUnitlist, 3, 0);
        LetterTest.waitForPage(main, "DianduSection");
        LetterTest.tap(main, R.id.lvUnitlist, 2, 0);
        LetterTest.waitForPage(main, "DianduMain");
        DianduMain page = (DianduMain) main.permissionRequest;
        // Three dialogue lines loaded and the button back to "播放" show that the section played
        // through; the load sent funcid 113 with sectionid 10111.
        AppRun.waitFor(() -> page.section.dialogdatalist.size() == 3 && "播放".equals(page.playButton.getText().toString()));
        assertTrue(DictionaryTest.sent("funcid", "113", "sectionid", "10111"));
        return page;
    }

    static void chooseRole(MainActivity main, DianduMain page, int row) {
        // Granted before the record tap, so the role dialog opens instead of a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        page.recordButton.performClick();
        AppRun.idle();
        Dialog roles = ShadowDialog.getLatestDialog();
        ListView list = roles.findViewById(R.id.lvRoles);
        // The row's checkbox is clicked in a freshly built row view, and OK then applies the
        // chosen role.
        list.getAdapter().getView(row, null, list).findViewById(R.id.cbSelect).performClick();
        roles.findViewById(R.id.btOK).performClick();
        AppRun.idle();
    }

    @Test
    public void aTextbookSentenceIsReadScoredAndPlayedBack() throws Exception {
        MainActivity main = AppRun.start(101);
        // 16000 tone samples followed by as many silent ones; waiting past 24000 read samples
        // gives a take with tone and some silence before the second tap stops it.
        AtomicInteger delivered = AppRun.microphone(16000);
        AppRun.openColumn(main, "课本朗读");
        LetterTest.waitForPage(main, "TextbookUnit");
        LetterTest.tap(main, R.id.lvUnitlist, 3, 0);
        LetterTest.waitForPage(main, "TextbookMain");
        LetterTest.tap(main, R.id.lvSentences, 5, 2);
        assertEquals("Nice to meet you.", LetterTest.text(main, R.id.tvName));
        main.permissionRequest.rootView.findViewById(R.id.ivRecord).performClick();
        AppRun.waitFor(() -> delivered.get() > 24000);
        main.permissionRequest.rootView.findViewById(R.id.ivRecord).performClick();
        // The score line must read 得分： followed by a number from 60 to 99 with a decimal part.
        AppRun.waitFor(() -> LetterTest.text(main, R.id.tvScore).matches("得分：[6-9][0-9]\\..*"));
        ShadowAudioRecord.clearSource();
        TextbookMain page = (TextbookMain) main.permissionRequest;
        page.rootView.findViewById(R.id.ivPlay).performClick();
        assertTrue(page.player.isPlaying());
        // Choosing a sentence with no take stops playback, and the play button then has nothing to
        // play.
        LetterTest.tap(main, R.id.lvSentences, 5, 3); // a sentence with no take yet
        assertFalse(page.player.isPlaying());
        page.rootView.findViewById(R.id.ivPlay).performClick();
        assertFalse(page.player.isPlaying());
    }

    static View line(DianduMain page, int position) {
        return page.listView.getAdapter().getView(position, null, page.listView);
    }

    @Test
    public void aDialogueIsPlayedThroughAndALineReplayedOnATap() throws Exception {
        MainActivity main = AppRun.start(101);
        DianduMain page = openDialogue(main);
        assertEquals("Nice to meet you.", ((TextView) line(page, 2).findViewById(R.id.tvInput)).getText().toString());
        page.listView.performItemClick(line(page, 1), 1, 1);
        assertEquals("暂停", page.playButton.getText().toString());
        assertEquals(1, page.currentItem.position);
    }

    @Test
    public void aChosenRolesLinesWaitForTheReader() throws Exception {
        MainActivity main = AppRun.start(101);
        DianduMain page = openDialogue(main);
        chooseRole(main, page, 0);
        assertEquals("Amy", page.roleFilter);
        assertTrue(((Button) page.recordButton).getText().toString().endsWith("Amy"));
        assertEquals(View.VISIBLE, line(page, 0).findViewById(R.id.llUserRecord).getVisibility());
        assertEquals(View.GONE, line(page, 1).findViewById(R.id.llUserRecord).getVisibility());
    }

    @Test
    public void aFollowReadLineIsScoredAgainstItsText() throws Exception {
        MainActivity main = AppRun.start(101);
        DianduMain page = openDialogue(main);
        chooseRole(main, page, 0);
        // Set after the role is chosen: 22400 tone samples, and the take is stopped with ivStop
        // once more than 32000 samples were read.
        AtomicInteger delivered = AppRun.microphone(22400);
        line(page, 0).findViewById(R.id.llUserRecord).performClick();
        AppRun.idle();
        Dialog repeat = ShadowDialog.getLatestDialog();
        AppRun.waitFor(() -> repeat.findViewById(R.id.ivRecord) != null);
        repeat.findViewById(R.id.ivRecord).performClick();
        AppRun.waitFor(() -> delivered.get() > 32000);
        repeat.findViewById(R.id.ivStop).performClick();
        TextView score = repeat.findViewById(R.id.tvScore);
        AppRun.waitFor(() -> score.getText().toString().matches("得分：[6-9][0-9]\\..*"));
        ShadowAudioRecord.clearSource();
    }
}
