/*
 * Drives the songs and nursery-rhyme columns of MainActivity under Robolectric, from the home tile
 * through the unit and item lists to the lyric page, its follow-read score and its text settings.
 * The static helpers do the host's share: tap builds a row view and performs the item click,
 * videoPrepared hands a prepared MediaPlayer to the video view's listener, and followReadFirstLine
 * chains that with a recording from a microphone source set up through AppRun. Pages are told
 * apart by waitPage with their names, and sent values are read back through
 * ListeningTest.lastReceived.
 */
package com.quaderel.gzyydct;

import static com.quaderel.gzyydct.ListeningTest.lastReceived;
import static com.quaderel.gzyydct.ListeningTest.waitPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.ui.dialog.record.RecordCallbacks;

import com.quaderel.gzyydct.utilitis.CustomVideoView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.atomic.AtomicInteger;

/** Songs (英文歌曲) and nursery rhymes (经典童谣): units, lists, lyrics, follow-reading, settings. */
@RunWith(RobolectricTestRunner.class)
public class SongsTest {
    /** Samples handed to the recorder: a tone of about 2 s (7 syllables), then silence. */

    @After
    public void clearMicrophone() {
        // ShadowAudioRecord's source is set through static calls, so clearing it after each test
        // keeps one test's samples from reaching the next.
        ShadowAudioRecord.clearSource();
    }

