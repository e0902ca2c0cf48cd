/*
 * Drives the class column of the app under Robolectric from its home tile: opening units and
 * lessons, checking that locked items raise a purchase prompt, stepping through the timed quiz
 * dialogs of a lesson, and going to full screen and back. Each test starts a fresh run through
 * AppRun.start(101), then taps list items and runs the main looper until the tag held by
 * MainActivity.permissionRequest names the expected page. Helpers read the latest dialog from
 * ShadowDialog and the requests AppRun.server recorded, so their answers depend on what happened
 * most recently in the run. The FileImages shadow, registered in @Config, lets slides given as
 * file Uris be decoded.
 */
package com.quaderel.gzyydct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.quaderel.gzyydct.columns.ganhuo.FullScreenClass;
import com.quaderel.gzyydct.columns.ganhuo.classMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The class column (干货课堂): units, lessons, playing a lesson with its quizzes, full screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ClassTest.FileImages.class)
public class ClassTest {

    /**
     * The host's image decoding of a file Uri (Robolectric's ImageDecoder has no SDK 35 file
     * source): the file's bitmap, as BitmapFactory reads it.
     */
    @Implements(ImageView.class)
    public static class FileImages extends ShadowView {
        /**
         * Replaces ImageView's lookup of a drawable for a Uri, so a slide given as a file address
         * is read straight from its path.
         */
        @Implementation
        protected Drawable getDrawableFromUri(Uri uri) {
            return Drawable.createFromPath(uri.getPath());
        }
    }

