/*
 * Shows the word list of the current unit, fetching it with its image and audio files when the
 * unit has no cached words, and lets the user pick one of four study modes before opening a word
 * page. onViewCreated prepares the resource directories, the shared media player and the buttons,
 * then either binds WordAdapter to the cached list or shows a loading popup and sends request 110,
 * whose reply onResponse parses into BookDetail entries. Each missing file goes through
 * downloadFile, which raises totalCount, while each finished download raises loadedCount; the
 * popup closes once loadedCount reaches totalCount. While the popup is up, the back button, menu
 * and row clicks do nothing.
 */
package com.quaderel.gzyydct.columns.word;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.common.util.ui.ScreenUtils;
import app.ui.dialog.base.AudioDownloadTask;
import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.base.ImageLoadTask;
import app.ui.dialog.base.RequestTask;
import app.ui.dialog.model.BookDetail;
import app.ui.dialog.model.LessonRecord;
import app.word.playback.WordSettingsDialog;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * 单词列表
 */
public class WordList extends BaseFragment {

    public TextView titleView;
    public ListView wordListView;
    public WordAdapter wordAdapter;
    public LayoutInflater inflater;
    public ProgressBar progressBar;
    /**
     * Download counters for the current load: totalCount grows as downloadFile queues each file
     * and loadedCount as each one completes. Both are reset to zero at the start of onResponse,
     * and loadedCount >= totalCount means the loading popup can close; with nothing queued both
     * stay 0, so that check passes at once.
     */
    public int loadedCount, totalCount;

    /**
     * Icon of the row whose audio was started last; the player's prepared and completion listeners
     * act on it, and the next audio click resets it before switching to the clicked icon.
     */
    public ImageView playingView;
    public AudioClickListener audioClickListener;
    /**
     * One player shared by all rows, created in onViewCreated and released and set to null in
     * onDestroyView, after which AudioClickListener ignores clicks.
     */
    public MediaPlayer mediaPlayer;

    /**
     * File names already in the image and audio directories, extended in onResponse whenever a
     * download is queued, so a name shared by several words or records is fetched only once per
     * load.
     */
    public List<String> imageNames, audioNames;
    /**
     * Built from the app files directory, the book id and an img or audio suffix; used directly as
     * prefixes for local files (base + name) and as the roots that isInside checks names against.
     */
    public String imageBaseUrl, audioBaseUrl;

    /**
     * 打开单词学习页面
     */
    public static void openWordPage(WordList wordList, int index) {
        // Stores the chosen row as the unit's studying index, then picks the destination from
        // MainApp.settings.version: 1 opens the read page, 2 the write page, and any other value,
        // including the 0 and 3 set by the study and read buttons, opens the main word page. The
        // mode buttons pass index 0, list rows pass their position.
        wordList.activity.prepareNavigation();
        MainApp.currentBook.currentUnit.StudyingIndex = index;
        // 根据学习方式，选择对应的页面
        switch (MainApp.settings.version) {
            case 1:
                wordList.activity.navController.navigate(R.id.id_wordread, null, null);
                break;
            case 2:
                wordList.activity.navController.navigate(R.id.id_wordwrite, null, null);
                break;
            default:
                wordList.activity.navController.navigate(R.id.id_wordmain, null, null);
                break;
        }
    }

