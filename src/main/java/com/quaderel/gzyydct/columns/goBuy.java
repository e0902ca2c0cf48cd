/*
 * Shows the purchase page for MainApp.currentBook as a fragment with two tabs: price, description
 * and catalog on one, the user's past orders on the other. onViewCreated looks up the views and
 * sends a book-detail request. Every server reply comes back through onResponse, which branches on
 * a numeric code to fill the page, build the order list, or start a payment. A WeChat reply is
 * handed to IWXAPI. An Alipay reply runs PayTask on a worker thread, which posts its result to
 * PayHandler to open a result screen. State is shared through salePrice, priceText, payHandler,
 * MainApp.currentBook and MainApp.settings.orderNo, and onResume re-reads currentBook.purchased to
 * switch the buttons between paying and rating.
 */
package com.quaderel.gzyydct.columns;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.google.android.material.tabs.TabLayout;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.aliapi.Alipayresult;
import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.qcode.Qcodepay;

import app.common.util.ui.ScreenUtils;
import app.ui.dialog.BeforeMainDialog;
import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.base.ImageLoadTask;
import app.ui.dialog.base.RequestTask;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uses activity, rootView, loadingPopup and tag inherited from BaseFragment. The view fields below
 * are assigned in onViewCreated, so they are null until it has run.
 */
public class goBuy extends BaseFragment {

    /**
     * Receives one row per catalog line, or one row per payment fact once the book is bought. Rows
     * are only ever appended here, never removed.
     */
    public TableLayout contentTable;
    public TextView bookDetailView;
    public ScrollView buyScrollView;
    public ListView orderListView;
    /**
     * Sale price in cents, taken from position 2 of the code 5 reply, with 9999 if that position
     * is absent. It stays 0 until the reply arrives, and every pay request sends it as the
     * saleprice parameter.
     */
    public int salePrice;
    /**
     * Holds the full formatted old-price label after a code 5 reply. onResume writes it into
     * oldPriceView when the book is not bought.
     */
    public String priceText;
    /**
     * Replaced on each code 10 or 11 reply. The payment thread reads this field only when payV2
     * returns, so it posts to whichever handler was created last.
     */
    public android.os.Handler payHandler;
    public TextView oldPriceView;
    public Button wxPayButton;
    public Button aliPayButton;
    public Button codePayButton;