    /**
     * Lists are filled after a request returns, so this first waits until the adapter exists and
     * holds more than position items; asking getView for a missing row earlier would fail. A fresh
     * row view from getView is enough for item listeners, and idling afterwards runs the work the
     * click posted.
     */
    static void tap(AdapterView<?> list, int position) {
        AppRun.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > position);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        AppRun.idle();
    }

    /**
     * Tests compare this tag, such as "HOME", "ClassUnit", "ClassList" or "ClassMain", to tell
     * which page the activity is showing.
     */
    static String page(MainActivity main) {
        return main.permissionRequest.tag;
    }

    static String title(MainActivity main) {
        return ((TextView) main.findViewById(R.id.tvBarTitle)).getText().toString();
    }

    /** The purchase prompt of a locked item, if it is the latest dialog. */
    static boolean lockedPromptShows() {
        // The latest dialog may be one closed earlier, hence the isShowing check below.
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) return false;
        Button select = d.findViewById(R.id.btSelect);
        // The prompt is told apart from other dialogs by its btSelect button reading "购买".
        boolean shown = select != null && "购买".contentEquals(select.getText());
        // Whatever the dialog is, it is dismissed, so a later call sees it as not showing and
        // returns false for it.
        d.dismiss();
        return shown;
    }

    /** The last request with that funcid the stand-in received, once one has arrived. */
    static Map<String, String> lastRequest(String funcid) {
        // Nothing is added until the first poll that finds a match, and waitFor stops after that
        // poll, so the list holds the matches of exactly one pass over received().
        List<Map<String, String>> sent = new ArrayList<>();
        AppRun.waitFor(() -> {
            for (Map<String, String> r : AppRun.server.received()) if (funcid.equals(r.get("funcid"))) sent.add(r);
            return !sent.isEmpty();
        });
        // The last match in the order received() gives them, that is the latest such request at
        // that moment.
        return sent.get(sent.size() - 1);
    }

    /** Opens the column (unless it is open) and the first unit's lesson list. */
    static AdapterView<?> lessons(MainActivity main) {
        // Callers may arrive with the column already open, such as after a locked unit's prompt
        // left the page on "ClassUnit", so the home tile is tapped only from "HOME".
        if ("HOME".equals(page(main))) AppRun.openColumn(main, "干货课堂");
        // Unit 0 is the unit that opens without a prompt; unit 1 asks to buy.
        tap(main.findViewById(R.id.gvUnitlist), 0);
        AppRun.waitFor(() -> "ClassList".equals(page(main)));
        AdapterView<?> list = main.findViewById(R.id.lvSectionlist);
        AppRun.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    /**
     * Unit 1 raises the purchase prompt and the page stays on the unit list; unit 0 opens its
     * lessons after a request with funcid 146 and unitid 1011; lesson 2 is locked and lesson 0
     * opens the lesson page.
     */
    @Test
    public void aFreeUnitAndLessonOpenAndLockedOnesAskToBuy() throws Exception {
        MainActivity main = AppRun.start(101);
        AppRun.openColumn(main, "干货课堂");
        tap(main.findViewById(R.id.gvUnitlist), 1);
        assertTrue(lockedPromptShows());
        assertEquals("ClassUnit", page(main));
        AdapterView<?> lessons = lessons(main);
        assertEquals("1011", lastRequest("146").get("unitid"));
        tap(lessons, 2);
        assertTrue(lockedPromptShows());
        tap(lessons, 0);
        AppRun.waitFor(() -> "ClassMain".equals(page(main)));
        assertEquals("Greetings", ((TextView) main.findViewById(R.id.tvSubBarTitle)).getText().toString());
    }

    /** Lessons a minute long, so that the quizzes at their seconds come in turn. */
    static void minuteLongMedia() {
        // AppRun.host gives every player a 200 ms medium; 60000 ms here lets playback run long
        // enough for quizzes set at later seconds to come up.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /** Opens lesson 0 (slides with audio) from the home tile. */
    static classMain firstLesson(MainActivity main) {
        // Set before the tap that opens the lesson.
        minuteLongMedia();
        tap(lessons(main), 0);
        AppRun.waitFor(() -> "ClassMain".equals(page(main)));
        // Once the tag reads "ClassMain", the page object itself is the lesson page.
        return (classMain) main.permissionRequest;
    }

    /** Waits for a quiz dialog other than the one before, and returns it. */
    static Dialog nextQuiz(Dialog before) {
        // getLatestDialog still returns a dismissed quiz, so comparing with before skips the one
        // just closed; pass null for the first quiz. A quiz is recognised by its tvExerciseInfo
        // view.
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.tvExerciseInfo) != null);
        return ShadowDialog.getLatestDialog();
    }

    static String prompt(Dialog quiz) {
        return ((TextView) quiz.findViewById(R.id.tvExerciseInfo)).getText().toString();
    }

    static void touch(View v) {
        // Options answer through their touch handling, which performClick does not go through, so
        // a full DOWN then UP pair at (1,1) is dispatched straight to the view.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    static int mark(TextView option) {
        // The left compound drawable's resource id tells which mark an option wears, such as
        // ic_right, ic_wrong or shape_none.
        return Shadows.shadowOf(option.getCompoundDrawables()[0]).getCreatedFromResId();
    }

    /** The right answer shown beside the first blank of a matching quiz once it is checked empty. */
    static String correction(classMain lesson) {
        // The first blank's parent view carries, as its tag, the TextView that shows the right
        // answer after an empty check.
        return ((TextView) ((View) lesson.exerciseDialog.optionViews.get(0).getParent()).getTag()).getText().toString();
    }

    @Test
    public void aLessonShowsItsSlidesAndTabsAndSwitchesToAVideoLesson() throws Exception {
        MainActivity main = AppRun.start(101);
        classMain lesson = firstLesson(main);
        // Reaching ganhuo_slide2.png shows that the audio has moved the slides past the first one.
        AppRun.waitFor(() -> lesson.currentFilePath != null && lesson.currentFilePath.endsWith("ganhuo_slide2.png"));
        assertEquals(View.VISIBLE, lesson.slideImage.getVisibility());
        TabLayout tabs = main.findViewById(R.id.tlTitle);
        tabs.getTabAt(1).select();
        assertEquals("学会用 Hello 和 Hi 打招呼。", lesson.infoView.getText().toString());
        tabs.getTabAt(2).select();
        assertEquals("王老师，小学英语教师。", lesson.infoView.getText().toString());
        tabs.getTabAt(0).select();
        // Counting the requests first lets sentSince look only at those sent after lesson 1 is
        // chosen, which must include funcid 148 with lessonid 502.
        int before = AppRun.server.received().size();
        tap(lesson.lessonList, 1);
        assertEquals(View.VISIBLE, lesson.videoView.getVisibility());
        assertEquals("Goodbye", ((TextView) main.findViewById(R.id.tvSubBarTitle)).getText().toString());
        AppRun.waitFor(() -> DictionaryTest.sentSince(before, "funcid", "148", "lessonid", "502"));
        tap(lesson.lessonList, 2);
        assertTrue(lockedPromptShows());
    }

    /**
     * The six quizzes come in a fixed order: choice, picture, listening, ordering, matching, then
     * a picture matching quiz; closing each with btBack lets the lesson play on to the next.
     */
    @Test
    public void eachQuizOfALessonOpensInTurnAndMarksTheAnswer() throws Exception {
        MainActivity main = AppRun.start(101);
        classMain lesson = firstLesson(main);
        Dialog choice = nextQuiz(null);
        assertEquals("请根据题干，选出正确的选项。", prompt(choice));
        TextView hint = choice.findViewById(R.id.tvTips_1_2_4);
        hint.performClick();
        assertEquals("Think of am", hint.getText().toString());
        LinearLayout options = choice.findViewById(R.id.llItems);
        touch(options.getChildAt(1));
        assertEquals(R.drawable.ic_wrong, mark((TextView) options.getChildAt(1)));
        touch(options.getChildAt(0));
        assertEquals(R.drawable.ic_right, mark((TextView) options.getChildAt(0)));
        choice.findViewById(R.id.btBack).performClick();
        AppRun.idle();
        // Closing a quiz resumes the lesson's audio.
        assertTrue(lesson.audioPlayer.isPlaying());

        Dialog picture = nextQuiz(choice);
        LinearLayout row = (LinearLayout) ((LinearLayout) picture.findViewById(R.id.llItems)).getChildAt(0);
        touch(row.getChildAt(1));
        assertTrue(main.wrongSound.isPlaying());
        touch(row.getChildAt(0));
        assertTrue(main.rightSound.isPlaying());
        picture.findViewById(R.id.btBack).performClick();

        Dialog listening = nextQuiz(picture);
        assertEquals("听语音，选答案。", prompt(listening));
        touch(((LinearLayout) listening.findViewById(R.id.llItems)).getChildAt(0));
        assertEquals("听到的是 Hello", ((TextView) listening.findViewById(R.id.tvTips_1_2_4)).getText().toString());
        listening.findViewById(R.id.btBack).performClick();

        Dialog ordering = nextQuiz(listening);
        assertEquals("拖动单词到空格排序，放错重新拖放。", prompt(ordering));
        // Checking with no word placed makes the dialog show the correct sentence.
        touch(ordering.findViewById(R.id.btOK));
        assertEquals("正确答案：How are you?", ((TextView) ordering.findViewById(R.id.tvTips_3)).getText().toString());
        ordering.findViewById(R.id.btBack).performClick();
        Dialog matching = nextQuiz(ordering);
        assertEquals("拖动选项到空格，放错重新拖放。", prompt(matching));
        touch(matching.findViewById(R.id.btOK));
        assertEquals("Tom", correction(lesson));
        matching.findViewById(R.id.btBack).performClick();
        Dialog pictures = nextQuiz(matching);
        assertEquals(View.VISIBLE, pictures.findViewById(R.id.svtype3_5_6).getVisibility());
        touch(pictures.findViewById(R.id.btOK));
        assertEquals("red", correction(lesson));
        pictures.findViewById(R.id.btBack).performClick();
        AppRun.idle();
        // After all six quizzes the lesson's exercise index has moved past each of them.
        assertEquals(6, lesson.exerciseIndex);
    }

    @Test
    public void aScrollThatTakesAnOptionsTouchChoosesNothingAndAPictureQuizQuestionPlaysItsSound() throws Exception {
        MainActivity main = AppRun.start(101);
        classMain lesson = firstLesson(main);
        Dialog choice = nextQuiz(null);
        TextView option = (TextView) ((LinearLayout) choice.findViewById(R.id.llItems)).getChildAt(1);
        // A DOWN followed by CANCEL is what an option gets when a scroll takes over the gesture;
        // the option must keep its blank shape_none mark.
        option.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        option.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        assertEquals(R.drawable.shape_none, mark(option));
        choice.findViewById(R.id.btBack).performClick();
        Dialog picture = nextQuiz(choice);
        // Tapping the picture quiz's question plays the quiz dialog's own player.
        picture.findViewById(R.id.tvQuestion).performClick();
        assertTrue(lesson.exerciseDialog.mediaPlayer.isPlaying());
    }

    @Test
    public void aLessonChosenAfterAVideoLessonEndedPlaysOnThroughItsSlides() throws Exception {
        MainActivity main = AppRun.start(101);
        tap(lessons(main), 1);
        AppRun.waitFor(() -> "ClassMain".equals(page(main)));
        classMain lesson = (classMain) main.permissionRequest;
        // Calling the video view's completion listener directly stands for the video lesson
        // ending.
        Shadows.shadowOf(lesson.videoView).getOnCompletionListener().onCompletion(null);
        // Set only after the video lesson, so lesson 0's audio runs for a minute.
        minuteLongMedia();
        tap(lesson.lessonList, 0);
        AppRun.waitFor(() -> lesson.audioPlayer.getCurrentPosition() > 1000);
        HuibenTest.idleFor(100);
        assertTrue(String.valueOf(lesson.currentFilePath).endsWith("ganhuo_slide2.png"));
    }

    @Test
    public void fullScreenPlaysOnWithItsQuizzesAndReturnsToThePosition() throws Exception {
        MainActivity main = AppRun.start(101);
        classMain lesson = firstLesson(main);
        // Waiting until the audio is past 500 ms gives a position worth carrying into full screen.
        AppRun.waitFor(() -> lesson.fullScreenButton.getVisibility() == View.VISIBLE && lesson.audioPlayer.getCurrentPosition() > 500);
        lesson.fullScreenButton.performClick();
        FullScreenClass full = AppRun.follow(main, FullScreenClass.class);
        Dialog quiz = nextQuiz(null);
        assertEquals("请根据题干，选出正确的选项。", prompt(quiz));
        quiz.findViewById(R.id.btBack).performClick();
        AppRun.waitFor(() -> full.audioPlayer.getCurrentPosition() > 2500);
        // Leaving full screen finishes the activity with the playback position as its result code.
        full.findViewById(R.id.tvFullScreen).performClick();
        assertTrue(full.isFinishing());
        int position = Shadows.shadowOf(full).getResultCode();
        // Robolectric does not hand results back by itself, so the started intent and the result
        // code are fed to main's result handling here.
        Intent started = Shadows.shadowOf(main).getNextStartedActivityForResult().intent;
        Shadows.shadowOf(main).receiveResult(started, position, null);
        AppRun.idle();
        assertEquals(position, lesson.savedPosition);
        assertTrue(lesson.audioPlayer.isPlaying());
        // Playback resumes within 100 ms of the position full screen returned.
        assertTrue(Math.abs(lesson.audioPlayer.getCurrentPosition() - position) < 100);
    }

    @Test
    public void fullScreenWithNoMediaSaysSoAndCloses() throws Exception {
        MainActivity main = AppRun.start(101);
        firstLesson(main);
        // Built directly with a bare intent and no lesson data, so the activity has no media to
        // play.
        Activity full = Robolectric.buildActivity(FullScreenClass.class, new Intent(main, FullScreenClass.class)).setup().get();
        assertEquals("没有媒体文件。", ShadowToast.getTextOfLatestToast());
        assertTrue(full.isFinishing());
    }
}
