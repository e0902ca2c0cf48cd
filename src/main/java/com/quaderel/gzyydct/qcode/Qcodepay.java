/*
 * Shows two payment QR codes, WX and ALI, for the sale price passed in the launching intent, then
 * checks whether the matching payment went through when the user taps its button. onCreate fires
 * the funcid 47 and 48 requests, and onServerResponse stores each returned order id and draws its
 * QR image. A tap on a complete button puts that order id in MainApp.settings.orderNo and sends
 * status query 9 or 12. The reply either shows a message dialog or leaves for Advert through
 * goToAdvert. Each button's own text acts as its state: while it still holds the initial prompt a
 * tap queries, and after a reply rewrites it a tap leaves.
 */
package com.quaderel.gzyydct.qcode;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaderel.gzyydct.Advert;
import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.utilitis.BaseActivity;

import java.util.HashMap;

import org.json.JSONArray;

import app.common.util.ui.ScreenUtils;
import app.ui.dialog.core.MessageDialog;
import app.ui.dialog.base.RequestTask;

public class Qcodepay extends BaseActivity {
    
    /**
     * Filled from element 2 of the funcid 47 and 48 replies and read by the listeners; null until
     * that reply arrives, so a tap before then does nothing.
     */
    public String wxOrderId, aliOrderId;
    public TextView wxStatusText, aliStatusText;
    public ImageView wxCodeImage, aliCodeImage;
    public Button wxCompleteButton, aliCompleteButton;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qcodepay);

        // May be null if the extra is absent; it is sent unchanged as the saleprice parameter of
        // both requests.
        String salePrice = getIntent().getStringExtra("saleprice");

        RequestTask wxTask = new RequestTask(this);

        // Both requests carry the same bookid/marketid entry, sale price and device id, and differ
        // only in funcid and URL; funcid 47 and 48 must match the branches in onServerResponse
        // that read their replies.
        HashMap<String, String> params = ScreenUtils.paramsOf("funcid", String.valueOf(47));
        ScreenUtils.putIdAndEntry(MainApp.currentBook.bookId, params, "bookid", "marketid", "C");
        params.put("saleprice", salePrice);
        params.put("deviceid", MainApp.pendingText);
        wxTask.setParams(params);
        wxTask.method = 1;
        wxTask.url = "https://app.payservice.example/v3/WXpay/getpaycode";
        // The WX and ALI requests run on RequestTask.executor and may answer in either order. Each
        // branch touches only its own fields and views.
        wxTask.executeOnExecutor(RequestTask.executor);
        
        RequestTask aliTask = new RequestTask(this);

        HashMap<String, String> params2 = ScreenUtils.paramsOf("funcid", String.valueOf(48));
        ScreenUtils.putIdAndEntry(MainApp.currentBook.bookId, params2, "bookid", "marketid", "C");
        params2.put("saleprice", salePrice);
        params2.put("deviceid", MainApp.pendingText);
        aliTask.setParams(params2);
        aliTask.method = 1;
        aliTask.url = "https://app.payservice.example/v3/ALIpay/getpaycode";
        aliTask.executeOnExecutor(RequestTask.executor);

        wxCodeImage = (ImageView) findViewById(R.id.ivWXCode);
        aliCodeImage = (ImageView) findViewById(R.id.ivALICode);
        wxCompleteButton = (Button) findViewById(R.id.btWXComplete);
        aliCompleteButton = (Button) findViewById(R.id.btAliComplete);
        wxStatusText = (TextView) findViewById(R.id.tvWXCode);
        aliStatusText = (TextView) findViewById(R.id.tvALICode);

        wxCompleteButton.setText("完成支付后请点击确认");
        wxCompleteButton.setOnClickListener(new WxCompleteListener());
        aliCompleteButton.setText("完成支付后请点击确认");
        aliCompleteButton.setOnClickListener(new AliCompleteListener());
        // The images stay invisible, with the status text saying generation is in progress, until
        // a successful reply draws the code.
        wxCodeImage.setVisibility(View.INVISIBLE);
        aliCodeImage.setVisibility(View.INVISIBLE);
        wxStatusText.setText("正在生成付款码");
        aliStatusText.setText("正在生成付款码");
    }

    @Override
    public void onResume() {
        super.onResume();
        // On any resume where getLoginState returns 1, the screen leaves for Advert after 500 ms,
        // even if a code is already showing.
        int state = ScreenUtils.getLoginState(this);
        if (state == 1) {
            goToAdvert(500);
        }
    }
    
    /**
     * Compares the button text with the prompt set in onCreate. Equal text means no status reply
     * has arrived yet, so the tap queries; any other text was written by the funcId 9 branch, so
     * the tap leaves for Advert.
     */
    public class WxCompleteListener implements View.OnClickListener {
        public WxCompleteListener() {}

        @Override
        public void onClick(View view) {

            Button button = (Button) view;
            String text = button.getText().toString();
            if (text.equals("完成支付后请点击确认")) {
                if (wxOrderId == null || wxOrderId.length() <= 0) {
                    return;
                }
                // The order id travels through the shared MainApp.settings rather than the task
                // params, so each tap sets it just before its own query.
                MainApp.settings.orderNo = wxOrderId;
                new RequestTask(Qcodepay.this).request(String.valueOf(9));
            } else {
                goToAdvert(500);
            }
        }
    }

    /**
     * Mirrors WxCompleteListener, but uses aliOrderId and status request 12 instead of 9.
     */
    public class AliCompleteListener implements View.OnClickListener {
        public AliCompleteListener() {}

        @Override
        public void onClick(View view) {

            Button button = (Button) view;
            String text = button.getText().toString();
            if (text.equals("完成支付后请点击确认")) {
                if (aliOrderId == null || aliOrderId.length() <= 0) {
                    return;
                }
                MainApp.settings.orderNo = aliOrderId;
                new RequestTask(Qcodepay.this).request(String.valueOf(12));
            } else {
                goToAdvert(500);
            }
        }
    }
    
    @Override
    public void onServerResponse(int funcId, String resultName, JSONArray datas, String message, byte[] bytes) {
        MessageDialog.ButtonType buttonType = MessageDialog.ButtonType.OK_CANCEL;
        MessageDialog dialog;
        int width = 400;
        int height = width;
        if (funcId == 47) {
            // Reply layout is [code, message, orderId, codeUrl]. For example, [0, "Success", "A7",
            // url] draws the code because equalsIgnoreCase accepts any case, while a missing code
            // defaults to -1 and is rejected. The order id is stored before the check, so a failed
            // reply that carries an id still enables the query tap.
            int code = datas.optInt(0, -1);
            String resultMessage = datas.optString(1, "");
            wxOrderId = datas.optString(2, "");
            String codeUrl = datas.optString(3, "");
            if (code == 0 && resultMessage.equalsIgnoreCase("success")) {
                // The logo is loaded at the same 400 by 400 size as the QR bitmap and handed to
                // createQrCode together with 0.2f.
                Bitmap logoBitmap = ScreenUtils.loadBitmap(this, R.drawable.ic_wechatg, width, height, true);
                Bitmap result = ScreenUtils.createQrCode(codeUrl,
                        width, height,
                        "UTF-8",
                        "H",
                        "1",
                        getResources().getColor(R.color.colorBlack),
                        getResources().getColor(android.R.color.transparent),
                        logoBitmap, 0.2f);
                wxCodeImage.setImageBitmap(result);
                wxCodeImage.setVisibility(View.VISIBLE);
                wxStatusText.setText("微信扫码付款");
            }
        } else if (funcId == 48) {
            int code = datas.optInt(0, -1);
            String resultMessage = datas.optString(1, "");
            aliOrderId = datas.optString(2, "");
            String codeUrl = datas.optString(3, "");
            if (code == 0 && resultMessage.equalsIgnoreCase("success")) {
                Bitmap logoBitmap = ScreenUtils.loadBitmap(this, R.drawable.ic_alig, width, height, true);
                Bitmap result = ScreenUtils.createQrCode(codeUrl,
                        width, height,
                        "UTF-8",
                        "H",
                        "1",
                        getResources().getColor(R.color.colorBlack),
                        getResources().getColor(android.R.color.transparent),
                        logoBitmap, 0.2f);
                aliCodeImage.setImageBitmap(result);
                aliCodeImage.setVisibility(View.VISIBLE);
                aliStatusText.setText("支付宝扫码付款");
            }
        } else if (funcId == 9) {
            // Status layout is [result, code, title, body]. With result SUCCESS, code 1 and a
            // nonempty title and body, a dialog is shown and navigation waits for the user.
            // SUCCESS without all three falls through to goToAdvert(1000). Any other result only
            // rewrites the button text, so the next tap leaves.
            String result = datas.optString(0, "");
            int code = datas.optInt(1, 0);
            String title = datas.optString(2, "");
            String body = datas.optString(3, "");
            if (result.equals("SUCCESS")) {
                wxCompleteButton.setText("支付成功，正在返回。如未能返回请点击。");
                if (code == 1 && (!TextUtils.isEmpty(title)) && (!TextUtils.isEmpty(body))) {
                    dialog = new MessageDialog(this, title, body, buttonType, new MessageDialog.DialogListener() {
                        @Override
                        public void onConfirm(Dialog dialog, Object object) {
                            goToAdvert(1000);
                        }

                        @Override
                        public void onButtonClick(Dialog dialog, int which, Object object) {
                            // A which of 1 sets and then clears the paid flag and stays on this
                            // screen; any other button value leaves after 1000 ms.
                            if(which==1) {
                                ScreenUtils.setPaidFlag(Qcodepay.this, 1);
                                ScreenUtils.clearPaidFlag(Qcodepay.this);
                            } else {
                                goToAdvert(1000);
                            }
                        }

                        @Override
                        public void onCancel(Dialog dialog, int which, Object object) {

                        }
                    }, false, true, null);
                    dialog.show();
                    return;
                }
            } else {
                wxCompleteButton.setText("支付出现问题，请稍后再试，点击返回。");
                return;
            }
            goToAdvert(1000);
        } else if (funcId == 12) {
            String result = datas.optString(0, "");
            int code = datas.optInt(1, 0);
            String title = datas.optString(2, "");
            String body = datas.optString(3, "");
            // Unlike the funcId 9 branch, three result strings count as paid here: TRADE_SUCCESS,
            // TRADE_FINISHED and SUCCESS.
            if (result.equals("TRADE_SUCCESS") || result.equals("TRADE_FINISHED") || result.equals("SUCCESS")) {
                aliCompleteButton.setText("支付成功，正在返回。如未能返回请点击。");
                if (code == 1 && (!TextUtils.isEmpty(title)) && (!TextUtils.isEmpty(body))) {
                    dialog = new MessageDialog(this, title, body, buttonType, new MessageDialog.DialogListener() {
                        @Override
                        public void onConfirm(Dialog dialog, Object object) {
                            goToAdvert(1000);
                        }

                        @Override
                        public void onButtonClick(Dialog dialog, int which, Object object) {
                            if(which==1) {
                                ScreenUtils.setPaidFlag(Qcodepay.this, 1);
                                ScreenUtils.clearPaidFlag(Qcodepay.this);
                            } else {
                                goToAdvert(1000);
                            }
                        }

                        @Override
                        public void onCancel(Dialog dialog, int which, Object object) {

                        }
                    }, false, true, null);
                    dialog.show();
                    return;
                }
            } else {
                aliCompleteButton.setText("支付出现问题，请稍后再试，点击返回。");
                return;
            }
            goToAdvert(1000);
        }
    }

    public static final int DEFAULT_CODE = 0;

    /**
     * Posts on a Handler bound to the calling thread's looper, so delay counts in milliseconds
     * from this call, and each call posts its own runnable. clearActivities runs before
     * startActivity, so Advert opens with hasadv 0 after the existing activities have been
     * cleared.
     */
    public final void goToAdvert(int delay) {

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MainApp.instance.clearActivities();
                Intent i = new Intent(getApplicationContext(), Advert.class);
                i.putExtra("hasadv", 0);
                startActivity(i);
            }
        }, delay);
    }
}
