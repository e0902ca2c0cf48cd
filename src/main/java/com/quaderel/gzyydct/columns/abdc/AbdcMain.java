/*
 * Shows server-supplied word entries one at a time and lets the learner play two audio clips, open
 * reading and spelling dialogs, and give each word a level of 1, 3 or 5. onViewCreated prepares
 * the per-book folders, one shared MediaPlayer and the letter sound data, then requests the list.
 * onResponse fills wordList, and showWord renders an entry, resolving each audio clip and the
 * picture to a local file or a remote address. With letter sounds on, a click first plays a clip
 * stitched from per-letter sounds while HintTimer highlights letters. The player's completion
 * listener then runs completionCallback to play the word audio. Setting a level updates the unit
 * counters in MainApp.currentBook, posts the level and advances, wrapping to the start.
 */
package com.quaderel.gzyydct.columns.abdc;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.userdata.BookInfo;
import com.quaderel.gzyydct.utilitis.GifView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

import app.ui.dialog.base.AudioDownloadTask;
import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.common.LetterSounds;
import app.ui.dialog.base.ImageLoadTask;
import app.ui.dialog.base.RequestTask;
import app.ui.dialog.model.GlobalState;
import app.ui.dialog.model.ServerConfig;
import app.ui.dialog.reading.practice.AbdcSettingsDialog;
import app.reading.dialog.ReadingDialog;
import app.reading.dialog.SpellDialog;

public class AbdcMain extends BaseFragment {

    public Button btRead;
    public Button btSpell;
    public Button btLevel1;
    public Button btLevel2;
    public Button btLevel3;

    public ImageView ivLevel1;
    public ImageView ivLevel2;
    public ImageView ivLevel3;

    public TextView tvTitle;
    public TextView tvWordEn;
    public TextView tvMeaningCn;
    public TextView tvPhonetic;
    public ImageView ivAudio0;
    public ImageView ivAudio1;
    public ImageView ivWord;

    /**
     * Null until onResponse builds it from the reply with query id 115; showWord and the level
     * buttons index into it.
     */
    public ArrayList<ServerConfig> wordList;
    /**
     * Stays null until the first showWord, so the button listener ignores clicks while the list is
     * still loading.
     */
    public ServerConfig currentWord;
    public HintTimer hintTimer;
    /**
     * Id of the audio view clicked last; the player's prepared and completion listeners and a
     * forced stop switch that view's image level.
     */
    public int lastAudioViewId;
    /**
     * Cleared while a letter clip plays so further audio clicks are dropped; the completion
     * callback or showWord sets it back to true.
     */
    public boolean playbackReady;
    public MediaPlayer mediaPlayer;
    /**
     * One-shot hook that the player's completion listener runs after the letter clip; it nulls
     * itself so the word audio that follows does not trigger it again.
     */
    public CompletionCallback completionCallback;
    /**
     * Whole contents of Letter.data, sliced by LetterSounds.offsets; null when the file is
     * missing, empty or unreadable, which turns letter playback off.
     */
    public byte[] letterData;
    public int currentIndex;
    public boolean letterSoundEnabled;
    public boolean wordAnimate;
    /**
     * wordImagePath and exampleImagePath hold the local paths of the current word's two audio
     * files; download callbacks compare against them to detect a word change.
     */
    public String dataDir, imageDir, wordImagePath, exampleImagePath;

