package com.quaderel.gzyydct.application;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;

import com.quaderel.gzyydct.userdata.BookInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.ui.dialog.model.UserPrefs;
import stubs.VideoCacheProxy;

/**
 * The application: holds the global state that every screen reads (current book, settings,
 * directories, screen size) and the open activities.
 */
public class MainApp extends Application {
    public static MainApp instance;
    public static UserPrefs settings;
    public static BookInfo currentBook = new BookInfo();
    /** App files directory, without a trailing "/". */
    public static String filesDir;
    /** Video cache directory, with a trailing "/". */
    public static String videoCacheDir;
    /** Screen width and height in pixels, and the display density. */
    public static int screenWidth, screenHeight;
    public static float density = 1f;
    /** Review mode: every unit open and no purchase UI. Nothing turns it on. */
    public static boolean autoNextPaused;
    public static boolean flagUnused;
    /** Device id sent as "deviceid". */
    public static String pendingText = "";
    /** WeChat app id. */
    public static String wxAppId = "";
    /** App version sent as "appversion". */
    public static String appVersion = "1.0";

    public final Map<String, Activity> activityStack = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        filesDir = getFilesDir().getAbsolutePath();
        videoCacheDir = new File(getCacheDir(), "video").getAbsolutePath() + "/";
        new File(videoCacheDir).mkdirs();
        pendingText = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        // The global settings written by the settings pages are read back here.
        SharedPreferences prefs = getSharedPreferences("YSGZYYDCTFiles", 0);
        settings = new UserPrefs();
        settings.soundEnabled = prefs.getBoolean("OpenAudio", true);
        settings.testMode = prefs.getBoolean("LetterSound", false);
        settings.enabled = prefs.getBoolean("AutoNext", true);
        settings.level = prefs.getInt("AutoNextInterval", 0);
        settings.sessionCount = prefs.getInt("AutoNextRepeat", 1);
        settings.userId = prefs.getInt("UserID", 0);
        settings.items = new ArrayList<>();
    }

    /** Finishes every open activity. */
    public void clearActivities() {
        for (Activity activity : new ArrayList<>(activityStack.values())) {
            activity.finish();
        }
        activityStack.clear();
    }

    private static VideoCacheProxy proxyServer;

    /** The media caching proxy: getProxyUrl(url) gives what the players open. */
    public static synchronized VideoCacheProxy getProxyServer() {
        if (proxyServer == null) proxyServer = new VideoCacheProxy();
        return proxyServer;
    }

    /** Called after every dictionary query with the pages' ad interval; this build carries no in-page ads. */
    public void maybeShowAd(android.app.Activity activity, int interval) {
    }

    public static void exitApp() {
        if (instance != null) instance.clearActivities();
    }
}
