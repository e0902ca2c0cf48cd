/*
 * Shows a splash screen that either shows only the logo or plays an image or video advert with a
 * skip countdown, then loads the current book's details and opens the main screen. onCreate picks
 * the advert from MainApp.settings, and a Handler-posted runnable ticks the countdown once a
 * second until it runs out or skip is pressed. A click on the advert leaves loading to onResume.
 * fetchBookInfo stops the countdown and either sends request 55 or goes to goToMain.
 * onServerResponse fills MainApp.currentBook, fetches the cover into advDir if needed, then calls
 * goToMain, which starts MainActivity in a new task.
 */
package com.quaderel.gzyydct;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.VideoView;

import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.userdata.BookInfo;
import com.quaderel.gzyydct.utilitis.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;

import app.common.util.ui.ScreenUtils;
import app.ui.dialog.model.UserPrefs;
import app.ui.dialog.base.ImageLoadTask;
import app.ui.dialog.base.RequestTask;

public class Advert extends BaseActivity {
    public boolean isVideoAd;
    public Button skipButton;
    /**
     * Built from MainApp.filesDir plus "/app/", so it ends in a separator; downloaded covers are
     * written here and must resolve inside it.
     */
    public String advDir;
    public Handler handler;
    public ImageView imageView;
    /**
     * Seconds shown on the skip button, from the AdvTime setting or 5 by default, decremented by
     * countdownRunnable.
     */
    public int countdown;
    /**
     * Set only after the advert's target was opened; it makes the countdown stop without loading,
     * leaving fetchBookInfo to onResume.
     */
    public boolean adClicked;
    /**
     * True once skip is pressed or the countdown passes below zero; the next tick then loads the
     * book, and goToMain uses it to drop its one-second delay.
     */
    public boolean skipped;
    /**
     * Video position in milliseconds saved in onPause; 0 means there is nothing to restore.
     */
    public int savedPosition;
    public VideoView videoView;
    public UserPrefs.Slot adInfo;
    public Runnable countdownRunnable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // A missing extra reads as 0, the logo-only path; any other value shows the advert.
        int hasAdv = intent.getIntExtra("hasadv", 0);
        ScreenUtils.setup(this, 0);
        setContentView(R.layout.activity_advert);
        videoView = findViewById(R.id.videoView);
        imageView = findViewById(R.id.image_view);
        Button btGoAdv = findViewById(R.id.btGoAdv);
        skipButton = findViewById(R.id.btJump);
        final ImageView ivLogo = findViewById(R.id.ivLogo);

