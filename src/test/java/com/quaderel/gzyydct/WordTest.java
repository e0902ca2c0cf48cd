/*
 * Exercises the word-study column and the word book from their home tiles: unit lists, the study,
 * read-aloud, spelling and exercise pages, the unit result, auto-read settings and the
 * letter-sound option. Each page is the BaseFragment held in main.permissionRequest, which page
 * waits on by tag and root view, and view, text and tap look up ids only inside that page's root.
 * Tests that rely on scores or the book's contents first drop the AppRun server through
 * freshServer, and sent values are checked through ListeningTest.lastReceived and
 * DictionaryTest.sent.
 */
package com.quaderel.gzyydct;

import static com.quaderel.gzyydct.ListeningTest.lastReceived;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.columns.Dictionary;
import com.quaderel.gzyydct.columns.danci.WordBook;
import com.quaderel.gzyydct.columns.word.WordList;
import com.quaderel.gzyydct.columns.word.WordMain;
import com.quaderel.gzyydct.columns.word.WordRead;
import com.quaderel.gzyydct.columns.word.WordWrite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.record.RecordCallbacks;

/** The word column (单词学习) and the word book (单词本), from their home tiles. */
@RunWith(RobolectricTestRunner.class)
public class WordTest {

    private static BaseFragment page(MainActivity main, String tag) {
        // The root view is awaited with the tag because view() searches that root; a page with
        // only its tag set would fail the lookup.
        AppRun.waitFor(() -> tag.equals(main.permissionRequest.tag) && main.permissionRequest.rootView != null);
        return main.permissionRequest;
    }

