package app.ui.dialog.wechat;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.tencent.mm.opensdk.diffdev.DiffDevOAuthFactory;
import com.tencent.mm.opensdk.diffdev.IDiffDevOAuth;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;
import com.tencent.mm.opensdk.diffdev.OAuthListener;

/**
 * WeChat sign-in by QR code: the WeChat SDK supplies the code, which is shown until it is scanned;
 * the result and the auth code go to the callback.
 */
public class WechatAuthDialog implements OAuthListener {
    public final Activity activity;
    public final String appId, scope, nonstr;
    public final AuthCallback callback;
    public final IDiffDevOAuth oauth = DiffDevOAuthFactory.getDiffDevOAuth();
    public AlertDialog dialog;
    public ImageView qrView;

    public WechatAuthDialog(Activity activity, String appId, String scope, String nonstr, AuthCallback callback) {
        this.activity = activity;
        this.appId = appId;
        this.scope = scope;
        this.nonstr = nonstr;
        this.callback = callback;
    }

    public void showDialog() {
        qrView = new ImageView(activity);
        dialog = new AlertDialog.Builder(activity).setTitle("微信扫码").setView(qrView)
                .setNegativeButton("取消", (d, which) -> oauth.stopAuth())
                .setOnCancelListener(d -> oauth.stopAuth()).create();
        dialog.show();
        // The reply carries no signature, so none is sent with the nonce.
        oauth.auth(appId, scope, nonstr, String.valueOf(System.currentTimeMillis() / 1000), "", this);
    }

    @Override
    public void onAuthGotQrcode(String path, byte[] image) {
        qrView.setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.length));
    }

    @Override
    public void onQrcodeScanned() {
    }

    @Override
    public void onAuthFinish(OAuthErrCode code, String authCode) {
        dialog.dismiss();
        callback.onResult(code, authCode);
    }

    public interface AuthCallback {
        void onResult(OAuthErrCode code, String authCode);
    }
}
