/*
 * Shows the current unit's word book as pages of 20 words, kept in the list on
 * MainApp.currentBook.currentUnit. loadCurrentPage either slices a page that is already in that
 * list or posts request 103 behind a loading popup. onResponse then parses the positional JSON
 * rows into BookDetail entries, appends them to the shared list and queues audio and image
 * downloads, and the popup stays up until every queued download has reported back. WordListAdapter
 * renders each row, and one MediaPlayer plays the audio file stored in a row's play button tag.
 * The study buttons and row taps write StudyingIndex and settings.version into shared state before
 * navigating, so the target screens read both of these from MainApp.
 */
package com.quaderel.gzyydct.columns.danci;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

import app.common.util.ui.ScreenUtils;
import app.ui.dialog.model.BookDetail;
import app.ui.dialog.base.AudioDownloadTask;
import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.base.ImageLoadTask;
import app.ui.dialog.base.RequestTask;

public class WordBook extends BaseFragment {
    /**
     * Default for every optInt read of the server rows, and the mode value written to
     * settings.version when this screen opens.
     */
    public static final int ZERO_VALUE = 0;
    /**
     * Kept from onCreateView because WordListAdapter.getView inflates its rows with it.
     */
    public LayoutInflater inflater;
    public ListView wordListView;
    public TextView titleText;
    public TextView nextPageText;
    public TextView prevPageText;
    public WordListAdapter wordListAdapter;
    public AudioClickListener audioClickListener;
    public MediaPlayer mediaPlayer;
    public ProgressBar loadingProgress;
    /**
     * File names already in the audio directory or already queued in this fragment, so a name
     * shared by several words is downloaded at most once.
     */
    public List<String> requestedFiles;
    public String audioDirPath;
    public String imageDirPath;
    /**
     * Counts finished downloads; when it reaches totalDownloadCount, the loading popup is
     * dismissed.
     */
    public int downloadedCount;
    /**
     * Raised once per downloadFile call and reset to 0 at the start of each request-103 response,
     * so it counts only that response's downloads.
     */
    public int totalDownloadCount;
    /**
     * Row icon of the clip that is currently playing, so the player listeners and the next click
     * can reset it.
     */
    public ImageView playingImage;

    /**
     * Queues one file download on the shared RequestTask executor and counts it toward the popup's
     * completion total.
     */
    public final void downloadFile(String url, String localPath) {
        // Counted before the task starts, so the total is already in place when any completion
        // arrives.
        totalDownloadCount++;
        AudioDownloadTask task = new AudioDownloadTask(new AudioDownloadTask.DownloadCallback() {
            @Override
            public void onProgress(Integer... values) {
            }

            @Override
            public void onComplete(String path) {
                // Each completion advances the progress bar; setMax is only set to the final total
                // after onResponse has queued all downloads.
                downloadedCount++;
                loadingProgress.setProgress(downloadedCount);
                // The popup may already have been closed by onResponse or releaseResources. The
                // redraw lets rows pick up the files that have just arrived.
                if (downloadedCount >= totalDownloadCount && loadingPopup != null) {
                    loadingPopup.dismiss();
                    loadingPopup = null;
                    wordListAdapter.notifyDataSetChanged();
                }
            }
        });
        // The task receives the remote URL first and the local target path second.
        task.executeOnExecutor(RequestTask.executor, new String[]{url, localPath});
    }

