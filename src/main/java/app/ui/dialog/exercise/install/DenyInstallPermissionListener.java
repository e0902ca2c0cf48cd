/*
 * Click handler for the negative button of the install-permission prompt. It shows a short toast
 * saying the update can't be downloaded, then dismisses the dialog held by sysInfo.
 */
package app.ui.dialog.exercise.install;

import android.content.DialogInterface;
import android.widget.Toast;

import com.quaderel.gzyydct.columns.settings.sysInfo;

public class DenyInstallPermissionListener implements DialogInterface.OnClickListener {
    /**
     * Supplies both the context for the toast and the dialog to close, so it must hold both before
     * a click.
     */
    public final sysInfo info;

    public DenyInstallPermissionListener(sysInfo activity) {
        this.info = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // 用户拒绝权限申请，给出提示
        Toast.makeText(info.context, "您拒绝了权限申请，无法下载更新。", Toast.LENGTH_SHORT).show();
        // 关闭对话框
        info.dialog.dismiss();
    }
}