    /**
     * Closes the loading popup and releases the player when the view goes away. Nulling
     * mediaPlayer is what lets AudioClickListener notice the released player, and nulling
     * loadingPopup keeps a late download callback from dismissing it again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (this.loadingPopup != null) {
            this.loadingPopup.dismiss();
            this.loadingPopup = null;
        }
        // 关闭音频播放器
        if (this.mediaPlayer != null) {
            // stop is called only while playing; release then frees the player whatever its state.
            if (this.mediaPlayer.isPlaying()) {
                this.mediaPlayer.stop();
            }
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
    }

    /**
     * Sets up the page in a fixed order: the unit check first, since every later step reads
     * MainApp.currentBook.currentUnit; then the paths and file lists that onResponse and getView
     * need; then the player and listeners; and only then the cached list or the network request.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // 未选择单元则返回单元列表页面
        if (MainApp.currentBook.currentUnit == null) {
            // Without a unit there is nothing to list, so it navigates back to the unit list and
            // returns before any field is set up.
            this.activity.navController.navigate(R.id.id_wordunit, null, null);
            return;
        }
        // 设置标题和副标题
        this.activity.setTitles("单词学习", MainApp.currentBook.currentUnit.unitname);
        // 默认选中第一种学习方式
        MainApp.settings.version = 0;
        // 获取图片和音频存放路径
        this.imageBaseUrl = ScreenUtils.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.currentBook.bookId, "/img/");
        this.audioBaseUrl = ScreenUtils.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.currentBook.bookId, "/audio/");
        // What is already on disk is listed once here, so onResponse queues only names missing
        // from these lists.
        this.imageNames = ScreenUtils.list(this.imageBaseUrl);
        this.audioNames = ScreenUtils.list(this.audioBaseUrl);
        // 创建音频点击事件监听器
        this.audioClickListener = new AudioClickListener();
        // 创建音频播放器，并添加事件监听
        this.mediaPlayer = new MediaPlayer();
        // playingView is assigned before prepare in AudioClickListener, so this listener acts on
        // the icon that was just clicked.
        this.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                if (playingView != null) {
                    playingView.setImageLevel(0);
                }
            }
        });
        this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // A completion that arrives after the view is destroyed is ignored so it does not
                // touch icons that no longer exist on screen.
                if (destroyed) {
                    return;
                }
                if (playingView != null) {
                    resetAudioIcon(playingView);
                }
            }
        });

        // 获取界面上各元素
        this.wordListView = this.rootView.findViewById(R.id.lvWords);
        this.titleView = this.rootView.findViewById(R.id.tvTitle);
        // 更新标题
        this.titleView.setText(MainApp.currentBook.currentUnit.unitname);
        // 返回事件
        this.rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignored while the loading popup is shown, that is, until every queued download
                // has completed.
                if (loadingPopup != null) {
                    return;
                }
                activity.prepareNavigation();
                activity.navController.navigate(R.id.id_wordunit, null, null);
            }
        });
        // 菜单点击事件
        this.rootView.findViewById(R.id.ivMenu).setOnClickListener(new MenuClickListener());
        // 学习方式有背景色的就是选中的
        Button btStudy = this.rootView.findViewById(R.id.btStudy);
        Button btFollow = this.rootView.findViewById(R.id.btFollow);
        Button btDictation = this.rootView.findViewById(R.id.btDictation);
        Button btRead = this.rootView.findViewById(R.id.btRead);
        // Study mode starts highlighted to match the version 0 set above. All four buttons follow
        // one pattern: a first tap stores its mode (0 to 3) and repaints all four backgrounds so
        // only the chosen one uses the primary style.
        btStudy.setBackgroundResource(R.drawable.ic_button_primary);
        btStudy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 再次点击已选中的学习方式时进入学习页面，否则切换选中状态
                if (MainApp.settings.version == 0) {
                    openWordPage(WordList.this, 0);
                } else {
                    MainApp.settings.version = 0;
                    btStudy.setBackgroundResource(R.drawable.ic_button_primary);
                    btFollow.setBackgroundResource(R.drawable.ic_button_accent);
                    btDictation.setBackgroundResource(R.drawable.ic_button_accent);
                    btRead.setBackgroundResource(R.drawable.ic_button_accent);
                }
            }
        });
        // Follow mode is version 1, which openWordPage sends to the read page.
        btFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MainApp.settings.version == 1) {
                    openWordPage(WordList.this, 0);
                } else {
                    MainApp.settings.version = 1;
                    btStudy.setBackgroundResource(R.drawable.ic_button_accent);
                    btFollow.setBackgroundResource(R.drawable.ic_button_primary);
                    btDictation.setBackgroundResource(R.drawable.ic_button_accent);
                    btRead.setBackgroundResource(R.drawable.ic_button_accent);
                }
            }
        });
        // Dictation mode is version 2, which openWordPage sends to the write page.
        btDictation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MainApp.settings.version == 2) {
                    openWordPage(WordList.this, 0);
                } else {
                    MainApp.settings.version = 2;
                    btStudy.setBackgroundResource(R.drawable.ic_button_accent);
                    btFollow.setBackgroundResource(R.drawable.ic_button_accent);
                    btDictation.setBackgroundResource(R.drawable.ic_button_primary);
                    btRead.setBackgroundResource(R.drawable.ic_button_accent);
                }
            }
        });
        // Read mode is version 3, which openWordPage handles through its default branch, the main
        // word page.
        btRead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MainApp.settings.version == 3) {
                    openWordPage(WordList.this, 0);
                } else {
                    MainApp.settings.version = 3;
                    btStudy.setBackgroundResource(R.drawable.ic_button_accent);
                    btFollow.setBackgroundResource(R.drawable.ic_button_accent);
                    btDictation.setBackgroundResource(R.drawable.ic_button_accent);
                    btRead.setBackgroundResource(R.drawable.ic_button_primary);
                }
            }
        });

        // 刷新单词列表
        if (MainApp.currentBook.currentUnit.m_wordlist == null || MainApp.currentBook.currentUnit.m_wordlist.size() == 0) {
            // 创建一个弹出窗口
            this.loadingPopup = new PopupWindow();
            // The popup wraps its content and takes no focus or touches, so it only displays
            // progress; the back, menu and row actions are held off by their own loadingPopup
            // checks.
            this.loadingPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            this.loadingPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            this.loadingPopup.setFocusable(false);
            this.loadingPopup.setOutsideTouchable(false);
            this.loadingPopup.setTouchable(false);
            View popupView = View.inflate(this.getContext(), R.layout.popwindow_loading, null);
            // 找到其中的进度条
            this.progressBar = popupView.findViewById(R.id.pbLoading);
            this.progressBar.setProgress(0);
            this.loadingPopup.setContentView(popupView);
            // Centred over the activity's decor view; it is created only on this path, so a
            // non-null loadingPopup marks a load still in progress.
            this.loadingPopup.showAtLocation(this.getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            // 请求单词列表
            RequestTask requestTask = new RequestTask(this.activity);
            // Asks for list 110 for this unit's id; the reply is handled by onResponse under from
            // == 110, which fills the list and closes the popup.
            requestTask.request(String.valueOf(110), String.valueOf(MainApp.currentBook.currentUnit._id), "1");
        } else {
            // A list kept from an earlier load is shown directly, with no popup and no downloads.
            this.wordAdapter = new WordAdapter(MainApp.currentBook.currentUnit.m_wordlist);
            this.wordListView.setAdapter(this.wordAdapter);
            // 添加子项点击事件
            this.wordListView.setOnItemClickListener(new ItemClickListener());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for WordAdapter.getView, which inflates its rows with it.
        this.inflater = inflater;
        this.tag = "WordList";
        return inflater.inflate(R.layout.fragment_wordlist, container, false);
    }

    /**
     * Handles only reply 110. Each element of data is one word as a positional array; its fields
     * become a BookDetail, its related rows (index 42) become LessonRecord entries, and every
     * missing file it names is queued through downloadFile. m_questionCount becomes two per word
     * plus one per related row, e.g. 3 words, one of them with 2 related rows, give 3*2+2 = 8.
     */
    @Override
    public void onResponse(int from, String message, JSONArray data, String source, byte[] rawData) {
        if (from == 110) {
            // Counters and progress restart at zero because totalCount is rebuilt by the
            // downloadFile calls in the loop below.
            totalCount = 0;
            loadedCount = 0;
            this.progressBar.setProgress(0);
            // 清空旧的单词列表
            if (MainApp.currentBook.currentUnit.m_wordlist != null) {
                MainApp.currentBook.currentUnit.m_wordlist.clear();
                MainApp.currentBook.currentUnit.m_wordlist.trimToSize();
                MainApp.currentBook.currentUnit.m_wordlist = null;
            }
            MainApp.currentBook.currentUnit.m_wordlist = new ArrayList<>();
            int questionCount = 0;
            if (data != null) {
                for (int i = 0; i < data.length(); i++) {
                    JSONArray questionData = data.optJSONArray(i);
                    questionCount += 2;
                    // 按下标读取单词数据
                    int plannerid = questionData.optInt(0, 0);
                    String word = questionData.optString(1, "");
                    String trans = questionData.optString(2, "");
                    String phonetic = questionData.optString(3, "");
                    String ukWordVoice = questionData.optString(4, "");
                    String ukWordVoicePath = questionData.optString(5, "");
                    String usWordVoice = questionData.optString(6, "");
                    String usWordVoicePath = questionData.optString(7, "");
                    String ukWordImg = questionData.optString(8, "");
                    String usWordImg = questionData.optString(9, "");
                    // 单词图片文件名
                    String ukWordImgPath = questionData.optString(10, "");
                    // 单词图片下载地址
                    String usWordImgPath = questionData.optString(11, "");
                    String mstblsymbol = questionData.optString(14, "");
                    String mstblsymbolcn = questionData.optString(15, "");
                    String mstblpronunciation = questionData.optString(16, "");
                    String examsentence = questionData.optString(17, "");
                    String examsentencecn = questionData.optString(18, "");
                    // 音频文件列表
                    String resFileNames = questionData.optString(19, "");
                    // 音频文件下载地址列表
                    String resFileNamesCN = questionData.optString(20, "");
                    String examsenimilar = questionData.optString(21, "");
                    String examsenimilarName = questionData.optString(22, "");
                    // 音频文件列表
                    String examsenimilarNameCN = questionData.optString(23, "");
                    // 音频文件下载地址列表
                    String blackboardrecord = questionData.optString(24, "");
                    String backgrounds = questionData.optString(25, "");
                    String wordformation = questionData.optString(26, "");
                    String memorymethode = questionData.optString(27, "");
                    String extraNote = questionData.optString(28, "");
                    int cardstatus = questionData.optInt(29, 0);
                    int categorytypeparent = questionData.optInt(30, 0);
                    questionData.optInt(31, 0);
                    int oldcoursecount = questionData.optInt(33, 0);
                    int checkcount = questionData.optInt(34, 0);
                    int checkrecord = questionData.optInt(35, 0);
                    int changetype = questionData.optInt(36, 0);
                    int grammarlevel = questionData.optInt(37, 0);
                    int question = questionData.optInt(38, 0);
                    int rightanswer = questionData.optInt(39, 0);
                    int wronganswer = questionData.optInt(40, 0);
                    questionData.optInt(41, 0);
                    JSONArray relatedcourse = questionData.optJSONArray(42);
                    questionData.optString(43, "");
                    // 相关资源
                    ArrayList<LessonRecord> records = new ArrayList<>();
                    // k is compared with the array length only while relatedcourse is non-null, so
                    // a word without index 42 gets an empty records list.
                    for (int k = 0; relatedcourse != null && k < relatedcourse.length(); k++) {
                        questionCount++;
                        JSONArray courseInfo = relatedcourse.optJSONArray(k);
                        // Index 1 of each related row is its type, which decides below what gets
                        // downloaded.
                        int planneridFk = courseInfo.optInt(1, 0);
                        String note = courseInfo.optString(2, "");
                        String courseName = courseInfo.optString(3, "");
                        String recordtimes = courseInfo.optString(4, "");
                        String homeworkitemids = courseInfo.optString(5, "");
                        String contentPC = courseInfo.optString(6, "");
                        // 资源文件名
                        String resFileNameCN = courseInfo.optString(7, "");
                        // 资源下载地址
                        String resFileName = courseInfo.optString(8, "");
                        String resFileNameEN = courseInfo.optString(9, "");
                        String resFileNameVideo = courseInfo.optString(10, "");
                        // 按类型下载图片或音频
                        if (planneridFk == 2) {
                            // 下载图片
                            if (recordtimes != null && recordtimes.trim().length() > 0
                                    && homeworkitemids != null && homeworkitemids.trim().length() > 0) {
                                // For type 2, recordtimes holds file names and homeworkitemids
                                // their download sources, one per line and paired by position;
                                // entries beyond the shorter list are skipped, so two names with
                                // one source queue only the first name.
                                String[] byTimeKeys = recordtimes.split("\r\n");
                                String[] byTimeFiles = homeworkitemids.split("\r\n");
                                for (int j = 0; j < byTimeFiles.length && j < byTimeKeys.length; j++) {
                                    // A source of two characters or fewer counts as absent, a name
                                    // already listed is not fetched again, and a name that would
                                    // resolve outside the image directory is skipped. Adding the
                                    // name right after queuing keeps later words from queuing it a
                                    // second time.
                                    if (byTimeFiles[j].length() > 2 && this.imageNames.contains(byTimeKeys[j]) == false
                                            && isInside(this.imageBaseUrl, byTimeKeys[j])) {
                                        this.downloadFile(byTimeFiles[j], this.imageBaseUrl + byTimeKeys[j]);
                                        this.imageNames.add(byTimeKeys[j]);
                                    }
                                }
                            }
                            // 下载音频
                            if (resFileName.length() > 2 && this.audioNames.contains(resFileNameCN) == false
                                    && isInside(this.audioBaseUrl, resFileNameCN)) {
                                // Type 2 rows also carry one audio file, its name at index 7 and
                                // its source at index 8, checked with the same three rules.
                                this.downloadFile(resFileName, this.audioBaseUrl + resFileNameCN);
                                this.audioNames.add(resFileNameCN);
                            }
                        } else if (planneridFk == 1) {
                            // Type 1 rows carry one image with the same name and source fields;
                            // rows of other types download nothing but are still kept as records.
                            if (resFileName.length() > 2 && this.imageNames.contains(resFileNameCN) == false
                                    && isInside(this.imageBaseUrl, resFileNameCN)) {
                                this.downloadFile(resFileName, this.imageBaseUrl + resFileNameCN);
                                this.imageNames.add(resFileNameCN);
                            }
                        }
                        // Record fields are filled from the row by position; startTime receives
                        // the raw recordtimes text and audioUrl a file name rather than a full
                        // path.
                        LessonRecord courseObj = new LessonRecord();
                        courseObj.chapterIndex = planneridFk;
                        courseObj.chapterName = courseName;
                        courseObj.startTime = recordtimes;
                        courseObj.endTime = contentPC;
                        courseObj.audioUrl = resFileNameCN;
                        courseObj.note = note;
                        courseObj.videoUrl = resFileNameEN;
                        courseObj.pdfUrl = resFileNameVideo;
                        records.add(courseObj);
                    }
                    // 替换回车符为html换行符
                    trans = trans.replace("\r\n", "<br>");
                    trans = trans.replace("^", "<br>");
                    // The collapse runs once, left to right: "a\r\n^b" becomes "a<br><br>b" and
                    // then "a<br>b", while three breaks in a row end up as two.
                    trans = trans.replace("<br><br>", "<br>");
                    // 向列表中添加数据
                    BookDetail wordInfo = new BookDetail();
                    wordInfo.wordId = plannerid;
                    wordInfo.word = word;
                    wordInfo.meaning = trans;
                    wordInfo.phonetic = phonetic;
                    wordInfo.antonyms = mstblsymbol;
                    wordInfo.synonyms = mstblsymbolcn;
                    wordInfo.collocation = mstblpronunciation;
                    wordInfo.spelling = examsentence;
                    wordInfo.cnLines = examsentencecn;
                    wordInfo.enAudios = resFileNames;
                    wordInfo.forms = examsenimilar;
                    wordInfo.altLines = examsenimilarName;
                    wordInfo.altAudios = examsenimilarNameCN;
                    // 进度
                    wordInfo.score1 = oldcoursecount;
                    wordInfo.star1 = checkcount;
                    wordInfo.score2 = checkrecord;
                    wordInfo.star2 = changetype;
                    // Slots 3 and 4 are filled only for as many related records as the word has,
                    // with -1 marking an unused slot: one record takes star3/score3 from indexes
                    // 37 and 38, two or more also take star4/score4 from 39 and 40. getView reads
                    // these -1 values when it decides the third star.
                    if (records.size() == 0) {
                        wordInfo.star3 = -1;
                        wordInfo.score3 = -1;
                        wordInfo.star4 = -1;
                        wordInfo.score4 = -1;
                    } else if (records.size() == 1) {
                        wordInfo.star3 = grammarlevel;
                        wordInfo.score3 = question;
                        wordInfo.star4 = -1;
                        wordInfo.score4 = -1;
                    } else {
                        wordInfo.star3 = grammarlevel;
                        wordInfo.score3 = question;
                        wordInfo.star4 = rightanswer;
                        wordInfo.score4 = wronganswer;
                    }
                    wordInfo.note = backgrounds;
                    wordInfo.differ = wordformation;
                    wordInfo.wordGroup = memorymethode;
                    wordInfo.derived = extraNote;
                    wordInfo.similarId = cardstatus;
                    wordInfo.groupId = categorytypeparent;
                    // 图片和音频路径
                    wordInfo.audioPath = "";
                    wordInfo.imagePath = "";
                    wordInfo.pdfPath = "";
                    wordInfo.videoPath = "";
                    wordInfo.ukAudio = ukWordVoice;
                    wordInfo.usAudio = usWordVoice;
                    wordInfo.videoName = ukWordImg;
                    wordInfo.videoUrl = usWordImg;
                    wordInfo.imageName = ukWordImgPath;
                    wordInfo.imageUrl = usWordImgPath;
                    // 下载单词的音频资源
                    if (ukWordVoicePath.length() > 2 && this.audioNames.contains(ukWordVoice) == false
                            && isInside(this.audioBaseUrl, ukWordVoice)) {
                        // UK and US pronunciations: the name sits at index 4 or 6 and its source
                        // at 5 or 7, and both pass the same three checks as the images.
                        this.downloadFile(ukWordVoicePath, this.audioBaseUrl + ukWordVoice);
                        this.audioNames.add(ukWordVoice);
                    }
                    if (usWordVoicePath.length() > 2 && this.audioNames.contains(usWordVoice) == false
                            && isInside(this.audioBaseUrl, usWordVoice)) {
                        this.downloadFile(usWordVoicePath, this.audioBaseUrl + usWordVoice);
                        this.audioNames.add(usWordVoice);
                    }
                    if (resFileNames != null && resFileNames.trim().length() > 0
                            && resFileNamesCN != null && resFileNamesCN.trim().length() > 0) {
                        // Sentence audio comes as two lists joined with "##": names from index 19
                        // and sources from index 20, paired by position; e.g. "s1.mp3##s2.mp3"
                        // with "src1##src2" queues both if neither name is listed yet.
                        String[] resFileNameKeys = resFileNames.split("##");
                        String[] resFileNameValues = resFileNamesCN.split("##");
                        for (int k = 0; k < resFileNameValues.length && k < resFileNameKeys.length; k++) {
                            if (resFileNameValues[k].length() > 2 && this.audioNames.contains(resFileNameKeys[k]) == false
                                    && isInside(this.audioBaseUrl, resFileNameKeys[k])) {
                                this.downloadFile(resFileNameValues[k], this.audioBaseUrl + resFileNameKeys[k]);
                                this.audioNames.add(resFileNameKeys[k]);
                            }
                        }
                    }
                    if (examsenimilarNameCN != null && examsenimilarNameCN.trim().length() > 0
                            && blackboardrecord != null && blackboardrecord.trim().length() > 0) {
                        // The second audio list is paired the same way: names from index 23,
                        // sources from index 24.
                        String[] keys = examsenimilarNameCN.split("##");
                        String[] values = blackboardrecord.split("##");
                        for (int k = 0; k < values.length && k < keys.length; k++) {
                            if (values[k].length() > 2 && this.audioNames.contains(keys[k]) == false
                                    && isInside(this.audioBaseUrl, keys[k])) {
                                this.downloadFile(values[k], this.audioBaseUrl + keys[k]);
                                this.audioNames.add(keys[k]);
                            }
                        }
                    }
                    // The word is added even when none of its files could be queued; records are
                    // attached once all its downloads are queued.
                    wordInfo.lessons = records;
                    MainApp.currentBook.currentUnit.m_wordlist.add(wordInfo);
                }
            } else {
                questionCount = 0;
            }
            // 设置进度条最大值
            this.progressBar.setMax(this.totalCount);
            // 显示单词列表
            if (MainApp.currentBook.currentUnit.m_wordlist.size() > 0) {
                // The adapter and row listener are bound only when at least one word arrived; with
                // none, only the title changes and no row can be opened.
                this.wordAdapter = new WordAdapter(MainApp.currentBook.currentUnit.m_wordlist);
                this.wordListView.setAdapter(this.wordAdapter);
                // 添加子项点击事件
                this.wordListView.setOnItemClickListener(new ItemClickListener());
            } else {
                // 未能获取到单词
                this.titleView.setText("数据整理中...");
            }
            // Stored even when no words arrived, in which case it is 0.
            MainApp.currentBook.currentUnit.m_questionCount = questionCount;
            // 资源已全部下载则关闭加载窗口
            if (this.loadedCount >= this.totalCount) {
                // With no downloads queued totalCount is 0, so the popup closes here at once;
                // otherwise it stays until the download callbacks bring loadedCount up to
                // totalCount.
                if (this.loadingPopup != null) {
                    this.loadingPopup.dismiss();
                    this.loadingPopup = null;
                }
            }
        }
    }

