/*
 * Runs the 同步练习 unit tests and the 错题本 review under Robolectric. It answers each question type
 * through its views, using the key kept in the question's LessonRecord, and checks the requests
 * sent to AppRun.server with funcids 130, 131 and 132. currentQuestion() and next() follow
 * MainApp.currentBook.currentUnit, whose m_exerlist and StudyingIndex the pages share. The page's
 * tag names which page is shown, and find() locates options, keys and buttons by tag or text.
 * Recording tests feed a tone through AppRun.microphone and must clear ShadowAudioRecord's source
 * afterwards.
 */
package com.quaderel.gzyydct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.userdata.BookInfo;
import com.quaderel.gzyydct.columns.exercise.exerBook;
import com.quaderel.gzyydct.columns.exercise.exerStart;
import com.quaderel.gzyydct.columns.exercise.exerType14;
import com.quaderel.gzyydct.columns.exercise.exerType15;
import com.quaderel.gzyydct.columns.exercise.exerType3;
import com.quaderel.gzyydct.columns.exercise.exerType5;
import com.quaderel.gzyydct.columns.exercise.exerType6;
import com.quaderel.gzyydct.columns.exercise.exerType7;
import com.quaderel.gzyydct.columns.exercise.exerType8;
import com.quaderel.gzyydct.columns.exercise.exerType9;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import app.ui.dialog.model.LessonRecord;
import app.ui.dialog.record.RecordCallbacks;

/** The exercise column (同步练习) and the wrong-question book (错题本). */
@RunWith(RobolectricTestRunner.class)
public class ExerciseTest {

