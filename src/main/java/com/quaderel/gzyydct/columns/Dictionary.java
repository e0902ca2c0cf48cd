/*
 * Runs a word-lookup screen: the query button sends request code 78 through RequestTask, and
 * onResponse turns the JSON reply into a WordResult made of titled Sections that bindWordResult
 * draws as boxed TextViews, with a heading, a pronunciation icon, an image and a video. When that
 * reply has no dictionary array, the lookup goes to the translator service over HTTP:
 * TranslateCallback fills the result, starts example requests handled by ExampleCallback, and
 * falls back to request code 104 when nothing is found. The result lives in
 * MainApp.currentBook.currentWord, which is reset before each parse and outlives the fragment. One
 * MediaPlayer owned by the fragment plays every audio clip through AudioClickListener and is
 * released in onDestroyView, and async callbacks return early once destroyed is set.
 */
package com.quaderel.gzyydct.columns;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.utilitis.CustomVideoView;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.common.util.ui.ScreenUtils;
import app.ui.dialog.base.AudioDownloadTask;
import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.base.HttpRequest;
import app.ui.dialog.base.ImageLoadTask;
import app.ui.dialog.base.RequestTask;
import app.ui.dialog.base.SpeechSynthesisTask;
import app.ui.dialog.exercise.DictionaryHolder;

// 【词典查询】 ━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━
public class Dictionary extends BaseFragment {

    /**
     * View references are looked up in onViewCreated from fragment_dictionary and stay null until
     * then. bindWordResult and the listeners use them directly, so nothing may bind a result
     * before the lookups run.
     */
    public EditText inputEdit;
    public Button clearButton;
    public View splitView;
    public TextView wordText;
    public ImageView wordImage;
    public TextView playVideoText;
    public CustomVideoView wordVideo;
    public ScrollView queryScroll;
    public LinearLayout definitionContainer;
    public FrameLayout videoContainer;
    public Button addWordButton;
    public ProgressBar loadingBar;


    /**
     * Set from the trimmed input when the query button is tapped. It is copied into each fresh
     * WordResult as queryText, and bindWordResult writes it back from whatever result it shows.
     */
    public String queryWord;      // 查询的单词
    /**
     * headword and headwordAlt come from slots 0 and 1 of the code-78 reply. fetchAudio hands both
     * to SpeechSynthesisTask and does nothing when either one is empty.
     */
    public String headword;
    public String headwordAlt;
    /**
     * Always ends with "/" because file names from replies are appended to it directly, and
     * isInsideDir then checks that the joined path does not leave this directory.
     */
    public String audioDir;       // 单词音频存放路径
    /**
     * Set by the query button when the input holds any CJK ideograph. It picks the language
     * direction of every translator request, the "1"/"0" flag of request 78, the "zh"/"en"
     * argument of request 104, and whether the source or the target text gets synthesized audio.
     */
    public boolean isChineseInput;
    /**
     * Only a code-78 reply whose id equals this value is processed. The add-word request also
     * stores its id here.
     */
    public String requestId;      // 请求的ID
    /**
     * apiKey and apiRegion come from slots 2 and 3 of the code-78 reply. They are sent as the
     * subscription key and region headers of every translator request.
     */
    public String apiKey;
    public String apiRegion;
    /**
     * ExampleCallback re-renders only when receivedExamples has reached expectedExamples.
     * TranslateCallback zeroes both before the examples of each translation that has
     * back-translations, then counts every request it starts.
     */
    public int expectedExamples;   // 已发出的例句请求数量
    public int receivedExamples;   // 已收到的例句结果数量
    /**
     * Playback position of the word video, in milliseconds, read in onPause. onResume seeks back
     * to it and restarts the video only when it is nonzero.
     */
    public int savedPosition;
    /**
     * Set by the query button and cleared by showWordAudio after one automatic play. Later
     * re-renders of the same result, for instance when examples arrive, therefore do not replay
     * the heading audio.
     */
    public boolean autoPlayPending;

    /**
     * One listener instance serves the heading and every example line. Each view carries its own
     * audio path in its tag.
     */
    public AudioClickListener audioClickListener;
    /**
     * Created in onViewCreated, then released and set to null in onDestroyView. AudioClickListener
     * checks for null before using it.
     */
    public MediaPlayer mediaPlayer;
    /**
     * The icon animation of the clip that is playing now. It is rewound to frame 0 and stopped on
     * a new tap, on completion and on error, so only one icon animates at a time.
     */
    public AnimationDrawable playingAnimation;