    /**
     * 下载文件到指定路径，并更新下载进度
     */
    public final void downloadFile(String source, String path) {
        // totalCount rises before the task starts, so by the end of onResponse it equals the
        // number of files queued in that load. Each completion raises loadedCount and moves the
        // progress bar, and the one that brings it up to totalCount closes the popup and refreshes
        // the list so rows redraw with the new files. Per-file progress callbacks are ignored.
        this.totalCount++;
        new AudioDownloadTask(new AudioDownloadTask.DownloadCallback() {
            @Override
            public void onProgress(Integer... values) {

            }

            @Override
            public void onComplete(String fileName) {
                loadedCount++;
                // 更新完成进度条
                progressBar.setProgress(loadedCount);
                // 全部下载完成
                if (loadedCount >= totalCount) {
                    // loadingPopup is nulled right after dismissal, so the dismiss and refresh run
                    // once; a completion arriving after onDestroyView finds it null as well.
                    if (loadingPopup != null) {
                        loadingPopup.dismiss();
                        loadingPopup = null;
                        wordAdapter.notifyDataSetChanged();
                    }
                }
            }
        }).executeOnExecutor(RequestTask.executor, source, path);
    }

    /**
     * 判断文件名拼接到目录后是否仍位于该目录内
     */
    private static boolean isInside(String base, String name) {
        // Both paths are made canonical, which resolves ".." and symbolic links, and the target
        // must then lie strictly below the directory. E.g. base "/f/img/" with "a.png" gives
        // "/f/img/a.png", accepted; "../a.png" gives "/f/a.png", rejected; a name resolving to the
        // directory itself is rejected too. Any IOException while resolving counts as outside.
        try {
            File baseDir = new File(base).getCanonicalFile();
            File target = new File(base + name).getCanonicalFile();
            return target.getPath().startsWith(baseDir.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 单词列表适配器
     */
    public class WordAdapter extends BaseAdapter {

        /**
         * Holds the same list object it was given, so changes to the unit's list appear after
         * notifyDataSetChanged; getCount treats a null list as empty.
         */
        public final ArrayList<BookDetail> words;

        /**
         * item 视图控件
         */
        public class ViewHolder {
            /**
             * Row views found once per inflated row and kept in the row's tag, so recycled rows
             * skip findViewById.
             */
            public ImageView playIcon;
            public ImageView star1;
            public ImageView star2;
            public ImageView star3;
            public ImageView wordImage;
            public TextView wordText;
            public TextView wordCnText;
        }

        public WordAdapter(ArrayList<BookDetail> wordItems) {
            this.words = wordItems;
        }

        @Override
        public int getCount() {
            if (this.words != null) {
                return this.words.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int i) {
            return this.words.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Fills one row with the word, a single-line meaning prefixed by the phonetic, the
         * picture, three stars and the audio icon. Every part is set on each call, including
         * clearing the image and its tag, because a recycled row still carries what it showed for
         * its previous word.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder vh;
            if (view == null) {
                // 生成新视图
                view = inflater.inflate(R.layout.item_wordlist, viewGroup, false);
                vh = new ViewHolder();
                vh.playIcon = view.findViewById(R.id.ivclickplay);
                vh.wordText = view.findViewById(R.id.tvWord);
                vh.wordCnText = view.findViewById(R.id.tvWordcn);
                vh.star1 = view.findViewById(R.id.ivStar1);
                vh.star2 = view.findViewById(R.id.ivStar2);
                vh.star3 = view.findViewById(R.id.ivStar3);
                vh.wordImage = view.findViewById(R.id.ivWord);
                view.setTag(vh);
            } else {
                // 复用已有视图
                vh = (ViewHolder) view.getTag();
            }
            BookDetail item = this.words.get(i);
            // 单词文字
            vh.wordText.setText(item.word);
            // 音标和翻译
            String wordCnText = item.meaning.replace("|", " ");
            wordCnText = wordCnText.replace("<br>", " ");
            wordCnText = item.phonetic + wordCnText;
            vh.wordCnText.setText(Html.fromHtml(wordCnText));
            // 配图
            vh.wordImage.setImageBitmap(null);
            // The tag records which file this ImageView expects; clearing it makes any late bitmap
            // from a previous word's load fail the equals check below.
            vh.wordImage.setTag(null);
            // A picture is shown only if the word has both an image name and a source and the name
            // stays inside the image directory; otherwise the view stays empty.
            if (!TextUtils.isEmpty(item.imageName) && !TextUtils.isEmpty(item.imageUrl)
                    && isInside(imageBaseUrl, item.imageName)) {
                String filepath = imageBaseUrl + item.imageName;
                vh.wordImage.setTag(filepath);
                File imgFile = new File(filepath);
                // A file that is missing, not a regular file or empty is fetched again through
                // ImageLoadTask from the word's source into the same path; an existing file is
                // decoded right here.
                boolean cantLoadLocal = imgFile.exists() == false || imgFile.isFile() == false || imgFile.length() <= 0;
                if (cantLoadLocal) {
                    // 实例化下载任务
                    new ImageLoadTask(new ImageLoadTask.ImageLoadCallback() {
                        @Override
                        public void onLoaded(Bitmap bm) {
                            // The row may be recycled for another word before the load ends, so
                            // the bitmap is applied only if the view still expects this path.
                            if (filepath.equals(vh.wordImage.getTag())) {
                                vh.wordImage.setImageBitmap(bm);
                            }
                        }
                    }, true).executeOnExecutor(RequestTask.executor, item.imageUrl, filepath);
                } else {
                    Bitmap bitmap = BitmapFactory.decodeFile(filepath);
                    vh.wordImage.setImageBitmap(bitmap);
                }
            }
            // Each of the first two stars is lit at a value of 3 or more.
            if (item.star1 >= 3) {
                vh.star1.setImageResource(R.drawable.ic_star_on);
            } else {
                vh.star1.setImageResource(R.drawable.ic_star_off);
            }
            if (item.star2 >= 3) {
                vh.star2.setImageResource(R.drawable.ic_star_on);
            } else {
                vh.star2.setImageResource(R.drawable.ic_star_off);
            }
            // Third star: when both extra slots are -1 (no related records) it follows the first
            // two and is lit only if both are lit; otherwise each slot must be unused (negative)
            // or at least 3. E.g. star3 = 4 with star4 = -1 lights it, star3 = 2 does not.
            if (item.star3 == -1 && item.star4 == -1) {
                if (item.star1 >= 3 && item.star2 >= 3) {
                    vh.star3.setImageResource(R.drawable.ic_star_on);
                } else {
                    vh.star3.setImageResource(R.drawable.ic_star_off);
                }
            } else if (item.star3 < 0 || item.star3 >= 3) {
                if (item.star4 < 0 || item.star4 >= 3) {
                    vh.star3.setImageResource(R.drawable.ic_star_on);
                } else {
                    vh.star3.setImageResource(R.drawable.ic_star_off);
                }
            } else {
                vh.star3.setImageResource(R.drawable.ic_star_off);
            }
            // 音频按钮事件
            vh.playIcon.setOnClickListener(audioClickListener);
            // The tag carries the full UK audio path that AudioClickListener reads; resetting the
            // icon keeps a recycled row from showing another word's playing state.
            vh.playIcon.setTag(audioBaseUrl + item.ukAudio);
            resetAudioIcon(vh.playIcon);
            return view;
        }
    }

    /**
     * 单词子项点击事件
     */
    public class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // Rows cannot be opened while downloads are pending; otherwise the row position
            // becomes the studying index.
            if (loadingPopup != null) {
                return;
            }
            // 进入单词学习页面
            openWordPage(WordList.this, i);
        }
    }

    /**
     * 点击音频图标的事件
     */
    public class AudioClickListener implements View.OnClickListener {
        /**
         * Plays the file named in the clicked icon's tag through the shared player; a missing or
         * empty file is ignored. Current playback is paused and its icon reset, then the player is
         * reset, since MediaPlayer accepts setDataSource only in its idle state. prepare runs
         * synchronously before start; if it throws, the error is printed and the player is left
         * unstarted.
         */
        @Override
        public void onClick(View view) {
            // 播放器已释放则忽略
            if (mediaPlayer == null) {
                return;
            }
            // 获得音频地址
            String audioPath = (String) view.getTag();
            File audioFile = new File(audioPath);
            if (audioFile.exists()) {
                if (audioFile.length() > 0) {
                    if (mediaPlayer.isPlaying()) {
                        // 重置为未播放图标
                        resetAudioIcon(playingView);
                        // 暂停播放
                        mediaPlayer.pause();
                    }
                    // Set before preparing, so the player's prepared and completion listeners act
                    // on the clicked icon.
                    playingView = (ImageView) view;
                    // 重置播放器
                    mediaPlayer.reset();
                    // 尝试播放
                    try {
                        mediaPlayer.setDataSource(audioPath);
                        mediaPlayer.prepare();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        return;
                    }
                    // 开始播放音乐
                    mediaPlayer.start();
                }
            }
        }
    }

    /**
     * 点击菜单事件
     */
    public class MenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The settings dialog opens only after loading has finished and the unit has a word
            // list.
            if (loadingPopup != null) {
                return;
            }
            if (MainApp.currentBook.currentUnit.m_wordlist == null) {
                return;
            }
            activity.prepareNavigation();
            // 显示设置对话框
            new WordSettingsDialog(WordList.this.activity).show();
        }
    }
}
