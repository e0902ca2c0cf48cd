/*
 * Looks words up on the 词典查询 page of a started app, then checks what the page shows and what
 * AppRun.server received. query() fills the input and taps btQuery. Replies, pictures and sounds
 * arrive later, so the tests poll the page's fields with AppRun.waitFor. texts() flattens a view
 * tree into lines so a whole section can be matched as one string. DictationTest also uses sent()
 * and sentSince() to match requests by key, value pairs.
 */
package com.quaderel.gzyydct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.columns.Dictionary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;


/** 词典查询: looking words up in the dictionary, through the translator, and adding them to the word book. */
@RunWith(RobolectricTestRunner.class)
public class DictionaryTest {

    /** Every text the view shows, one a line. */
    static String texts(View v) {
        // A TextView ends the walk; other views are visited depth-first in child order, so
        // sections read top to bottom, and a view that is neither adds nothing.
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder all = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all.append(texts(((ViewGroup) v).getChildAt(i)));
        return all.toString();
    }

    private static Dictionary open() throws Exception {
        MainActivity main = AppRun.start(101);
        AppRun.openColumn(main, "词典查询");
        return (Dictionary) main.permissionRequest;
    }

    private static void query(Dictionary page, String word) {
        page.inputEdit.setText(word);
        page.rootView.findViewById(R.id.btQuery).performClick();
    }

    /** Whether the stand-in received a request with all these key, value pairs. */
    static boolean sent(String... kv) {
        // From 0, every request that received() holds is searched, not only those of the calling
        // test.
        return sentSince(0, kv);
    }

    /** Whether one of the requests after the first `from` that the stand-in received has all these key, value pairs. */
    static boolean sentSince(int from, String... kv) {
        List<Map<String, String>> received = AppRun.server.received();
        // A key the request lacks gives null, which never equals the wanted value, so that pair
        // fails.
        for (Map<String, String> p : received.subList(from, received.size())) {
            boolean all = true;
            // Keys sit at even indices and values after them; an odd count reads past the end of
            // kv and throws.
            for (int i = 0; i < kv.length; i += 2) all &= kv[i + 1].equals(p.get(kv[i]));
            if (all) return true;
        }
        return false;
    }

    @Test
    public void anEnglishAndAChineseWordShowTheirSectionsPictureAndSoundAndGoToTheWordBook() throws Exception {
        Dictionary page = open();
        query(page, "apple");
        AppRun.waitFor(() -> page.wordText.getTag() != null); // the sound (200 ms) plays as soon as it is in
        assertTrue(page.mediaPlayer.isPlaying());
        // A dictionary word's sound is saved under filesDir/book101/audio with the word in its
        // name.
        assertEquals(MainApp.filesDir + "/book101/audio/dictionary_apple.mp3", page.wordText.getTag());
        AppRun.waitFor(() -> page.wordImage.getDrawable() != null);
        assertEquals("apple 美: /ˈæpəl/  英:/ˈæpl/", page.wordText.getText().toString());
        String shown = texts(page.definitionContainer);
        assertTrue(shown, shown.contains("【释义】\nn. 苹果\nn. 苹果树\n【例句】\nI eat an apple every day.\n我每天吃一个苹果。\n【音节】\nap·ple\n【变化】"));
        assertEquals(View.VISIBLE, page.addWordButton.getVisibility());

        query(page, "苹果");
        AppRun.waitFor(() -> texts(page.definitionContainer).contains("apple n. 苹果"));
        assertEquals("苹果", page.wordText.getText().toString());
        // A Chinese query sends funcid 78 with the word as a1 and a2 set to 1.
        assertTrue(sent("funcid", "78", "a1", "苹果", "a2", "1"));
        page.addWordButton.performClick();
        AppRun.waitFor(() -> "添加单词“苹果”成功。".equals(ShadowToast.getTextOfLatestToast()));
        // Adding the word sends funcid 72 with a1 1 and a2 5002.
        assertTrue(sent("funcid", "72", "a1", "1", "a2", "5002"));
    }

