/*
 * Click handler that opens the system settings screen for allowing this app to install packages
 * from unknown sources. It starts that screen for a result through sysInfo, then closes the
 * dialog.
 */
package app.ui.dialog.exercise.install;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.quaderel.gzyydct.columns.settings.sysInfo;

import app.common.util.ui.ScreenUtils;

public class OpenUnknownSourcesListener implements DialogInterface.OnClickListener {
    public final sysInfo info;

    public OpenUnknownSourcesListener(sysInfo activity) {
        this.info = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // 启动设置界面以开启“允许安装未知来源应用”权限
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse(ScreenUtils.builderOf("package:").append(info.context.getPackageName()).toString()));
        // The result comes back through info's activity-result callback tagged with 3.
        info.startActivityForResult(intent, 3); // 请求码3
        // 关闭对话框
        info.dialog.dismiss();
    }
}