    public class AudioClickListener implements View.OnClickListener
    {
        public void onClick(View v)
        {
            // The player is null before onViewCreated gets that far and after onDestroyView.
            if (mediaPlayer == null) return;
            if (!playbackReady) return;
            // Stopping skips the completion listener, so the previous view's image level is
            // restored here by hand.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                View view = rootView.findViewById(lastAudioViewId);
                if (view instanceof ImageView) ((ImageView)view).setImageLevel(1);
            }
            lastAudioViewId = v.getId();
            final String path = (String)v.getTag();
            // The tag is either a local file path or a remote address set by showWord; anything
            // shorter than three characters counts as having no audio.
            if ((path == null) || (path.length() < 3)) return;
            if (v.getId() == R.id.ivAudio1 || v.getId() == R.id.ivAudio0) {
                AbdcMain.spinImage(AbdcMain.this);
                // Letter sounds need a word of at least two characters; otherwise the word audio
                // plays at once in the else branch.
                if (letterSoundEnabled && letterData != null && tvWordEn.getText().toString().length() > 1) {
                    // ivAudio1 selects clip sets 0 and 1 of the offset table, ivAudio0 sets 2 and
                    // 3.
                    final int tempIndex = (v.getId() == R.id.ivAudio1) ? 0 : 1;
                    playbackReady = false;
                    final String enText = tvWordEn.getText().toString();
                    CompletionCallback callback = new CompletionCallback() {
                        public void onComplete() {
                            completionCallback = null;
                            playbackReady = true;
                            if (mediaPlayer != null) {
                                try {
                                    mediaPlayer.reset();
                                    mediaPlayer.setDataSource(path);
                                    mediaPlayer.prepare();
                                    mediaPlayer.start();
                                } catch (IOException e)
                                { e.printStackTrace(); }
                            }
                        }
                    };
                    // The highlight pace follows the clip set, for example "cat" from ivAudio0
                    // gives a 700 ms tick and 700 × 3 + 100 = 2200 ms in total; the length counts
                    // every character of the text, letters or not.
                    int interval = (tempIndex == 0) ? 1100 : 700;
                    hintTimer = new HintTimer(interval * enText.length() + 100, interval);
                    completionCallback = callback;
                    // Non-letters are dropped and case folded so that c - 'A' lands in 0..25 for
                    // the offset lookup.
                    String letters = enText.replaceAll("[^a-zA-Z]", "").toUpperCase();
                    byte[] temp = new byte[320000];
                    char[] cs = letters.toCharArray();
                    hintTimer.start();
                    // Join the clip of every letter into one buffer; the last letter uses the next clip set
                    int m = 0;
                    for (int n = 0; n < cs.length; n++) {
                        char c = cs[n];
                        // Worked example for ivAudio0 (tempIndex 1) and the letter C: a middle
                        // letter reads offsets[52 + 2] and offsets[55], a last letter offsets[78 +
                        // 2] and offsets[81]; the two values bound the clip in letterData.
                        int index = tempIndex * 2;
                        if (n == cs.length - 1) index++;
                        index *= 26;
                        int p = LetterSounds.offsets[index + c - 'A'];
                        int q = LetterSounds.offsets[index + c - 'A' + 1];
                        System.arraycopy(letterData, p, temp, m, q - p);
                        m += q - p;
                    }
                    try {
                        // The clip is written to a fixed file under MainApp.filesDir, so each
                        // click overwrites the previous clip.
                        File tempFile = new File(MainApp.filesDir + "/TempLetter");
                        tempFile.deleteOnExit();
                        try (FileOutputStream tempStream = new FileOutputStream(tempFile)) {
                            tempStream.write(temp, 0, m);
                        }
                        // Playback is posted to the main thread's queue rather than run inline; a
                        // write failure skips the letter clip and plays the word audio directly.
                        new Handler().post(new PlayAudioTask(AbdcMain.this, tempFile, callback));
                    } catch (IOException e)
                    { e.printStackTrace(); callback.onComplete(); }
                } else {
                    // Clearing the callback keeps a pending letter-clip hook from firing when this
                    // word audio completes.
                    completionCallback = null;
                    playbackReady = true;
                    if (mediaPlayer != null) {
                        try {
                            mediaPlayer.reset();
                            mediaPlayer.setDataSource(path);
                            mediaPlayer.prepare();
                            mediaPlayer.start();
                        } catch (IOException e)
                        { e.printStackTrace(); }
                    }
                }
            }
        }
    }

    public class LevelClickListener implements View.OnClickListener
    {
        public void onClick(View v) {
            if (currentWord == null) return;
            // Read and Spell open full-width dialogs that cannot be dismissed by back or outside
            // touch.
            if (v == btRead) {
                ReadingDialog dialog = new ReadingDialog(activity, currentWord);
                if (dialog.dialog == null || null == dialog.dialog.getWindow()) return;
                dialog.dialog.getWindow().setContentView(dialog.view);
                dialog.dialog.getWindow().setLayout(MainApp.screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                dialog.dialog.setCancelable(false);
                dialog.dialog.show();
            } else if (v == btSpell) {
                SpellDialog dialog = new SpellDialog(activity, currentWord);
                if (dialog.dialog == null || null == dialog.dialog.getWindow()) return;
                dialog.dialog.getWindow().setContentView(dialog.contentView);
                dialog.dialog.getWindow().setLayout(MainApp.screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                dialog.dialog.setCancelable(false);
                dialog.dialog.show();
            } else if (v == btLevel1 || v == btLevel2 || v == btLevel3) {
                activity.prepareNavigation();
                // The tag is 1, 3 or 5 as set in onViewCreated.
                int level = (int) v.getTag();
                for (int i = 0; i < MainApp.currentBook.units.size(); i++) {
                    BookInfo.UnitInfo unit = MainApp.currentBook.units.get(i);
                    // The unit whose id equals currentWord.retries has its counter for the old
                    // level lowered and the new one raised, e.g. a word moving from 1 to 5 gives
                    // level1word - 1 and level3word + 1; a word with any other old level only
                    // gains a count.
                    if (currentWord.retries == unit._id) {
                        if (currentWord.timeout == 1) {
                            unit.level1word--;
                        } else if (currentWord.timeout == 3) {
                            unit.level2word--;
                        } else if (currentWord.timeout == 5) {
                            unit.level3word--;
                        }
                        if (level == 1) {
                            unit.level1word++;
                        } else if (level == 3) {
                            unit.level2word++;
                        } else if (level == 5) {
                            unit.level3word++;
                        }
                        break;
                    }
                }
                currentWord.timeout = level;
                // Posts the new level for this word and unit in the background; the local state
                // has already changed and does not wait for the reply.
                RequestTask request = new RequestTask(activity);
                HashMap<String, String> map = new HashMap<>();
                map.put("funcid", String.valueOf(116));
                map.put("unitid", String.valueOf(currentWord.retries));
                map.put("wordid", String.valueOf(currentWord.headers));
                map.put("wordlevel", String.valueOf(currentWord.timeout));
                request.setParams(map);
                request.method = 1;
                request.url = "https://app.wordbook.example/v3/abdc/setwordlevel";
                request.executeOnExecutor(RequestTask.executor);
                // Level 5 takes the word out of this session; stepping currentIndex back makes the
                // code below show the entry that slid into the freed slot.
                if (level == 5) {
                    wordList.remove(currentIndex);
                    currentIndex--;
                }
                // With the list empty the view navigates back to the unit screen and shows a
                // square congratulation popup with an animated image.
                if (wordList.size() == 0) {
                    activity.navController.navigate(R.id.id_abdcunit, null, null);
                    PopupWindow popup = new PopupWindow();
                    // A square popup sized at 70% of the smaller of MainApp.screenWidth and the
                    // screen height.
                    int len = (int) (Math.min(MainApp.screenWidth, MainApp.screenHeight) * 0.7);
                    // For a 1080 × 1920 screen this gives 0.7 × 1080 = 756 pixels per side.
                    popup.setHeight(len);
                    popup.setWidth(len);
                    popup.setBackgroundDrawable(
                            new ColorDrawable(getResources().getColor(R.color.colorWhite)));
                    popup.setFocusable(true);
                    View view = View.inflate(activity, R.layout.popwindow_gifimg, null);
                    GifView gifview = view.findViewById(R.id.ivGifimg);
                    gifview.setMovieResource(R.drawable.animate_pass);
                    TextView text = view.findViewById(R.id.tvText);
                    text.setText("恭喜背完所有单词！");
                    popup.setContentView(view);
                    popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                } else {
                    // Moves to the next word or wraps to 0; e.g. removing index 3 of 4 leaves
                    // currentIndex 2 and size 3, so 2 < 2 fails and showWord(0) runs.
                    if (currentIndex < wordList.size() - 1)
                        showWord(currentIndex + 1);
                    else showWord(0);
                }
            }
        }
    }

    public class MenuClickListener implements View.OnClickListener
    {
        public void onClick(View v) {
            activity.prepareNavigation();
            // The dialog is seeded with the current flags; new values are read back from
            // preferences on the next showWord.
            AbdcSettingsDialog dialog = new AbdcSettingsDialog(activity, letterSoundEnabled, wordAnimate);
            if (dialog.dialog == null || null == dialog.dialog.getWindow()) return;
            dialog.dialog.getWindow().setContentView(dialog.rootView);
            dialog.dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.88),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.dialog.setCancelable(false);
            dialog.dialog.show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Identifies this fragment to the base class.
        tag = "AbdcMain";
        return inflater.inflate(R.layout.fragment_abdcmain, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Records that the current book opened this screen, under a fixed Chinese feature label.
        activity.logEvent(MainApp.currentBook.bookName, "爱背单词");
        dataDir = MainApp.filesDir + "/book" + MainApp.currentBook.bookId + "/audio/";
        File dir = new File(dataDir);
        // If either per-book folder cannot be created the method returns early, leaving the
        // player, data request and listeners unset.
        if (!dir.exists() && !dir.mkdirs()) return;
        imageDir = MainApp.filesDir + "/book" + MainApp.currentBook.bookId + "/img/";
        dir = new File(imageDir);
        if (!dir.exists() && !dir.mkdirs()) return;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                View view = rootView.findViewById(lastAudioViewId);
                // Level 0 marks the view as playing once the player is prepared.
                if (view instanceof ImageView) ((ImageView)view).setImageLevel(0);
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                // After onDestroyView the views are gone, so a late completion does nothing.
                if (destroyed) return;
                if (null != mp && null != rootView) {
                    View view = rootView.findViewById(lastAudioViewId);
                    if (view instanceof ImageView) ((ImageView) view).setImageLevel(1);
                }
                // Runs the letter-clip hook, if any, which in turn starts the word audio.
                if (null != completionCallback) {
                    completionCallback.onComplete();
                }
            }
        });
        tvTitle = rootView.findViewById(R.id.tvTitle);
        tvWordEn = rootView.findViewById(R.id.tvWorden);
        tvMeaningCn = rootView.findViewById(R.id.tvWordcn);
        tvPhonetic = rootView.findViewById(R.id.tvPhonetic);
        ivAudio0 = rootView.findViewById(R.id.ivAudio0);
        ivAudio1 = rootView.findViewById(R.id.ivAudio1);
        ivWord = rootView.findViewById(R.id.ivWord);
        btRead = rootView.findViewById(R.id.btRead);
        btSpell = rootView.findViewById(R.id.btSpell);
        btLevel1 = rootView.findViewById(R.id.btLevel1);
        btLevel2 = rootView.findViewById(R.id.btLevel2);
        btLevel3 = rootView.findViewById(R.id.btLevel3);
        ivLevel1 = rootView.findViewById(R.id.ivLevel1);
        ivLevel2 = rootView.findViewById(R.id.ivLevel2);
        ivLevel3 = rootView.findViewById(R.id.ivLevel3);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)ivWord.getLayoutParams();
        // The picture keeps a 0.56 height ratio of the screen width less 40; a 1080-wide screen
        // gives (1080 - 40) × 0.56 = 582 pixels.
        params.height = (int) ((MainApp.screenWidth - 40) * 0.56);
        ivWord.setLayoutParams(params);
        String letterPath = MainApp.filesDir + "/Letter.data";
        File letterFile = new File(letterPath);
        letterData = null;
        if (letterFile.exists()) {
            try (FileInputStream reader = new FileInputStream(letterFile)) {
                int size = 0;
                if (reader.getChannel().size() != 0) {
                    // The whole file is read in one call; letterData is kept only when that read
                    // returns at least one byte.
                    byte[] buf = new byte[reader.available()];
                    if ((size = reader.read(buf)) > 0) {
                        letterData = buf;
                    }
                }
            } catch (IOException e) { e.printStackTrace(); }
        }
        RequestTask request = new RequestTask(activity);
        HashMap<String, String> map = new HashMap<>();
        map.put("funcid", String.valueOf(115));
        map.put("units", GlobalState.unitsValue);
        // Units and levels come from GlobalState.
        map.put("levels", GlobalState.levelsValue);
        request.setParams(map);
        request.method = 1;
        request.url = "https://app.wordbook.example/v3/abdc/abdcwords";
        // The reply comes back through onResponse with query id 115.
        request.executeOnExecutor(RequestTask.executor);
        LevelClickListener listener = new LevelClickListener();
        btRead.setOnClickListener(listener);
        btSpell.setOnClickListener(listener);
        // The tags 1, 3 and 5 are the level values stored in ServerConfig.timeout and sent to the
        // server.
        btLevel1.setTag(1);
        btLevel1.setOnClickListener(listener);
        btLevel2.setTag(3);
        btLevel2.setOnClickListener(listener);
        btLevel3.setTag(5);
        btLevel3.setOnClickListener(listener);
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.prepareNavigation();
                activity.navController.navigate(R.id.id_abdcunit, null, null);
            }
        });
        rootView.findViewById(R.id.ivMenu).setOnClickListener(new MenuClickListener());
        ivWord.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AbdcMain.spinImage(AbdcMain.this);
            }
        });
    }

    @Override
    public void onResponse(int queryId, String wordsId,
                                   JSONArray response, String name, byte[] bytes) {
        // Only the reply to the word-list request is handled; a null reply keeps the old list.
        if (queryId != 115) return;
        if (response == null) return;
        // The list is replaced, not appended; an empty reply shows nothing and currentWord keeps
        // its previous value.
        wordList = new ArrayList<>();
        for (int i = 0; i < response.length(); i++) {
            // Each element is a positional array of twelve fields; missing values become 0 or the
            // empty string.
            JSONArray array = response.optJSONArray(i);
            int _headers = array.optInt(0, 0),
                retries = array.optInt(1, 0);
            String region = array.optString(2, "")
                    , key = array.optString(3, "")
                    , path = array.optString(4, "")
                    , host = array.optString(5, "")
                    , user = array.optString(6, "")
                    , password = array.optString(7, "")
                    , domain = array.optString(8, "")
                    , token = array.optString(9, "")
                    , scheme = array.optString(10, "");
            int timeout = array.optInt(11, 0);
            ServerConfig config = new ServerConfig();
            // headers is the word id and retries the unit id sent with the level request; region,
            // key and path fill the English text, meaning and phonetic views.
            config.headers = _headers;
            config.retries = retries;
            config.region = region;
            config.key = key;
            config.path = path;
            // host and password are local file names of the two audio clips, user and domain their
            // remote addresses; token and scheme do the same for the picture, and timeout holds
            // the level.
            config.host = host;
            config.user = user;
            config.password = password;
            config.domain = domain;
            config.token = token;
            config.scheme = scheme;
            config.timeout = timeout;
            wordList.add(config);
        }
        if (wordList.size() > 0) {
            // Showing the first word also starts its audio automatically.
            showWord(0);
        }
    }

    public final void showWord(final int index) {
        // Stops the letter highlight of the previous word so it does not restyle the new text.
        if (hintTimer != null) hintTimer.cancel();
        currentIndex = index;
        currentWord = wordList.get(index);
        playbackReady = true;
        SharedPreferences preferences = activity.getApplicationContext()
                .getSharedPreferences("YSGZYYDCTFiles", Context.MODE_PRIVATE);
        // The settings are reread each time, so changes from the settings dialog apply from the
        // next word shown.
        letterSoundEnabled = preferences.getBoolean("AbdcLetterSound", true);
        wordAnimate = preferences.getBoolean("AbdcWordAnimate", true);
        int n = wordList.size();
        // Title reads as position and total, e.g. the third of 12 words shows 3/12.
        String title = String.format(Locale.CHINESE, "爱背单词（第%d/%d个）", index + 1, n);
        tvTitle.setText(title);
        tvWordEn.setText(currentWord.region);
        // A vertical bar in the meaning text splits lines, rendered as HTML breaks.
        tvMeaningCn.setText(Html.fromHtml(currentWord.key.replace("|", "<br>")));
        tvPhonetic.setText(currentWord.path);

        AudioClickListener listener = new AudioClickListener();

        if (!TextUtils.isEmpty(currentWord.host)) {
            ivAudio0.setImageLevel(1);
            ivAudio0.setOnClickListener(listener);
            ivAudio0.setEnabled(true);
            wordImagePath = dataDir + currentWord.host;
            File file = new File(wordImagePath);
            // A file name that resolves outside the audio folder is never used as a path; the
            // remote address is played instead.
            if (!isInsideDir(dataDir, wordImagePath)) {
                ivAudio0.setTag(currentWord.user);
            } else if (!(file.exists() && file.isFile() && file.length() > 0)) {
                ivAudio0.setTag(currentWord.user);
                new AudioDownloadTask(new AudioDownloadTask.DownloadCallback()
                {
                    public void onComplete(String path) {
                        // wordImagePath changes with each word, so a download finishing after the
                        // user moved on does not retag the new word's view.
                        if (path.equals(wordImagePath)) {
                            ivAudio0.setTag(wordImagePath);
                        }
                    }

                    @Override
                    public void onProgress(Integer... values) {}
                }).executeOnExecutor(RequestTask.executor,
                        currentWord.user, wordImagePath);
            } else {
                ivAudio0.setTag(wordImagePath);
            }
        } else {
            ivAudio0.setImageLevel(0);
            ivAudio0.setEnabled(false);
        }

        if (!TextUtils.isEmpty(currentWord.password)) {
            ivAudio1.setImageLevel(1);
            ivAudio1.setOnClickListener(listener);
            ivAudio1.setEnabled(true);
            exampleImagePath = dataDir + currentWord.password;
            File file = new File(exampleImagePath);
            if (!isInsideDir(dataDir, exampleImagePath)) {
                ivAudio1.setTag(currentWord.domain);
            } else if (!(file.exists() && file.isFile() && file.length() > 0)) {
                ivAudio1.setTag(currentWord.domain);
                new AudioDownloadTask(new AudioDownloadTask.DownloadCallback()
                {
                    public void onComplete(String path) {
                        if (path.equals(exampleImagePath)) {
                            ivAudio1.setTag(exampleImagePath);
                        }
                    }

                    @Override
                    public void onProgress(Integer... values) {}
                }).executeOnExecutor(RequestTask.executor,
                        currentWord.domain, exampleImagePath);
            } else {
                ivAudio1.setTag(exampleImagePath);
            }
        } else {
            ivAudio1.setImageLevel(0);
            ivAudio1.setEnabled(false);
        }

        String filename = this.imageDir+currentWord.token;
        File file = new File(filename);
        // A picture name that escapes imageDir leaves the view blank; an existing non-empty file
        // is decoded at once, otherwise the remote image is fetched into that path.
        if (!isInsideDir(this.imageDir, filename)) {
            ivWord.setImageBitmap(null);
        } else if (file.exists() && file.length() > 0) {
            Bitmap bitmap = BitmapFactory.decodeFile(filename);
            ivWord.setImageBitmap(bitmap);
        } else {
            new ImageLoadTask(new ImageLoadTask.ImageLoadCallback() {
                public void onLoaded(Bitmap bitmap) {
                    ivWord.setImageBitmap(bitmap);
                }
            }, true).executeOnExecutor(RequestTask.executor,
                    currentWord.scheme, filename);
        }
        // Exactly one marker, or none for a level outside 1, 3 and 5, becomes visible.
        if (currentWord.timeout == 1)
            ivLevel1.setVisibility(View.VISIBLE);
        else
            ivLevel1.setVisibility(View.INVISIBLE);
        if (currentWord.timeout == 3)
            ivLevel2.setVisibility(View.VISIBLE);
        else
            ivLevel2.setVisibility(View.INVISIBLE);
        if (currentWord.timeout == 5)
            ivLevel3.setVisibility(View.VISIBLE);
        else
            ivLevel3.setVisibility(View.INVISIBLE);

        // Saves a Chinese summary of the last studied word under a key that includes the activity
        // mode.
        activity.getSharedPreferences("YSGZYYDCTFiles", Context.MODE_PRIVATE).edit()
                .putString(
                        "ItemStudied" + activity.mode,
                        "您背诵了单词 " + currentWord.region)
                .apply();

        // Auto-plays the first clip present, preferring ivAudio0; this goes through the same
        // listener as a click, letter sounds included.
        if (ivAudio0.isEnabled()) {
            listener.onClick(ivAudio0);
        } else if (ivAudio1.isEnabled()) {
            listener.onClick(ivAudio1);
        }
    }

    /**
     * Compares canonical paths so ".." and links are resolved; the trailing separator keeps
     * "/x/audio" from matching "/x/audio2/a". Any IOException counts as outside.
     */
    private static boolean isInsideDir(String dir, String path) {
        try {
            String base = new File(dir).getCanonicalPath() + File.separator;
            return new File(path).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    public static void spinImage(AbdcMain obj) {
        if (obj.wordAnimate) {
            // A large camera distance keeps the Y-axis flip from being distorted by perspective.
            obj.ivWord.setCameraDistance(60000f);
            ObjectAnimator anim = ObjectAnimator.ofFloat(obj.ivWord, "rotationY",
                    0f, 360f);
            anim.setDuration(2000);
            anim.start();
        }
    }

    public class HintTimer extends CountDownTimer
    {
        /**
         * Index of the character to highlight; each new timer starts again at 0.
         */
        public int tickCount = 0;

        public HintTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            if (destroyed) return;
            final String text = tvWordEn.getText().toString();
            // Setting the plain string drops the highlight spans left by the last tick.
            tvWordEn.setText(text);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            String text = tvWordEn.getText().toString();
            SpannableString span = new SpannableString(text);
            for (int n = 0; n < text.length(); n++) {
                // Only the character at tickCount becomes green and 1.2 times larger; once
                // tickCount passes the text length nothing is highlighted.
                if (n == tickCount) {
                    span.setSpan(new ForegroundColorSpan(0xff00ff00),
                            n, n + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    span.setSpan(new RelativeSizeSpan(1.2f),
                            n, n + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            tvWordEn.setText(span);
            tickCount++;
        }
    }

    @Override
    public void onDestroyView() { //销毁释放资源
        super.onDestroyView();
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();
            mediaPlayer.release();
            // Nulling the field makes the click listener and PlayAudioTask return without playing.
            mediaPlayer = null;
        }
        if (hintTimer != null) hintTimer.cancel();
    }

    /**
     * Plays the joined letter clip; the player's completion listener then runs completionCallback.
     * A clip that cannot be played goes straight on to the callback.
     */
    public static class PlayAudioTask implements Runnable {
        public final AbdcMain main;
        public final File file;
        public final CompletionCallback callback;

        public PlayAudioTask(AbdcMain main, File file, CompletionCallback callback) {
            this.main = main;
            this.file = file;
            this.callback = callback;
        }

        @Override
        public void run() {
            // After the view is destroyed the callback is not run, so the word audio never
            // follows.
            if (main.mediaPlayer == null) return;
            try (FileInputStream fis = new FileInputStream(file)) {
                if (main.mediaPlayer.isPlaying()) main.mediaPlayer.stop();
                main.mediaPlayer.reset();
                // The stream is closed by try-with-resources once prepare has read from the
                // descriptor.
                main.mediaPlayer.setDataSource(fis.getFD());
                main.mediaPlayer.prepare();
                main.mediaPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
                callback.onComplete();
            }
        }
    }

    /**
     * Run once when the letter clip ends or fails, to start the word audio that follows it.
     */
    public interface CompletionCallback {
        void onComplete();
    }
}
