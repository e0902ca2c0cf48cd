// Stand-in for WeChat's QR sign-in service behind the WeChat SDK's DiffDevOAuthFactory (not rebuilt): a
// Robolectric shadow, registered in src/test/resources/robolectric.properties, whose sign-in answers auth
// with a QR picture of the request, reports the scan 2 s later and finishes 1 s after that with an auth
// code made from the request (authCode); stopAuth ends it with no code.
package stubs;

import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tencent.mm.opensdk.diffdev.DiffDevOAuthFactory;
import com.tencent.mm.opensdk.diffdev.IDiffDevOAuth;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;
import com.tencent.mm.opensdk.diffdev.OAuthListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

@Implements(DiffDevOAuthFactory.class)
public class WechatQrSignIn {

    @Implementation
    protected static IDiffDevOAuth getDiffDevOAuth() {
        return new SignIn();
    }

    /** The auth code of a sign-in to appId with that nonce, as the content server's 96 expects it. */
    static String authCode(String appId, String nonceStr) {
        return "wxcode" + Integer.toHexString((appId + ":" + nonceStr).hashCode());
    }

    static final class SignIn implements IDiffDevOAuth {
        private final Handler main = new Handler(Looper.getMainLooper());
        private OAuthListener listener;

        @Override
        public boolean auth(String appId, String scope, String nonceStr, String timeStamp, String signature, OAuthListener listener) {
            this.listener = listener;
            BitMatrix matrix;
            try {
                matrix = new QRCodeWriter().encode("https://open.weixin.qq.com/connect/confirm?appid=" + appId + "&scope=" + scope
                        + "&noncestr=" + nonceStr + "&timestamp=" + timeStamp, BarcodeFormat.QR_CODE, 256, 256);
            } catch (WriterException e) {
                return false;
            }
            BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 256; y++) for (int x = 0; x < 256; x++) image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xffffff);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "png", png);
            } catch (IOException e) {
                return false;
            }
            main.post(() -> listener.onAuthGotQrcode(null, png.toByteArray()));
            main.postDelayed(listener::onQrcodeScanned, 2000);
            main.postDelayed(() -> {
                this.listener = null;
                listener.onAuthFinish(OAuthErrCode.WechatAuth_Err_OK, authCode(appId, nonceStr));
            }, 3000);
            return true;
        }

        @Override
        public boolean stopAuth() {
            main.removeCallbacksAndMessages(null);
            if (listener != null) listener.onAuthFinish(OAuthErrCode.WechatAuth_Err_Auth_Stopped, null);
            listener = null;
            return true;
        }

        @Override
        public void addListener(OAuthListener listener) {
        }

        @Override
        public void removeListener(OAuthListener listener) {
        }

        @Override
        public void removeAllListeners() {
        }

        @Override
        public void detach() {
        }
    }
}
