/*
 * Handles the permission-denied dialog's button: shows a toast, dismisses the SplashActivity's
 * dialog field rather than the dialog passed in, then exits the app through MainApp.exitApp.
 */
package app.ui.dialog;

import android.content.DialogInterface;
import android.widget.Toast;

import com.quaderel.gzyydct.SplashActivity;
import com.quaderel.gzyydct.application.MainApp;

public class PermissionDeniedClickListener implements DialogInterface.OnClickListener {
    public final SplashActivity activity;
    public PermissionDeniedClickListener(SplashActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        Toast.makeText(activity, "您拒绝了权限申请，无法使用应用。", Toast.LENGTH_SHORT).show();
        activity.dialog.dismiss();
        MainApp.exitApp();
    }
}
