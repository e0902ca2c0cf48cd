/*
 * Holds a user's settings and session values as public mutable fields, with a nested Slot type for
 * list entries. Only setUserId reaches outside the object, saving the id to shared preferences.
 */
package app.ui.dialog.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UserPrefs {

    public boolean soundEnabled = true;
    public boolean testMode=false;
    public boolean enabled = true;
    public boolean loggedIn;

    public int level = 0;
    public int version;
    public int sessionCount = 1;
    public int retryCount = 0;

    /**
     * This starts as an empty map, unlike items, which stays null until it is assigned.
     */
    public Map<String, String> extras = new HashMap<>();
    public int userId = 0;
    public String email;
    public String nickname;
    public String token;
    public String sessionKey;
    /** The order number of the payment under way. */
    public String orderNo = "";
    /** Marks the last WeChat share: "Share" and a random text. */
    public String proxyServer = "";

    public static class Slot {
        public int position;
        public String label;
        public String value;
        public int index;
    }

    public ArrayList<Slot> items;
    public int userCount;
    public int defaultLimit;

    public static UserPrefs instance;

    // Stores a changed, non-zero user id in the shared preferences.
    public void setUserId(Context context,int uid) {
       // A zero id is ignored, so it never replaces a stored one.
       if (uid==0) return;
       // An unchanged id skips the write, so calling with 5 twice saves only once.
       if (userId==uid) return;
       userId=uid;
       // Mode 0 is private mode, and the application context is used so that no Activity reference
       // is held.
       SharedPreferences sPre = context.getApplicationContext().getSharedPreferences("YSGZYYDCTFiles", 0);
       SharedPreferences.Editor editor = sPre.edit();
       editor.putInt("UserID", userId);
       editor.apply();
   }

    @Override
    public void finalize() {
    }
}
