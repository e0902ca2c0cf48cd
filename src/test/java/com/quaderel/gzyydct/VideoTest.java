/*
 * Covers the video-learning, favourites, video-search and word-video columns with the landscape
 * and portrait players. Helpers such as firstVideo and wordVideo reach a page through taps shared
 * from ClassTest, and prepare gives a video view a prepared one-minute player, so positions,
 * totals and sentences exist before a test acts. Full-screen tests move between MainActivity and
 * FilmPlayOnActivity and pass the result back by hand, and the two time-zone tests restore the
 * default zone in finally.
 */
package com.quaderel.gzyydct;

import static com.quaderel.gzyydct.ClassTest.lastRequest;
import static com.quaderel.gzyydct.ClassTest.lockedPromptShows;
import static com.quaderel.gzyydct.ClassTest.page;
import static com.quaderel.gzyydct.ClassTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.quaderel.gzyydct.columns.video.FilmPlayOnActivity;
import com.quaderel.gzyydct.columns.video.videoMain;
import com.quaderel.gzyydct.columns.wordvideo.FilmPlayPortrait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.TimeZone;

import app.ui.dialog.record.RecordCallbacks;


/** 视频学习, 我的收藏, 查找视频 and 单词视频, with the players. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ClassTest.FileImages.class)
public class VideoTest {

    /**
     * Text of tvSubBarTitle, compared with the first subtitle of the opened video.
     */
    static String subtitle(MainActivity main) {
        return ((TextView) main.findViewById(R.id.tvSubBarTitle)).getText().toString();
    }

    /** The host's player behind a video view, prepared with a minute of media. */
    static void prepare(VideoView view) throws Exception {
        // The provider ignores the data source, so the path video.mp4 still prepares as a 60000 ms
        // clip; the view shadow's duration is set to match.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        MediaPlayer mp = new MediaPlayer();
        mp.setDataSource("video.mp4");
        mp.prepare();
        shadowOf(view).setDuration(60000);
        // Passing the prepared player to the view's own listener triggers the page's prepared
        // handling, as a real player would.
        shadowOf(view).getOnPreparedListener().onPrepared(mp);
        AppRun.idle();
    }

    /** From home, 视频学习 → unit 1 → its first video, playing with its sentences. */
    static videoMain firstVideo(MainActivity main) throws Exception {
        AppRun.openColumn(main, "视频学习");
        tap(main.findViewById(R.id.lvUnitlist), 0);
        AppRun.waitFor(() -> "VideoList".equals(page(main)));
        tap(main.findViewById(R.id.lvSectionlist), 0);
        return playing(main);
    }

    static videoMain playing(MainActivity main) throws Exception {
        AppRun.waitFor(() -> "VideoMain".equals(page(main)));
        // The wait for VideoMain comes first so the page held in permissionRequest can be cast to
        // videoMain; sentenceCount above zero is the sign that its sentences have loaded.
        videoMain video = (videoMain) main.permissionRequest;
        prepare(video.videoView);
        AppRun.waitFor(() -> video.sentenceCount > 0);
        return video;
    }

    @Test
    public void aFreeUnitAndVideoOpenAndLockedOnesAskToBuy() throws Exception {
        MainActivity main = AppRun.start(101);
        AppRun.openColumn(main, "视频学习");
        // Unit 1 and, later, video 1 show the locked prompt; the ones at position 0 open.
        tap(main.findViewById(R.id.lvUnitlist), 1);
        assertTrue(lockedPromptShows());
        tap(main.findViewById(R.id.lvUnitlist), 0);
        AppRun.waitFor(() -> "VideoList".equals(page(main)));
        AdapterView<?> list = main.findViewById(R.id.lvSectionlist);
        tap(list, 1);
        assertTrue(lockedPromptShows());
        tap(list, 0);
        AppRun.waitFor(() -> "VideoMain".equals(page(main)));
        assertEquals("Hello, hello!", subtitle(main));
        // Opening video 0 is expected to send "601" as a1 under "81".
        assertEquals("601", lastRequest("81").get("a1"));
    }

    @Test
    public void aChosenSentenceIsRecordedAndScored() throws Exception {
        MainActivity main = AppRun.start(101);
        videoMain video = firstVideo(main);
        // Granting RECORD_AUDIO up front lets the record tap start without a permission result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        int[] n = {0};
        // n is a one-element array so the anonymous source can advance its counter across reads;
        // the first SAMPLE_RATE samples, one second at that rate, are a sine of amplitude 8000
        // advancing 0.2 radians per sample, and all later ones are silence. Each read fills all
        // size slots and reports size.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, n[0]++) data[offset + i] = n[0] < RecordCallbacks.SAMPLE_RATE ? (short) (8000 * Math.sin(n[0] * 0.2)) : 0;
                return size;
            }
        });
        // Follow-reading is switched on before the track is chosen, and the chosen line shows in
        // pronunText.
        video.pronunButton.performClick();
        tap(video.trackList, 0);
        assertEquals("Hello, Tom.", video.pronunText.getText().toString());
        main.findViewById(R.id.llRecord).performClick();
        AppRun.idle();
        AppRun.waitFor(() -> video.scoreText.getText().toString().startsWith("得分："));
        // Cleared here, as the class has no @After for it, so the tone source does not stay for
        // later tests.
        ShadowAudioRecord.clearSource();
        assertEquals(View.VISIBLE, main.findViewById(R.id.llShield).getVisibility());
    }

    @Test
    public void recordingRefusedTheMicrophoneSaysSo() throws Exception {
        MainActivity main = AppRun.start(101);
        videoMain video = firstVideo(main);
        video.pronunButton.performClick();
        tap(video.trackList, 0);
        main.findViewById(R.id.llRecord).performClick();
        // The record tap asks for permission first; the rationale flag and a denied result with
        // request code 9 are then handed straight to onRequestPermissionsResult.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        main.onRequestPermissionsResult(9, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        AppRun.idle();
        assertEquals("没有录音权限，无法录音。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aVideoGoesIntoTheFavouritesAndIsRemovedFromThere() throws Exception {
        MainActivity main = AppRun.start(101);
        videoMain video = firstVideo(main);
        // The add request is expected to carry videoid "601", the id the page sent on opening.
        video.collectButton.performClick();
        AppRun.waitFor(() -> "收藏成功。".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("601", lastRequest("106").get("videoid"));
        // Three steps up are expected to lead from the video page back to HOME.
        for (int i = 0; i < 3; i++) {
            main.onSupportNavigateUp();
            AppRun.idle();
        }
        assertEquals("HOME", page(main));
        AppRun.openColumn(main, "我的收藏");
        AdapterView<?> list = main.findViewById(R.id.lvSectionlist);
        AppRun.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        tap(list, 0);
        videoMain favourite = playing(main);
        // Opened from the favourites, the collect button reads 取消, and tapping it removes the
        // video.
        assertEquals("取消", favourite.collectButton.getText().toString());
        favourite.collectButton.performClick();
        AppRun.waitFor(() -> "取消收藏成功。".equals(ShadowToast.getTextOfLatestToast()));
        main.onSupportNavigateUp();
        // Back on FavoriteList, the tips view turning visible marks the now empty list.
        AppRun.waitFor(() -> "FavoriteList".equals(page(main)) && main.findViewById(R.id.tvTips).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aVideoIsFoundByAWord() throws Exception {
        MainActivity main = AppRun.start(101);
        AppRun.openColumn(main, "查找视频");
        AppRun.waitFor(() -> "FindVideo".equals(page(main)));
        ((EditText) main.findViewById(R.id.etWord)).setText("goodbye");
        main.findViewById(R.id.btFind).performClick();
        AdapterView<?> list = main.findViewById(R.id.lvSectionlist);
        AppRun.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // The search sends the typed word as keyword under "107" and lists one match, which opens
        // on the Goodbye! subtitle.
        assertEquals("goodbye", lastRequest("107").get("keyword"));
        tap(list, 0);
        AppRun.waitFor(() -> "VideoMain".equals(page(main)));
        assertEquals("Goodbye!", subtitle(main));
    }

    @Test
    public void fullScreenTakesVolumeGesturesAndReturnsToThePosition() throws Exception {
        MainActivity main = AppRun.start(101);
        videoMain video = firstVideo(main);
        // The position is set before full screen so the landscape player can be checked for taking
        // over at 30000 ms.
        video.videoView.seekTo(30000);
        video.fullScreenButton.performClick();
        FilmPlayOnActivity full = AppRun.follow(main, FilmPlayOnActivity.class);
        // Orientation is read from the activity's registered info, not from the running screen.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, full.getPackageManager().getActivityInfo(full.getComponentName(), 0).screenOrientation);
        prepare(full.videoView);
        assertEquals(30000, full.videoView.getCurrentPosition());
        AudioManager audio = (AudioManager) full.getSystemService(Context.AUDIO_SERVICE);
        int before = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // The drag runs at 90% of the width from 80% to 30% of the height, half the screen
        // upwards; only a change in music volume is checked, not its direction.
        float x = full.videoView.getResources().getDisplayMetrics().widthPixels * 0.9f;
        float h = full.videoView.getResources().getDisplayMetrics().heightPixels;
        full.touchListener.onTouch(full.videoView, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, h * 0.8f, 0));
        full.touchListener.onTouch(full.videoView, MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, h * 0.3f, 0));
        assertNotEquals(before, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // After seeking to 42000, left_tv finishes the player; receiveResult then passes its
        // result code and intent to MainActivity, whose small player is expected at 42000.
        full.videoView.seekTo(42000);
        full.findViewById(R.id.left_tv).performClick();
        assertTrue(full.isFinishing());
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(started, shadowOf(full).getResultCode(), shadowOf(full).getResultIntent());
        AppRun.idle();
        assertEquals(42000, video.videoView.getCurrentPosition());
    }

    @Test
    public void fullScreenSwipeBackPastTheStartShowsTheStartInAHalfHourTimeZone() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Asia/Kolkata lies five and a half hours from UTC, so a 60000 ms total read as a clock
        // time in that zone would not show 01:00; the earlier default is restored in finally so
        // later tests keep it.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            MainActivity main = AppRun.start(101);
            videoMain video = firstVideo(main);
            // From 2000 ms, a leftward drag at mid height from 60% to 30% of the width is expected
            // to stop at 00:00 rather than show a time before the start.
            video.videoView.seekTo(2000);
            video.fullScreenButton.performClick();
            FilmPlayOnActivity full = AppRun.follow(main, FilmPlayOnActivity.class);
            prepare(full.videoView);
            assertEquals("01:00", full.alltime.getText().toString());
            float w = full.videoView.getResources().getDisplayMetrics().widthPixels;
            float y = full.videoView.getResources().getDisplayMetrics().heightPixels / 2f;
            full.touchListener.onTouch(full.videoView, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, w * 0.6f, y, 0));
            full.touchListener.onTouch(full.videoView, MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, w * 0.3f, y, 0));
            assertEquals("00:00", full.playtime.getText().toString());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void aWordVideoPlaysInPortrait() throws Exception {
        MainActivity main = AppRun.start(101);
        AppRun.openColumn(main, "单词视频");
        // As with videos, the word-video unit and item at position 1 show the locked prompt.
        tap(main.findViewById(R.id.lvUnitlist), 1);
        assertTrue(lockedPromptShows());
        tap(main.findViewById(R.id.lvUnitlist), 0);
        AppRun.waitFor(() -> "WordvideoList".equals(page(main)));
        tap(main.findViewById(R.id.lvSectionlist), 1);
        assertTrue(lockedPromptShows());
        tap(main.findViewById(R.id.lvSectionlist), 0);
        // The item opens FilmPlayPortrait as its own activity, taken up through AppRun.follow.
        FilmPlayPortrait portrait = AppRun.follow(main, FilmPlayPortrait.class);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, portrait.getPackageManager().getActivityInfo(portrait.getComponentName(), 0).screenOrientation);
        assertTrue(shadowOf(portrait.videoView).getVideoPath().contains("video_word_hello.mp4"));
        assertEquals("hello", ((TextView) portrait.findViewById(R.id.video_title)).getText().toString());
        portrait.findViewById(R.id.left_tv).performClick();
        assertTrue(portrait.isFinishing());
        // Leaving through left_tv finishes the activity with result code 11.
        assertEquals(11, shadowOf(portrait).getResultCode());
    }

    /** From home, 单词视频 → unit 1 → its first word video, prepared with a minute of media. */
    static FilmPlayPortrait wordVideo(MainActivity main) throws Exception {
        AppRun.openColumn(main, "单词视频");
        tap(main.findViewById(R.id.lvUnitlist), 0);
        AppRun.waitFor(() -> "WordvideoList".equals(page(main)));
        tap(main.findViewById(R.id.lvSectionlist), 0);
        FilmPlayPortrait portrait = AppRun.follow(main, FilmPlayPortrait.class);
        prepare(portrait.videoView);
        return portrait;
    }

    @Test
    public void aWordVideoShowsItsLengthInMinutesAndSecondsInAHalfHourTimeZone() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            FilmPlayPortrait portrait = wordVideo(AppRun.start(101));
            // 60000 ms is one minute and no seconds, so the total reads 01:00 despite the
            // half-hour offset.
            assertEquals("01:00", portrait.totalTime.getText().toString());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void aTapHidesTheWordVideoControlsUntilTheNextTap() throws Exception {
        FilmPlayPortrait portrait = wordVideo(AppRun.start(101));
        // A down and an up at the same point make one tap; six seconds of main-looper time then
        // run before the top bar is checked as GONE.
        portrait.videoView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        portrait.videoView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(View.GONE, portrait.topLayout.getVisibility());
    }

    @Test
    public void theDisplaySettingsChangeTheTextModeAndTheEndOfPlay() throws Exception {
        MainActivity main = AppRun.start(101);
        videoMain video = firstVideo(main);
        main.findViewById(R.id.btSettings).performClick();
        PopupWindow settings = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View menu = settings.getContentView();
        ((RadioGroup) menu.findViewById(R.id.rgSetvideotextmode)).check(R.id.rbN2);
        ((android.widget.CheckBox) menu.findViewById(R.id.cbAudioRepeat)).setChecked(true);
        // rbN2 and the audio-repeat box take effect on tvSetButton: the first sentence's type and
        // the stored VideoShowTextMode become 2, and onCompleteMode becomes 1.
        menu.findViewById(R.id.tvSetButton).performClick();
        assertEquals(2, video.sentences.get(0).type);
        assertEquals(2, main.getSharedPreferences("YSGZYYDCTFiles", 0).getInt("VideoShowTextMode", 0));
        assertEquals(1, video.onCompleteMode);
        // Calling the completion listener with the view's own media player stands for the end of
        // play; in that mode the play button's tag is expected to be 0.
        shadowOf(video.videoView).getOnCompletionListener().onCompletion(video.videoView.mediaPlayer);
        AppRun.idle();
        assertEquals(0, video.playButton.getTag());
    }
}