    @Override
    @SuppressLint("RtlHardcoded")
    public void onResponse(int code, String result, JSONArray array, String stamp, byte[] bytes) {

        if (code == 5) { // 查询书本详细信息
            
            // A null array means the detail call produced no data, so the user gets an error toast
            // and is sent back to the home destination.
            if (array == null) {
                Toast.makeText(activity.getApplicationContext(), "获取书本信息出错。", Toast.LENGTH_LONG).show();
                activity.navController.navigate(R.id.id_home, null, null);
            } else {
                // Position 0 is a success flag. A value of 0 skips everything below and takes the
                // final else branch, which shows BeforeMainDialog and returns home.
                int successno = array.optInt(0, 0);
                if (successno != 0) {
                    // Missing prices default to 9999 cents, and a missing paid amount defaults to
                    // -1, which the purchased branch renders as zero.
                    int romprice = array.optInt(1, 9999);
                    salePrice = array.optInt(2, 9999);
                    String description = array.optString(3, "");
                    String catalog = array.optString(4, "");
                    int payamount = array.optInt(5, -1);
                    String paydate = array.optString(6, "");
                    String validdate = array.optString(7, "");

                    bookDetailView.setText(Html.fromHtml(description));

                    // 价格以分为单位，末两位为小数
                    StringBuilder builder;
                    // Worked example: romprice 1999 gives priceText "1999" and the label 原价：19.99.
                    // romprice 5 becomes "105", whose last two digits give 原价：0.05. Adding 100
                    // pads values under 100 to at least three digits, so substring(length - 2)
                    // always has two characters to take.
                    if (romprice < 100) {
                        priceText = String.valueOf(romprice + 100);
                        builder = ScreenUtils.builderOf("原价：0.");
                    } else {
                        priceText = String.valueOf(romprice);
                        builder = ScreenUtils.builderOf("原价：");
                        builder.append(priceText.substring(0, priceText.length() - 2));
                        builder.append(".");
                    }
                    // Both branches share this line, which appends the last two digits of
                    // priceText. priceText is then overwritten with the full label, and
                    // onResume reuses that label as the struck-out old price.
                    priceText = builder.append(priceText.substring(priceText.length() - 2)).toString();

                    // The new-price view is looked up on each reply instead of being kept in a
                    // field like oldPriceView.
                    TextView newPriceView = (TextView) rootView.findViewById(R.id.tvNewprice);

                    String[] words;
                    // The cached purchased flag decides the branch: payment facts for a bought
                    // book, or sale price and catalog otherwise.
                    if (MainApp.currentBook.purchased) {
                        // Clears the strike-through applied in onViewCreated, because the view now
                        // shows a status message instead of a price.
                        oldPriceView.setPaintFlags(oldPriceView.getPaintFlags() & ~ Paint.STRIKE_THRU_TEXT_FLAG);
                        oldPriceView.setText("本书您已购买");
                        newPriceView.setVisibility(View.INVISIBLE);

                        String priceString;
                        // Uses the same padding rule as the old price: 3500 gives ￥35.00, 8
                        // becomes "108" and gives ￥0.08, and the -1 default gives ￥0.00.
                        if (payamount >= 100) {
                            String amountString = String.valueOf(payamount);
                            priceString = ScreenUtils.builderOf("￥").append(amountString.substring(0, amountString.length() - 2)).append(".").append(amountString.substring(amountString.length() - 2)).toString();
                        } else if (payamount >= 0) {
                            String amountString = String.valueOf(payamount + 100);
                            priceString = ScreenUtils.builderOf("￥0.").append(amountString.substring(amountString.length() - 2)).toString();
                        } else {
                            priceString = "￥0.00";
                        }

                        // These three labelled lines take the catalog's place in the table below.
                        // An empty pay date or valid date still yields a non-empty line because of
                        // its label.
                        words = new String[] {ScreenUtils.concatText("支付金额：", priceString), ScreenUtils.concatText("支付时间：", paydate), ScreenUtils.concatText("有效日期：", validdate)};
                    } else {
                        // The struck-out old price appears only when it exceeds the sale price by
                        // more than 50 cents. romprice 1999 with salePrice 1900 shows it (1999 >
                        // 1950); with salePrice 1960 it is hidden (1999 > 2010 is false).
                        if (romprice > (50 + salePrice)) {
                            oldPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | oldPriceView.getPaintFlags());
                            oldPriceView.setText(priceText);
                            oldPriceView.setVisibility(View.VISIBLE);
                        } else {
                            oldPriceView.setVisibility(View.GONE);
                        }

                        newPriceView.setVisibility(View.VISIBLE);
                        String priceString;
                        // Uses the same two-digit padding as above: salePrice 990 gives ￥9.90, and
                        // 50 becomes "150" and gives ￥0.50.
                        if (salePrice < 100) {
                            String amountString = String.valueOf(salePrice + 100);
                            priceString = ScreenUtils.builderOf("￥0.").append(amountString.substring(amountString.length() - 2)).toString();
                        } else {
                            String amountString = String.valueOf(salePrice);
                            priceString = ScreenUtils.builderOf("￥").append(amountString.substring(0, amountString.length() - 2)).append(".").append(amountString.substring(amountString.length() - 2)).toString();
                        }
                        newPriceView.setText(priceString);

                        // Catalog lines must be separated by CRLF. Text that uses bare LF stays a
                        // single row.
                        words = catalog.split("\r\n");
                    }

                    // Empty entries, such as those from two CRLFs in a row, add no row. Each row
                    // is one TextView with a 28dp square indicator icon at its start, padded 8dp
                    // above and below.
                    for (String word :
                            words) {
                        if (word.length() > 0) {
                            TableRow tableRow = new TableRow(activity);
                            TextView textView = new TextView(activity);
                            textView.setLineSpacing(0, 1.2f);
                            textView.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), getResources().getDimensionPixelSize(R.dimen.App_size_dp8), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                            textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                            textView.setText(word);
                            textView.setTextColor(getResources().getColor(R.color.colorAndroidText));
                            Drawable img = getResources().getDrawable(R.drawable.ic_icon_indicator);
                            img.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp28), getResources().getDimensionPixelSize(R.dimen.App_size_dp28));
                            textView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                            textView.setCompoundDrawables(img, null, null, null);
                            tableRow.addView(textView);
                            contentTable.addView(tableRow);
                        }
                    }
                } else {
                    new BeforeMainDialog(activity).showDialog();
                    activity.navController.navigate(R.id.id_home, null, null);
                }
            }

        } else if (code == 6) { // 微信支付
        
            // The reply is acted on only when position 0 is 0 and position 1 is "success". In
            // every other case this branch does nothing and shows no message.
            int successno = array.optInt(0, -1);
            String description = array.optString(1, "");

            if (successno == 0 && description.equals("success")) {
                // The order number is saved before any of the SDK checks, so it is kept even if
                // the payment is never launched.
                MainApp.settings.orderNo = array.optString(2, "");

                JSONObject wxpack = array.optJSONObject(3);
                if (wxpack != null) {
                    // A missing return_code or result_code defaults to SUCCESS, so the error
                    // toasts appear only when the server sends an explicit different value. Each
                    // toast shows the server's own message when one is present.
                    if (wxpack.optString("return_code", "SUCCESS").equals("SUCCESS")) {
                        if (wxpack.optString("result_code", "SUCCESS").equals("SUCCESS")) {
                            String appid = wxpack.optString("appid");
                            String noncestr = wxpack.optString("noncestr");
                            String pack = wxpack.optString("package");
                            String partnerid = wxpack.optString("partnerid");
                            String prepayid = wxpack.optString("prepayid");
                            String timestamp = wxpack.optString("timestamp");
                            String sign = wxpack.optString("sign");
                            // The API object is created and registered with the appid taken from
                            // the reply, not with an id fixed in the app.
                            IWXAPI api = WXAPIFactory.createWXAPI(activity, appid);
                            api.registerApp(appid);

                            // When ScreenUtils.isWxReady is false, onResponse returns here without
                            // sending the request.
                            if (!ScreenUtils.isWxReady(api)) {
                                return;
                            }

                            // Each PayReq field is copied from the same-named entry of the reply.
                            // sendReq passes the request on, and the payment outcome does not come
                            // back through this method.
                            PayReq request = new PayReq();
                            request.appId = appid;
                            request.nonceStr = noncestr;
                            request.packageValue = pack;
                            request.partnerId = partnerid;
                            request.prepayId = prepayid;
                            request.timeStamp = timestamp;
                            request.sign = sign;

                            api.sendReq(request);
                        } else {
                            Toast.makeText(activity, wxpack.optString("err_code_des", "微信支付失败。"), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(activity, wxpack.optString("return_msg", "微信支付调用返回错误。"), Toast.LENGTH_LONG).show();
                    }
                }
            }
        } else if (code == 7) { // 查询历史订单
            try {
                // Each entry of array is itself an array with positions for title, subtitle, cover
                // file name, pay date, valid date, trade number, amount, user type, pay type, book
                // id and cover URL.
                ArrayList<OrderItem> orderItems = new ArrayList<>();
                if (array != null) {
                    for (int index = 0; index < array.length(); index++) {
                        JSONArray oneOrder = array.getJSONArray(index);

                        String booktitle = oneOrder.optString(0, "");
                        String booksubt = oneOrder.optString(1, "");
                        String covername = oneOrder.optString(2, "");
                        String paydate = oneOrder.optString(3, "");
                        String validdate = oneOrder.optString(4, "");
                        String tradeno = oneOrder.optString(5, "");
                        int payamount = oneOrder.optInt(6, -1);
                        int usertype = oneOrder.optInt(7, 0);
                        int paytype = oneOrder.optInt(8, 0);
                        int bookid = oneOrder.optInt(9, 0);
                        String coverurl = oneOrder.optString(10, "");

                        // Each book gets its own cover directory under filesDir, which is created
                        // when absent. OrderListAdapter later builds the same path to find the
                        // cover file.
                        String coverpath = MainApp.filesDir + "/book" + bookid + "/face/";
                        File coverpathFile = new File(coverpath);

                        boolean useable;
                        if (!coverpathFile.exists()) {
                            useable = coverpathFile.mkdirs();
                        } else {
                            useable = true;
                        }

                        // When mkdirs fails, that order is left out of the list while the
                        // remaining orders are still processed.
                        if (useable) {
                            OrderItem orderItem = new OrderItem();

                            orderItem.title = booktitle + " " + booksubt;
                            orderItem.coverName = covername;
                            orderItem.payDate = paydate;
                            orderItem.validDate = validdate;
                            orderItem.tradeNo = tradeno;
                            // Pay type codes 0 to 3, 99 and 101 map to fixed labels, and any other
                            // value gets the label 未知.
                            if (paytype == 0) {
                                orderItem.payType = "微信支付";
                            } else if (paytype == 1) {
                                orderItem.payType = "支付宝支付";
                            } else if (paytype == 2) {
                                orderItem.payType = "微信扫码";
                            } else if (paytype == 3) {
                                orderItem.payType = "支付宝扫码";
                            } else if (paytype == 99) {
                                orderItem.payType = "客服手动生成";
                            } else if (paytype == 101) {
                                orderItem.payType = "验证码";
                            } else {
                                orderItem.payType = "未知";
                            }
                            orderItem.bookId = bookid;
                            orderItem.faceUrl = coverurl;

                            orderItems.add(orderItem);
                        }
                    }
                }

                // An adapter is set only when at least one order was kept. With none, the list
                // keeps whatever adapter it had before and a toast says there are no orders.
                if (orderItems.size() > 0) {
                    OrderListAdapter orderListAdapter = new OrderListAdapter(getContext(), orderItems);
                    orderListView.setAdapter(orderListAdapter);
                } else {
                    Toast.makeText(activity, "您没有任何历史订单。", Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // This runs after the try block, so the waiting popup opened by the order tab closes
            // on success, on an empty result and on an exception alike.
            if (loadingPopup != null) {
                loadingPopup.dismiss();
                loadingPopup = null;
            }
        } else if (code == 8) {
            // Code 8 is handled with the same checks and the same PayReq steps as code 6.
            int successno = array.optInt(0, -1);
            String info = array.optString(1,"");

            if (successno == 0 && info.equals("success")) {
                MainApp.settings.orderNo = array.optString(2, "");

                JSONObject wxpack = array.optJSONObject(3);
                if (wxpack != null) {
                    if (wxpack.optString("return_code", "SUCCESS").equals("SUCCESS")) {
                        if (wxpack.optString("result_code", "SUCCESS").equals("SUCCESS")) {
                            String appid = wxpack.optString("appid");
                            String noncestr = wxpack.optString("noncestr");
                            String pack = wxpack.optString("package");
                            String partnerid = wxpack.optString("partnerid");
                            String prepayid = wxpack.optString("prepayid");
                            String timestamp = wxpack.optString("timestamp");
                            String sign = wxpack.optString("sign");
                            IWXAPI api = WXAPIFactory.createWXAPI(activity, appid);
                            api.registerApp(appid);

                            if (!ScreenUtils.isWxReady(api)) {
                                return;
                            }

                            PayReq request = new PayReq();
                            request.appId = appid;
                            request.nonceStr = noncestr;
                            request.packageValue = pack;
                            request.partnerId = partnerid;
                            request.prepayId = prepayid;
                            request.timeStamp = timestamp;
                            request.sign = sign;

                            api.sendReq(request);
                        } else {
                            Toast.makeText(activity, wxpack.optString("err_code_des", "微信支付失败。"), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(activity, wxpack.optString("return_msg", "微信支付调用返回错误。"), Toast.LENGTH_LONG).show();
                    }
                }
            }
        } else if (code == 10) { // 支付宝支付
            // A new PayHandler is created on each response. The no-argument Handler constructor
            // binds it to the looper of the thread running onResponse.
            payHandler = new PayHandler();
            // Position 0 is the order number and position 1 the order string for PayTask. A
            // missing string defaults to FAIL, in which case no payment starts and orderNo is left
            // unchanged.
            String orderno = array.optString(0, "");
            String content = array.optString(1, "FAIL");

            if (!content.equals("FAIL")) {
                MainApp.settings.orderNo = orderno;
                final String payInfo = content;

                // payV2 blocks until the payment flow finishes, so it runs on a new thread rather
                // than on the thread that delivered the reply.
                Runnable payRunnable = new Runnable() {

                    @Override
                    public void run() {
                        PayTask alipay = new PayTask(activity);
                        Map<String, String> result = alipay.payV2(payInfo, true);

                        // PayHandler acts only on what == 1; the result map travels in obj.
                        Message msg = new Message();
                        msg.what = 1;
                        msg.obj = result;
                        payHandler.sendMessage(msg);
                    }
                };

                Thread payThread = new Thread(payRunnable);
                payThread.start();
            }
        } else if (code == 11) {
            // Code 11 is handled the same way as code 10.
            payHandler = new PayHandler();
            String orderno = array.optString(0, "");
            String content = array.optString(1, "FAIL");

            if (!content.equals("FAIL")) {
                MainApp.settings.orderNo = orderno;
                final String payInfo = content;

                Runnable payRunnable = new Runnable() {

                    @Override
                    public void run() {
                        PayTask alipay = new PayTask(activity);
                        Map<String, String> result = alipay.payV2(payInfo, true);

                        Message msg = new Message();
                        msg.what = 1;
                        msg.obj = result;
                        payHandler.sendMessage(msg);
                    }
                };

                Thread payThread = new Thread(payRunnable);
                payThread.start();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Sets the title to the current book's name with a fixed subtitle for this page.
        activity.setTitles(MainApp.currentBook.bookName, "激活使用");

        // Requests the book detail as funcid 5. The reply arrives in onResponse with code 5.
        RequestTask requestTask = new RequestTask(activity);
        HashMap<String, String> params = ScreenUtils.paramsOf("funcid", String.valueOf(5));
        ScreenUtils.putIdAndAttach(MainApp.currentBook.bookId, params, "bookid", requestTask, params);
        // The request is sent before any view field is assigned. onResponse code 5 uses
        // contentTable, bookDetailView and oldPriceView, which are set further down in this
        // method.
        requestTask.method = 1;
        requestTask.url = "https://app.bookshop.example/v3/bookdata/bookdetail";
        requestTask.executeOnExecutor(RequestTask.executor);

        contentTable = (TableLayout) rootView.findViewById(R.id.tbContentlist);
        bookDetailView = (TextView) rootView.findViewById(R.id.tvBookDetail);
        buyScrollView = (ScrollView) rootView.findViewById(R.id.svBuy);
        orderListView = (ListView) rootView.findViewById(R.id.lvOrderlist);
        // The order list stays hidden until the history tab is selected.
        orderListView.setVisibility(View.GONE);

        TabLayout tbLayout = (TabLayout) rootView.findViewById(R.id.tbLayout);
        TabLayout.Tab tab = tbLayout.getTabAt(0);
        // These tab titles are the same strings onTabSelected compares against, so a change to one
        // must be made in both places.
        if (tab != null) tab.setText("付费购买");
        tab = tbLayout.getTabAt(1);
        if (tab != null) tab.setText("历史订单");

        TabLayout.OnTabSelectedListener layoutListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                CharSequence title = tab.getText();
                String strTitle = title != null ? title.toString() : "";

                // Any tab whose text is not the purchase label is treated as the history tab.
                if (strTitle.equals("付费购买")) {
                    buyScrollView.setVisibility(View.VISIBLE);
                    orderListView.setVisibility(View.GONE);
                } else {
                    // The popup stays up until the code 7 response or releaseResources dismisses it. Each
                    // selection of the order tab sends a new funcid 7 request.
                    loadingPopup = new PopupWindow();
                    loadingPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                    loadingPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                    loadingPopup.setFocusable(true);

                    View popView = View.inflate(getContext(), R.layout.popwindow_waiting, null);
                    loadingPopup.setContentView(popView);
                    loadingPopup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

                    // The funcid 7 request sends no bookid parameter, unlike the detail and pay
                    // requests.
                    RequestTask requestTask = new RequestTask(activity);
                    String funcid = String.valueOf(7);
                    HashMap<String, String> params = new HashMap<>();
                    params.put("funcid", funcid);
                    requestTask.setParams(params);
                    requestTask.method = 1;
                    requestTask.url = "https://app.bookshop.example/v3/userdata/getpays";
                    requestTask.executeOnExecutor(RequestTask.executor);

                    buyScrollView.setVisibility(View.GONE);
                    orderListView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        };

        // 已添加过的监听不会重复添加
        tbLayout.addOnTabSelectedListener(layoutListener);
        // Selecting tab 0 after registering the listener shows the purchase page. If tab 0 is
        // already selected, TabLayout calls onTabReselected instead, which does nothing here.
        tab = tbLayout.getTabAt(0);
        if (tab != null) tab.select();

        ImageView faceView = (ImageView) rootView.findViewById(R.id.ivBookface);
        // The cover path is relative to filesDir/app. decodeFile returns null for a missing or
        // unreadable file, which leaves the ImageView empty.
        if (MainApp.currentBook.cover.length() > 0) {
            Bitmap mBitmap = BitmapFactory.decodeFile(MainApp.filesDir + "/app/" + MainApp.currentBook.cover);
            faceView.setImageBitmap(mBitmap);
        }

        ((TextView) rootView.findViewById(R.id.tvBuybook)).setText(MainApp.currentBook.bookName);
        ((TextView) rootView.findViewById(R.id.tvBuybooksub)).setText(MainApp.currentBook.subtitle);
        
        // priceText stays empty until the code 5 response arrives. onResume called before
        // then sets an empty old price.
        priceText = "";
        oldPriceView = (TextView) rootView.findViewById(R.id.tvOldprice);
        // The old price starts struck through. onResponse and onResume clear or reapply the flag
        // depending on purchased.
        oldPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | oldPriceView.getPaintFlags());
        wxPayButton = (Button) rootView.findViewById(R.id.btWXBuy);
        aliPayButton = (Button) rootView.findViewById(R.id.btAliBuy);
        codePayButton = (Button) rootView.findViewById(R.id.btCodePay);

        wxPayButton.setText("微信支付");
        // Each pay button gets its own listener class defined at the end of this fragment.
        wxPayButton.setOnClickListener(new WxPayClickListener());

        aliPayButton.setText("支付宝支付");
        aliPayButton.setOnClickListener(new AliPayClickListener());

        codePayButton.setText("扫码支付");
        codePayButton.setOnClickListener(new QrPayClickListener());
    }

    @Override
    public void releaseResources() {
        super.releaseResources();
        // Dismissing here covers leaving the page while a funcid 7 request is still pending and
        // its popup is showing.
        if (loadingPopup != null) {
            loadingPopup.dismiss();
            loadingPopup = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // purchased is re-read on every resume. For a bought book the two payment buttons are
        // hidden, and the scan button is relabelled so that QrPayClickListener treats it as a
        // rating button.
        if (MainApp.currentBook.purchased) {
            oldPriceView.setPaintFlags(oldPriceView.getPaintFlags() & ~ Paint.STRIKE_THRU_TEXT_FLAG);
            oldPriceView.setText("本书您已购买");
            wxPayButton.setVisibility(View.INVISIBLE);
            aliPayButton.setVisibility(View.INVISIBLE);
            codePayButton.setVisibility(View.VISIBLE);
            codePayButton.setText("打分支持");
        } else {
            oldPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | oldPriceView.getPaintFlags());
            // priceText is still empty if no code 5 reply has arrived yet.
            oldPriceView.setText(priceText);
            wxPayButton.setVisibility(View.VISIBLE);
            aliPayButton.setVisibility(View.VISIBLE);
            codePayButton.setVisibility(View.VISIBLE);
            codePayButton.setText("扫码支付");
        }

        // post queues each runnable on the button's UI message queue, so applyVisibility runs
        // after onResume has returned and after the visibility values set above.
        wxPayButton.post(new Runnable() {
            @Override
            public void run() {
                ScreenUtils.applyVisibility(wxPayButton, View.VISIBLE);
            }
        });

        aliPayButton.post(new Runnable() {
            @Override
            public void run() {
                ScreenUtils.applyVisibility(aliPayButton, View.VISIBLE);
            }
        });

        codePayButton.post(new Runnable() {
            @Override
            public void run() {
                ScreenUtils.applyVisibility(codePayButton, View.VISIBLE);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The tag is set before inflating, on every onCreateView call.
        tag = "GoBuy";
        return inflater.inflate(R.layout.fragment_gobuy, container, false);
    }

    /**
     * A plain holder for one history row, filled in the code 7 branch of onResponse and read by
     * OrderListAdapter.
     */
    public static class OrderItem {
        public String title;
        public String coverName;
        public String payDate;
        public String validDate;
        public String tradeNo;
        public String payType;
        public String faceUrl;
        public int bookId;
    }

    /**
     * Keeps the same list object that was passed to the constructor. getItemId returns the row
     * position.
     */
    public static class OrderListAdapter extends BaseAdapter {

        public ArrayList<OrderItem> items;
        public LayoutInflater inflater;

        public OrderListAdapter(Context context, ArrayList<OrderItem> items) {
            this.items = items;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(int arg0, View arg1, ViewGroup arg2) {
            final ViewHolder viewHolder;
            // Recycles row views. A newly inflated row stores its ViewHolder as the view tag, and
            // a reused row fetches its holder from that tag.
            if (arg1 == null) {
                arg1 = inflater.inflate(R.layout.item_orderlist, arg2, false);

                viewHolder = new ViewHolder();
                viewHolder.coverView = (ImageView) arg1.findViewById(R.id.imgBook);
                viewHolder.titleView = (TextView) arg1.findViewById(R.id.tvBookname);
                viewHolder.payDateView = (TextView) arg1.findViewById(R.id.tvPaydate);
                viewHolder.validDateView = (TextView) arg1.findViewById(R.id.tvValiddate);
                viewHolder.tradeNoView = (TextView) arg1.findViewById(R.id.tvTradeno);
                viewHolder.payTypeView = (TextView) arg1.findViewById(R.id.tvUsertype);

                arg1.setTag(viewHolder);
            } else viewHolder = (ViewHolder) arg1.getTag();

            final OrderItem item = items.get(arg0);
            // The path matches the per-book directory created in the code 7 branch, followed by
            // the cover file name.
            final String coverPath = MainApp.filesDir + "/book" + item.bookId + "/face/" + item.coverName;

            File coverFile = new File(coverPath);
            // The tag records which file this ImageView should show. A recycled row receives a new
            // tag, so a late download for its previous item fails the check in onLoaded and is
            // dropped.
            viewHolder.coverView.setTag(coverPath);
            // A download is needed when the file is absent, is not a regular file, or has zero
            // length. Each later check runs only while the earlier ones found nothing wrong.
            boolean requireCover = !coverFile.exists();
            if (!requireCover) requireCover = !coverFile.isFile();
            if (!requireCover) requireCover = (coverFile.length() <= 0);
            if (requireCover) {
                ImageLoadTask.ImageLoadCallback imageLoadCallback = new ImageLoadTask.ImageLoadCallback() {
                    @Override
                    public void onLoaded(Bitmap bitmap) {
                        if (coverPath.equals(viewHolder.coverView.getTag())) viewHolder.coverView.setImageBitmap(bitmap);
                    }
                };

                ImageLoadTask imageLoadTask = new ImageLoadTask(imageLoadCallback, true);
                // Passes the cover URL and the local target path to ImageLoadTask on the shared
                // RequestTask executor.
                imageLoadTask.executeOnExecutor(RequestTask.executor, item.faceUrl, coverPath);
            } else {
                // An existing cover file is decoded synchronously on the thread calling getView.
                viewHolder.coverView.setImageBitmap(BitmapFactory.decodeFile(coverPath));
            }

            viewHolder.titleView.setText(item.title);
            viewHolder.payDateView.setText(ScreenUtils.builderOf("付款时间：").append(item.payDate).toString());
            viewHolder.validDateView.setText(ScreenUtils.builderOf("有效期：").append(item.validDate).toString());
            viewHolder.tradeNoView.setText(ScreenUtils.builderOf("单号：").append(item.tradeNo).toString());
            viewHolder.payTypeView.setText(ScreenUtils.builderOf("支付方式：").append(item.payType).toString());

            return arg1;
        }

        public static class ViewHolder {
            public ImageView coverView;
            public TextView titleView;
            public TextView payDateView;
            public TextView validDateView;
            public TextView tradeNoView;
            public TextView payTypeView;
        }
    }

    public class WxPayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // A book that is already bought is refused before any request is built.
            if (MainApp.currentBook.purchased) {
                Toast.makeText(activity, "本用户已经购买此书，请勿重复购买。", Toast.LENGTH_SHORT).show();
                return;
            }
            
            RequestTask requestTask = new RequestTask(activity);
            String funcid = String.valueOf(6);
            String saleprice = String.valueOf(salePrice);
            // The request carries funcid 6, marketid C, bookid, saleprice in cents as a decimal
            // string, and deviceid from MainApp.pendingText.
            HashMap<String, String> params = ScreenUtils.buildParams("funcid", funcid, "marketid", "C");
            ScreenUtils.putIdAndEntry(MainApp.currentBook.bookId, params, "bookid", "saleprice", saleprice);
            params.put("deviceid", MainApp.pendingText);
            requestTask.setParams(params);
            requestTask.method = 1;
            requestTask.url = "https://app.bookshop.example/v3/WXpay/wxreqpay";
            // The reply is handled by onResponse with code 6.
            requestTask.executeOnExecutor(RequestTask.executor);
        }
    }

    public class AliPayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Same guard as the WeChat button, so a book that is already bought never starts an
            // Alipay request.
            if (MainApp.currentBook.purchased) {
                Toast.makeText(activity, "本用户已经购买此书，请勿重复购买。", Toast.LENGTH_SHORT).show();
                return;
            }

            RequestTask requestTask = new RequestTask(activity);
            String funcid = String.valueOf(10);
            String saleprice = String.valueOf(salePrice);
            // The parameters match the WeChat request except funcid, which is 10.
            HashMap<String, String> params = ScreenUtils.buildParams("funcid", funcid, "marketid", "C");
            ScreenUtils.putIdAndEntry(MainApp.currentBook.bookId, params, "bookid", "saleprice", saleprice);
            params.put("deviceid", MainApp.pendingText);
            requestTask.setParams(params);
            requestTask.method = 1;
            requestTask.url = "https://app.bookshop.example/v3/ALIpay/alireqpay";
            // The reply is handled by onResponse with code 10.
            requestTask.executeOnExecutor(RequestTask.executor);
        }
    }

    public class QrPayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            String btnText = codePayButton.getText().toString();

            // This text is set in onResume. Any other text means the button is in its rating
            // role.
            if ("扫码支付".equals(btnText)) {
                Intent consumeIntent = new Intent(activity, Qcodepay.class);
                consumeIntent.putExtra("saleprice", String.valueOf(salePrice));
                startActivity(consumeIntent);
            } else {
                try {
                    // Opens the store page for this package. startActivity throws when no app can
                    // handle the market scheme, and the catch below turns that into a toast.
                    Uri uri = Uri.parse("market://details?id=com.quaderel.gzyydct");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(activity, "您的手机没有安装Android应用市场", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Created on the thread that runs onResponse for codes 10 and 11, and receives PayTask results
     * posted from the worker thread.
     */
    @SuppressLint("HandlerLeak")
    public class PayHandler extends android.os.Handler {

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {

            // Only what == 1 is handled; any other message is ignored.
            if (msg.what == 1) {
                Map<String, String> payResult = (Map<String, String>) msg.obj;
                String resultInfo = null;
                // Only the resultStatus entry is kept. When that key is absent or the map is null,
                // the RESULT extra is null.
                if (payResult != null) {
                    Set<String> keys = payResult.keySet();
                    for (String key : keys) {
                        if (TextUtils.equals(key, "resultStatus")) {
                            resultInfo = payResult.get(key);
                        } else if (TextUtils.equals(key, "result") || TextUtils.equals(key, "memo")) {
                            String value = payResult.get(key);
                        }
                    }
                }

                // The result screen opens for every what == 1 message, whatever the payment status
                // was.
                Intent aliIntent = new Intent(activity, Alipayresult.class);
                aliIntent.putExtra("RESULT", resultInfo);
                startActivity(aliIntent);
            }
        }
    }
}