    // ----------------------------------------------------------------------------------------------------
    // 将查询的词典结果对象显示在UI上
    public final void bindWordResult(WordResult wordResult) {
        // Called after each parse and again when example replies arrive, so every step below sets
        // visibility both ways and the definition views are rebuilt from scratch each time.
        queryWord = wordResult.queryText;
        inputEdit.setText(queryWord);
        wordText.setText(wordResult.wordHeading);
        // The add button appears only for a positive frequency, because the add-word request sends
        // that frequency as its argument.
        if (wordResult.frequency > 0)
            addWordButton.setVisibility(View.VISIBLE);
        else
            addWordButton.setVisibility(View.GONE);

        // The media box stays visible when only an image exists. The video part is decided
        // separately below.
        if (wordResult.videoFile.length() > 0 || wordResult.imageFile.length() > 0) {
            videoContainer.setVisibility(View.VISIBLE);
        } else {
            videoContainer.setVisibility(View.GONE);
        }

        // 文件已经在了就直接显示，不在就异步下载
        if(wordResult.audioFile.length() > 0 && isInsideDir(audioDir, audioDir + wordResult.audioFile)) {
            // A file counts as present only if it exists, is a regular file and is not empty. A
            // zero-byte file left behind by a failed download is therefore fetched again.
            boolean need2download = false;
            String outputFile = audioDir + wordResult.audioFile;
            File downfile = new File(outputFile);
            if (!downfile.exists() || !downfile.isFile() || downfile.length() <= 0) {
                need2download = true;
            }
            if (!need2download) {
                showWordAudio(outputFile);
            } else {
                final String audioPathFinal = outputFile;
                // A download starts only when audioUrl is longer than 3 characters. With a missing
                // file and a shorter URL, this branch changes nothing on the heading.
                if(wordResult.audioUrl.length() > 3) {
                    AudioDownloadTask audioDownloadTask = new AudioDownloadTask(new AudioDownloadTask.DownloadCallback() {
                        @Override
                        public void onComplete(String result) {
                            // The download can finish after the view is gone. Touching views or a
                            // Toast with a dead activity at that point would fail.
                            if (destroyed)
                                return;
                            // AudioDownloadTask reports success by passing the output path back.
                            // Any other string is shown to the user as the error text.
                            if (!result.equals(audioPathFinal)) {
                                String msg = "Download error: " + result;
                                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                            } else
                                showWordAudio(audioPathFinal);
                        }
                        @Override
                        public void onProgress(Integer... progress) {}
                    });
                    // Arguments are the source URL, then the destination path, and the task runs
                    // on the pool shared through RequestTask.executor.
                    audioDownloadTask.executeOnExecutor(RequestTask.executor, wordResult.audioUrl, outputFile);
                }
            }
        }
        else if(wordResult.audioUrl.length() > 3) {
            // Reached when there is no file name, or the name resolves outside audioDir. The
            // heading then plays audioUrl directly, since MediaPlayer.setDataSource also accepts
            // URLs.
            showWordAudio(wordResult.audioUrl);
        } else {
            // Removes any icon and listener left over from the previous word, so a tap can't play
            // stale audio.
            wordText.setCompoundDrawables(null, null, null, null);
            wordText.setOnClickListener(null);
        }

        // Uses the same presence rule as the audio file. The image view is shown before the bitmap
        // is ready, so a download fills it in later.
        if (wordResult.imageFile.length() > 0 && isInsideDir(audioDir, audioDir + wordResult.imageFile)) {
            String imagePath = audioDir + wordResult.imageFile;
            boolean need2download = false;
            File downfile = new File(imagePath);
            if (!downfile.exists() || !downfile.isFile() || downfile.length() <= 0) {
                need2download = true;
            }
            wordImage.setVisibility(View.VISIBLE);
            if (!need2download) {
                // BitmapFactory.decodeFile returns null for a file it cannot decode, which leaves
                // the image view empty.
                Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                wordImage.setImageBitmap(bitmap);
            } else {
                ImageLoadTask task = new ImageLoadTask(new ImageLoadTask.ImageLoadCallback() {
                    @Override
                    public void onLoaded(Bitmap bitmap) {
                        wordImage.setImageBitmap(bitmap);
                    }
                }, true);
                // Arguments are the image URL, then the local path, which ImageLoadTask receives
                // together with its callback.
                task.executeOnExecutor(RequestTask.executor, wordResult.imageUrl, imagePath);
            }
        } else
            wordImage.setVisibility(View.GONE);

        // 检测视频文件是否存在(如果存在就不下载)
        if(!MainApp.autoNextPaused && wordResult.videoFile != null && wordResult.videoFile.length() > 2) {
            // The cache name is prefixed with the book id and "_", so equal file names in
            // different books do not collide. For example, book 12 and file a.mp4 give
            // videoCacheDir + "12_a.mp4".
            String videoPathFinal = MainApp.videoCacheDir + MainApp.currentBook.bookId + "_" + wordResult.videoFile;
            File downfile = new File(videoPathFinal);
            if (!downfile.exists() || !downfile.isFile() || downfile.length() <= 0) {
                String vodUrl = wordResult.videoUrl;
                String fileName = wordResult.videoFile;
                if(!TextUtils.isEmpty(vodUrl) && !TextUtils.isEmpty(fileName)) {
                    // When the video is not cached, the file name is appended to videoUrl as a
                    // query parameter. The video then plays from the URL that MainApp's proxy
                    // server returns for that request path.
                    String requestPath = vodUrl + "&filename=" + fileName;
                    String proxyUrl = MainApp.getProxyServer().getProxyUrl(requestPath);
                    wordVideo.setVideoPath(proxyUrl);
                    playVideoText.setVisibility(View.VISIBLE);
                }
            } else {
                wordVideo.setVideoPath(videoPathFinal);
                playVideoText.setVisibility(View.VISIBLE);
            }
        } else
            playVideoText.setVisibility(View.GONE);

        // 显示词义笔记
        for (int m = 0; m < definitionContainer.getChildCount(); m++) {
            LinearLayout linearLayout = (LinearLayout) definitionContainer.getChildAt(m);
            if (linearLayout != null)
                linearLayout.removeAllViews();
        }
        definitionContainer.removeAllViews();
        // Consecutive sections with the same kind share one bordered box, and a new box starts
        // whenever kind changes. Kinds 0,0,1,3,3 give three boxes, [0,0], [1] and [3,3]; equal
        // kinds that are not adjacent get separate boxes. oldkind starts at -1 so the first
        // section always opens a box.
        LinearLayout sectionLayout = null;
        int oldkind = -1;
        for (int i = 0; i < wordResult.sections.size(); i++) {
            Section section = wordResult.sections.get(i);
            if (oldkind != section.kind) {
                sectionLayout = new LinearLayout(activity);
                sectionLayout.setOrientation(LinearLayout.VERTICAL);
                sectionLayout.setBackgroundResource(R.drawable.shape_item_view);
                sectionLayout.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp1), getResources().getDimensionPixelSize(R.dimen.App_size_dp1), getResources().getDimensionPixelSize(R.dimen.App_size_dp1), getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                linearLayoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp1), getResources().getDimensionPixelSize(R.dimen.App_size_dp1), getResources().getDimensionPixelSize(R.dimen.App_size_dp1), getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                sectionLayout.setLayoutParams(linearLayoutParams);
                definitionContainer.addView(sectionLayout);
            }
            oldkind = section.kind;
            if (sectionLayout != null) {
                TextView titleView = new TextView(activity);
                titleView.setPadding(0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0, 0);
                titleView.setTextColor(Color.BLACK);
                titleView.setText(section.title);
                sectionLayout.addView(titleView);
                TextView contentView = null;
                // contentView holds the last text line added, so that a following "##" marker line
                // can put its play icon on that line.
                for (int j = 0; j < section.lines.size(); j++) {
                    String para = section.lines.get(j).trim();
                    if (para.equals(""))
                        continue;
                    // A marker line has the form "##file" or "##file##url". For "##k3.mp3##U",
                    // substring(2) gives "k3.mp3##U", splitPos is 6, the file is "k3.mp3" and the
                    // URL is "U". A marker that comes before any text line is ignored.
                    if (para.length() > 2 && para.startsWith("##")) {
                        if (contentView != null) {
                            String audioUrlFile = para.substring(2);
                            int splitPos = audioUrlFile.indexOf("##");
                            String audioUrl = "";
                            if (splitPos > 0) {
                                audioUrl = audioUrlFile.substring(splitPos + 2);
                                audioUrlFile = audioUrlFile.substring(0, splitPos);
                            }
                            String audioPath = audioDir + audioUrlFile;
                            // A file name that resolves outside audioDir, such as one containing
                            // "..", gets no icon and no download.
                            if (!isInsideDir(audioDir, audioPath))
                                continue;
                            File downfile = new File(audioPath);
                            // An existing file gets its icon at once, and a missing one is
                            // downloaded when the marker carries a URL. A marker with no URL, as
                            // written for synthesized audio, gets an icon only if its file already
                            // exists when this runs.
                            if (downfile.exists() && downfile.isFile() && downfile.length() > 0) {
                                attachAudioPlay(audioPath, contentView);
                            } else if (audioUrl.length() > 0) {
                                // contentView is reassigned on later lines, so the anonymous
                                // callback needs this final copy in order to attach the icon to
                                // the right line.
                                final TextView ContentView = contentView;
                                final String audioPathFinal = audioPath;
                                AudioDownloadTask audioDownloadTask = new AudioDownloadTask(new AudioDownloadTask.DownloadCallback() {
                                    @Override
                                    public void onComplete(String result) {
                                        if (destroyed)
                                            return;
                                        if (!result.equals(audioPathFinal)) {
                                            String msg = "Download error: " + result;
                                            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                                        } else
                                            attachAudioPlay(audioPathFinal, ContentView);
                                    }
                                    @Override
                                    public void onProgress(Integer... progress) {}
                                });
                                audioDownloadTask.executeOnExecutor(RequestTask.executor, audioUrl, audioPath);
                            }
                        }
                    } else {
                        // Wraps each underlined span in a font colour tag, so "<u>run</u>" becomes
                        // "<u><font color=\"#F96037\">run</font></u>". The colour takes effect
                        // only in sections rendered as HTML.
                        para = para.replace("<u>", "<u><font color=\"#F96037\">");
                        para = para.replace("</u>", "</font></u>");
                        CharSequence content = para;
                        contentView = new TextView(activity);
                        contentView.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp8), getResources().getDimensionPixelSize(R.dimen.App_size_dp1), getResources().getDimensionPixelSize(R.dimen.App_size_dp2), getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                        contentView.setTextColor(getResources().getColor(R.color.colorLightBlack));
                        // Only sections flagged isHtml go through Html.fromHtml. Plain sections
                        // show any tags as literal text.
                        if (section.isHtml)
                            content = Html.fromHtml(para);
                        contentView.setText(content);
                        sectionLayout.addView(contentView);
                    }
                }
            }
        }
        queryScroll.setVisibility(View.VISIBLE);
        // Posted so that it runs after layout, when the parent's width is known. Each pass applies
        // the size and then lowers it by 2 px, stopping when the text fits or the size drops to 2
        // or below. Starting at 40 px, when the text fits only at 36: 40 is applied and too wide,
        // then 38 is too wide, then 36 fits and stays applied.
        wordText.post(new Runnable() {
            @Override
            public void run() {
                TextView label = wordText;
                LinearLayout label2LinearLayout = (LinearLayout) label.getParent();
                int labelContainerWidth = label2LinearLayout.getWidth() -
                        label2LinearLayout.getPaddingLeft() -
                        label2LinearLayout.getPaddingRight() -
                        label.getPaddingLeft() -
                        label.getPaddingRight() - 0;
                TextPaint textPaint = label.getPaint();
                float fixSize = label.getTextSize();
                do {
                    label.setTextSize(TypedValue.COMPLEX_UNIT_PX, fixSize);
                    fixSize -= 2;
                } while (fixSize > 2 && textPaint.measureText(label.getText().toString()) > labelContainerWidth);
            }
        });
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tag = "Dictionary";
        return inflater.inflate(R.layout.fragment_dictionary, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The first title shown is the current book's name.
        activity.setTitles(MainApp.currentBook.bookName, "词典查询");

        // Declared final so the play-video listener below can capture it.
        final int ZERO = 0;
        savedPosition = ZERO;
        autoPlayPending = false;

        // 音频文件存储路径
        audioDir = MainApp.filesDir + "/book";
        audioDir = audioDir + MainApp.currentBook.bookId + "/audio/";
        // If the directory can neither be found nor created, the method returns here, before any
        // view is looked up or any listener is set.
        File file = new File(audioDir);
        if (!file.exists())
            if (!file.mkdirs())
                return;

        clearButton = (Button) view.findViewById(R.id.btClear);
        splitView = view.findViewById(R.id.vvSplit);
        inputEdit = (EditText) view.findViewById(R.id.edInput);
        Button queryButton = (Button) view.findViewById(R.id.btQuery);
        wordText = (TextView) view.findViewById(R.id.tvWord);
        wordImage = (ImageView) view.findViewById(R.id.ivWord);
        playVideoText = (TextView) view.findViewById(R.id.tvPlayvideo);
        wordVideo = (CustomVideoView) view.findViewById(R.id.vvWord);
        queryScroll = (ScrollView) view.findViewById(R.id.svQuery);
        definitionContainer = (LinearLayout) view.findViewById(R.id.llDef);
        videoContainer = (FrameLayout) view.findViewById(R.id.flVideo);
        addWordButton = (Button) view.findViewById(R.id.btAddword);
        loadingBar = (ProgressBar) view.findViewById(R.id.pbLoading);

        // 初始化控件
        queryScroll.setVisibility(View.GONE);
        loadingBar.setVisibility(View.GONE);

        // The size from the layout XML is stored as the video's fixed size. The same LayoutParams
        // object is then given to the image, so both fill the same area of the FrameLayout.
        wordVideo.attachController();
        FrameLayout.LayoutParams videoLayoutParams = (FrameLayout.LayoutParams) wordVideo.getLayoutParams();
        wordVideo.fixedWidth = videoLayoutParams.width;
        wordVideo.fixedHeight = videoLayoutParams.height;
        wordVideo.setOnTouchListener(new VideoTouchListener(wordVideo));
        wordVideo.setLayoutParams(videoLayoutParams);
        wordImage.setLayoutParams(videoLayoutParams);
        wordVideo.setVisibility(View.GONE);
        wordImage.setVisibility(View.GONE);

        clearButton.setVisibility(View.GONE);
        splitView.setVisibility(View.GONE);
        playVideoText.setVisibility(View.GONE);
        // The audio player and its click listener are created once per view, because showWordAudio
        // and attachAudioPlay assume both exist.
        mediaPlayer = new MediaPlayer();
        audioClickListener = new AudioClickListener();
        // 事件处理
        queryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                queryWord = inputEdit.getText().toString().trim();
                // Empty or whitespace-only input sends nothing.
                if (queryWord.length() <= 0)
                    return;
                // Stops any clip and the video of the previous word before the new lookup starts.
                if (mediaPlayer != null)
                    mediaPlayer.pause();
                wordVideo.setVisibility(View.GONE);
                wordImage.setVisibility(View.GONE);
                wordVideo.pause();
                autoPlayPending = true;
                // 判断输入字符中是否含有中文
                String regEx = "[\\u4e00-\\u9fa5]";
                Pattern pattern = Pattern.compile(regEx);
                Matcher matcher = pattern.matcher(queryWord);
                // find() succeeds on any single ideograph in the range, so mixed input such as
                // "apple 苹果" is treated as Chinese.
                isChineseInput = matcher.find();
                // The id returned by request() is kept so that onResponse can ignore replies to
                // earlier queries.
                if (isChineseInput)
                    requestId = new RequestTask(activity).request(String.valueOf(78), queryWord, "1");
                else
                    requestId = new RequestTask(activity).request(String.valueOf(78), queryWord, "0");

                // 隐藏输入法
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null && activity.getCurrentFocus() != null) {
                        imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }

                clearButton.setVisibility(View.VISIBLE);
                splitView.setVisibility(View.VISIBLE);

                MainApp.instance.maybeShowAd(activity, 5);
            }
        });

        // Clears only the input field. The result on screen stays.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputEdit.setText("");
                clearButton.setVisibility(View.GONE);
                splitView.setVisibility(View.GONE);
            }
        });

        playVideoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loading bar is handed to the video view before start(). Hiding the image
                // here lets the video take its place.
                wordVideo.setLoadingBar(loadingBar, ZERO);
                playVideoText.setVisibility(View.GONE);
                wordImage.setVisibility(View.GONE);
                wordVideo.setVisibility(View.VISIBLE);
                wordVideo.start();
            }
        });

        // When the video ends, the image and the play prompt come back so that it can be started
        // again.
        wordVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (destroyed)
                    return;
                wordImage.setVisibility(View.VISIBLE);
                wordVideo.setVisibility(View.GONE);
                playVideoText.setVisibility(View.VISIBLE);
            }
        });

        // Inside these callbacks mediaPlayer is the parameter, the video's own player, not the
        // fragment's audio player field.
        wordVideo.setMyPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                if (destroyed)
                    return;
                mediaPlayer.setLooping(false);
                mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mediaPlayer, int status, int extra) {
                        if (destroyed)
                            return false;
                        // Hides the image at the first rendered frame. This covers a restart
                        // through VideoTouchListener, where onCompletion had made the image
                        // visible again.
                        if (status == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                            wordImage.setVisibility(View.GONE);
                            return true;
                        }
                        return false;
                    }
                });
            }
        });

        // Deletes the file at wordVideo.videoPath when it exists as a file, so a broken cached
        // video is fetched again next time. A proxy URL is not a file and is left alone.
        wordVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                if (destroyed)
                    return false;
                File videoFile = new File(wordVideo.videoPath);
                if (videoFile.isFile() && videoFile.exists())
                    videoFile.delete();
                mediaPlayer.reset();
                return false;
            }
        });

        addWordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainApp.currentBook.currentWord == null)
                    return;
                // Sends request code 72 with the word's frequency and the book id. onResponse
                // shows the result as a toast.
                if (MainApp.currentBook.currentWord.frequency > 0) {
                    requestId = new RequestTask(activity).request(String.valueOf(72),
                            "1", String.valueOf(MainApp.currentBook.currentWord.frequency),
                            "0", String.valueOf(MainApp.currentBook.bookId));
                }
            }
        });

        // currentWord lives on MainApp.currentBook, so a recreated view shows the last result
        // again without a new query.
        if (MainApp.currentBook.currentWord != null) {
            bindWordResult(MainApp.currentBook.currentWord);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A video paused at position 0, or never started, is not resumed.
        if (savedPosition != 0) {
            wordVideo.seekTo(savedPosition);
            wordVideo.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        wordVideo.pause();
        savedPosition = wordVideo.getCurrentPosition();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Releases only the audio player. Setting the field to null makes any later
        // AudioClickListener tap return at once.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    //-----------------------------------------------------------------------------------------
    // 请求生成音频文件
    public static void fetchAudio(Dictionary dictionary, String headwordFinal, String headwordAltFinal, String audioPathFinal, String source) {
        // Nothing is requested when the code-78 reply gave no headword or no alternate. Arguments
        // pass through in order: headword, alternate, output path, text to speak.
        if (TextUtils.isEmpty(headwordFinal) || TextUtils.isEmpty(headwordAltFinal)) {
            return;
        }
        SpeechSynthesisTask speechTask = new SpeechSynthesisTask(new DictionaryHolder(dictionary));
        speechTask.executeOnExecutor(RequestTask.executor, headwordFinal, headwordAltFinal, audioPathFinal, source);
    }


    @Override
    public void onResponse(final int requestErrNo, String requestId, JSONArray callbackData, String errMsg, byte[] audio) {
        // Dispatches on the request code. Only code 78 is matched against requestId; the replies
        // to codes 72 and 104 are handled whenever they arrive.
        if (requestErrNo == 78) { // 词典查询
            if (!requestId.equals(this.requestId)) {
                return;
            }

            // The shared WordResult is reused and cleared rather than replaced, so every reference
            // to currentWord sees the new query.
            if (MainApp.currentBook.currentWord == null)
                MainApp.currentBook.currentWord = new WordResult();
            else
                MainApp.currentBook.currentWord.reset();
            MainApp.currentBook.currentWord.queryText = queryWord;

            // 解析返回的词典JSON数据
            headword = callbackData.optString(0, "");
            headwordAlt = callbackData.optString(1, "");
            apiKey = callbackData.optString(2, "");
            apiRegion = callbackData.optString(3, "");
            JSONArray dicArray = callbackData.optJSONArray(4);

            // dicArray为null,下面就查翻译加例句;否则继续解析JSON获取释义、音频、图片等
            if (dicArray == null) {
                // The request body is a one-element JSON array such as [{"Text":"apple"}]. The
                // direction is English to Simplified Chinese, or the reverse for Chinese input.
                String transLateUrl = "https://api.cognitive.microsofttranslator.com/dictionary/lookup?api-version=3.0&from=en&to=zh-Hans";
                if (isChineseInput)
                    transLateUrl = "https://api.cognitive.microsofttranslator.com/dictionary/lookup?api-version=3.0&from=zh-Hans&to=en";
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Encoding", "gzip");
                headers.put("Content-Type", "application/json");
                headers.put("Ocp-Apim-Subscription-Key", apiKey);
                headers.put("Ocp-Apim-Subscription-Region", apiRegion);

                JSONArray array = new JSONArray();
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("Text", queryWord);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                array.put(jsonObject);
                String jsonString = array.toString();
                HttpRequest neighborTask = new HttpRequest(transLateUrl, 4, headers, jsonString, new TranslateCallback());
                neighborTask.executeOnExecutor(RequestTask.executor, new String[0]);
                // Returns without binding: TranslateCallback fills currentWord and calls
                // bindWordResult itself.
                return;
            }

            // Dictionary array layout: slots 0 and 1 are US and UK phonetics, 2 to 7 are pairs of
            // file name and URL for audio, image and video, 9 to 26 are text fields, and 27 is the
            // frequency.
            String phon_us = dicArray.optString(0, "");
            String phon_enuk = dicArray.optString(1, "");
            MainApp.currentBook.currentWord.audioFile = dicArray.optString(2, "");
            MainApp.currentBook.currentWord.audioUrl = dicArray.optString(3, "");
            MainApp.currentBook.currentWord.imageFile = dicArray.optString(4, "");
            MainApp.currentBook.currentWord.imageUrl = dicArray.optString(5, "");
            MainApp.currentBook.currentWord.videoFile = dicArray.optString(6, "");
            MainApp.currentBook.currentWord.videoUrl = dicArray.optString(7, "");

            // 标题：单词加上美式与英式音标
            String wordHeading = queryWord;
            if (phon_us.length() > 0 && phon_enuk.length() > 0) {
                wordHeading = queryWord + " 美: " + phon_us + "  英:" + phon_enuk;
            } else if (phon_us.length() > 0) {
                wordHeading = queryWord + " " + phon_us;
            } else if (phon_enuk.length() > 0) {
                wordHeading = queryWord + " " + phon_enuk;
            }
            MainApp.currentBook.currentWord.wordHeading = wordHeading;

            String definpos = dicArray.optString(9, "");
            String keyillus = dicArray.optString(10, "");
            String exampls = dicArray.optString(11, "");
            String contexts = dicArray.optString(12, "");
            String pronuncs = dicArray.optString(13, "");
            String wrdforms = dicArray.optString(14, "");
            String syndants = dicArray.optString(15, "");
            String antiants = dicArray.optString(16, "");
            String homonyms = dicArray.optString(17, "");
            String etymolgy = dicArray.optString(18, "");
            String wrdroots = dicArray.optString(19, "");
            String prefixes = dicArray.optString(20, "");
            String suffixes = dicArray.optString(21, "");
            String collocas = dicArray.optString(22, "");
            String mnemonic = dicArray.optString(23, "");
            String distings = dicArray.optString(24, "");
            String phonology = dicArray.optString(25, "");
            String storiths = dicArray.optString(26, "");
            MainApp.currentBook.currentWord.frequency = dicArray.optInt(27, 0);

            // Definitions are separated by "^", and each becomes its own line, so "n. a^v. b"
            // gives two lines.
            if (definpos.trim().length() > 0) {
                Section definposSection = new Section("【释义】", false);
                definposSection.kind = 0;
                MainApp.currentBook.currentWord.sections.add(definposSection);
                String[] defins = definpos.split("\\^");
                for (String defin : defins)
                    definposSection.addLine(defin);
            }

            if (keyillus.trim().length() > 5) {
                Section keyillusSection = new Section("【例句】", true);
                keyillusSection.kind = 0;
                MainApp.currentBook.currentWord.sections.add(keyillusSection);
                String[] examplels = keyillus.split("\r\n");
                String[] contextls = contexts.split("##");
                String[] webeliks_en = exampls.split("##");
                for (int p = 0; p < examplels.length; p++) {
                    String contxwp = examplels[p];
                    String context = p < contextls.length ? contextls[p] : "";
                    String webelik = p < webeliks_en.length ? webeliks_en[p] : "";

                    int qt1 = contxwp.indexOf("##");
                    String pron_en = "";
                    if (qt1 >= 0) {
                        pron_en = contxwp.substring(qt1 + 2);
                        contxwp = contxwp.substring(0, qt1);
                    }
                    keyillusSection.addLine(contxwp);
                    keyillusSection.addLine("##" + webelik + "##" + context);
                    keyillusSection.addLine(pron_en);
                }
            }

            // The kind values only steer the boxing in bindWordResult. Sections that share a kind,
            // such as synonyms, antonyms and homonyms (3) or root, prefix and suffix (5), end up
            // in one box when they are adjacent.
            if (pronuncs.length() > 0) {
                Section pronuncSection = new Section("【音节】", false);
                pronuncSection.kind = 1;
                MainApp.currentBook.currentWord.sections.add(pronuncSection);
                pronuncSection.addLine(pronuncs);
            }
            if (wrdforms.length() > 0) {
                Section wrdformsSection = new Section("【变化】", false);
                wrdformsSection.kind = 2;
                MainApp.currentBook.currentWord.sections.add(wrdformsSection);
                wrdformsSection.addLine(wrdforms);
            }
            if (syndants.length() > 0) {
                Section syndantsSection = new Section("【近义词】", false);
                syndantsSection.kind = 3;
                MainApp.currentBook.currentWord.sections.add(syndantsSection);
                // The "##" separators become ". ", so "big##large" is shown as "big. large".
                syndantsSection.addLine(syndants.replace("##", ". "));
            }
            if (antiants.length() > 0) {
                Section antiantsSection = new Section("【反义词】", false);
                antiantsSection.kind = 3;
                MainApp.currentBook.currentWord.sections.add(antiantsSection);
                antiantsSection.addLine(antiants.replace("##", ". "));
            }
            if (homonyms.length() > 0) {
                Section homonymsSection = new Section("【同音词】", false);
                homonymsSection.kind = 3;
                MainApp.currentBook.currentWord.sections.add(homonymsSection);
                homonymsSection.addLine(homonyms.replace("##", ". "));
            }
            if (etymolgy.length() > 0) {
                Section etymolgySection = new Section("【词义推导】", false);
                etymolgySection.kind = 4;
                MainApp.currentBook.currentWord.sections.add(etymolgySection);
                etymolgySection.addLine(etymolgy);
            }
            if (wrdroots.length() > 0) {
                Section wrdrootsSection = new Section("【词根】", false);
                wrdrootsSection.kind = 5;
                MainApp.currentBook.currentWord.sections.add(wrdrootsSection);
                wrdrootsSection.addLine(wrdroots);
            }
            if (prefixes.length() > 0) {
                Section prefixesSection = new Section("【前缀】", false);
                prefixesSection.kind = 5;
                MainApp.currentBook.currentWord.sections.add(prefixesSection);
                prefixesSection.addLine(prefixes);
            }
            if (suffixes.length() > 0) {
                Section suffixesSection = new Section("【后缀】", false);
                suffixesSection.kind = 5;
                MainApp.currentBook.currentWord.sections.add(suffixesSection);
                suffixesSection.addLine(suffixes);
            }
            if (collocas.length() > 0) {
                Section collocasSection = new Section("【搭配】", false);
                collocasSection.kind = 6;
                MainApp.currentBook.currentWord.sections.add(collocasSection);
                collocasSection.addLine(collocas);
            }
            if (mnemonic.length() > 0) {
                Section mnemonicSection = new Section("【助记】", false);
                mnemonicSection.kind = 7;
                MainApp.currentBook.currentWord.sections.add(mnemonicSection);
                mnemonicSection.addLine(mnemonic);
            }
            if (distings.length() > 0) {
                Section distingsSection = new Section("【辨析】", false);
                distingsSection.kind = 8;
                MainApp.currentBook.currentWord.sections.add(distingsSection);
                distingsSection.addLine(distings);
            }
            if (phonology.length() > 0) {
                Section phonologySection = new Section("【拼读】", false);
                phonologySection.kind = 9;
                MainApp.currentBook.currentWord.sections.add(phonologySection);
                phonologySection.addLine(phonology);
            }
            if (storiths.length() > 0) {
                Section storithsSection = new Section("【趣记】", false);
                storithsSection.kind = 10;
                MainApp.currentBook.currentWord.sections.add(storithsSection);
                storithsSection.addLine(storiths);
            }

            bindWordResult(MainApp.currentBook.currentWord);
        } else if (requestErrNo == 72) {
            if (MainApp.currentBook.currentWord == null)
                return;
            // Only the exact text "OK" counts as success. On success, wordListStale is set on the
            // current book and a confirmation toast appears.
            if (errMsg.equals("OK")) {
                String msgword = queryWord;
                MainApp.currentBook.wordListStale = true;
                String msg = "添加" + "单词“" + msgword;
                msg += "”成功。";
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            } else {
                String msgword = queryWord;
                String msg = "未能正确";
                msg += "添加";
                msg += "单词“";
                msg += msgword;
                msg += "，请稍后再试。";
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            }
        } else if (requestErrNo == 104) {
            // Sections are appended without a reset here. In this file, code 104 is requested only
            // from TranslateCallback, after that callback has already reset currentWord.
            if (MainApp.currentBook.currentWord == null)
                return;
            int opcode;
            String ORIGINAL, TRANSLATE, PRONUNC;
            if (callbackData == null || callbackData.length() <= 0) {
                MainApp.currentBook.currentWord.wordHeading = queryWord + "  抱歉，没有查到这个单词。";
            } else {
                opcode = callbackData.optInt(0, 0);
                JSONArray transArr = callbackData.optJSONArray(1);
                // Slot 1 holds the original at index 1, the translation at index 2 and the
                // pronunciation at index 3. Slot 0 is the opcode that picks the layout of the
                // remaining slots.
                ORIGINAL = transArr.optString(1, "");
                TRANSLATE = transArr.optString(2, "");
                PRONUNC = transArr.optString(3, "");

                // Clears the synthesized file name that TranslateCallback may have set for English
                // input, so the heading plays audioUrl instead.
                MainApp.currentBook.currentWord.audioFile = "";
                if (TRANSLATE.length() > 0) {
                    Section translationSection = new Section("【译文】", false);
                    translationSection.kind = 0;
                    MainApp.currentBook.currentWord.sections.add(translationSection);
                    translationSection.addLine(TRANSLATE);
                }

                // Opcode 0: slot 2 holds phonetics, slot 3 reference definitions, slot 4
                // explanations and slot 5 an object of named fields.
                if (opcode == 0) {
                    MainApp.currentBook.currentWord.audioUrl = PRONUNC;
                    JSONArray providerar = callbackData.optJSONArray(3);
                    JSONArray phoneticsar = callbackData.optJSONArray(2);
                    JSONArray definitionar = callbackData.optJSONArray(4);
                    JSONObject wordExplanation = callbackData.optJSONObject(5);

                    StringBuilder phonetics = new StringBuilder();
                    String phones;

                    if (phoneticsar != null && phoneticsar.length() > 0) {
                        for (int i = 0; i < phoneticsar.length(); i++) {
                            phones = phoneticsar.optString(i, "");
                            // optString turns a JSON null into the text "null", so those entries
                            // are skipped. ["a","null","b"] gives "a；b；", the last separator is
                            // removed, and the heading becomes "word [a；b]".
                            if (phones != null && !phones.equals("null") && !phones.equals("NULL")) {
                                phonetics.append(phones);
                                phonetics.append("；");
                            }
                        }
                    }
                    if (phonetics.length() > 0) {
                        phonetics.deleteCharAt(phonetics.length() - 1);
                        MainApp.currentBook.currentWord.wordHeading = queryWord + " [" + phonetics + "]";
                    } else
                        MainApp.currentBook.currentWord.wordHeading = queryWord;

                    if (providerar != null && providerar.length() > 0) {
                        StringBuilder providersb = new StringBuilder();
                        for (int i = 0; i < providerar.length(); i++) {
                            providersb.append(providerar.optString(i, ""));
                            providersb.append("；<br>");
                        }
                        Section providerSection = new Section("【参考释义】", true);
                        providerSection.kind = 0;
                        MainApp.currentBook.currentWord.sections.add(providerSection);
                        providerSection.addLine(providersb.toString());
                    }

                    if (definitionar != null && definitionar.length() > 0) {
                        StringBuilder definitionsb = new StringBuilder();
                        for (int i = 0; i < definitionar.length(); i++) {
                            definitionsb.append(definitionar.optString(i, ""));
                            definitionsb.append("<br>");
                        }
                        Section definitionSection = new Section("【解释】", true);
                        definitionSection.kind = 0;
                        MainApp.currentBook.currentWord.sections.add(definitionSection);
                        definitionSection.addLine(definitionsb.toString());
                    }

                    // Each non-empty named field becomes one labelled HTML line. If every field is
                    // empty, the section still appears with only its title, because addLine drops
                    // the empty text.
                    if (wordExplanation != null) {
                        String wordbuff = "";
                        String source = wordExplanation.optString("from", "");
                        if (source.length() > 0)
                            wordbuff = wordbuff + "&nbsp;&nbsp;来源：" + wordExplanation.optString("from", "") + "<br>";
                        source = wordExplanation.optString("grammer", "");
                        if (source.length() > 0)
                            wordbuff = wordbuff + "&nbsp;&nbsp;用法：" + wordExplanation.optString("grammer", "") + "<br>";
                        source = wordExplanation.optString("pinyin", "");
                        if (source.length() > 0)
                            wordbuff = wordbuff + "&nbsp;&nbsp;拼音：" + wordExplanation.optString("pinyin", "") + "<br>";
                        source = wordExplanation.optString("explain", "");
                        if (source.length() > 0)
                            wordbuff = wordbuff + "&nbsp;&nbsp;含义：" + wordExplanation.optString("explain", "") + "<br>";
                        source = wordExplanation.optString("example", "");
                        if (source.length() > 0)
                            wordbuff = wordbuff + "&nbsp;&nbsp;例句：" + wordExplanation.optString("example", "") + "<br>";
                        source = wordExplanation.optString("synonyms", "");
                        if (source.length() > 0)
                            wordbuff = wordbuff + "&nbsp;&nbsp;同义：" + wordExplanation.optString("synonyms", "") + "<br>";
                        source = wordExplanation.optString("antonym", "");
                        if (source.length() > 0)
                            wordbuff = wordbuff + "&nbsp;&nbsp;反义：" + wordExplanation.optString("antonym", "") + "<br>";

                        Section wordSection = new Section("【成语】", true);
                        wordSection.kind = 0;
                        MainApp.currentBook.currentWord.sections.add(wordSection);
                        wordSection.addLine(wordbuff);
                    }
                } else if (opcode == 1) {
                    // Opcode 1: slot 2 is a list of [phonetics object, label array, example
                    // arrays] entries, slot 3 an object of word forms, and slot 4 a list of
                    // synonyms.
                    MainApp.currentBook.currentWord.audioUrl = ORIGINAL;

                    JSONArray meaningar = callbackData.optJSONArray(2);
                    JSONObject conjumpwrd = callbackData.optJSONObject(3);
                    JSONArray synoantrwrd = callbackData.optJSONArray(4);
                    String meanings = "";
                    if (meaningar != null && meaningar.length() > 0) {
                        StringBuilder meaningSb = new StringBuilder();
                        JSONArray exampls;
                        JSONArray exampli;
                        JSONObject phonetics;
                        for (int i = 0; i < meaningar.length(); i++) {
                            JSONArray meaningwrd = meaningar.optJSONArray(i);
                            if (meaningwrd != null) {
                                phonetics = meaningwrd.optJSONObject(0);
                                JSONArray pohnetics = meaningwrd.optJSONArray(1);
                                exampls = meaningwrd.optJSONArray(2);
                                if (phonetics != null) {
                                    if (phonetics.optString("uk", "").length() > 0)
                                        meanings = meanings + "(英音)[" + phonetics.optString("uk", "") + "]/";
                                    if (phonetics.optString("us", "").length() > 0)
                                        meanings = meanings + "(美音)[" + phonetics.optString("us", "") + "]/";
                                    // Drops the trailing "/", so UK "a" and US "b" give
                                    // "(英音)[a]/(美音)[b]", to which the loop appends "；".
                                    if (meanings.length() > 0)
                                        meanings = meanings.substring(0, meanings.length() - 1);
                                }

                                int exampleleng = exampls.length();
                                int pohnetcleng = pohnetics.length();
                                // Each example array is joined with "；" and prefixed by the label
                                // at the same index when one exists. Labels ["n."] and examples
                                // [["x","y"],["z"]] give "n.&nbsp;x；y；<br>z；<br>".
                                for (int j = 0; j < exampleleng; j++) {
                                    exampli = exampls.optJSONArray(j);
                                    StringBuilder exampleSb = new StringBuilder();
                                    for (int k = 0; k < exampli.length(); k++) {
                                        exampleSb.append(exampli.optString(k,  ""));
                                        exampleSb.append("；");
                                    }
                                    if(j < pohnetcleng)
                                        exampleSb.insert(0, pohnetics.optString(j,  "") + "&nbsp;");
                                    meaningSb.append(exampleSb);
                                    meaningSb.append("<br>");
                                }
                            }
                            meanings = meanings + "；";
                        }
                        Section providerSection = new Section("【词义】", true);
                        providerSection.kind = 0;
                        MainApp.currentBook.currentWord.sections.add(providerSection);
                        providerSection.addLine(meaningSb.toString());
                    }
                    MainApp.currentBook.currentWord.wordHeading = queryWord + " " +  meanings;

                    // Each form list present in the object (keys pl, third, ing, past, done, er,
                    // est) becomes one labelled line. The items are joined with "/" and the
                    // trailing slash is cut, so ["ran","runned"] gives "ran/runned".
                    if (conjumpwrd != null) {
                        StringBuilder wordfitdsb = new StringBuilder();
                        JSONArray plareUs = conjumpwrd.optJSONArray("pl");
                        JSONArray thidSgps = conjumpwrd.optJSONArray("third");
                        JSONArray presParts = conjumpwrd.optJSONArray("ing");
                        JSONArray pastTenses = conjumpwrd.optJSONArray("past");
                        JSONArray pastParticiples = conjumpwrd.optJSONArray("done");
                        JSONArray comParatives = conjumpwrd.optJSONArray("er");
                        JSONArray superlatives = conjumpwrd.optJSONArray("est");
                        StringBuilder sb;
                        if (plareUs != null && plareUs.length() > 0) {
                            wordfitdsb.append("&nbsp;&nbsp;复数：");
                            sb = new StringBuilder();
                            for(int i = 0 ; i < plareUs.length(); i++) {
                                sb.append(plareUs.optString(i, ""));
                                sb.append("/");
                            }
                            sb = new StringBuilder(sb.substring(0, sb.length() - 1));
                            wordfitdsb.append(sb);
                            wordfitdsb.append("<br>");
                        }
                        if (thidSgps != null && thidSgps.length() > 0) {
                            wordfitdsb.append("&nbsp;&nbsp;第三人称单数：");
                            sb = new StringBuilder();
                            for(int i = 0 ; i < thidSgps.length(); i++) {
                                sb.append(thidSgps.optString(i, ""));
                                sb.append("/");
                            }
                            sb = new StringBuilder(sb.substring(0, sb.length() - 1));
                            wordfitdsb.append(sb );
                            wordfitdsb.append("<br>");
                        }
                        if (presParts != null && presParts.length() > 0) {
                            wordfitdsb.append("&nbsp;&nbsp;进行时：");
                            sb = new StringBuilder();
                            for(int i = 0 ; i < presParts.length(); i++) {
                                sb.append(presParts.optString(i, ""));
                                sb.append("/");
                            }
                            sb = new StringBuilder(sb.substring(0, sb.length() - 1));
                            wordfitdsb.append(sb );
                            wordfitdsb.append("<br>");
                        }
                        if (pastTenses != null && pastTenses.length() > 0) {
                            wordfitdsb.append("&nbsp;&nbsp;过去时：");
                            sb = new StringBuilder();
                            for(int i = 0 ; i < pastTenses.length(); i++) {
                                sb.append(pastTenses.optString(i, ""));
                                sb.append("/");
                            }
                            sb = new StringBuilder(sb.substring(0, sb.length() - 1));
                            wordfitdsb.append(sb);
                            wordfitdsb.append("<br>");
                        }
                        if (pastParticiples != null && pastParticiples.length() > 0) {
                            wordfitdsb.append("&nbsp;&nbsp;完成时：");
                            sb = new StringBuilder();
                            for(int i = 0 ; i < pastParticiples.length(); i++) {
                                sb.append(pastParticiples.optString(i, ""));
                                sb.append("/");
                            }
                            sb = new StringBuilder(sb.substring(0, sb.length() - 1));
                            wordfitdsb.append(sb);
                            wordfitdsb.append("<br>");
                        }
                        if (comParatives != null && comParatives.length() > 0) {
                            wordfitdsb.append("&nbsp;&nbsp;比较级：");
                            sb = new StringBuilder();

                            for(int i = 0 ; i < comParatives.length(); i++) {
                                sb.append(comParatives.optString(i, ""));
                                sb.append("/");
                            }
                            sb = new StringBuilder(sb.substring(0, sb.length() - 1));
                            wordfitdsb.append(sb);
                            wordfitdsb.append("<br>");
                        }
                        if (superlatives != null && superlatives.length() > 0) {
                            wordfitdsb.append("&nbsp;&nbsp;最高级：");
                            sb = new StringBuilder();
                            for(int i = 0 ; i < superlatives.length(); i++) {
                                sb.append(superlatives.optString(i, ""));
                                sb.append("/");
                            }
                            sb = new StringBuilder(sb.substring(0, sb.length() - 1));
                            wordfitdsb.append(sb);
                            wordfitdsb.append("<br>");
                        }

                        Section setSection = new Section("【词形变化】", true);
                        setSection.kind = 1;
                        MainApp.currentBook.currentWord.sections.add(setSection);
                        setSection.addLine(wordfitdsb.toString());
                    }

                    if (synoantrwrd != null && synoantrwrd.length() > 0) {
                        StringBuilder synoantrsb = new StringBuilder();
                        for (int i = 0; i < synoantrwrd.length(); i++) {
                            synoantrsb.append(synoantrwrd.optString(i, ""));
                            synoantrsb.append("/");
                        }
                        Section synoantrSection = new Section("【近义词】", false);
                        synoantrSection.kind = 2;
                        MainApp.currentBook.currentWord.sections.add(synoantrSection);
                        synoantrSection.addLine(synoantrsb.toString());
                    }
                } else {
                    // Any opcode other than 0 or 1 is reported as not found. The heading is bound
                    // below in every case.
                    MainApp.currentBook.currentWord.wordHeading = queryWord + "  抱歉，没有查到这个单词。";
                }
            }
            bindWordResult(MainApp.currentBook.currentWord);
        }
    }

    // 词典查询回调类
    public class TranslateCallback implements HttpRequest.ResponseCallback {

        @Override
        public void onUrlStart(URL url) {

        }


        @Override
        public void onProgressUpdate(URL url, int downloaded, int total) {

        }

        /**
         * onFailed ignores the error. The screen keeps whatever was last bound, since nothing is
         * rebound.
         */
        @Override
        public void onFailed(String errMsg) {

        }

        @Override
        public void onFetched(HttpRequest task, HttpRequest.Response response) {

            if (destroyed)
                return;
            // Resets currentWord again, so results from an earlier lookup can't mix with this
            // reply.
            if (MainApp.currentBook.currentWord == null) {
                MainApp.currentBook.currentWord = new WordResult();
            } else {
                MainApp.currentBook.currentWord.reset();
            }
            MainApp.currentBook.currentWord.queryText = queryWord;

            if (response != null && !TextUtils.isEmpty(response.body)) {
                JSONArray array;
                try {
                    array = new JSONArray(response.body);
                } catch (JSONException e) {
                    MainApp.currentBook.currentWord.wordHeading = "解析数据错误，请重试。";
                    bindWordResult(MainApp.currentBook.currentWord);
                    return;
                }
                // Takes the first result object. normalizedSource is kept to spot the
                // back-translations that match the query, and displaySource becomes the heading;
                // both fall back to the query text.
                JSONObject root = array.optJSONObject(0);
                String normalizedSource = root.optString("normalizedSource", queryWord);
                String displaySource = root.optString("displaySource", queryWord);
                MainApp.currentBook.currentWord.wordHeading = displaySource;

                // 请求单词音频
                if (!isChineseInput) {
                    // For English input, an 8-character random name plus ".mp3" becomes the
                    // heading's audio file, and synthesis of displaySource into audioDir is
                    // requested. The heading gets an icon only once that file exists at a later
                    // bind.
                    String audioPathFinal = ScreenUtils.randomString(8) + ".mp3";
                    MainApp.currentBook.currentWord.audioFile = audioPathFinal;
                    fetchAudio(Dictionary.this, headword, headwordAlt, audioDir + audioPathFinal, displaySource);
                }

                // root下的translations数组
                JSONArray translations = root.optJSONArray("translations");
                // With no translations, request 104 takes over, and its reply does the binding.
                if (translations == null || translations.length() <= 0) {
                    if (isChineseInput) {
                        new RequestTask(activity).request(String.valueOf(104), queryWord, "zh");
                    } else {
                        new RequestTask(activity).request(String.valueOf(104), queryWord, "en");
                    }
                    return;
                }
                // Every translation gets its own definition section whose kind is the index i. Its
                // synonyms, and the examples that ExampleCallback(i) adds later, share that kind
                // and so the same box. A posTag not listed below gives no prefix, and "VERB" with
                // target "跑" gives "v. 跑".
                for (int i = 0; i < translations.length(); i++) {
                    JSONObject translation = translations.optJSONObject(i);
                    String normalizedTarget = translation.optString("normalizedTarget");
                    String displayTarget = translation.optString("displayTarget");
                    String posTag = translation.optString("posTag");
                    String meaning = "";
                    switch (posTag) {
                        case "NOUN":
                            meaning = "n. ";
                            break;
                        case "VERB":
                            meaning = "v. ";
                            break;
                        case "MODAL":
                            meaning = "modal v. ";
                            break;
                        case "ADJ":
                            meaning = "adj. ";
                            break;
                        case "ADV":
                            meaning = "adv. ";
                            break;
                        case "CONJ":
                            meaning = "conj. ";
                            break;
                        case "DET":
                            meaning = "det. ";
                            break;
                        case "PREP":
                            meaning = "prep. ";
                            break;
                        case "PRON":
                            meaning = "pron. ";
                            break;
                        default:
                            break;
                    }
                    Section synoantrSection = new Section("【释义】", false);
                    synoantrSection.kind = i;
                    MainApp.currentBook.currentWord.sections.add(synoantrSection);
                    String explat = meaning + displayTarget;
                    synoantrSection.addLine(explat);
                    // 中文查询时为释义请求音频
                    if (isChineseInput) {
                        String audioPathFinal = ScreenUtils.randomString(8) + ".mp3";
                        synoantrSection.addLine("##" + audioPathFinal);
                        fetchAudio(Dictionary.this, headword, headwordAlt, audioDir + audioPathFinal, displayTarget);
                    }

                    StringBuilder synonymsb = new StringBuilder();

                    // 查询例句
                    JSONArray backTranslations = translation.optJSONArray("backTranslations");
                    // Back-translations equal to normalizedSource start an examples request with
                    // the source and target pair. All others are collected as synonyms. For source
                    // "run" with back-translations "run" and "operate", one request starts and the
                    // synonym text is "operate;".
                    if (backTranslations != null) {
                        expectedExamples = 0;
                        receivedExamples = 0;
                        for (int j = 0; j < backTranslations.length(); j++) {
                            JSONObject backTranslation = backTranslations.optJSONObject(j);
                            String normalizedText = backTranslation.optString("normalizedText");
                            if (normalizedSource.equals(normalizedText)) {
                                String transLateUrl = "https://api.cognitive.microsofttranslator.com/dictionary/examples?api-version=3.0&from=en&to=zh-Hans";
                                if (isChineseInput) {
                                    transLateUrl = "https://api.cognitive.microsofttranslator.com/dictionary/examples?api-version=3.0&from=zh-Hans&to=en";
                                }
                                HashMap<String, String> headers = new HashMap<>();
                                headers.put("Content-Encoding", "gzip");
                                headers.put("Content-Type", "application/json");
                                headers.put("Ocp-Apim-Subscription-Key", apiKey);
                                headers.put("Ocp-Apim-Subscription-Region", apiRegion);
                                JSONArray array2 = new JSONArray();
                                JSONObject jsonObject = new JSONObject();
                                try {
                                    jsonObject.put("Text", normalizedText);
                                    jsonObject.put("Translation", normalizedTarget);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                array2.put(jsonObject);
                                String jsonString = array2.toString();
                                // ExampleCallback carries i so that its examples are inserted
                                // beside this translation's sections. This request is started with
                                // execute(), not on RequestTask.executor.
                                HttpRequest neighborTask = new HttpRequest(transLateUrl, 4, headers, jsonString, new ExampleCallback(i));
                                neighborTask.execute(new String[0]);
                                expectedExamples++;
                            } else {
                                synonymsb.append(backTranslation.optString("displayText"));
                                synonymsb.append(";");
                            }
                        }
                    }

                    if (synonymsb.toString().trim().length() > 0) {
                        Section synoantrSection2 = new Section("【近义词】", false);
                        synoantrSection2.kind = i;
                        MainApp.currentBook.currentWord.sections.add(synoantrSection2);
                        synoantrSection2.addLine(synonymsb.toString());
                    }
                }
                // Binds once after all translations have been read. Example replies arrive later
                // and bind again.
                bindWordResult(MainApp.currentBook.currentWord);
            } else {
                // An empty or missing body falls back to request 104, like an empty translations
                // list.
                if (isChineseInput) {
                    new RequestTask(activity).request(String.valueOf(104), queryWord, "zh");
                } else {
                    new RequestTask(activity).request(String.valueOf(104), queryWord, "en");
                }
            }
        }
    }



    // 获取例句回调类
    public class ExampleCallback implements HttpRequest.ResponseCallback {
        /**
         * Index of the translation these examples belong to, which matches the kind of that
         * translation's sections.
         */
        public final int itemIndex;

        public ExampleCallback(int indexInItem) {
            this.itemIndex = indexInItem;
        }

        @Override
        public void onUrlStart(URL url) {

        }

        @Override
        public void onProgressUpdate(URL url, int downloaded, int total) {

        }

        @Override
        public void onFailed(String errMsg) {
        }

        @Override
        public void onFetched(HttpRequest task, HttpRequest.Response response) {
            if (destroyed)
                return;
            // Counted before the checks below, so a reply that yields no examples still counts
            // toward expectedExamples.
            receivedExamples++;
            if (MainApp.currentBook.currentWord == null)
                return;

            if (response == null || TextUtils.isEmpty(response.body)) {
                Toast.makeText(activity, "没有例句。", Toast.LENGTH_LONG).show();
                return;
            }

            JSONArray array;
            try {
                array = new JSONArray(response.body);
            } catch (JSONException e) {
                Toast.makeText(activity, "解析数据错误。", Toast.LENGTH_LONG).show();
                return;
            }
            JSONObject obj = array.optJSONObject(0);
            JSONArray examples = obj.optJSONArray("examples");
            if (examples == null)
                return;
            int count = examples.length();
            if (count <= 0)
                return;
            Section keyillusSection = new Section("【例句】", true);
            keyillusSection.kind = itemIndex;
            // At most five examples are used. Source and target each become an HTML line with the
            // term underlined, such as "I <u>run</u> daily", and bindWordResult colours the
            // underline.
            for (int s = 0; s < Math.min(count, 5); s++) {
                JSONObject exampleItem = examples.optJSONObject(s);
                String sourcePrefix = exampleItem.optString("sourcePrefix");
                String sourceTerm = exampleItem.optString("sourceTerm");
                String sourceSuffix = exampleItem.optString("sourceSuffix");
                String targetPrefix = exampleItem.optString("targetPrefix");
                String targetTerm = exampleItem.optString("targetTerm");
                String targetSuffix = exampleItem.optString("targetSuffix");

                String audioPathFinal = ScreenUtils.randomString(8) + ".mp3";
                String sourceText = sourcePrefix + "<u>" + sourceTerm + "</u>" + sourceSuffix;
                String targetText = targetPrefix + "<u>" + targetTerm + "</u>" + targetSuffix;

                keyillusSection.addLine(sourceText);

                // 英文查询时为第一条例句的原文请求音频
                if (s == 0 && !isChineseInput) {
                    keyillusSection.addLine("##" + audioPathFinal);
                    fetchAudio(Dictionary.this, headword, headwordAlt, audioDir + audioPathFinal, sourcePrefix + sourceTerm + sourceSuffix);
                }

                keyillusSection.addLine(targetText);

                // 中文查询时为第一条例句的译文请求音频
                if (s == 0 && isChineseInput) {
                    keyillusSection.addLine("##" + audioPathFinal);
                    fetchAudio(Dictionary.this, headword, headwordAlt, audioDir + audioPathFinal, targetPrefix + targetTerm + targetSuffix);
                }
            }

            // Finds the first section whose kind equals itemIndex and inserts right after it, or
            // appends when that section is last or none matches. With kinds [0,0,1,1] and
            // itemIndex 1, pos is 2 and the examples go in at 3, between the second definition and
            // its synonyms.
            int idx = MainApp.currentBook.currentWord.sections.size();
            int pos = 0;
            for (; pos < idx; ++pos) {
                Section sect = MainApp.currentBook.currentWord.sections.get(pos);
                if (itemIndex == sect.kind)
                    break;
            }
            if (pos < idx - 1)
                MainApp.currentBook.currentWord.sections.add(pos + 1, keyillusSection);
            else
                MainApp.currentBook.currentWord.sections.add(keyillusSection);
            // Re-renders only when the replies counted so far have reached the requests counted,
            // which avoids a full rebuild for every example reply.
            if (receivedExamples >= expectedExamples)
                bindWordResult(MainApp.currentBook.currentWord);
        }
    }

    // 判断文件路径是否位于指定目录之内
    private static boolean isInsideDir(String baseDir, String path) {
        // Canonical paths resolve ".." and symbolic links before the comparison. Requiring base
        // plus the separator rejects the base itself and siblings sharing its prefix: base
        // "/d/audio" with "/d/audio/../a.mp3" resolves to "/d/a.mp3" and gives false, and
        // "/d/audio2/x" gives false too. An IOException also counts as outside.
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public final void attachAudioPlay(String audioPath, TextView contentView) {
        // The play icon must be an AnimationDrawable, because AudioClickListener casts the left
        // compound drawable. The path goes into the view's tag, where that listener reads it.
        Drawable audioPlay = getResources().getDrawable(R.drawable.animation_playaudio);
        audioPlay.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp14), getResources().getDimensionPixelSize(R.dimen.App_size_dp14));
        contentView.setCompoundDrawablePadding(0);
        contentView.setCompoundDrawables(audioPlay, null, null, null);
        contentView.setTag(audioPath);
        contentView.setOnClickListener(audioClickListener);
    }

    // 为单词标题设置发音图标，查询后首次显示时自动播放
    public final void showWordAudio(String audioPath) {
        // audioPath may be a local file or a URL, since AudioClickListener passes it straight to
        // setDataSource. The icon is larger than on example lines and gets a gap before the text.
        Drawable audioPlay = getResources().getDrawable(R.drawable.animation_playaudio);
        audioPlay.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp16), getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
        wordText.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
        wordText.setCompoundDrawables(audioPlay, null, null, null);
        wordText.setTag(audioPath);
        wordText.setOnClickListener(audioClickListener);
        if (autoPlayPending) {
            audioClickListener.onClick(wordText);
            autoPlayPending = false;
        }
    }
    // A tap on the word video starts it again once it has stopped; the touch still reaches the
    // video's controller.
    public static class VideoTouchListener implements View.OnTouchListener {
        public final CustomVideoView video;

        public VideoTouchListener(CustomVideoView video) {
            this.video = video;
        }

        @Override
        public boolean onTouch(View v, android.view.MotionEvent event) {
            // Only ACTION_UP while stopped starts the video, so a drag starts it only when the
            // finger lifts. Returning false leaves the event unconsumed.
            if (event.getAction() == android.view.MotionEvent.ACTION_UP && !video.isPlaying()) video.start();
            return false;
        }
    }

    // 点击播放，可能是例句，也可以是单词发音
    public class AudioClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Tapping a second line while one plays stops the player and rewinds the first icon to
            // frame 0 before the second starts. The playing state is a single shared field.
            String audioPath = (String) v.getTag();
            TextView btnView = (TextView) v;
            if (mediaPlayer == null)
                return;
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                if (playingAnimation != null) {
                    playingAnimation.selectDrawable(0);
                    playingAnimation.stop();
                }
            }
            Drawable[] drables = btnView.getCompoundDrawables();
            playingAnimation = (AnimationDrawable) drables[0];
            if (playingAnimation != null)
                playingAnimation.start();

            // reset() puts the player back into its idle state, which setDataSource requires.
            // prepareAsync lets a URL buffer without blocking the UI, and onPrepared then starts
            // playback.
            mediaPlayer.reset();
            try {
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer player) {
                        if (destroyed)
                            return;
                        if (playingAnimation != null) {
                            playingAnimation.selectDrawable(0);
                            playingAnimation.stop();
                        }
                    }
                });
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer player, int i, int i1) {
                        if (destroyed)
                            return false;
                        if (playingAnimation != null) {
                            playingAnimation.selectDrawable(0);
                            playingAnimation.stop();
                        }
                        mediaPlayer.reset();
                        return false;
                    }
                });
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer player) {
                        player.start();
                    }
                });
                mediaPlayer.setDataSource(audioPath);
                mediaPlayer.prepareAsync();
            } catch (IOException e) {
                // A path that can't be opened stops the icon and resets the player so the next tap
                // starts clean.
                if (playingAnimation != null) {
                    playingAnimation.selectDrawable(0);
                    playingAnimation.stop();
                }
                mediaPlayer.reset();
            }
        }
    }

    // 词典结果中的一个分组：标题与若干行内容
    public static class Section {
        /**
         * kind is the grouping key. Adjacent sections with the same kind share one box in
         * bindWordResult. isHtml selects Html.fromHtml rendering, and lines may include "##" audio
         * marker lines.
         */
        public int kind;
        public String title;
        public boolean isHtml;
        public ArrayList<String> lines;

        public Section(String title, boolean isHtml) {
            this.title = title;
            this.isHtml = isHtml;
            lines = new ArrayList<>();
        }

        /**
         * Blank lines are dropped and the rest is stored trimmed, so callers can pass empty fields
         * without checking them.
         */
        public void addLine(String line) {
            if (line.trim().length() > 0)
                lines.add(line.trim());
        }
    }

    // 一次词典查询的结果
    public static class WordResult {
        /**
         * A positive frequency shows the add button and is sent with the add-word request. File
         * names are relative to audioDir, or for video to the cache, and an empty string means
         * none.
         */
        public int frequency = 0;
        public String queryText = "";
        public String wordHeading = "";
        public String audioFile = "";
        public String audioUrl = "";
        public String imageFile = "";
        public String imageUrl = "";
        public String videoFile = "";
        public String videoUrl = "";
        public ArrayList<Section> sections = new ArrayList<>();

        /**
         * Clears the same object instead of replacing it, so every holder of currentWord sees the
         * reset. trimToSize also frees the capacity of the section list.
         */
        public void reset() {
            frequency = 0;
            queryText = "";
            wordHeading = "";
            audioFile = "";
            audioUrl = "";
            imageFile = "";
            imageUrl = "";
            videoFile = "";
            videoUrl = "";
            sections.clear();
            sections.trimToSize();
        }
    }

}