        advDir = ScreenUtils.buildPath(new StringBuilder(), MainApp.filesDir, "/app/");
        File appDir = new File(advDir);
        if (!appDir.exists() && !appDir.mkdirs()) {
            return;
        }
        if (hasAdv == 0) {
            btGoAdv.setVisibility(View.GONE);
            skipButton.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
            videoView.setVisibility(View.GONE);
            ivLogo.setVisibility(View.VISIBLE);
            ivLogo.setImageResource(R.drawable.ic_launcher_playstore);
            skipped = false;
            // No advert, so the book loads at once; skipped is false, so goToMain still waits one
            // second.
            fetchBookInfo();
            return;
        } else {
            btGoAdv.setVisibility(View.VISIBLE);
            skipButton.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.VISIBLE);
            ivLogo.setVisibility(View.GONE);
        }

        String s = MainApp.settings.extras.get("AdvTime");
        if (s != null && s.length() != 0) {
            // Read as whole seconds; a non-numeric value throws NumberFormatException here.
            countdown = Integer.parseInt(s);
        } else {
            countdown = 5;
        }

        btGoAdv.setOnClickListener(new GoAdvClickListener());
        // Use the first slot that is an image (1) or video (2) advert
        if (MainApp.settings.items != null && MainApp.settings.items.size() > 0) {
            for (UserPrefs.Slot slot : MainApp.settings.items) {
                if (slot.position == 1 || slot.position == 2) {
                    adInfo = slot;
                    break;
                }
            }
        }
        isVideoAd = false;
        if (adInfo != null) {
            // Advert files sit under filesDir/advs/ named by the slot's label; if the file is
            // missing the views stay empty but the countdown still runs.
            String advPath = MainApp.filesDir + "/advs/" + adInfo.label;
            File advFile = new File(advPath);
            boolean bFile = advFile.exists();
            if (adInfo.position == 2) {
                if (bFile) {
                    isVideoAd = true;
                    MediaMetadataRetriever media = new MediaMetadataRetriever();
                    media.setDataSource(advPath);
                    // A frame near the start is shown as a still in imageView so something is
                    // visible before the video renders.
                    final Bitmap bitmap = media.getFrameAtTime(1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    imageView.setImageBitmap(bitmap);
                    try {
                        media.release();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    videoView.setVideoPath(advPath);
                    videoView.start();
                    videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            // Looping keeps the video playing for the whole countdown.
                            mp.setLooping(true);
                            mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                                @Override
                                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                                    switch (what) {
                                        case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                                            // The still is hidden once the video itself has drawn
                                            // its first frame.
                                            imageView.setVisibility(View.GONE);
                                            return true;
                                    }
                                    return false;
                                }
                            });
                        }
                    });
                }
            } else {
                if (bFile) {
                    imageView.setImageURI(Uri.fromFile(advFile));
                }
            }
        }
        s = countdown + "  " + "跳过广告";
        skipButton.setText(s);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skipped = true;
            }
        });
        skipped = adClicked = false;
        handler = new Handler();
        // Example with countdown 5: ticks at 1 to 5 seconds show 4, 3, 2, 1, 0; at 6 seconds it
        // becomes -1, skipped is set and the runnable reposts itself with zero delay, so that run
        // calls fetchBookInfo.
        handler.postDelayed(countdownRunnable = new Runnable() {
            @Override
            public void run() {
                if (skipped) {
                    // After an advert click the chain just ends here; no further tick is posted.
                    if (!adClicked) {
                        fetchBookInfo();
                    }
                } else {
                    long delay = 0;
                    if (--countdown >= 0) {
                        delay = 1000;
                        String s = countdown + "  " + "跳过广告";
                        skipButton.setText(s);
                    } else {
                        skipped = true;
                    }
                    handler.postDelayed(this, delay);
                }
            }
        }, 1000);
    }

    @Override
    public void onDestroy() {
        if (handler != null) {
            // Removes the pending tick so it does not fire after the activity is gone.
            handler.removeCallbacks(countdownRunnable);
            handler = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (isVideoAd) {
            videoView.pause();
            // Read after pausing so the saved position matches where playback stopped.
            savedPosition = videoView.getCurrentPosition();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back from the advert's page (a click ends the countdown without loading): the book loads now.
        if (adClicked) fetchBookInfo();
        // Zero means no pause was recorded, so playback is not restarted here.
        if (isVideoAd && savedPosition != 0) {
            videoView.seekTo(savedPosition);
            videoView.start();
        }
    }

    public final void fetchBookInfo() {

        MainApp.currentBook = new BookInfo();
        // The book id is the CurBook entry of this preferences file, 0 when absent; 0 or less
        // skips the request and goes straight to the main screen.
        SharedPreferences settings = getApplicationContext().getSharedPreferences("YSGZYYDCTFiles", 0);
        MainApp.currentBook.bookId = settings.getInt("CurBook", 0);

        // Cancels the countdown so an early call, from the logo path, a skip or a return from the
        // advert, is not followed by another tick; nulling handler also makes onDestroy skip
        // removal.
        if (handler != null) {
            handler.removeCallbacks(countdownRunnable);
            handler = null;
        }

        if (MainApp.currentBook.bookId > 0) {
            RequestTask task = new RequestTask(this);
            // funcid 55 is the id onServerResponse matches when the reply arrives; the book id is
            // added under the key names passed to ScreenUtils.putIdAndEntry.
            HashMap<String, String> params = ScreenUtils.paramsOf("funcid", String.valueOf(55));
            ScreenUtils.putIdAndEntry(MainApp.currentBook.bookId, params, "bookid", "marketid", "C");
            task.setParams(params);
            task.method = 1;
            task.url = "https://api.readingapp.example/v3/bookdata/bookinfo2";
            task.executeOnExecutor(RequestTask.executor);
        } else {
            goToMain();
        }
    }

    public final void goToMain() {
        // A skip, by the user or an expired countdown, opens the main screen at once; otherwise it
        // waits one second.
        int delay = skipped ? 0 : 1000;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MainApp.instance.clearActivities();
                // NEW_TASK with CLEAR_TASK makes MainActivity the root of a fresh task, so this
                // screen is not left on the back stack.
                Intent i = new Intent(Advert.this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
            }
        }, delay);
    }

    @Override
    public void onServerResponse(int funcId, String errorMessage, JSONArray data, final String localPath, byte[] rawData) {
        switch (funcId) {
            case 55:
                if (data != null) {
                    // The reply is a positional array read in order through the running index; a
                    // missing or non-number entry becomes 0, and a missing string becomes "".
                    int i = 0;
                    int ebid = data.optInt(i++, 0);
                    int perm = data.optInt(i++, 0);
                    int ftp = data.optInt(i++, 0);
                    int qq = data.optInt(i++, 0);
                    int sina = data.optInt(i++, 0);
                    int tencent = data.optInt(i++, 0);
                    int path = data.optInt(i++, 0);
                    int joinBook = data.optInt(i++, 0);
                    int downNum = data.optInt(i++, 0);
                    int viewCount = data.optInt(i++, 0);
                    int appRead = data.optInt(i++, 0);
                    int pageCount = data.optInt(i++, 0);
                    int chapterCount = data.optInt(i++, 0);
                    int wordCount = data.optInt(i++, 0);
                    int chapterId = data.optInt(i++, 0);
                    int price = data.optInt(i++, 0);
                    int grade = data.optInt(i++, 0);
                    int gradeNum = data.optInt(i++, 0);
                    int collNum = data.optInt(i++, 0);
                    int collMe = data.optInt(i++, 0);
                    int version = data.optInt(i++, 0);
                    int type = data.optInt(i++, 0);
                    String title = data.optString(i++, "");
                    String author = data.optString(i++, "");
                    String cover = data.optString(i++, "");
                    String ccc = data.optString(i++, "");
                    int free = data.optInt(33, 0);

                    MainApp.currentBook.code = ebid;
                    MainApp.currentBook.pageCount = pageCount;
                    MainApp.currentBook.chapterCount = chapterCount;
                    MainApp.currentBook.wordCount = wordCount;
                    MainApp.currentBook.price = price;
                    MainApp.currentBook.cover = cover;
                    MainApp.currentBook.bookName = title;
                    MainApp.currentBook.subtitle = author;
                    MainApp.currentBook.version = version;
                    MainApp.currentBook.purchased = free > 0;
                    MainApp.currentBook.type = type;
                    // cover comes from the server reply and is appended to advDir, so it may
                    // contain ".." segments; the check below sends any path resolving outside
                    // advDir straight to the main screen without writing it.
                    final String cover_path = advDir + cover;
                    File cover_file = new File(cover_path);
                    if (!isInsideDir(new File(advDir), cover_file)) {
                        goToMain();
                        return;
                    }
                    // A non-empty file already on disk is reused, so no new fetch is started.
                    if (cover_file.exists() && cover_file.isFile()) {
                        if (cover_file.length() > 0) {
                            goToMain();
                            return;
                        }
                    }
                    // Starts ImageLoadTask with ccc and cover_path as arguments and opens the main
                    // screen from its callback.
                    new ImageLoadTask(new ImageLoadTask.ImageLoadCallback() {
                        @Override
                        public void onLoaded(Bitmap bitmap) {
                            goToMain();
                        }
                    }, true).executeOnExecutor(RequestTask.executor, ccc, cover_path);
                    return;
                } else {
                    // A null data array shows a toast and still falls through to goToMain.
                    Toast.makeText(this, "未能获取书本信息，请您重新选书或稍后再试。", Toast.LENGTH_LONG).show();
                }
                goToMain();
                break;
        }
    }

    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String target = file.getCanonicalPath();
            // Canonical paths resolve ".." and links; the trailing separator keeps a sibling out,
            // for example base /f/app gives prefix /f/app/, so /f/app2/x fails while /f/app/x
            // passes, and the directory itself fails.
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside.
            return false;
        }
    }

    /**
     * Index 0 opens value as a URI, index 2 opens the market page for value as a package id; any
     * other index does nothing.
     */
    public class GoAdvClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Clicks are ignored while MainApp.autoNextPaused is set or when no advert slot was
            // found.
            if (MainApp.autoNextPaused || adInfo == null) {
                return;
            }
            // Set only once the advert's page has been opened.
            switch (adInfo.index) {
                case 0:
                    Uri uri = Uri.parse(adInfo.value);
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(it);
                    adClicked = true;
                    break;
                case 2:
                    try {
                        uri = Uri.parse("market://details?id=" + adInfo.value);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        adClicked = true;
                    } catch (Exception e) {
                        // Shown when no activity can handle the market URI, so adClicked stays
                        // false and the countdown keeps running.
                        Toast.makeText(Advert.this, "您的手机没有安装Android应用市场。", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }
}
