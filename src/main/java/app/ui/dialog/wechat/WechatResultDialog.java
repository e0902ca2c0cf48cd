/*
 * Builds a sign-in result dialog whose message puts each entry of the array on its own line; the
 * dialog is created once in the constructor and shown by showDialog.
 */
package app.ui.dialog.wechat;

import android.app.Activity;
import android.app.AlertDialog;

import org.json.JSONArray;

/**
 * Shows the server's answer to a WeChat sign-in: its lines, one per entry.
 */
public class WechatResultDialog {
    public final AlertDialog dialog;

    public WechatResultDialog(Activity activity, JSONArray data) {
        StringBuilder text = new StringBuilder();
        // A null array leaves the message empty, and trim drops the trailing newline, so entries
        // "a" and "b" give "a\nb".
        for (int i = 0; data != null && i < data.length(); i++) text.append(data.optString(i)).append('\n');
        dialog = new AlertDialog.Builder(activity).setTitle("微信登录").setMessage(text.toString().trim())
                .setPositiveButton("确定", null).create();
    }

    public void showDialog() {
        dialog.show();
    }
}
