/*
 * Handles a dialog button by opening the system screen that lets this package install apps from
 * unknown sources, then dismisses the SplashActivity's dialog.
 */
package app.ui.dialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.quaderel.gzyydct.SplashActivity;

public class UnknownSourcesClickListener implements DialogInterface.OnClickListener {
    public final SplashActivity activity;
    public UnknownSourcesClickListener(SplashActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()));
        // Request code 3 identifies this return in the activity's result callback.
        activity.startActivityForResult(intent, 3);
        activity.dialog.dismiss();
    }
}