    /**
     * Shows page StudyingPage, either from words already cached in m_wordlist or by asking the
     * server for that page.
     */
    public final void loadCurrentPage() {
        // Only a stale or missing list is reset; a page beyond the loaded ones is appended
        boolean resetList = MainApp.currentBook.wordListStale
                || MainApp.currentBook.currentUnit.m_wordlist == null;
        // The || short-circuits, so size() is never reached when the list is null. For example,
        // page 3 with 40 cached words gives pageCount(40, 20) = 2 and 3 > 2, so a request is
        // needed.
        boolean needRequest = (resetList
                || MainApp.currentBook.currentUnit.StudyingPage > pageCount(MainApp.currentBook.currentUnit.m_wordlist.size(), 20));
        if (resetList) {
            // Empties the old list before replacing it, so nothing still holding the old reference
            // sees stale words.
            if (MainApp.currentBook.currentUnit.m_wordlist != null) {
                MainApp.currentBook.currentUnit.m_wordlist.clear();
                MainApp.currentBook.currentUnit.m_wordlist.trimToSize();
                MainApp.currentBook.currentUnit.m_wordlist = null;
            }
            MainApp.currentBook.currentUnit.m_wordlist = new ArrayList<>();
            // A reset always restarts from page 1, because a fresh list can only be filled in page
            // order by appending responses.
            MainApp.currentBook.currentUnit.StudyingPage = 1;
        }
        if (needRequest) {
            // While this popup is non-null, WordItemClickListener ignores row taps. It is not
            // focusable or touchable, so it does not take input from the screen beneath.
            loadingPopup = new PopupWindow();
            loadingPopup.setHeight(-2);
            loadingPopup.setWidth(-2);
            loadingPopup.setFocusable(false);
            loadingPopup.setOutsideTouchable(false);
            loadingPopup.setTouchable(false);
            View contentView = View.inflate(getContext(), R.layout.popwindow_loading, null);
            loadingProgress = contentView.findViewById(R.id.pbLoading);
            loadingProgress.setProgress(0);
            loadingPopup.setContentView(contentView);
            loadingPopup.showAtLocation(this.getActivity().getWindow().getDecorView(), 17, 0, 0);
            
            // Posts funcid 103 with the page index and a page size of 20; the reply arrives in
            // onResponse under the same id.
            RequestTask requestTask = new RequestTask(activity);
            String funcId = String.valueOf(103);
            String page = String.valueOf(MainApp.currentBook.currentUnit.StudyingPage);
            String size = String.valueOf(20);
            HashMap<String, String> params = ScreenUtils.buildParams("funcid", funcId, "pageindex", page);
            params.put("pagesize", size);
            requestTask.setParams(params);
            requestTask.method = 1;
            requestTask.url = "https://server.example/v3/wordbook/getwordbook";
            requestTask.executeOnExecutor(RequestTask.executor, new String[0]);
        } else if (MainApp.currentBook.currentUnit.m_wordlist.size() != 0) {
            ArrayList<BookDetail> pageList = new ArrayList<>();
            // Page p covers list indexes (p-1)*20 up to p*20, capped at the list size. For
            // example, page 2 of a 33-word list copies indexes 20 to 32.
            int startIndex = (MainApp.currentBook.currentUnit.StudyingPage - 1) * 20;
            int endIndex = Math.min(MainApp.currentBook.currentUnit.StudyingPage * 20, MainApp.currentBook.currentUnit.m_wordlist.size());
            
            for (int i = startIndex; i < endIndex; i++) {
                pageList.add(MainApp.currentBook.currentUnit.m_wordlist.get(i));
            }
            showWordList(pageList);
        } else {
            // The list exists but is empty, so the empty-book message replaces the title and both
            // paging links are hidden.
            titleText.setText("您尚未添加单词到单词本。在词典查找单词后，如果需要进一步学习，可添加到单词本。");
            prevPageText.setVisibility(View.INVISIBLE);
            nextPageText.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        // Tag string that the base fragment code uses to identify this screen.
        this.tag = "WordBook";
        return inflater.inflate(R.layout.fragment_wordbook, container, false);
    }

    @Override
    public void releaseResources() {
        super.releaseResources();
        if (loadingPopup != null) {
            loadingPopup.dismiss();
            loadingPopup = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onResponse(int funcId, String status, JSONArray params, String msg, byte[] extra) {
        if (funcId == 103) {
            // Counters are reset before this response queues any downloads, so the popup waits
            // only for files from this page.
            totalDownloadCount = 0;
            downloadedCount = 0;
            loadingProgress.setProgress(0);
            ArrayList<BookDetail> currentPageWords = new ArrayList<>();
            
            if (params != null) {
                int requestedPage = params.optInt(0, ZERO_VALUE);
                int pageSize = params.optInt(1, 20);
                // Stored on the unit because showWordList and NextPageClickListener compute the
                // number of pages from this total, not from the cached list size.
                MainApp.currentBook.currentUnit.wordcount = params.optInt(2, ZERO_VALUE);
                int totalWithoutPaging = params.optInt(3, ZERO_VALUE);
                JSONArray wordsArray = params.optJSONArray(4);
                
                // Rows are appended only if the reply is for the page still being shown and the
                // list holds fewer than the index-3 count plus the words of the earlier pages. For
                // example, on page 2 with 20 per page and a count of 15, the list must have fewer
                // than 35 entries, so a duplicate reply is not appended twice.
                if (wordsArray != null 
                    && MainApp.currentBook.currentUnit.wordcount > 0 
                    && totalWithoutPaging > 0 
                    && MainApp.currentBook.currentUnit.StudyingPage == requestedPage 
                    && MainApp.currentBook.currentUnit.m_wordlist.size() < totalWithoutPaging + pageSize * (MainApp.currentBook.currentUnit.StudyingPage - 1)) {
                    
                    for (int i = 0; i < wordsArray.length(); i++) {
                        // Each word is itself a positional array, and fields missing at any index
                        // fall back to "" or 0.
                        JSONArray wordInfo = wordsArray.optJSONArray(i);
                        int wordId = wordInfo.optInt(0, ZERO_VALUE);
                        String word = wordInfo.optString(2, "");
                        String meaning = wordInfo.optString(3, "");
                        String phonetic = wordInfo.optString(4, "");
                        String audio1 = wordInfo.optString(5, "");
                        String audioUrl1 = wordInfo.optString(6, "");
                        String audio2 = wordInfo.optString(7, "");
                        String audioUrl2 = wordInfo.optString(8, "");
                        String soundName1 = wordInfo.optString(9, "");
                        String soundUrl1 = wordInfo.optString(10, "");
                        String imageFile = wordInfo.optString(11, "");
                        String imageUrl = wordInfo.optString(12, "");
                        String exampleSentence = wordInfo.optString(15, "");
                        String exampleTranslation = wordInfo.optString(16, "");
                        String sentenceNotePhrase = wordInfo.optString(17, "");
                        String audioNames = wordInfo.optString(20, "");
                        String audioUrls = wordInfo.optString(21, "");
                        String partOfSpeech = wordInfo.optString(18, "");
                        String phoneticInfo = wordInfo.optString(19, "");
                        String exampleAudio = wordInfo.optString(23, "");
                        String sentenceMeaning = wordInfo.optString(22, "");
                        String imageNames = wordInfo.optString(24, "");
                        String imageUrls = wordInfo.optString(25, "");
                        String imageFileInfo = wordInfo.optString(26, "");
                        String sentenceImageUrl = wordInfo.optString(27, "");
                        String extraText = wordInfo.optString(28, "");
                        String extraNote = wordInfo.optString(29, "");
                        int level = wordInfo.optInt(30, ZERO_VALUE);
                        int wordStatus = wordInfo.optInt(31, ZERO_VALUE);
                        wordInfo.optString(32, "");
                        String translation = wordInfo.optString(36, "");
                        String usage = wordInfo.optString(37, "");
                        String example2 = wordInfo.optString(38, "");
                        String extra2 = wordInfo.optString(39, "");
                        String extra3 = wordInfo.optString(40, "");
                        
                        // Clean up meaning text
                        meaning = meaning.replace("\r\n", "<br>");
                        // A line break written as \r\n or ^ becomes <br>, and one doubled <br>
                        // collapses. For example, "a\r\n^b" becomes "a<br><br>b" and then
                        // "a<br>b".
                        meaning = meaning.replace("^", "<br>");
                        meaning = meaning.replace("<br><br>", "<br>");
                        
                        // Field values are copied into BookDetail by position. The fields they
                        // land in are what other screens read, so keep this index-to-field pairing
                        // unchanged.
                        BookDetail wordDetail = new BookDetail();
                        wordDetail.wordId = wordId;
                        wordDetail.word = word;
                        wordDetail.meaning = meaning;
                        wordDetail.phonetic = phonetic;
                        wordDetail.antonyms = exampleSentence;
                        wordDetail.synonyms = exampleTranslation;
                        wordDetail.collocation = sentenceNotePhrase;
                        wordDetail.altLines = exampleAudio;
                        wordDetail.altAudios = imageNames;
                        wordDetail.spelling = partOfSpeech;
                        wordDetail.cnLines = phoneticInfo;
                        wordDetail.enAudios = audioNames;
                        wordDetail.forms = sentenceMeaning;
                        wordDetail.note = imageFileInfo;
                        wordDetail.differ = sentenceImageUrl;
                        wordDetail.wordGroup = extraText;
                        wordDetail.derived = extraNote;
                        wordDetail.similarId = level;
                        wordDetail.groupId = wordStatus;
                        wordDetail.wordFun = translation;
                        wordDetail.prefix = usage;
                        wordDetail.suffix = example2;
                        wordDetail.wordRoot = extra2;
                        wordDetail.source = extra3;
                        wordDetail.ukAudio = audio1;
                        wordDetail.usAudio = audio2;
                        wordDetail.videoName = soundName1;
                        wordDetail.videoUrl = soundUrl1;
                        wordDetail.imageName = imageFile;
                        wordDetail.imageUrl = imageUrl;
                        
                        // Download audio files
                        if (audioUrl1.length() > 2 && !requestedFiles.contains(audio1) && isInsideDir(audioDirPath, audio1)) {
                            String localPath = audioDirPath + audio1;
                            // The name is recorded right after queuing, so a later word in the
                            // same response with the same name is skipped.
                            downloadFile(audioUrl1, localPath);
                            requestedFiles.add(audio1);
                        }
                        
                        if (audioUrl2.length() > 2 && !requestedFiles.contains(audio2) && isInsideDir(audioDirPath, audio2)) {
                            String localPath = audioDirPath + audio2;
                            downloadFile(audioUrl2, localPath);
                            requestedFiles.add(audio2);
                        }
                        
                        // Download multiple audio files
                        if (audioNames != null && audioNames.trim().length() > 0 &&
                            audioUrls != null && audioUrls.trim().length() > 0) {
                            // Names and URLs are parallel lists joined by "##". The loop stops at
                            // the shorter list, so "a.mp3##b.mp3" paired with one URL downloads
                            // only a.mp3.
                            String[] nameArray = audioNames.split("##");
                            String[] urlArray = audioUrls.split("##");
                            
                            for (int j = 0; j < urlArray.length && j < nameArray.length; j++) {
                                if (urlArray[j].length() > 2 && !requestedFiles.contains(nameArray[j])
                                        && isInsideDir(audioDirPath, nameArray[j])) {
                                    String localPath = audioDirPath + nameArray[j];
                                    downloadFile(urlArray[j], localPath);
                                    requestedFiles.add(nameArray[j]);
                                }
                            }
                        }
                        
                        // Download the files listed in imageNames
                        if (imageNames != null && imageNames.trim().length() > 0 &&
                            imageUrls != null && imageUrls.trim().length() > 0) {
                            // Same pairing rule as the audio list, and these targets are also
                            // checked against and saved under audioDirPath.
                            String[] nameArray = imageNames.split("##");
                            String[] urlArray = imageUrls.split("##");
                            
                            for (int j = 0; j < urlArray.length && j < nameArray.length; j++) {
                                if (urlArray[j].length() > 2 && !requestedFiles.contains(nameArray[j])
                                        && isInsideDir(audioDirPath, nameArray[j])) {
                                    String localPath = audioDirPath + nameArray[j];
                                    downloadFile(urlArray[j], localPath);
                                    requestedFiles.add(nameArray[j]);
                                }
                            }
                        }
                        
                        wordDetail.lessons = new ArrayList<>();
                        // Added both to the shared list, which later pages and the study screens
                        // index into, and to this page's display list.
                        MainApp.currentBook.currentUnit.m_wordlist.add(wordDetail);
                        currentPageWords.add(wordDetail);
                    }
                }
            }
            
            // Marks the list as fresh, so the next loadCurrentPage appends or slices instead of
            // resetting.
            MainApp.currentBook.wordListStale = false;
            // If the guard above rejected the reply, this list is empty and the empty-book message
            // is shown.
            showWordList(currentPageWords);
            // The maximum is set after every download for this page has been queued.
            loadingProgress.setMax(totalDownloadCount);
            
            // With nothing to download, both counters are 0, so the popup closes here. Otherwise
            // the last onComplete closes it.
            if (downloadedCount >= totalDownloadCount && loadingPopup != null) {
                loadingPopup.dismiss();
                loadingPopup = null;
            }
        }
    }

    /**
     * Binds a page of words to the list view and updates the title and paging links. The page
     * total comes from wordcount.
     */
    public final void showWordList(ArrayList<BookDetail> words) {
        if (words.size() > 0) {
            // A new adapter per page; it holds only that page's words, so list positions are
            // page-relative.
            wordListAdapter = new WordListAdapter(words);
            wordListView.setAdapter(wordListAdapter);
            wordListView.setOnItemClickListener(new WordItemClickListener());
            
            // For example, a wordcount of 45 gives 3 pages. Page 3 then hides the next link, and
            // page 1 hides the previous link.
            int totalPages = pageCount(MainApp.currentBook.currentUnit.wordcount, 20);
            titleText.setText(String.format(Locale.getDefault(), "单词本（%d/%d页）", 
                MainApp.currentBook.currentUnit.StudyingPage, totalPages));
            
            if (MainApp.currentBook.currentUnit.StudyingPage < totalPages) {
                nextPageText.setVisibility(View.VISIBLE);
                nextPageText.setOnClickListener(new NextPageClickListener());
            } else {
                nextPageText.setVisibility(View.INVISIBLE);
            }
            
            if (MainApp.currentBook.currentUnit.StudyingPage > 1) {
                prevPageText.setVisibility(View.VISIBLE);
                prevPageText.setOnClickListener(new PrevPageClickListener());
            } else {
                prevPageText.setVisibility(View.INVISIBLE);
            }
        } else {
            titleText.setText("您尚未添加单词到单词本。在词典查找单词后，如果需要进一步学习，可添加到单词本。");
            prevPageText.setVisibility(View.INVISIBLE);
            nextPageText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * True only when name resolves to a path strictly inside dirPath. For example, "a.mp3" passes,
     * while "../a.mp3" or a path that resolves to the directory itself fails.
     */
    private static boolean isInsideDir(String dirPath, String name) {
        try {
            String base = new File(dirPath).getCanonicalPath();
            String target = new File(dirPath, name).getCanonicalPath();
            // Appending the separator stops a sibling directory whose name starts with the same
            // text from passing the check.
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved is treated as outside the directory, so no download
            // or image load uses it.
            return false;
        }
    }

    /**
     * Ceiling division, with 0 items giving 0 pages. For example, 41 items at 20 per page gives 2
     * + 1 = 3, and 40 gives exactly 2.
     */
    public final int pageCount(int totalItems, int pageSize) {
        if (totalItems == 0) {
            return 0;
        }
        return totalItems % pageSize == 0 ? totalItems / pageSize : totalItems / pageSize + 1;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Resets settings.version to the word-book mode. The follow and dictation buttons
        // overwrite it before navigating.
        activity.setTitles(MainApp.currentBook.bookName, "单词本");
        MainApp.settings.version = ZERO_VALUE;
        audioDirPath = ScreenUtils.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.currentBook.bookId, "/audio/");
        // Seeds the list of known names from the audio directory before any page is requested.
        requestedFiles = ScreenUtils.list(audioDirPath);
        imageDirPath = ScreenUtils.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.currentBook.bookId, "/img/");
        
        File imgDir = new File(imageDirPath);
        // If the image directory can neither be found nor created, setup stops here. The player,
        // views and listeners stay unset, and no page is loaded.
        if (!imgDir.exists() && !imgDir.mkdirs()) {
            return;
        }
        
        audioClickListener = new AudioClickListener();
        mediaPlayer = new MediaPlayer();
        // Sets the playing row's icon level back to 0 once a clip is prepared.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (playingImage != null) {
                    playingImage.setImageLevel(ZERO_VALUE);
                }
            }
        });
        // Called when a clip ends; it hands the playing row's icon back to resetAudioIcon.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (playingImage != null) {
                    resetAudioIcon(playingImage);
                }
            }
        });

        wordListView = rootView.findViewById(R.id.lvWords);
        titleText = rootView.findViewById(R.id.tvTitle);
        prevPageText = rootView.findViewById(R.id.tvPrepage);
        nextPageText = rootView.findViewById(R.id.tvNxtpage);
        titleText.setText("单词本");
        
        rootView.findViewById(R.id.btStudy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing until some word is loaded, then opens the first word of the whole
                // list, not of the current page.
                if (MainApp.currentBook.currentUnit.m_wordlist != null && MainApp.currentBook.currentUnit.m_wordlist.size() > 0) {
                    openWordAt(WordBook.this, 0);
                }
            }
        });
        rootView.findViewById(R.id.btFollow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainApp.currentBook.currentUnit.m_wordlist != null && MainApp.currentBook.currentUnit.m_wordlist.size() > 0) {
                    MainApp.settings.version = 1;
                    activity.prepareNavigation();
                    // Starts follow-reading at the first word of the current page. For example,
                    // page 3 gives index 40.
                    MainApp.currentBook.currentUnit.StudyingIndex = (MainApp.currentBook.currentUnit.StudyingPage - 1) * 20;
                    activity.navController.navigate(R.id.id_wordread, null, null);
                }
            }
        });
        rootView.findViewById(R.id.btDictation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainApp.currentBook.currentUnit.m_wordlist != null && MainApp.currentBook.currentUnit.m_wordlist.size() > 0) {
                    MainApp.settings.version = 2;
                    activity.prepareNavigation();
                    // Dictation starts from the same page-start index, but settings.version is set
                    // to 2.
                    MainApp.currentBook.currentUnit.StudyingIndex = (MainApp.currentBook.currentUnit.StudyingPage - 1) * 20;
                    activity.navController.navigate(R.id.id_wordwrite, null, null);
                }
            }
        });
        // Runs last, because it depends on the views, paths and listeners set up above.
        loadCurrentPage();
    }

    /**
     * Opens the tapped word unless a page request is still loading.
     */
    public class WordItemClickListener implements AdapterView.OnItemClickListener {
        public WordItemClickListener() {
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (loadingPopup == null) {
                openWordAt(WordBook.this, position);
            }
        }
    }

    /**
     * Moves forward one page and loads it. The counter is incremented before it is compared with
     * the page count from wordcount.
     */
    public class NextPageClickListener implements View.OnClickListener {
        public NextPageClickListener() {
        }

        @Override
        public void onClick(View v) {
            if (++MainApp.currentBook.currentUnit.StudyingPage <= pageCount(MainApp.currentBook.currentUnit.wordcount, 20)) {
                loadCurrentPage();
            }
        }
    }

    /**
     * Moves back one page and loads it, provided the decremented page is still 1 or higher.
     */
    public class PrevPageClickListener implements View.OnClickListener {
        public PrevPageClickListener() {
        }

        @Override
        public void onClick(View v) {
            if (--MainApp.currentBook.currentUnit.StudyingPage > 0) {
                loadCurrentPage();
            }
        }
    }

    /**
     * Plays the local file whose path the adapter stored in the clicked view's tag.
     */
    public class AudioClickListener implements View.OnClickListener {
        public AudioClickListener() {
        }

        @Override
        public void onClick(View v) {
            MediaPlayer mediaPlayer = WordBook.this.mediaPlayer;
            if (mediaPlayer == null) {
                return;
            }
            
            String filePath = (String) v.getTag();
            File audioFile = new File(filePath);
            // A missing or zero-length file is ignored, since downloads may still be in progress
            // or may have failed.
            if (audioFile.exists() && audioFile.length() > 0) {
                // A clip already playing is paused and its icon reset, so only one row shows as
                // playing.
                if (mediaPlayer.isPlaying()) {
                    resetAudioIcon(playingImage);
                    mediaPlayer.pause();
                }
                
                playingImage = (ImageView) v;
                // reset() returns the player to its idle state, which is required before
                // setDataSource can be called again.
                mediaPlayer.reset();
                
                try {
                    mediaPlayer.setDataSource(filePath);
                    // Prepares synchronously on the calling thread. If it fails, the method
                    // returns before start().
                    mediaPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                
                mediaPlayer.start();
            }
        }
    }

    /**
     * Turns a page-relative row position into an index into the whole word list. For example, page
     * 3, row 5 gives StudyingIndex 45.
     */
    public static void openWordAt(final WordBook book, final int index) {
        book.activity.prepareNavigation();
        MainApp.currentBook.currentUnit.StudyingIndex = (MainApp.currentBook.currentUnit.StudyingPage - 1) * 20 + index;
        book.activity.navController.navigate(R.id.id_wordmain, null, null);
    }

    /**
     * Renders one page of words using the usual convertView and ViewHolder reuse.
     */
    public class WordListAdapter extends BaseAdapter {
        public final ArrayList<BookDetail> items;

        public WordListAdapter(ArrayList<BookDetail> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return this.items != null ? this.items.size() : ZERO_VALUE;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            View itemView = convertView;
            
            if (itemView == null) {
                itemView = inflater.inflate(R.layout.item_wordlist, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.playButton = itemView.findViewById(R.id.ivclickplay);
                viewHolder.wordText = itemView.findViewById(R.id.tvWord);
                viewHolder.chineseText = itemView.findViewById(R.id.tvWordcn);
                viewHolder.starLayout = itemView.findViewById(R.id.llStar);
                viewHolder.wordImage = itemView.findViewById(R.id.ivWord);
                itemView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) itemView.getTag();
            }
            
            final BookDetail wordDetail = this.items.get(position);
            viewHolder.wordText.setText(wordDetail.word);
            // The meaning's | and <br> separators become spaces, so the phonetic and the meaning
            // render as one HTML line.
            String meaning = wordDetail.meaning.replace("|", " ");
            String displayText = wordDetail.phonetic + meaning.replace("<br>", " ");
            viewHolder.chineseText.setText(Html.fromHtml(displayText));
            // Clears any image and tag left by a recycled row before deciding whether this word
            // has an image.
            viewHolder.wordImage.setTag(null);
            viewHolder.wordImage.setImageBitmap(null);
            
            if (!TextUtils.isEmpty(wordDetail.imageName) && !TextUtils.isEmpty(wordDetail.imageUrl)
                    && isInsideDir(imageDirPath, wordDetail.imageName)) {
                final ImageView wordImage = viewHolder.wordImage;
                final String imagePath = imageDirPath + wordDetail.imageName;
                // The tag records which path this view currently wants. A late download callback
                // for a recycled row sees a different tag and skips setting its bitmap.
                wordImage.setTag(imagePath);
                File imageFile = new File(imagePath);
                // Anything other than an existing non-empty regular file is fetched again from
                // imageUrl.
                boolean needDownload = !imageFile.exists() || !imageFile.isFile() || imageFile.length() <= 0;
                
                if (needDownload) {
                    ImageLoadTask loadTask = new ImageLoadTask(new ImageLoadTask.ImageLoadCallback() {
                        @Override
                        public void onLoaded(Bitmap bitmap) {
                            if (imagePath.equals(wordImage.getTag())) {
                                wordImage.setImageBitmap(bitmap);
                            }
                        }
                    }, true);
                    // The task receives the image URL and the local target path, and hands the
                    // bitmap back to onLoaded.
                    loadTask.executeOnExecutor(RequestTask.executor, new String[]{wordDetail.imageUrl, imagePath});
                } else {
                    Bitmap bitmap = BitmapFactory.decodeFile(imageDirPath + wordDetail.imageName);
                    viewHolder.wordImage.setImageBitmap(bitmap);
                }
            }
            
            // Hides the star row for the unit whose _id is -100.
            if (MainApp.currentBook.currentUnit._id == -100) {
                viewHolder.starLayout.setVisibility(View.GONE);
            }
            
            viewHolder.playButton.setOnClickListener(audioClickListener);
            // Stores the full local path of the ukAudio file, which AudioClickListener reads back
            // when the button is clicked.
            viewHolder.playButton.setTag(audioDirPath + wordDetail.ukAudio);
            resetAudioIcon(viewHolder.playButton);
            
            return itemView;
        }

        /**
         * Holds a row's child views, so recycled rows skip findViewById.
         */
        public class ViewHolder {
            public ImageView playButton;
            public TextView wordText;
            public TextView chineseText;
            public LinearLayout starLayout;
            public ImageView wordImage;
        }
    }

}
