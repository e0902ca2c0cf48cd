/*
 * Shared base for the app's activities. It registers each instance in MainApp's activity map on
 * creation and removes it on destroy. It preloads five short sound clips from MainApp.filesDir and
 * plays them when sound is enabled in settings. requestPermissionsWithRationale stores a static
 * callback and the requested count, and the EasyPermissions result methods later report through
 * that callback with {0} for success or an empty array for refusal. Auth replies are parsed as a
 * JSON array and passed to the onServerResponse hook, which subclasses override along with the
 * other empty listener methods.
 */
package com.quaderel.gzyydct.utilitis;

import app.common.util.ui.ScreenUtils;
import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.base.RequestTask;

import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.navigation.NavController;

import com.quaderel.gzyydct.MainActivity;
import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;
import pub.devrel.easypermissions.helper.PermissionHelper;

/**
 * Subclasses inherit the sound players, the permission flow and the auth parsing. onKeyDown casts
 * to MainActivity, so that class has to extend this one.
 */
public abstract class BaseActivity extends AppCompatActivity implements RequestTask.AuthListener, EasyPermissions.PermissionCallbacks {

    public NavController   navController;
    public BaseFragment    permissionRequest;
    /**
     * Text shown with the permission request. It keeps its value between calls, so a request whose
     * first missing permission is neither microphone nor install reuses whatever an earlier call
     * left here.
     */
    public String          rationaleMessage;
    /**
     * Counts Back presses on the HOME page, cycling 0, 1, 2 and back to 0 in onKeyDown.
     */
    public int             backPressCount;
    /**
     * Number of permissions in the latest request. onPermissionsGranted reports success only once
     * that many are granted.
     */
    public int             requiredPermissionCount;
    public AlertDialog     permissionDialog;

    public MediaPlayer     clickSound;
    public MediaPlayer     wrongSound;
    public MediaPlayer     rightSound;
    public MediaPlayer     successSound;
    public MediaPlayer     failSound;
    /**
     * Static, so it is shared by all activities, and the latest request replaces any earlier
     * callback, even one still waiting for its result.
     */
    public static PermissionCallback permissionCallback;

    /**
     * Reports {0} to the callback at once if every permission is already granted. Otherwise it
     * asks through EasyPermissions, in some cases after the app's own agree/refuse dialog. For
     * example, requesting RECORD_AUDIO and CAMERA with only CAMERA granted sets
     * requiredPermissionCount to 2 and sets the microphone rationale text before asking.
     */
    public void requestPermissionsWithRationale(int requestCode, PermissionCallback callback, String... permissions) {
        permissionCallback = callback;
        requiredPermissionCount = permissions.length;
        boolean hasMissing = false;

        // Find the first permission that is not granted yet
        for (String permission : permissions) {
            // Zero is PackageManager.PERMISSION_GRANTED, so granted permissions are skipped. The
            // checks below match by substring, so full manifest permission names still hit.
            if (ContextCompat.checkSelfPermission(this, permission) == 0) continue;
            hasMissing = true;
            if (permission.contains("RECORD_AUDIO")) {
                rationaleMessage = "系统需要麦克风权限，才能完成录音功能。\r\n麦克风权限用于录制、回放您的语音，并为您的语音进行测评。";
            } else if (permission.contains("REQUEST_INSTALL_PACKAGES")) {
                rationaleMessage = "系统需要安装权限，才能自动下载安装软件更新包。您也可以在应用市场自行下载更新本APP。";
            }
            break;
        }

        if (!hasMissing) {
            rationaleMessage = "";
            // Callers get {0} as success here and in onPermissionsGranted, while the refusal paths
            // pass an empty array.
            if (permissionCallback != null) permissionCallback.onResult(requestCode, new int[]{0});
            return;
        }

        // When this flag is set, the app first checks whether the system would show its own
        // rationale for any of the permissions before deciding how to ask.
        if (MainApp.autoNextPaused) {
            String rationalePermission = "";
            for (String permission : permissions) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    rationalePermission = permission;
                    break;
                }
            }
            
