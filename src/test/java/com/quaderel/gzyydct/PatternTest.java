/*
 * Robolectric tests for the key-pattern column. openPattern starts book 101, opens the column and
 * taps the first unit and the first section, checking the PatternList and PatternMain tags on the
 * way. One test records on the pattern page and waits for a score. The other moves to
 * PatternFollow, records while following the video, waits until the take plays back, and changes
 * the text mode through the settings dialog. AppRun.microphone supplies the input before each
 * recording.
 */
package com.quaderel.gzyydct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.quaderel.gzyydct.columns.pattern.patternFollow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;


/** 重点句型: a unit's patterns, one studied, recorded and scored. */
@RunWith(RobolectricTestRunner.class)
public class PatternTest {

    /**
     * This runs after each test, even a failed one, so an audio source left by one test does not
     * feed the next.
     */
    @After
    public void quiet() {
        ShadowAudioRecord.clearSource();
    }

    static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    static MainActivity openPattern() throws Exception {
        MainActivity main = AppRun.start(101);
        AppRun.openColumn(main, "重点句型");
        SpokenTest.tapRow(main, R.id.lvUnitlist, 0);
        // Each tap is checked by the tag of the page it opens, so a failure names the step that
        // went wrong.
        assertEquals("PatternList", main.permissionRequest.tag);
        SpokenTest.tapRow(main, R.id.lvSectionlist, 0);
        assertEquals("PatternMain", main.permissionRequest.tag);
        return main;
    }

    @Test
    public void aStudiedPatternIsRecordedAndScored() throws Exception {
        MainActivity main = openPattern();
        assertEquals("What's your name?", text(main, R.id.tvWorden));
        assertEquals("Answer with My name is ...", text(main, R.id.tvnotes));
        assertEquals("继续", text(main, R.id.btNxt));
        // The argument is a sample count, as in RequestAndMediaTest. It is set before the tap on
        // rlRecord so that the recording has input.
        AppRun.microphone(16000);
        main.findViewById(R.id.rlRecord).performClick();
        AppRun.waitFor(() -> text(main, R.id.tvScore).startsWith("得分："));
        // Only a non-empty comment is required, not a particular wording.
        assertTrue(text(main, R.id.tvComment).length() > 0);
    }

    @Test
    public void followingTheVideoRecordsScoresAndPlaysBackAndTheSettingsChangeTheText() throws Exception {
        MainActivity main = openPattern();
        main.findViewById(R.id.btNxt).performClick();
        AppRun.idle();
        assertEquals("PatternFollow", main.permissionRequest.tag);
        patternFollow follow = (patternFollow) main.permissionRequest;
        // The video path is checked by its ending only.
        assertTrue(follow.videoView.videoPath.endsWith("pattern_name.mp4"));
        AppRun.microphone(16000);
        main.findViewById(R.id.rlRecord).performClick();
        // state is 1 right after the tap. The test then waits for the score text and for state 3,
        // when the take is playing and the button reads 点击停止.
        assertEquals(1, follow.state);
        AppRun.waitFor(() -> text(main, R.id.tvScore).startsWith("得分："));
        AppRun.waitFor(() -> follow.state == 3);
        assertEquals("点击停止", text(main, R.id.tvPlayrecordText));
        assertTrue(follow.player.isPlaying());

        main.findViewById(R.id.btSettings).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        // Choosing rbEn and confirming closes the dialog, hides tvCn and stores 1 under
        // PatternShowTextMode in the YSGZYYDCTFiles preferences.
        settings.findViewById(R.id.rbEn).performClick();
        settings.findViewById(R.id.btOK).performClick();
        assertFalse(settings.isShowing());
        assertEquals(View.GONE, main.findViewById(R.id.tvCn).getVisibility());
        assertEquals(1, main.getSharedPreferences("YSGZYYDCTFiles", 0).getInt("PatternShowTextMode", 0));
    }
}