    private static String page(MainActivity main) {
        // Names the page shown, for example ExerStart, ExerFinish or ExerType7.
        return main.permissionRequest.tag;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The last request with that funcid and these key, value pairs that the stand-in received after
     * the first `from`.
     */
    private static Map<String, String> lastReceived(int from, String funcid, String... kv) {
        // Every request after from is scanned and later matches replace earlier ones, so the last
        // match is returned, or null if none.
        Map<String, String> last = null;
        for (Map<String, String> r : AppRun.server.received().subList(from, AppRun.server.received().size())) {
            boolean all = funcid.equals(r.get("funcid"));
            for (int i = 0; i < kv.length; i += 2) all &= kv[i + 1].equals(r.get(kv[i]));
            if (all) last = r;
        }
        return last;
    }

    /** The last result (130) since from for that question: an earlier test's page may still send its own. */
    private static Map<String, String> lastResult(int from, LessonRecord question) {
        // a2 carries the question's sortOrder, which keeps results for different questions apart.
        return lastReceived(from, "130", "a2", String.valueOf(question.sortOrder));
    }

    /** The question the unit is on. */
    private static LessonRecord currentQuestion() {
        // Meaningful only while a test or the book is running, since StudyingIndex indexes
        // m_exerlist.
        return MainApp.currentBook.currentUnit.m_exerlist.get(MainApp.currentBook.currentUnit.StudyingIndex);
    }

    @Test
    public void theUnitsShowTheirLastScoreAndALockedUnitOffersThePurchase() throws Exception {
        MainActivity main = AppRun.start(101);
        Dialog atStart = ShadowDialog.getLatestDialog();
        // Dismissed so that the purchase prompt later can be told apart from it by assertNotSame.
        atStart.dismiss();
        AppRun.openColumn(main, "同步练习");
        ListView units = main.findViewById(R.id.lvUnitlist);
        AppRun.waitFor(() -> units.getAdapter() != null && units.getAdapter().getCount() == 3);
        View first = units.getAdapter().getView(0, null, units), second = units.getAdapter().getView(1, null, units);
        // A unit already taken shows a score with one decimal, for example 得分：87.5.
        assertTrue(text(first, R.id.tvDone).matches("得分：\\d+\\.\\d"));
        assertEquals("未测", text(second, R.id.tvDone));
        units.performItemClick(second, 1, 1);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertNotSame(atStart, prompt);
        assertTrue(prompt.isShowing());
        // The locked unit only opens the prompt, and the page stays on the unit list.
        assertEquals("ExerUnit", page(main));
    }

    /** Opens 同步练习, picks the first unit and waits until its test can start. */
    private static exerStart startPage(MainActivity main) {
        AppRun.openColumn(main, "同步练习");
        ListView units = main.findViewById(R.id.lvUnitlist);
        AppRun.waitFor(() -> units.getAdapter() != null && units.getAdapter().getCount() > 0);
        units.performItemClick(units.getAdapter().getView(0, null, units), 0, 0);
        // The start button is enabled only when the test can begin, so tapping it earlier could do
        // nothing.
        AppRun.waitFor(() -> "ExerStart".equals(page(main)) && ((exerStart) main.permissionRequest).startButton.isEnabled());
        return (exerStart) main.permissionRequest;
    }

    private static void next(MainActivity main) {
        String from = page(main);
        int index = MainApp.currentBook.currentUnit.StudyingIndex;
        main.findViewById(R.id.btNxt).performClick();
        // A page change covers moving to another question type or to the report; an index change
        // covers two questions of the same type in a row.
        AppRun.waitFor(() -> !from.equals(page(main)) || MainApp.currentBook.currentUnit.StudyingIndex != index);
        AppRun.idle();
    }

    @Test
    public void theReportScoresTheTestOpensItsQuestionsRetriesAndSendsWrongAnswersToTheBook() throws Exception {
        MainActivity main = AppRun.start(101);
        startPage(main).startButton.performClick();
        AppRun.idle();
        // Counted after the start, so only this run's requests are searched below.
        int sent = AppRun.server.received().size();
        BookInfo.UnitInfo unit = MainApp.currentBook.currentUnit;
        int count = unit.m_exerlist.size();
        // every question left unanswered but the multiple choice, answered wrong
        for (int i = 0; i < count; i++) {
            LessonRecord q = unit.m_exerlist.get(i);
            // The key in endTime is the right option's tag, so tapping 1 when it is 0, and 0
            // otherwise, always answers wrong.
            if (q.chapterIndex == 1) touch(find(main.findViewById(R.id.llItems), Integer.parseInt(q.endTime) == 0 ? 1 : 0));
            next(main);
        }
        assertEquals("ExerFinish", page(main));
        View report = main.permissionRequest.rootView;
        AppRun.waitFor(() -> lastReceived(sent, "131") != null);
        assertEquals(String.valueOf(unit._id), lastReceived(sent, "131").get("unitid"));
        double mark = Double.parseDouble(text(report, R.id.tvScore));
        assertTrue(mark < 80);
        // The score is sent as the mark times ten, rounded: 62.5 shown is sent as 625.
        assertEquals(String.valueOf(Math.round(mark * 10)), lastReceived(sent, "131").get("score"));
        assertEquals(text(report, R.id.tvRightrate), lastReceived(sent, "131").get("rightrate"));

        // a question's dot opens it in check mode, and 返回 comes back
        find(report.findViewById(R.id.llResult), 2).performClick();
        AppRun.idle();
        assertEquals(2, unit.StudyingIndex);
        View back = main.findViewById(R.id.btGoback);
        assertEquals(View.VISIBLE, back.getVisibility());
        back.performClick();
        AppRun.idle();
        assertEquals("ExerFinish", page(main));

        // 重来 clears the answers and opens the first question
        main.findViewById(R.id.btNxt).performClick();
        AppRun.idle();
        assertEquals(0, unit.StudyingIndex);
        assertTrue(page(main).startsWith("ExerType"));
        // A score of -1 marks a question as unanswered.
        for (LessonRecord q : unit.m_exerlist) assertEquals(-1, q.score);

        // the empty fill-in, kept as wrong, is in the wrong-question book
        main.navController.navigate(R.id.id_home);
        AppRun.idle();
        openWrongBook(main);
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvType7Count).getVisibility());
    }

    /**
     * Nine tenths of a second of samples at RecordCallbacks.SAMPLE_RATE.
     */
    private static final int TONE = RecordCallbacks.SAMPLE_RATE * 9 / 10;
    /** Taps record and lets the microphone hear the sentence before the page's clock runs on. */
    private static void record(MainActivity main) throws InterruptedException {
        AtomicInteger heard = AppRun.microphone(TONE);
        main.findViewById(R.id.rlRecord).performClick();
        // Recording reads on another thread, so real time is waited until twice TONE samples are
        // heard, with a 10 s cap so the test cannot hang.
        long end = System.currentTimeMillis() + 10000;
        while (heard.get() < TONE * 2 && System.currentTimeMillis() < end) Thread.sleep(5);
    }

    private static void touch(View v) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** The first shown view under root whose tag or text is that. */
    private static View find(View root, Object tagOrText) {
        // Hidden views and everything under them are skipped, so a matching tag on a hidden option
        // is never returned.
        if (root.getVisibility() != View.VISIBLE) return null;
        // Integer tags match only Integer arguments, since Integer never equals a String; a String
        // matches either a tag or a TextView's text.
        if (tagOrText.equals(root.getTag()) || root instanceof TextView && tagOrText.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), tagOrText);
                if (found != null) return found;
            }
        return null;
    }

    /** Taps the letters of word on the page's letter keys. */
    private static void type(MainActivity main, String word) {
        // Each letter is found by its key's text and tapped in order.
        for (char c : word.toCharArray()) touch(find(main.findViewById(R.id.llLetters), String.valueOf(c)));
    }

    /** Drags the word from the pool onto the blank, as a finger does on the page's drag layer. */
    private static void drag(View from, View to) {
        // Before layout the widths are 0 and the centres computed below would not fall on the
        // views.
        AppRun.waitFor(() -> from.getWidth() > 0 && to.getWidth() > 0);
        View layer = from.getRootView().findViewById(R.id.rlDrag);
        int[] a = new int[2], b = new int[2];
        from.getLocationOnScreen(a);
        to.getLocationOnScreen(b);
        // Screen coordinates of both centres, since the events go to the drag layer and not to the
        // word view.
        float x0 = a[0] + from.getWidth() / 2f, y0 = a[1] + from.getHeight() / 2f, x1 = b[0] + to.getWidth() / 2f, y1 = b[1] + to.getHeight() / 2f;
        layer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
        layer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x1, y1, 0));
        layer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /** Answers the question on the page as its key says. */
    private static void answer(MainActivity main) throws InterruptedException {
        LessonRecord q = currentQuestion();
        View root = main.permissionRequest.rootView;
        // Several answers are joined by ^, for example apple^pear; one answer gives one key.
        String[] keys = q.endTime.split("\\^");
        switch (q.chapterIndex) {
            case 1: case 4: case 2:
                // For these types the first key is the option's tag; type 2 keeps its options in
                // llQuestions.
                touch(find(root.findViewById(q.chapterIndex == 2 ? R.id.llQuestions : R.id.llItems), Integer.parseInt(keys[0])));
                break;
            case 3:
                // Each key word, passed through exerType3.bare, is tapped in key order.
                for (String word : keys) find(root.findViewById(R.id.wwAnswer), exerType3.bare(word)).performClick();
                break;
            case 5: case 6:
                List<TextView> blanks = q.chapterIndex == 5 ? ((exerType5) main.permissionRequest).blankViews : ((exerType6) main.permissionRequest).blankViews;
                // Key i goes to blank i, so the keys' order must follow the blanks.
                for (int i = 0; i < keys.length; i++) drag(find(root.findViewById(R.id.wwAnswer), keys[i]), blanks.get(i));
                break;
            case 7: case 11:
                type(main, keys[0]);
                break;
            case 9:
                type(main, keys[0]);
                ((exerType9) main.permissionRequest).blanks.get(1).view.performClick();
                type(main, keys[1]);
                break;
            case 8:
                record(main);
                // Recording only ends once the score text appears, so moving on earlier would
                // leave no score.
                AppRun.waitFor(() -> text(root, R.id.tvScore).matches("得分：[\\d.]+"));
                break;
            case 14:
                for (int i = 0; i < keys.length; i++) ((exerType14) main.permissionRequest).boxes.get(i).setText(keys[i]);
                break;
            case 15: case 16:
                // Key i is the index of the radio button to check in group i.
                for (int i = 0; i < keys.length; i++) ((RadioButton) ((exerType15) main.permissionRequest).groups.get(i).getChildAt(Integer.parseInt(keys[i]))).setChecked(true);
                break;
        }
    }

    @Test
    public void everyQuestionTypeTakesItsAnswerAndTheRightOnesScore() throws Exception {
        MainActivity main = AppRun.start(101);
        startPage(main).startButton.performClick();
        AppRun.idle();
        int sent = AppRun.server.received().size();
        int count = MainApp.currentBook.currentUnit.m_exerlist.size();
        for (int i = 0; i < count; i++) {
            answer(main);
            next(main);
            if (i == 0) {
                // back to the first question and on again: its answer stays
                main.findViewById(R.id.btPre).performClick();
                AppRun.idle();
                assertEquals(0, MainApp.currentBook.currentUnit.StudyingIndex);
                // The answered question's ivIfdo drawable is at level 1.
                assertEquals(1, ((ImageView) main.findViewById(R.id.ivIfdo)).getDrawable().getLevel());
                next(main);
            }
        }
        // The tone source is static, so it is cleared to keep it from reaching later tests.
        ShadowAudioRecord.clearSource();
        assertEquals("ExerFinish", page(main));
        // Results can arrive late, so the wait lasts until at least one per question is in.
        AppRun.waitFor(() -> AppRun.server.received().stream().skip(sent).filter(r -> "130".equals(r.get("funcid"))).count() >= count);
        Map<String, Integer> scores = new HashMap<>();
        for (Map<String, String> r : AppRun.server.received().subList(sent, AppRun.server.received().size()))
            if ("130".equals(r.get("funcid"))) scores.put(r.get("a2"), Integer.parseInt(r.get("a3")));
        assertEquals(count, scores.size());
        // These questions must score at least 3; the others are not checked.
        for (String right : new String[]{"1101", "1102", "1103", "1104", "1105", "1106", "1107", "1108", "1109", "1111", "1114", "1115", "1116"})
            assertTrue(right + " " + scores, scores.get(right) >= 3);
    }

    /** Opens 错题本 and returns how many questions it holds. */
    private static int openWrongBook(MainActivity main) {
        AppRun.openColumn(main, "错题本");
        AppRun.waitFor(() -> "ExerBook".equals(page(main)) && ((exerBook) main.permissionRequest).dataReady);
        // Non-digits are stripped, so a label such as 共5题 gives 5.
        return Integer.parseInt(text(main.permissionRequest.rootView, R.id.tvExerCount).replaceAll("\\D", ""));
    }

    @Test
    public void theWrongQuestionBookIsPractisedAndARightAnswerTakenOut() throws Exception {
        MainActivity main = AppRun.start(101);
        int before = openWrongBook(main);
        main.findViewById(R.id.btStart).performClick();
        AppRun.idle();
        LessonRecord first = MainApp.currentBook.currentUnit.m_exerlist.get(0);
        answer(main);
        int sent = AppRun.server.received().size();
        // Removes the answered question from the book.
        main.findViewById(R.id.btAddexercise).performClick();
        AppRun.waitFor(() -> "移出错题本成功。".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(String.valueOf(first.sortOrder), lastReceived(sent, "132").get("a1"));
        // The removal sends funcid 132 with the question's sortOrder as a1 and -400 as a2.
        assertEquals("-400", lastReceived(sent, "132").get("a2"));
        // One next() for each question in the book reaches the report.
        for (int i = 0; i < before; i++) next(main);
        assertEquals("ExerFinish", page(main));
        // On the book's report, btPre returns to 错题本, which reloads its count.
        main.findViewById(R.id.btPre).performClick();
        AppRun.waitFor(() -> "ExerBook".equals(page(main)) && ((exerBook) main.permissionRequest).dataReady);
        assertEquals(before - 1, Integer.parseInt(text(main.permissionRequest.rootView, R.id.tvExerCount).replaceAll("\\D", "")));
        // answers inside the book are not reported
        assertTrue(AppRun.server.received().stream().skip(sent).noneMatch(r -> "130".equals(r.get("funcid")) || "131".equals(r.get("funcid"))));
    }

    /** Starts a test of the first unit and opens its question of that type from the question menu. */
    private static void openQuestion(MainActivity main, int type) {
        startPage(main).startButton.performClick();
        AppRun.idle();
        pick(main, type);
    }

    /** Opens the running test's question of that type from the question menu. */
    private static void pick(MainActivity main, int type) {
        int index = 0;
        while (MainApp.currentBook.currentUnit.m_exerlist.get(index).chapterIndex != type) index++;
        main.findViewById(R.id.ivMenu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup is not really shown, so its listener is called directly with that item.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(index + 1));
        AppRun.idle();
    }

    @Test
    public void anOptionTouchTakenOverByTheScrollIsNoChoice() throws Exception {
        MainActivity main = AppRun.start(101);
        openQuestion(main, 1);
        LessonRecord question = currentQuestion();
        int sent = AppRun.server.received().size();
        View options = main.findViewById(R.id.llItems), wrong = find(options, 1);
        wrong.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // A CANCEL after DOWN, as when a scroll takes over the touch, must not choose option 1, so
        // the result reflects option 0 alone.
        wrong.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        touch(find(options, 0));
        next(main);
        AppRun.waitFor(() -> lastResult(sent, question) != null);
        assertEquals("5", lastResult(sent, question).get("a3"));
    }

    @Test
    public void aHintedFillInChangedToAnotherAnswerSetAfterCheckingStaysRight() throws Exception {
        MainActivity main = AppRun.start(101);
        openQuestion(main, 11);
        LessonRecord question = currentQuestion();
        // Alternatives are separated by /, and the page is navigated to again so it reads the
        // changed key.
        question.endTime = "meet/greet";
        main.navController.navigate(R.id.id_exertype11);
        AppRun.idle();
        View root = main.permissionRequest.rootView;
        type(main, "greet");
        int checked = AppRun.server.received().size();
        // greet is checked first, then replaced by meet after clearing; both are accepted, and the
        // last result sent is 5.
        touch(find(root, "确定"));
        AppRun.waitFor(() -> lastResult(checked, question) != null);
        touch(find(root, "清空"));
        type(main, "meet");
        int sent = AppRun.server.received().size();
        next(main);
        AppRun.waitFor(() -> lastResult(sent, question) != null);
        assertEquals("5", lastResult(sent, question).get("a3"));
    }

    @Test
    public void aFillInTakesTwoLettersMoreThanItsAnswerAtMost() throws Exception {
        MainActivity main = AppRun.start(101);
        openQuestion(main, 7);
        // Eight letters are typed but only six are kept: the 4 of the answer plus 2.
        type(main, "kitekite");
        assertEquals("kiteki", ((exerType7) main.permissionRequest).answerView.getText().toString());
    }

    @Test
    public void aFillInWithoutAHintOpens() throws Exception {
        MainActivity main = AppRun.start(101);
        openQuestion(main, 7);
        LessonRecord q = currentQuestion();
        q.chapterName = "I have a ___.";
        // The page is picked again so it opens with the changed chapterName.
        pick(main, 7);
        assertEquals("ExerType7", page(main));
        assertEquals(View.GONE, main.findViewById(R.id.tvTips).getVisibility());
    }

    @Test
    public void aSentenceStartingWithItsBlankOpens() throws Exception {
        MainActivity main = AppRun.start(101);
        openQuestion(main, 5);
        LessonRecord q = currentQuestion();
        // ## separates sentences, ^ separates words and ___ marks a blank; the first sentence
        // starts with one, so there are 2 blanks.
        q.startTime = "___^is^my^book.##I^like^___.";
        pick(main, 5);
        assertEquals("ExerType5", page(main));
        assertEquals(2, ((exerType5) main.permissionRequest).blankViews.size());
    }

    /** Starts a test of the first unit and opens its question of that type, moved first so that a question follows it (the set comes shuffled). */
    private static void openFirst(MainActivity main, int type) {
        startPage(main).startButton.performClick();
        AppRun.idle();
        List<LessonRecord> list = MainApp.currentBook.currentUnit.m_exerlist;
        int index = 0;
        while (list.get(index).chapterIndex != type) index++;
        // Moved to the front so that at least one question follows it and next() has somewhere to
        // go.
        list.add(0, list.remove(index));
        pick(main, type);
    }

    @Test
    public void aFillInLeftWithItsLastBlankEmptyShowsTheFirstAgain() throws Exception {
        MainActivity main = AppRun.start(101);
        openFirst(main, 9);
        // Only the first of the two blanks is typed; the last stays empty.
        type(main, "is");
        next(main);
        main.findViewById(R.id.btPre).performClick();
        AppRun.idle();
        assertEquals("is", ((exerType9) main.permissionRequest).blanks.get(0).view.getText().toString());
    }

    @Test
    public void aDragQuestionHalfAnsweredAndSeenAgainKeepsItsAnswerAndScore() throws Exception {
        MainActivity main = AppRun.start(101);
        openFirst(main, 6);
        LessonRecord question = currentQuestion();
        // One blank filled out of several scores 3, and going back and on again must keep both
        // answer and score.
        drag(find(main.findViewById(R.id.wwAnswer), "apple"), ((exerType6) main.permissionRequest).blankViews.get(0));
        next(main);
        assertEquals(3, question.score);
        main.findViewById(R.id.btPre).performClick();
        AppRun.idle();
        assertEquals("apple", ((exerType6) main.permissionRequest).blankViews.get(0).getText().toString());
        next(main);
        assertEquals(3, question.score);
    }

    @Test
    public void aSentenceIsScoredThreeTimesAtMost() throws Exception {
        MainActivity main = AppRun.start(101);
        openQuestion(main, 8);
        exerType8 sentence = (exerType8) main.permissionRequest;
        for (int i = 1; i <= 3; i++) {
            record(main);
            int done = i;
            // recordCount goes up by one after each scored recording, so waiting for it keeps the
            // three tries apart.
            AppRun.waitFor(() -> sentence.recordCount == done);
        }
        AppRun.waitFor(() -> "您的录音机会已用完。".equals(text(sentence.rootView, R.id.tvRecordText)));
        // A fourth tap after three tries changes neither the text nor the count.
        main.findViewById(R.id.rlRecord).performClick();
        AppRun.idle();
        assertEquals("您的录音机会已用完。", text(sentence.rootView, R.id.tvRecordText));
        assertEquals(3, sentence.recordCount);
        // Cleared so the tone does not reach later tests.
        ShadowAudioRecord.clearSource();
    }
}
