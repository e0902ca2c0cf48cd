package app.common.util.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;


import java.io.File;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

import com.quaderel.gzyydct.application.MainApp;

import app.ui.dialog.base.RequestTask;

public class ScreenUtils {
    /**
     * Mutates the caller's builder and returns its whole content, including anything appended
     * before.
     */
    public static String buildPath(StringBuilder builder, Object value, Object prefix, Object base) {
            builder.append(value);
            builder.append(prefix);
            builder.append(base);
          String extension = builder.toString();
        return extension;
    }

    public static String joinWithFragment(String path, Fragment f, String name) {
            String prefix = path;
            Fragment fragment = f;
            String suffix = name;
        StringBuilder result = new StringBuilder();
            result.append(prefix);
            // The fragment goes in through its toString(); a null fragment becomes "null".
            result.append(fragment);
            result.append(suffix);
          String fullName = result.toString();
        return fullName;
    }

    public static String formatText(String a, String b, String c) {
                               return a + b + c;
    }

    public static String concatText(String a, String b) {
                              return a + b;
    }


    public static StringBuilder concat(String a, String b) {
        StringBuilder sb = new StringBuilder();
        sb.append(a);
        sb.append(b);
        return sb;
    }

    /**
     * With equal keys the second value wins and the map holds one entry.
     */
    public static HashMap buildParams(String k1, String v1, String k2, String v2) {
        HashMap map = new HashMap();
        map.put(k1, v1);
        map.put(k2, v2);
        return map;
    }

    /**
     * Drops trailingLen chars from the end and startIndex chars from the front: "song.mp3" with 4
     * and 0 gives "song". Throws if startIndex exceeds the new end.
     */
    public static String formatResult(StringBuilder sb, int trailingLen, int startIndex) {
        int end = sb.length() - trailingLen;
        String filePath = sb.substring(startIndex, end);
        return filePath;
    }

    public static StringBuilder builderOf(String base) {
        StringBuilder sb = new StringBuilder();
        sb.append(base);
        return sb;
    }

    public static void applyItemState(View root, int bgResId, int viewId, int visibility) {
        View v = root;
        v.setBackgroundResource(bgResId);
        View target = v.findViewById(viewId);
        target.setVisibility(visibility);
    }

    /**
     * Only map receives the value; it reaches the request only when map and params are the same
     * object.
     */
    public static void putIdAndAttach(int intValue, HashMap map, String key, RequestTask task, HashMap params) {
        map.put(key, String.valueOf(intValue));
        task.setParams(params);
    }

    public static boolean fileExists(String path) {
        File file = new File(path);
        return file.exists();
    }

    /**
     * Also leaves the fragment text appended to the caller's builder.
     */
    public static void logFragment(StringBuilder builder, Fragment fragment, String tag) {
        builder.append(fragment);
        String msg = builder.toString();
        Log.d(tag, msg);
    }

    public static String indexedKey(String base, int value) {
        return base + value;
    }

    public static StringBuilder concat(String a, String b, String c) {
        StringBuilder sb = new StringBuilder();
        sb.append(a);
        sb.append(b);
        sb.append(c);
        return sb;
    }

    /**
     * If intKey equals key, value replaces the number. The int is stored as its decimal string.
     */
    public static void putIdAndEntry(int intValue, HashMap map, String intKey, String key, String value) {
        map.put(intKey, String.valueOf(intValue));
        map.put(key, value);
    }

    public static String buildPath(StringBuilder builder, Object a, Object b) {
            builder.append(a);
            builder.append(b);
        return builder.toString();
    }

    /**
     * Only the remainder is written, in lowercase hex: length 26 with mod 16 gives 10, appended as
     * "a". A mod of zero throws ArithmeticException.
     */
    public static String appendHexLength(String s, int mod, StringBuilder builder) {
            String str = s;
            int modValue = mod;
            StringBuilder sb = builder;
        int len = str.length();
        int reduced = len % modValue;
        String hex = Integer.toHexString(reduced);
        sb.append(hex);
        String result = sb.toString();
        return result;
    }

    public static String appendPosition(XmlPullParser parser, StringBuilder builder, String suffix) {
            XmlPullParser xpp = parser;
            StringBuilder sb = builder;
            String msg = suffix;
        String desc = xpp.getPositionDescription();
        sb.append(desc);
        sb.append(msg);
        String result = sb.toString();
        return result;
    }

    public static HashMap paramsOf(String key, String value) {
        HashMap map = new HashMap();
        map.put(key, value);
        return map;
    }

    /**
     * Edits are stored only after the caller calls apply() or commit() on the editor.
     */
    public static SharedPreferences.Editor getEditor(Context activity, String name, int mode) {
        Context context = activity.getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences(name, mode);
        return prefs.edit();
    }

    /**
     * The returned params are not attached to the layout; the caller must pass them on.
     */
    public static LinearLayout.LayoutParams createLayoutParams(LinearLayout layout, int orientation, int gravity, int width, int height) {
        layout.setOrientation(orientation);
        layout.setGravity(gravity);
        return new LinearLayout.LayoutParams(width, height);
    }

    public static void addParams(String key1, String value1, String key2, String value2, RequestTask task) {
        HashMap map = new HashMap();
        map.put(key1, value1);
        map.put(key2, value2);
        task.setParams(map);
    }


    public static String formatCount(String prefix, int value, String suffix) {
        return prefix + value + suffix;
    }

    /**
     * Records the screen size and density in MainApp and adds the given window flags (0 adds
     * none); called before the first layout is set.
     */
    public static void setup(Activity activity, int windowFlags) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        MainApp.unusedCount = metrics.widthPixels;
        MainApp.screenHeight = metrics.heightPixels;
        MainApp.speed = metrics.density;
        activity.getWindow().addFlags(windowFlags);
    }
}