            // No permission needs a rationale, which is the case both on a first request and after
            // a permanent denial. The app then shows its own dialog and starts the system request
            // only after the user agrees.
            if (TextUtils.isEmpty(rationalePermission)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.app_name);
                builder.setMessage(rationaleMessage);
                builder.setPositiveButton("同意", (dialog, which) -> {
                    PermissionHelper<?> helper = PermissionHelper.newInstance(this);
                    String msg = rationaleMessage;
                    // The fallback resource is used only if rationaleMessage was never set, since
                    // an earlier all-granted call leaves it empty rather than null.
                    if (msg == null) msg = helper.getContext().getString(R.string.rationale_ask);
                    EasyPermissions.requestPermissions(new PermissionRequest.Builder(this, requestCode, permissions).setRationale(msg).setPositiveButtonText("去授权").setNegativeButtonText("取消").setTheme(-1).build());
                    permissionDialog.dismiss();
                });
                builder.setNegativeButton("拒绝", (dialog, which) -> {
                    // Refusing here never reaches EasyPermissions, so the callback gets the empty
                    // refusal array directly.
                    if (permissionCallback != null) permissionCallback.onResult(requestCode, new int[0]);
                    permissionDialog.dismiss();
                });
                permissionDialog = builder.create();
                permissionDialog.show();
            } else {
                // The whole original set is requested, so the granted list can reach
                // requiredPermissionCount and onPermissionsGranted can report success.
                String[] arr = permissions;
                PermissionHelper<?> helper = PermissionHelper.newInstance(this);
                String msg = rationaleMessage;
                if (msg == null) msg = helper.getContext().getString(R.string.rationale_ask);
                EasyPermissions.requestPermissions(new PermissionRequest.Builder(this, requestCode, arr).setRationale(msg).setPositiveButtonText("去授权").setNegativeButtonText("取消").setTheme(-1).build());
            }
        } else {
            PermissionHelper<?> helper = PermissionHelper.newInstance(this);
            String msg = rationaleMessage;
            if (msg == null) msg = helper.getContext().getString(R.string.rationale_ask);
            // Without the flag the request goes straight to EasyPermissions, which shows its own
            // rationale dialog with msg when needed.
            EasyPermissions.requestPermissions(new PermissionRequest.Builder(this, requestCode, permissions).setRationale(msg).setPositiveButtonText("去授权").setNegativeButtonText("取消").setTheme(-1).build());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String canonicalName = this.getClass().getName();
        // Keyed by class name, so a second live instance of the same class replaces the first in
        // the map. onDestroy removes by value, so only this instance's entry is removed.
        MainApp.instance.activityStack.put(canonicalName, this);
        backPressCount = 0;

        clickSound = new MediaPlayer();
        // On a playback error the player is reset and reloaded from the same file so the next play
        // call can work. Returning false lets MediaPlayer also call its completion listener, if
        // one is set.
        clickSound.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                mediaPlayer.reset();
                try {
                    mediaPlayer.setDataSource(MainApp.filesDir + "/click.mp3");
                    mediaPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
        wrongSound = new MediaPlayer();
        wrongSound.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                mediaPlayer.reset();
                try {
                    mediaPlayer.setDataSource(MainApp.filesDir + "/wrong.mp3");
                    mediaPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
        rightSound = new MediaPlayer();
        rightSound.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                mediaPlayer.reset();
                try {
                    mediaPlayer.setDataSource(MainApp.filesDir + "/right.mp3");
                    mediaPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
        successSound = new MediaPlayer();
        successSound.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                mediaPlayer.reset();
                try {
                    mediaPlayer.setDataSource(MainApp.filesDir + "/sucess.mp3");
                    mediaPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
        failSound = new MediaPlayer();
        failSound.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                mediaPlayer.reset();
                try {
                    mediaPlayer.setDataSource(MainApp.filesDir + "/fail.mp3");
                    mediaPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
            }
        });

        // One try covers all five players, so an IOException on one file leaves that player and
        // every later one in this list without a prepared source.
        try {
            clickSound.setDataSource(MainApp.filesDir + "/click.mp3");
            clickSound.prepare();
            // Volumes are 0.3 for click, right and success, and 0.1 for wrong and fail.
            clickSound.setVolume(0.3f, 0.3f);
            wrongSound.setDataSource(MainApp.filesDir + "/wrong.mp3");
            wrongSound.prepare();
            wrongSound.setVolume(0.1f, 0.1f);
            rightSound.setDataSource(MainApp.filesDir + "/right.mp3");
            rightSound.prepare();
            rightSound.setVolume(0.3f, 0.3f);
            successSound.setDataSource(MainApp.filesDir + "/sucess.mp3");
            successSound.prepare();
            successSound.setVolume(0.3f, 0.3f);
            failSound.setDataSource(MainApp.filesDir + "/fail.mp3");
            failSound.prepare();
            failSound.setVolume(0.1f, 0.1f);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    @Override
    public void onDestroy() {
        // Unregisters before finishing. The players are released after super.onDestroy, and each
        // field is set to null so the play methods do nothing afterwards.
        MainApp.instance.activityStack.values().remove(this);
        this.finish();
        super.onDestroy();
        MediaPlayer mediaPlayer = this.clickSound;
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                this.clickSound.stop();
            }
            clickSound.release();
            clickSound = null;
        }
        MediaPlayer mediaPlayer2 = this.wrongSound;
        if (mediaPlayer2 != null) {
            if (mediaPlayer2.isPlaying()) {
                this.wrongSound.stop();
            }
            wrongSound.release();
            wrongSound = null;
        }
        MediaPlayer mediaPlayer3 = this.rightSound;
        if (mediaPlayer3 != null) {
            if (mediaPlayer3.isPlaying()) {
                this.rightSound.stop();
            }
            rightSound.release();
            rightSound = null;
        }
        MediaPlayer mediaPlayer4 = this.successSound;
        if (mediaPlayer4 != null) {
            if (mediaPlayer4.isPlaying()) {
                this.successSound.stop();
            }
            successSound.release();
            successSound = null;
        }
        MediaPlayer mediaPlayer5 = this.failSound;
        if (mediaPlayer5 != null) {
            if (mediaPlayer5.isPlaying()) {
                this.failSound.stop();
            }
            failSound.release();
            failSound = null;
        }
    }

    /**
     * Hook for subclasses. onAuthResult calls it with the parsed reply and null bytes.
     */
    public void onServerResponse(int code, String message, JSONArray data, String token, byte[] bytes) {
    }

    /**
     * Empty listener hooks. Subclasses override the ones they need.
     */
    @Override
    public void onMessage(String message) {
    }


    @Override
    public void onAuthMessage(String message) {
    }

    @Override
    public void onStatusChanged(String status, int first, int second) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // On Back, any activity other than MainActivity just unregisters and finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Compared by exact class name, so a subclass of MainActivity would take this branch
            // and just finish.
            if (!this.getClass().getName().equals("com.quaderel.gzyydct.MainActivity")) {
                MainApp.instance.activityStack.values().remove(this);
                this.finish();
                return true;
            }
            MainActivity activity = (MainActivity) this;
            // While the loading popup is showing, Back is consumed and does nothing, not even the
            // click sound.
            PopupWindow popupWindow = activity.permissionRequest.loadingPopup;
            if (popupWindow != null && popupWindow.isShowing()) {
                return true;
            }
            playClickSound();
            String currentPage = activity.permissionRequest.tag;
            // On HOME the first press only counts, the second shows a toast and the third opens
            // the exit dialog and resets the count. Three presses take the count from 0 to 1, then
            // 1 to 2, then show the dialog and reset it to 0. This branch returns false without
            // calling super.
            if ("HOME".equals(currentPage)) {
                int count = backPressCount;
                if (count == 0) {
                    backPressCount = 1;
                } else if (count == 1) {
                    Toast.makeText(this, "再按一次返回键将退出程序。", Toast.LENGTH_LONG).show();
                    backPressCount = 2;
                } else if (count == 2) {
                    activity.showExitDialog();
                    backPressCount = 0;
                }
                return false;
            }
            // On any other page, Back navigates up instead.
            return onSupportNavigateUp();
        }

        // Keys other than Back get the default handling.
        return super.onKeyDown(keyCode, keyEvent);
    }

    /**
     * seekTo(0) restarts the clip from its beginning even after an earlier play. Nothing plays
     * when the field is null after onDestroy or when sound is off in settings.
     */
    public void playClickSound() {
        MediaPlayer mediaPlayer = this.clickSound;
        if (mediaPlayer != null)
        {
           if (MainApp.settings.soundEnabled) {
               mediaPlayer.seekTo(0);
               clickSound.start();
           }
        }
    }

    public void playWrongSound() {
        MediaPlayer mediaPlayer = this.wrongSound;
        if (mediaPlayer != null)
        {
            if (MainApp.settings.soundEnabled) {
                mediaPlayer.seekTo(0);
                wrongSound.start();
            }
        }
    }

    public void playRightSound() {
        MediaPlayer mediaPlayer = this.rightSound;
        if (mediaPlayer != null)
        {
            if (MainApp.settings.soundEnabled) {
                mediaPlayer.seekTo(0);
                rightSound.start();
            }
        }
    }

    public void playSuccessSound() {
        MediaPlayer mediaPlayer = this.successSound;
        if (mediaPlayer != null)
        {
            if (MainApp.settings.soundEnabled) {
                mediaPlayer.seekTo(0);
                successSound.start();
            }
        }
    }


    /** A star lit on a result page: the right-answer sound. */
    public void playStarSound() {
        playRightSound();
    }

    /**
     * grantResults is {0} when the requested permissions ended up granted and empty on refusal or
     * denial. It carries no per-permission system codes.
     */
    public interface PermissionCallback {
        void onResult(int requestCode, int[] grantResults);
    }

    @Override
    public void onAuthResult(RequestTask requestTask, RequestTask.AuthResult authResult) {
        if (TextUtils.isEmpty(authResult.data)) {
            Toast.makeText(this, "服务器数据为空。", Toast.LENGTH_LONG).show();
            return;
        }
        JSONArray jsonArray;
        try {
            // This exact reply is checked before parsing because it is plain text rather than
            // JSON.
            if(authResult.data.equals("wxappid error")) {
                Toast.makeText(this, "暂时无法使用微信，请尝试其他方式。", Toast.LENGTH_LONG).show();
                return;
            }
            jsonArray = new JSONArray(authResult.data);
        } catch (JSONException e) {
            Toast.makeText(this, "解析数据错误。", Toast.LENGTH_LONG).show();
            e.printStackTrace();
            return;
        }
        // A missing status falls back to -1, which counts as failure. The other missing entries
        // fall back to 0 or empty.
        int optInt = jsonArray.optInt(0, -1);
        String optString = jsonArray.optString(1, "");
        if (optInt != 0) {
            Toast.makeText(this, optString, Toast.LENGTH_LONG).show();
            return;
        }
        int optInt2 = jsonArray.optInt(2, 0);
        String optString2 = jsonArray.optString(3, "");
        if (authResult.token.equals("")) {
            authResult.token = optString;
        }
        onServerResponse(optInt2, optString2, jsonArray.optJSONArray(4), authResult.token, null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions splits the results into granted and denied lists and calls
        // onPermissionsGranted and onPermissionsDenied for each non-empty list, so one request can
        // trigger both.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        for (int i = 0; i < perms.size(); i++) {
            if (perms.get(i).contains("REQUEST_INSTALL_PACKAGES") && permissionCallback != null) {
                permissionCallback.onResult(requestCode, new int[0]);
                return;
            }
        }
        PermissionHelper<?> helper = PermissionHelper.newInstance(this);
        // A permission without rationale has been denied permanently
        boolean permanentlyDenied = false;
        Iterator<String> it = perms.iterator();
        while (it.hasNext()) {
            // shouldShowRequestPermissionRationale is false after a denial with don't-ask-again,
            // so one such permission is enough to send the user to the settings screen.
            if (!helper.shouldShowRequestPermissionRationale(it.next())) {
                permanentlyDenied = true;
                break;
            }
        }
        // The settings-dialog path returns without calling the callback, so the caller hears
        // nothing from this method in that case.
        if (permanentlyDenied) {
            String message = ScreenUtils.buildPath(new StringBuilder(), this.rationaleMessage, "\r\n您已拒绝此权限 , 需要手动前往设置界面为应用进行授权。");
            if (TextUtils.isEmpty(message)) {
                message = getString(R.string.rationale_ask_again);
            }
            // The literal titles are non-empty, so the resource fallbacks in these three lines are
            // not used.
            String string = TextUtils.isEmpty("需要手动设置权限") ? getString(R.string.title_settings_dialog) : "需要手动设置权限";
            String string2 = TextUtils.isEmpty("前往设置界面") ? getString(android.R.string.ok) : "前往设置界面";
            String string3 = TextUtils.isEmpty("不使用该功能") ? getString(android.R.string.cancel) : "不使用该功能";
            new AppSettingsDialog.Builder(this).setThemeResId(-1).setRationale(message).setTitle(string)
                    .setPositiveButton(string2).setNegativeButton(string3).setRequestCode(16061).build().show();
            return;
        }
        // An ordinary denial, where the system can still ask again, reports the empty refusal
        // array.
        PermissionCallback permissionCallback2 = permissionCallback;
        if (permissionCallback2 != null) {
            permissionCallback2.onResult(requestCode, new int[0]);
        }

    }



    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Success needs at least requiredPermissionCount granted. With two requested and one
        // granted, nothing is reported here, and the denied one goes through onPermissionsDenied.
        if (perms.size() >= this.requiredPermissionCount) {
            PermissionCallback permissionCallback2 = permissionCallback;
            if (permissionCallback2 != null) {
                permissionCallback2.onResult(requestCode, new int[]{0});
            }
        }
    }
}