    private static <T extends View> T view(MainActivity main, int id) {
        // Only the current page's root is searched, and the result goes through AppRun.notNull
        // before being returned as T.
        return AppRun.notNull(main.permissionRequest.rootView.findViewById(id));
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) view(main, id)).getText().toString();
    }

    private static void tap(MainActivity main, int id) {
        view(main, id).performClick();
        AppRun.idle();
    }

    private static void tapItem(AdapterView<?> list, int position) {
        // Waits until the adapter has a row at position, then clicks a freshly built row with the
        // position as its id.
        AppRun.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > position);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        AppRun.idle();
    }

    /** A finger lifted from the view, as the option and picture listeners read it. */
    private static void release(View v) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        AppRun.idle();
    }

    /** A new stand-in, so that no scores or word book of other tests are kept. */
    private static void freshServer() {
        if (AppRun.server != null) AppRun.server.stop();
        AppRun.server = null;
    }

    /** Taps the letters of the word on the spelling page, then 确定. */
    private static void spell(MainActivity main, String word) {
        ViewGroup rows = view(main, R.id.llLetters);
        // Cells are matched by their whole text against each letter in turn, case-sensitively,
        // across every row of llLetters, and every matching cell is clicked, so taps follow the
        // word's letter order.
        for (char c : word.toCharArray())
            for (int r = 0; r < rows.getChildCount(); r++)
                for (int i = 0; i < ((ViewGroup) rows.getChildAt(r)).getChildCount(); i++) {
                    TextView cell = (TextView) ((ViewGroup) rows.getChildAt(r)).getChildAt(i);
                    if (cell.getText().toString().equals(String.valueOf(c))) cell.performClick();
                }
        tap(main, R.id.btOK);
    }

    /** Taps the up arrow until the home page shows. */
    private static void home(MainActivity main) {
        // The loop has no limit; it ends only once the page tag reads HOME.
        while (!"HOME".equals(main.permissionRequest.tag)) {
            main.onSupportNavigateUp();
            AppRun.idle();
        }
    }

    /** Opens 单词学习, then its first unit, and waits for its words and files. */
    private static MainActivity openUnit() throws Exception {
        freshServer();
        MainActivity main = AppRun.start(101);
        AppRun.openColumn(main, "单词学习");
        page(main, "WordUnit");
        tapItem(view(main, R.id.gvUnitlist), 0);
        page(main, "WordList");
        // loadingPopup being null is taken as the unit's words and files having loaded.
        AppRun.waitFor(() -> main.permissionRequest.loadingPopup == null);
        return main;
    }

    /** A study-mode button: the first tap selects the mode, the second opens the first word in it. */
    private static void chooseMode(MainActivity main, int button) {
        tap(main, button);
        tap(main, button);
    }

    @Test
    public void aUnitsWordListPlaysAWordAndOpensTheChosenMode() throws Exception {
        MainActivity main = openUnit();
        assertEquals("Unit 1", text(main, R.id.tvTitle));
        AdapterView<?> words = view(main, R.id.lvWords);
        // Unit 1 holds six words, hello first; the play icon of a freshly built row is enough to
        // start the list's media player.
        assertEquals(6, words.getAdapter().getCount());
        View row = words.getAdapter().getView(0, null, words);
        assertEquals("hello", ((TextView) row.findViewById(R.id.tvWord)).getText().toString());
        row.findViewById(R.id.ivclickplay).performClick();
        assertTrue(((WordList) main.permissionRequest).mediaPlayer.isPlaying());
        chooseMode(main, R.id.btFollow);
        page(main, "WordRead");
        assertEquals("读音（第1/6个）", text(main, R.id.tvTitle));
        // The read-aloud title counts from 1, here the first of six, and entering the mode is
        // expected to send "1011" as a1 under "110".
        assertEquals("1011", lastReceived("110").get("a1"));
    }

    @Test
    public void aLockedUnitOpensThePurchasePrompt() throws Exception {
        MainActivity main = AppRun.start(101);
        // The dialog recorded at start is kept so assertNotSame can prove the locked unit showed a
        // new one, whose btSelect reads 购买.
        Dialog startPrompt = ShadowDialog.getLatestDialog();
        AppRun.openColumn(main, "单词学习");
        page(main, "WordUnit");
        AdapterView<?> units = view(main, R.id.gvUnitlist);
        tapItem(units, 1);
        assertNotSame(startPrompt, ShadowDialog.getLatestDialog());
        assertEquals("购买", ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.btSelect)).getText().toString());
        assertEquals("WordUnit", main.permissionRequest.tag);
    }

    @Test
    public void studyingAWordShowsItsNotesAndTheWordBookTakesItAndGivesItBack() throws Exception {
        MainActivity main = openUnit();
        tapItem(view(main, R.id.lvWords), 0);
        page(main, "WordMain");
        assertEquals("hello", text(main, R.id.tvWorden));
        ViewGroup examples = view(main, R.id.llExample);
        // The example sentence sits at child 1 of llExample, and tapping it plays through the
        // page's media player.
        assertEquals("Hello, Tom!", ((TextView) examples.getChildAt(1)).getText().toString());
        examples.getChildAt(1).performClick();
        assertTrue(((WordMain) main.permissionRequest).mediaPlayer.isPlaying());
        ((ViewGroup) view(main, R.id.llSynonym)).getChildAt(((ViewGroup) view(main, R.id.llSynonym)).getChildCount() - 1).performClick();
        // The last child of llSynonym opens an AlertDialog titled with the synonym comparison; the
        // last of llWordgroup opens another, whose title is waited on since the latest dialog
        // stays the first until it appears.
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
        assertEquals("近义词辨析:hello / hi", shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        ((ViewGroup) view(main, R.id.llWordgroup)).getChildAt(((ViewGroup) view(main, R.id.llWordgroup)).getChildCount() - 1).performClick();
        AppRun.waitFor(() -> "hello there".equals(String.valueOf(shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getTitle())));
        // Adding is confirmed by the toast; later the book lists the word and the same button
        // reads 移出单词本.
        tap(main, R.id.btAddword);
        AppRun.waitFor(() -> "添加单词“hello”成功。".equals(ShadowToast.getTextOfLatestToast()));

        home(main);
        AppRun.openColumn(main, "单词本");
        page(main, "WordBook");
        tapItem(view(main, R.id.lvWords), 0);
        page(main, "WordMain");
        assertEquals("移出单词本", text(main, R.id.btAddword));
        tap(main, R.id.btAddword);
        AppRun.waitFor(() -> "移出单词“hello”成功。".equals(ShadowToast.getTextOfLatestToast()));
        // Removal is expected to send a3 as "-100" under "72".
        assertEquals("-100", lastReceived("72").get("a3"));
    }

    @Test
    public void autoReadPlaysEachWordAsOftenAsSetThenGoesOnAndCanPause() throws Exception {
        MainActivity main = openUnit();
        tap(main, R.id.ivMenu);
        Dialog settings = ShadowDialog.getLatestDialog();
        ((SeekBar) settings.findViewById(R.id.sbRepeat)).setProgress(1);
        ((SeekBar) settings.findViewById(R.id.sbInterval)).setProgress(1);
        // sbRepeat and sbInterval at progress 1 apply on btOK; with repeat at 1, each word plays
        // twice, as first.playCount shows.
        settings.findViewById(R.id.btOK).performClick();
        chooseMode(main, R.id.btRead);
        WordMain first = (WordMain) page(main, "WordMain");
        assertEquals("暂停", text(main, R.id.btPre));
        // The wait ends when a new WordMain with a root replaces the first, after which
        // StudyingIndex reads 1, counting from 0.
        AppRun.waitFor(() -> main.permissionRequest != first && main.permissionRequest.rootView != null);
        assertEquals(2, first.playCount);
        assertEquals(1, MainApp.currentBook.currentUnit.StudyingIndex);
        WordMain second = (WordMain) main.permissionRequest;
        tap(main, R.id.btPre);
        assertEquals("继续", text(main, R.id.btPre));
        // While paused, five seconds of main-looper time pass with the page unchanged, so the
        // advance is held.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        assertEquals(second, main.permissionRequest);
        tap(main, R.id.btPre);
        assertEquals("暂停", text(main, R.id.btPre));
        tap(main, R.id.btNxt);
        page(main, "WordMain");
        assertEquals(2, MainApp.currentBook.currentUnit.StudyingIndex);
        // btNxt steps one word each; the loop stops when it reads 结束, at StudyingIndex 5, the
        // sixth and last word, and one more tap returns to WordList.
        while (!"结束".equals(text(main, R.id.btNxt))) {
            tap(main, R.id.btNxt);
            page(main, "WordMain");
        }
        assertEquals(5, MainApp.currentBook.currentUnit.StudyingIndex);
        tap(main, R.id.btNxt);
        page(main, "WordList");
    }

    @Test
    public void readingAWordAloudScoresItAndKeepsTheBestScore() throws Exception {
        MainActivity main = openUnit();
        // Permission is granted first so the record tap records at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        chooseMode(main, R.id.btFollow);
        page(main, "WordRead");
        AppRun.microphone((int) (RecordCallbacks.SAMPLE_RATE * 0.6)); // "hello": two syllables
        tap(main, R.id.rlRecord);
        AppRun.waitFor(() -> view(main, R.id.llScore).getVisibility() == View.VISIBLE);
        assertEquals("得分：100.0", text(main, R.id.tvScore));
        assertEquals("本人最高得分：100.0", text(main, R.id.tvHisScore));
        // The score is expected in the "111" request as a4 "1000"; the wait covers that request
        // arriving after the score shows.
        AppRun.waitFor(() -> lastReceived("111") != null);
        assertEquals("1000", lastReceived("111").get("a4"));

        // The second take has half the tone, 0.3 of SAMPLE_RATE against 0.6, and is expected to
        // score 50.0 while the best stays 100.0.
        AppRun.microphone((int) (RecordCallbacks.SAMPLE_RATE * 0.3));
        // playState returning to 0 is awaited before the second tap.
        AppRun.waitFor(() -> ((WordRead) main.permissionRequest).playState == 0);
        tap(main, R.id.rlRecord);
        AppRun.waitFor(() -> text(main, R.id.tvScore).equals("得分：50.0"));
        assertEquals("本人最高得分：100.0", text(main, R.id.tvHisScore));
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void aRefusedMicrophoneLeavesRecordingToTheNextTapOnceAllowed() throws Exception {
        MainActivity main = openUnit();
        chooseMode(main, R.id.btFollow);
        page(main, "WordRead");
        tap(main, R.id.rlRecord);
        // The first record tap runs without permission; a denied result with the rationale flag
        // set gives the toast.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        main.onRequestPermissionsResult(9, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        AppRun.idle();
        assertEquals("没有录音权限，无法录音。", ShadowToast.getTextOfLatestToast());
        AppRun.microphone((int) (RecordCallbacks.SAMPLE_RATE * 0.6));
        // With a microphone source now set, the next tap records and scores 100.0.
        tap(main, R.id.rlRecord);
        AppRun.waitFor(() -> view(main, R.id.llScore).getVisibility() == View.VISIBLE);
        assertEquals("得分：100.0", text(main, R.id.tvScore));
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void spellingAWordChecksEachLetterAndSendsTheScore() throws Exception {
        MainActivity main = openUnit();
        chooseMode(main, R.id.btDictation);
        page(main, "WordWrite");
        assertEquals("拼写（第1/6个）", text(main, R.id.tvTitle));
        assertEquals("下一个", text(main, R.id.btNxt));
        // hlelo against hello keeps h, l and o in place, three of five letters, matching the
        // expected 60.0.
        spell(main, "hlelo");
        assertEquals("得分：60.0", text(main, R.id.tvScore));
        // btClear empties the spelling before the correct take.
        tap(main, R.id.btClear);
        spell(main, "hello");
        assertEquals("得分：100.0", text(main, R.id.tvScore));
        // The two takes' requests go out together, so either may reach the stand-in last.
        AppRun.waitFor(() -> DictionaryTest.sent("funcid", "111", "a5", "1000", "a2", "10111"));
    }

    @Test
    public void useExercisesWantAChoiceThenScoreEachAnswer() throws Exception {
        MainActivity main = openUnit();
        tapItem(view(main, R.id.lvWords), 0);
        page(main, "WordMain");
        // From the study page, btNxt leads through WordRead and WordWrite to the first exercise.
        tap(main, R.id.btNxt);
        page(main, "WordRead");
        tap(main, R.id.btNxt);
        page(main, "WordWrite");
        tap(main, R.id.btNxt);
        page(main, "WordExercise1");
        assertEquals("运用练习 1/6", text(main, R.id.tvTitle));
        // Without a choice btNxt only toasts, and the page stays WordExercise1.
        tap(main, R.id.btNxt);
        assertEquals("请选择正确选项。", ShadowToast.getTextOfLatestToast());
        assertEquals("WordExercise1", main.permissionRequest.tag);
        // The first option is released, and a6 "1000" under "111" shows it scored full.
        release(((ViewGroup) view(main, R.id.llItems)).getChildAt(0));
        AppRun.waitFor(() -> lastReceived("111") != null && "1000".equals(lastReceived("111").get("a6")));
        tap(main, R.id.btNxt);
        page(main, "WordExercise2");
        tap(main, R.id.btNxt);
        assertEquals("请选择正确选项。", ShadowToast.getTextOfLatestToast());
        // Exercise 2 takes answers from the first two children of its first question; a7 "800" is
        // awaited through DictionaryTest.sent.
        release(((ViewGroup) ((ViewGroup) view(main, R.id.llQuestions)).getChildAt(0)).getChildAt(0));
        release(((ViewGroup) ((ViewGroup) view(main, R.id.llQuestions)).getChildAt(0)).getChildAt(1));
        AppRun.waitFor(() -> DictionaryTest.sent("funcid", "111", "a7", "800"));
        tap(main, R.id.btNxt);
        page(main, "WordMain");
        // After the exercises btNxt moves on to the next word, hi.
        assertEquals("hi", text(main, R.id.tvWorden));
    }

    @Test
    public void theUnitResultShowsTheStarsThenLeadsToTheNextUnitOrBackToAWord() throws Exception {
        MainActivity main = openUnit();
        chooseMode(main, R.id.btDictation);
        // Spelling the six words in order leads to WordFinish; currentWord confirms the order
        // before each take.
        for (String word : new String[]{"hello", "hi", "goodbye", "bye", "name", "I"}) {
            page(main, "WordWrite");
            assertEquals(word, ((WordWrite) main.permissionRequest).currentWord.word);
            spell(main, word);
            tap(main, R.id.btNxt);
        }
        page(main, "WordFinish");
        // With every word spelled right the page shows 40.0% and no wrong words; stars are read as
        // drawable levels, the fifth spelling star at 1 and the first reading star at 0.
        assertEquals("40.0%", text(main, R.id.tvRightrate));
        assertEquals("0", text(main, R.id.tvWrongCount));
        AppRun.waitFor(() -> ((ImageView) view(main, R.id.ivWrite5)).getDrawable().getLevel() == 1);
        assertEquals(0, ((ImageView) view(main, R.id.ivRead1)).getDrawable().getLevel());
        assertEquals("下一单元", text(main, R.id.btNxt));
        Dialog before = ShadowDialog.getLatestDialog();
        // 下一单元 shows a new dialog instead of leaving WordFinish.
        tap(main, R.id.btNxt);
        assertNotSame(before, ShadowDialog.getLatestDialog());
        assertEquals("WordFinish", main.permissionRequest.tag);

        tap(main, R.id.ivMenu);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Item id 3 is goodbye, the third word, and performing it opens that word's study page.
        assertEquals("goodbye", menu.getMenu().findItem(3).getTitle().toString());
        menu.getMenu().performIdentifierAction(3, 0);
        page(main, "WordMain");
        assertEquals("goodbye", text(main, R.id.tvWorden));
    }

    @Test
    public void theWordBookShowsItsPageOfTwentyWithADictionaryWordAndStudiesFollowsOrDictatesFromIt() throws Exception {
        freshServer();
        MainActivity main = AppRun.start(101);
        AppRun.openColumn(main, "单词本");
        page(main, "WordBook");
        // With a fresh server the book is empty, its title starts with the empty message, and
        // btFollow leaves the page on WordBook.
        AppRun.waitFor(() -> text(main, R.id.tvTitle).startsWith("您尚未添加单词到单词本"));
        tap(main, R.id.btFollow);
        assertEquals("WordBook", main.permissionRequest.tag);

        home(main);
        AppRun.openColumn(main, "单词学习");
        page(main, "WordUnit");
        tapItem(view(main, R.id.gvUnitlist), 0);
        // The first two unit words are added, ivBack returning to WordList after each toast.
        for (int i = 0; i < 2; i++) {
            page(main, "WordList");
            AppRun.waitFor(() -> main.permissionRequest.loadingPopup == null);
            tapItem(view(main, R.id.lvWords), i);
            page(main, "WordMain");
            tap(main, R.id.btAddword);
            AppRun.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("”成功。"));
            tap(main, R.id.ivBack);
        }
        home(main);
        AppRun.openColumn(main, "词典查询");
        Dictionary dictionary = (Dictionary) main.permissionRequest;
        dictionary.inputEdit.setText("apple");
        tap(main, R.id.btQuery);
        String example = MainApp.filesDir + "/book101/audio/dictionary_apple_1.mp3"; // the page has its sounds before it is left
        AppRun.waitFor(() -> dictionary.wordText.getTag() != null && dictionary.definitionContainer.findViewWithTag(example) != null);
        tap(main, R.id.btAddword);
        AppRun.waitFor(() -> "添加单词“apple”成功。".equals(ShadowToast.getTextOfLatestToast()));
        home(main);
        AppRun.openColumn(main, "单词本");
        page(main, "WordBook");
        AdapterView<?> words = view(main, R.id.lvWords);
        AppRun.waitFor(() -> words.getAdapter() != null && main.permissionRequest.loadingPopup == null);
        // Three words fit on one page; apple, added last, is the third row, and the list request
        // is expected with pagesize 20 and pageindex 1.
        assertEquals("单词本（1/1页）", text(main, R.id.tvTitle));
        assertEquals(3, words.getAdapter().getCount());
        assertEquals("apple", ((TextView) words.getAdapter().getView(2, null, words).findViewById(R.id.tvWord)).getText().toString());
        assertEquals("20", lastReceived("103").get("pagesize"));
        assertEquals("1", lastReceived("103").get("pageindex"));
        words.getAdapter().getView(1, null, words).findViewById(R.id.ivclickplay).performClick();
        assertTrue(((WordBook) main.permissionRequest).mediaPlayer.isPlaying());

        tap(main, R.id.btFollow);
        page(main, "WordRead");
        // Follow and dictation from the book count over its three words, each left with
        // onSupportNavigateUp.
        assertEquals("单词本-读音（第1/3个）", text(main, R.id.tvTitle));
        main.onSupportNavigateUp();
        page(main, "WordBook");
        tap(main, R.id.btDictation);
        page(main, "WordWrite");
        assertEquals("单词本-拼写（第1/3个）", text(main, R.id.tvTitle));
        main.onSupportNavigateUp();
        page(main, "WordBook");
        tapItem(view(main, R.id.lvWords), 2);
        page(main, "WordMain");
        // The third row opens as 单词本（第3/3个）, and removing apple leaves two rows once the book
        // reloads.
        assertEquals("单词本（第3/3个）", text(main, R.id.tvTitle));
        assertEquals("apple", text(main, R.id.tvWorden));
        tap(main, R.id.btAddword);
        AppRun.waitFor(() -> "移出单词“apple”成功。".equals(ShadowToast.getTextOfLatestToast()));
        main.onSupportNavigateUp();
        page(main, "WordBook");
        // Both the loading popup and the title are awaited so the count is read from the reloaded
        // list.
        AppRun.waitFor(() -> main.permissionRequest.loadingPopup == null && text(main, R.id.tvTitle).startsWith("单词本"));
        assertEquals(2, ((AdapterView<?>) view(main, R.id.lvWords)).getAdapter().getCount());
    }

    @Test
    public void theLetterSoundSettingSpellsTheWordBeforeSayingIt() throws Exception {
        MainActivity main = openUnit();
        tap(main, R.id.ivMenu);
        Dialog settings = ShadowDialog.getLatestDialog();
        ((Switch) settings.findViewById(R.id.swLetterSound)).setChecked(true);
        settings.findViewById(R.id.btOK).performClick();
        // The switch is stored as LetterSound in the app preferences once btOK is tapped.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("YSGZYYDCTFiles", 0).getBoolean("LetterSound", false));
        File letters = new File(MainApp.filesDir + "/TempLetter");
        // TempLetter is deleted first so its length reflects only the word opened next.
        letters.delete();
        tapItem(view(main, R.id.lvWords), 0);
        WordMain study = (WordMain) page(main, "WordMain");
        // Five clips of 2048 bytes, l counted twice, give 5 * 2048 = 10240 bytes.
        assertEquals(5 * 2048, letters.length()); // the clips of h, e, l, l, o
        assertTrue(study.canPlayAudio);
    }
}