    @Test
    public void aWordOrPhraseTheDictionaryLacksComesFromTheTranslatorOrThePhrasesAndIsVoiced() throws Exception {
        Dictionary page = open();
        query(page, "kite");
        // Both are awaited because the examples come from a second request (/dictionary/examples)
        // after the lookup.
        AppRun.waitFor(() -> page.wordText.getTag() != null && texts(page.definitionContainer).contains("【例句】"));
        assertEquals("kite", page.wordText.getText().toString());
        String shown = texts(page.definitionContainer);
        assertTrue(shown, shown.contains("【释义】\nn. 风筝\n【例句】\nI fly a kite in the park.\n我在公园里放风筝。"));
        assertTrue(sent("path", "/dictionary/lookup", "from", "en") && sent("path", "/dictionary/examples", "to", "zh-Hans"));
        byte[] voice = Files.readAllBytes(new File((String) page.wordText.getTag()).toPath());
        // The translator's voice is a WAV file, which starts with the RIFF header, not an mp3.
        assertEquals("RIFF", new String(voice, 0, 4));

        query(page, "good morning"); // nor the translator: the content server's phrases, with their audio
        AppRun.waitFor(() -> texts(page.definitionContainer).contains("【译文】\n早上好"));
        // Here the tag is a URL on AppRun.server, not a local path.
        assertEquals(AppRun.server.baseUrl() + "/files/dictionary_good_morning.mp3", page.wordText.getTag());
    }

    @Test
    public void aWordOfThePhrasesKeepsItsQueryAndShowsTheFormsItHas() throws Exception {
        Dictionary page = open();
        query(page, "go"); // neither the dictionary nor the translator has it; its plural forms come empty
        AppRun.waitFor(() -> texts(page.definitionContainer).contains("【词形变化】"));
        String shown = texts(page.definitionContainer);
        // The past form is shown while the empty plural forms get no 复数 line.
        assertTrue(shown, shown.contains("过去时：went") && !shown.contains("复数"));
        assertEquals("go", page.inputEdit.getText().toString());
        // Both the input box and queryWord keep the word as typed.
        assertEquals("go", page.queryWord);
    }

    @Test
    public void leavingWhileTheWordsSoundDownloadsIsNoCrash() throws Exception {
        MainActivity main = AppRun.start(101);
        AppRun.openColumn(main, "词典查询");
        Dictionary page = (Dictionary) main.permissionRequest;
        query(page, "apple");
        // back to the home page as soon as the reply is shown, while the word's sound still downloads
        page.inputEdit.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                // Taken now, while the page is still attached, because getParentFragmentManager
                // throws once the fragment has been removed.
                FragmentManager pages = page.getParentFragmentManager();
                // Posted, not run inside the watcher, so the page finishes setting its text before
                // it is popped.
                new Handler(Looper.getMainLooper()).post(() -> {
                    main.getOnBackPressedDispatcher().onBackPressed();
                    // Runs the pop at once, so the page is destroyed while the download is still
                    // running.
                    pages.executePendingTransactions();
                });
            }
        });
        File sound = new File(MainApp.filesDir + "/book101/audio/dictionary_apple.mp3");
        // After the file has content, 200 ms of real time lets the download's thread finish, and
        // idle() runs whatever it posted to the main thread.
        AppRun.waitFor(() -> sound.length() > 0);
        Thread.sleep(200);
        AppRun.idle();
        assertTrue(page.destroyed);
        // The download completed on a destroyed page without setting its tag.
        assertEquals(null, page.wordText.getTag());
    }

    @Test
    public void anEmptyInputSendsNothing() throws Exception {
        Dictionary page = open();
        // The count is taken just before the query, so only requests caused by the blank input
        // would raise it.
        int before = AppRun.server.received().size();
        query(page, "  ");
        AppRun.idle();
        assertEquals(before, AppRun.server.received().size());
        assertEquals(View.GONE, page.queryScroll.getVisibility());
    }
}
