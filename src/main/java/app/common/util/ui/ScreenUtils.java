package app.common.util.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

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
        return builder.toString();
    }

    public static String joinWithFragment(String path, Fragment f, String name) {
        StringBuilder result = new StringBuilder();
            result.append(path);
            // The fragment goes in through its toString(); a null fragment becomes "null".
            result.append(f);
            result.append(name);
        return result.toString();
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
        return sb.substring(startIndex, end);
    }

    public static StringBuilder builderOf(String base) {
        StringBuilder sb = new StringBuilder();
        sb.append(base);
        return sb;
    }

    public static void applyItemState(View root, int bgResId, int viewId, int visibility) {
        root.setBackgroundResource(bgResId);
        root.findViewById(viewId).setVisibility(visibility);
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
        return new File(path).exists();
    }

    /**
     * Also leaves the fragment text appended to the caller's builder.
     */
    public static void logFragment(StringBuilder builder, Fragment fragment, String tag) {
        builder.append(fragment);
        Log.d(tag, builder.toString());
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
        builder.append(Integer.toHexString(s.length() % mod));
        return builder.toString();
    }

    public static String appendPosition(XmlPullParser parser, StringBuilder builder, String suffix) {
        builder.append(parser.getPositionDescription());
        builder.append(suffix);
        return builder.toString();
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
        MainApp.screenWidth = metrics.widthPixels;
        MainApp.screenHeight = metrics.heightPixels;
        MainApp.density = metrics.density;
        activity.getWindow().addFlags(windowFlags);
    }

    /** Names of the files in dir, as a list the caller may add to; empty when dir is missing. */
    public static ArrayList<String> list(String dir) {
        String[] names = new File(dir).list();
        return names == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(names));
    }

    /** Deletes dir with everything in it. */
    public static void deleteDirectory(String dir) {
        deleteTree(new File(dir));
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteTree(c);
        f.delete();
    }

    /** The drawable resId drawn at width x height; filter smooths scaled bitmaps. */
    public static Bitmap loadBitmap(Context context, int resId, int width, int height, boolean filter) {
        Drawable d = ContextCompat.getDrawable(context, resId);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        d.setFilterBitmap(filter);
        d.setBounds(0, 0, width, height);
        d.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * base veiled with black at alpha (0..255), then top drawn centred at ratio of base's shorter
     * side: the lock icon over a locked unit's picture.
     */
    public static Bitmap overlayBitmap(Bitmap base, Bitmap top, int alpha, float ratio) {
        Bitmap out = base.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(out);
        canvas.drawARGB(alpha, 0, 0, 0);
        int size = (int) (Math.min(out.getWidth(), out.getHeight()) * ratio);
        int left = (out.getWidth() - size) / 2, topY = (out.getHeight() - size) / 2;
        canvas.drawBitmap(top, null, new Rect(left, topY, left + size, topY + size), new Paint(Paint.FILTER_BITMAP_FLAG));
        return out;
    }

    /** Area in px² that a and b share, 0 when they do not meet. */
    public static double overlapArea(Rect a, Rect b) {
        double w = Math.min(a.right, b.right) - Math.max(a.left, b.left);
        double h = Math.min(a.bottom, b.bottom) - Math.max(a.top, b.top);
        return w > 0 && h > 0 ? w * h : 0;
    }

    /** Stars 0..5 for a score of 0..100: from 20, 40, 60 (a pass), 75 and 90. */
    public static int toStars(double score) {
        if (score >= 90) return 5;
        if (score >= 75) return 4;
        if (score >= 60) return 3;
        if (score >= 40) return 2;
        if (score >= 20) return 1;
        return 0;
    }

    /** The comment for a score of 0..100, on the same steps as toStars. */
    public static String getScoreComment(double score) {
        if (score >= 90) return "太棒了！";
        if (score >= 75) return "很好！";
        if (score >= 60) return "不错，继续加油！";
        if (score >= 40) return "还要多练习哦。";
        return "再试一次吧。";
    }

    public static int parseInt(String s, int defaultValue) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    /** length random letters and digits. */
    public static String randomString(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Window brightness from a system value of 0..255. */
    public static void setBrightness(Activity activity, int brightness) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.screenBrightness = Math.max(0, Math.min(255, brightness)) / 255f;
        activity.getWindow().setAttributes(lp);
    }

    /**
     * The QR code of text at width x height (charset, error correction level, margin as ZXing
     * hints) in on/off colours, with logo drawn in the middle at logoRatio of the width; null
     * when text cannot be encoded.
     */
    public static Bitmap createQrCode(String text, int width, int height, String charset, String errorLevel,
                                      String margin, int colorOn, int colorOff, Bitmap logo, float logoRatio) {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, charset);
        hints.put(EncodeHintType.ERROR_CORRECTION, errorLevel);
        hints.put(EncodeHintType.MARGIN, margin);
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height, hints);
        } catch (WriterException | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) pixels[y * width + x] = matrix.get(x, y) ? colorOn : colorOff;
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        if (logo == null) return bitmap;
        bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        int size = (int) (width * logoRatio), left = (width - size) / 2, top = (height - size) / 2;
        new Canvas(bitmap).drawBitmap(logo, null, new Rect(left, top, left + size, top + size), new Paint(Paint.FILTER_BITMAP_FLAG));
        return bitmap;
    }

    /** A unit title's lines ("Unit 1\nHello" gives "Unit 1", "Hello"). */
    public static ArrayList<String> splitTitle(String title) {
        return title == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(title.split("\r?\n")));
    }

    /** Whether WeChat is installed, so a WeChat payment or share can start. */
    public static boolean isWxReady(IWXAPI api) {
        return api != null && api.isWXAppInstalled();
    }

    /** PNG bytes of bitmap, which is recycled afterwards when asked. */
    public static byte[] bitmapToBytes(Bitmap bitmap, boolean recycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        if (recycle) bitmap.recycle();
        return out.toByteArray();
    }

    /** A unique WeChat transaction id for a request of the given type. */
    public static String buildTransaction(String type) {
        return type + System.currentTimeMillis();
    }

    public static String getDeviceInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
    }

    /**
     * The signed query of params: "?k1=v1&k2=v2...&sign=digest", keys sorted, values
     * URL-encoded, digest the hex hash of the unsigned query (mode 1: MD5, else SHA-256).
     */
    public static String signParams(HashMap<String, String> params, int mode) throws Exception {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
            if (query.length() > 0) query.append('&');
            query.append(e.getKey()).append('=').append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
        }
        byte[] digest = MessageDigest.getInstance(mode == 1 ? "MD5" : "SHA-256").digest(query.toString().getBytes("UTF-8"));
        return "?" + query + "&sign=" + String.format("%0" + digest.length * 2 + "x", new BigInteger(1, digest));
    }

    /**
     * The payment-done flag: set only after the server has confirmed a payment, it sends the
     * payment page back to Advert, which reloads what is bought from the server. It marks
     * nothing as bought.
     */
    public static void setPaidFlag(Context context, int state) {
        getEditor(context, "YSGZYYDCTFiles", 0).putInt("PayDone", state).apply();
    }

    public static void clearPaidFlag(Context context) {
        getEditor(context, "YSGZYYDCTFiles", 0).remove("PayDone").apply();
    }

    /** The payment-done flag; 0 when unset. */
    public static int getLoginState(Context context) {
        return context.getApplicationContext().getSharedPreferences("YSGZYYDCTFiles", 0).getInt("PayDone", 0);
    }

    public static void applyVisibility(View view, int visibility) {
        view.setVisibility(visibility);
    }
}