    private static void tap(ListView list, int position) {
        // Waits until the adapter holds more than position rows, so a list still loading is not
        // clicked; a fresh row from getView then serves as the clicked child, and the position
        // doubles as the row id.
        AppRun.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > position);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        AppRun.idle();
    }

    /**
     * Reads a row freshly built by the adapter rather than one on screen, so its text and
     * visibility follow the adapter's current data and display setting.
     */
    private static String line(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /** The home tile, then the unit at that position, then the first item of its list. */
    private static MainActivity openFirst(String tile, int listId, String listPage, String mainPage) throws Exception {
        MainActivity main = AppRun.start(101);
        AppRun.openColumn(main, tile);
        // Only the first unit and then the first item are opened; each tap waits for its list's
        // adapter, and waitPage confirms the page before the next list is searched.
        tap(main.findViewById(R.id.lvUnitlist), 0);
        waitPage(main, listPage);
        tap(main.findViewById(listId), 0);
        waitPage(main, mainPage);
        return main;
    }

    /** The host's part: the video view's player is prepared, with a 10 s clip. */
    private static void videoPrepared(MainActivity main) throws Exception {
        CustomVideoView video = main.findViewById(R.id.vvVideo);
        AppRun.waitFor(() -> video.videoPath != null);
        // The provider ignores the data source and gives every one 10000 ms, so the player
        // prepared from videoPath reports a 10 s clip; the path is awaited first because
        // setDataSource needs it.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(video.videoPath);
        player.prepare();
        // Passing the shadow player to the view's own prepared listener plays the host's part, as
        // a real player finishing preparation would.
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        AppRun.idle();
    }

    /** Switches to follow-reading, taps the first line, records it and waits for its score. */
    private void followReadFirstLine(MainActivity main, int lines, int modeButton, int recordButton) throws Exception {
        ListView list = main.findViewById(lines);
        AppRun.waitFor(() -> list.getAdapter().getCount() > 0);
        videoPrepared(main);
        main.findViewById(modeButton).performClick();
        tap(list, 0);
        // The microphone gets SAMPLE_RATE * 2 samples of tone, and the wait lasts until more than
        // SAMPLE_RATE * 3 have been delivered, one rate's worth past the tone; the score text
        // starting with 得分： marks scoring as done.
        AtomicInteger delivered = AppRun.microphone(RecordCallbacks.SAMPLE_RATE * 2);
        main.findViewById(recordButton).performClick();
        AppRun.waitFor(() -> delivered.get() > RecordCallbacks.SAMPLE_RATE * 3);
        TextView score = main.findViewById(R.id.tvScore);
        AppRun.waitFor(() -> score.getText().toString().startsWith("得分："));
    }

    /** Opens the settings popup, picks English only and confirms. */
    private static void englishOnly(MainActivity main) {
        main.findViewById(R.id.btSettings).performClick();
        // These settings open as a PopupWindow, so the application shadow's latest popup is taken,
        // not a dialog.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((RadioGroup) popup.getContentView().findViewById(R.id.rgTextMode)).check(R.id.rbTextMode2);
        // The choice takes effect through btOk; the song test then expects VideoShowTextMode to
        // read 1.
        popup.getContentView().findViewById(R.id.btOk).performClick();
        AppRun.idle();
    }

    @Test
    public void aSongUnitListsItsSongsAndOnlyTheFreeOnesPlay() throws Exception {
        MainActivity main = AppRun.start(101);
        AppRun.openColumn(main, "英文歌曲");
        waitPage(main, "SongUnit");
        // The unit at position 2 opens a SongList whose adapter has no rows.
        tap(main.findViewById(R.id.lvUnitlist), 2);
        waitPage(main, "SongList");
        ListView none = main.findViewById(R.id.lvSectionlist);
        AppRun.waitFor(() -> none.getAdapter() != null);
        assertEquals(0, none.getAdapter().getCount());
        main.onSupportNavigateUp();
        waitPage(main, "SongUnit");
        tap(main.findViewById(R.id.lvUnitlist), 0);
        waitPage(main, "SongList");
        ListView songs = main.findViewById(R.id.lvSectionlist);
        // The latest dialog is taken before the tap because an earlier one may already be
        // recorded; assertNotSame then proves song 1 showed a new dialog while the page stayed on
        // SongList.
        Dialog before = ShadowDialog.getLatestDialog();
        tap(songs, 1);
        assertNotSame(before, ShadowDialog.getLatestDialog());
        assertEquals("SongList", main.permissionRequest.tag);
        tap(songs, 0);
        waitPage(main, "SongMain");
        // Opening song 0 is expected to send "501" as a1 under "81"; the check is waited on rather
        // than asserted at once.
        AppRun.waitFor(() -> "501".equals(lastReceived("81").get("a1")));
    }

    @Test
    public void aSongShowsItsLyricsScoresAFollowReadLineAndTheSettingsChangeTheText() throws Exception {
        MainActivity main = openFirst("英文歌曲", R.id.lvSectionlist, "SongList", "SongMain");
        ListView lines = main.findViewById(R.id.lvTracklist);
        AppRun.waitFor(() -> lines.getAdapter().getCount() == 2);
        assertEquals("Hello, hello, how are you?", line(lines, 0, R.id.tven));
        followReadFirstLine(main, R.id.lvTracklist, R.id.btPronun, R.id.llRecord);
        englishOnly(main);
        // A freshly built row follows the English-only setting: its Chinese line view is GONE, and
        // the stored mode is 1.
        assertEquals(View.GONE, lines.getAdapter().getView(0, null, lines).findViewById(R.id.tvcn).getVisibility());
        assertEquals(1, main.getSharedPreferences("YSGZYYDCTFiles", Context.MODE_PRIVATE).getInt("VideoShowTextMode", 0));
    }

    @Test
    public void onlyTheFirstRhymeOfAnOpenUnitPlays() throws Exception {
        MainActivity main = AppRun.start(101);
        AppRun.openColumn(main, "经典童谣");
        waitPage(main, "RhymeHome");
        ListView units = main.findViewById(R.id.lvUnitlist);
        AppRun.waitFor(() -> units.getAdapter() != null);
        // Only two units are listed; the second shows a dialog, kept as locked so its btClose
        // dismisses it before the first unit opens.
        assertEquals(2, units.getAdapter().getCount());
        Dialog before = ShadowDialog.getLatestDialog();
        tap(units, 1);
        Dialog locked = ShadowDialog.getLatestDialog();
        assertNotSame(before, locked);
        locked.findViewById(R.id.btClose).performClick();
        tap(units, 0);
        waitPage(main, "RhymeList");
        ListView rhymes = main.findViewById(R.id.lvSectionlist);
        tap(rhymes, 1);
        // Rhyme 1 is expected to raise a dialog other than the closed one, rhyme 0 to open
        // RhymeMain.
        assertNotSame(locked, ShadowDialog.getLatestDialog());
        tap(rhymes, 0);
        waitPage(main, "RhymeMain");
        // Unlike the song test, "137" under "80" is asserted at once after RhymeMain shows.
        assertEquals("137", lastReceived("80").get("a1"));
    }

    @Test
    public void aRhymeShowsItsLyricsAndIntroAndScoresAFollowReadLine() throws Exception {
        MainActivity main = openFirst("经典童谣", R.id.lvSectionlist, "RhymeList", "RhymeMain");
        ListView lines = main.findViewById(R.id.lvTracklist);
        AppRun.waitFor(() -> lines.getAdapter().getCount() == 2);
        assertEquals("Twinkle, twinkle, little star.", line(lines, 0, R.id.tven));
        // The intro tab shows tv_introduce naming the little star; the lyric tab is selected again
        // before the follow-read steps.
        main.findViewById(R.id.tab_tvintro).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_introduce).getVisibility());
        assertTrue(((TextView) main.findViewById(R.id.tv_introduce)).getText().toString().contains("little star"));
        main.findViewById(R.id.tab_tvlyric).performClick();
        followReadFirstLine(main, R.id.lvTracklist, R.id.btPronun, R.id.llRecord);
        // Rhyme settings come as a Dialog with rgText, rbEn and btOK, unlike the songs'
        // PopupWindow, yet rbEn stores the same VideoShowTextMode 1.
        main.findViewById(R.id.btSettings).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        ((RadioGroup) settings.findViewById(R.id.rgText)).check(R.id.rbEn);
        settings.findViewById(R.id.btOK).performClick();
        assertEquals(1, main.getSharedPreferences("YSGZYYDCTFiles", Context.MODE_PRIVATE).getInt("VideoShowTextMode", 0));
        assertEquals(View.GONE, lines.getAdapter().getView(0, null, lines).findViewById(R.id.tvcn).getVisibility());
    }
}
