/*
 * Decides at launch whether to ask for the install-packages permission, then copies the bundled
 * sounds and Letter.data into the files directory and moves on to Advert. onCreate either shows
 * the dialog or calls startAdvert directly, and a later activity result with request code 3 also
 * leads to startAdvert.
 */
package com.quaderel.gzyydct;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.utilitis.BaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.ui.dialog.PermissionDeniedClickListener;
import app.ui.dialog.UnknownSourcesClickListener;
import app.ui.dialog.base.RequestTask;

/**
 * The launcher: asks once for the right to install updates (refusing ends the app), puts the
 * sound files and the letter clips (Letter.data) in place, then opens Advert.
 */
public class SplashActivity extends BaseActivity {
    public Dialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // canRequestPackageInstalls exists only from Android 8 (O), so older systems skip the
        // check and go straight on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage("系统需要安装权限，才能自动下载安装软件更新包。")
                    .setPositiveButton("去授权", new UnknownSourcesClickListener(this))
                    .setNegativeButton("拒绝", new PermissionDeniedClickListener(this))
                    .setCancelable(false)
                    .create();
            dialog.show();
        } else {
            startAdvert();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 3 continues, and resultCode is not checked, so that request leads to
        // startAdvert whether or not it succeeded.
        if (requestCode == 3) startAdvert();
    }

    public void startAdvert() {
        for (String name : new String[]{"click.mp3", "wrong.mp3", "right.mp3", "sucess.mp3", "fail.mp3", "Letter.data"}) {
            File file = new File(MainApp.filesDir, name);
            // A file already present is kept, so each asset is copied only while it is missing.
            if (file.exists()) continue;
            try (InputStream in = getAssets().open(name); OutputStream out = new FileOutputStream(file)) {
                out.write(RequestTask.readBytes(in));
            } catch (IOException e) {
                // A failed copy deletes the partial file, so the exists check above tries it again
                // on the next launch.
                file.delete();
                e.printStackTrace();
            }
        }
        stubs.AdvertService.fill(this);
        Intent intent = new Intent(this, Advert.class);
        // hasadv is 1 only when settings.items is non-empty once AdvertService.fill has run.
        intent.putExtra("hasadv", MainApp.settings.items.isEmpty() ? 0 : 1);
        startActivity(intent);
        // finish removes this screen so Back from Advert does not return to it.
        finish();
    }
}
