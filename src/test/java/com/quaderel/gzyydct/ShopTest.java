/*
 * Robolectric tests for goBuy, the buy-and-activate page opened from the drawer. openShop waits
 * until that page is current and has a positive salePrice. The tests then check the price texts
 * and the catalogue table, and the requests sent (read back with ListeningTest.lastReceived):
 * funcid 5 with the book id, 6 for a WeChat order and 7 for the history. They also cover the
 * WeChat, Alipay and QR-code payment flows and the order history tab. MainApp.settings.orderNo
 * holds the latest order number, and MainApp.currentBook.purchased stays false in each of the
 * three payment tests.
 */
package com.quaderel.gzyydct;

import static com.quaderel.gzyydct.ListeningTest.lastReceived;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.quaderel.gzyydct.aliapi.Alipayresult;
import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.columns.goBuy;
import com.quaderel.gzyydct.qcode.Qcodepay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Buy and activate (激活使用), reached from the drawer: price, WeChat Pay, Alipay, QR payment, orders. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    /** Starts on the book and opens the drawer's 激活使用, then waits for the book's detail. */
    private static MainActivity openShop(int bookId) throws Exception {
        MainActivity main = AppRun.start(bookId);
        main.navigationView.getMenu().performIdentifierAction(R.id.menu_activateuse, 0);
        // salePrice becomes positive only once the book's detail has been applied, so the tests
        // read the page after that.
        AppRun.waitFor(() -> main.permissionRequest instanceof goBuy && ((goBuy) main.permissionRequest).salePrice > 0);
        return main;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void showsThePriceTheOldPriceStruckThroughAndTheCatalogue() throws Exception {
        MainActivity main = openShop(101);
        TableLayout table = main.findViewById(R.id.tbContentlist);
        AppRun.waitFor(() -> table.getChildCount() > 0);
        assertEquals("101", lastReceived("5").get("bookid"));
        assertEquals("英语 三年级上册", text(main.getWindow().getDecorView(), R.id.tvBuybook));
        // The new price is shown as ￥18.00, and the old one, 原价：28.00, carries the strike-through
        // flag in its paint flags.
        assertEquals("￥18.00", text(main.getWindow().getDecorView(), R.id.tvNewprice));
        TextView old = main.findViewById(R.id.tvOldprice);
        assertEquals("原价：28.00", old.getText().toString());
        assertTrue((old.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertTrue(text(main.getWindow().getDecorView(), R.id.tvBookDetail).startsWith("同步三年级上册课本"));
        // The catalogue has three rows, and the first cell of the first row is the unit title.
        assertEquals(3, table.getChildCount());
        assertEquals("Unit 1 Hello!", ((TextView) ((TableRow) table.getChildAt(0)).getChildAt(0)).getText().toString());
    }

    @Test
    public void weChatPayDoesNotStartAndAlipayEndsUnpaid() throws Exception {
        MainActivity main = openShop(101);
        main.findViewById(R.id.btWXBuy).performClick();
        AppRun.waitFor(() -> MainApp.settings.orderNo.startsWith("WX101"));
        // The order request carries the price in hundredths: the ￥18.00 shown is sent as 1800. The
        // order number starts with WX followed by the book id.
        assertEquals("1800", lastReceived("6").get("saleprice"));
        AppRun.idle();
        assertNull(shadowOf(main).peekNextStartedActivity()); // WeChat is not installed here

        main.findViewById(R.id.btAliBuy).performClick();
        // Alipay opens Alipayresult, which shows the unpaid result 支付未完成（4000）. By then the order
        // number starts with ALI101.
        Alipayresult result = AppRun.follow(main, Alipayresult.class);
        assertTrue(MainApp.settings.orderNo.startsWith("ALI101"));
        assertEquals("支付未完成（4000）", result.resultText.getText().toString());
        assertFalse(MainApp.currentBook.purchased);
    }

    /** The host's part: WeChat on the device, with the signature and the pay entry that the WeChat SDK looks for. */
    private static void installWeChat(MainActivity main) throws Exception {
        // The SDK's expected signature is read by reflection from WXApiImplComm, so the fake
        // WeChat package carries exactly that signature.
        Field cert = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        cert.setAccessible(true);
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.signatures = new Signature[] {new Signature((String) cert.get(null))};
        weChat.applicationInfo = new ApplicationInfo();
        weChat.applicationInfo.packageName = weChat.packageName;
        weChat.applicationInfo.metaData = new Bundle();
        weChat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.plugin.base.stub.WXPayEntryActivity");
        // This registers the package with Robolectric's package manager for this activity's
        // context.
        shadowOf(main.getPackageManager()).installPackage(weChat);
    }

    @Test
    public void withWeChatOnTheDeviceWeChatPayStartsWeChatWithTheOrder() throws Exception {
        MainActivity main = openShop(101);
        installWeChat(main);
        main.findViewById(R.id.btWXBuy).performClick();
        AppRun.waitFor(() -> MainApp.settings.orderNo.startsWith("WX101"));
        AppRun.idle();
        Intent weChat = shadowOf(main).getNextStartedActivity();
        assertEquals("com.tencent.mm", weChat.getComponent().getPackageName());
        // The started intent targets the WeChat package, and its prepay id is "prepay" followed by
        // the order number.
        assertEquals("prepay" + MainApp.settings.orderNo, weChat.getStringExtra("_wxapi_payreq_prepayid"));
        assertFalse(MainApp.currentBook.purchased);
    }

    @Test
    public void qrPaymentShowsBothCodesIgnoresAnEarlyConfirmAndStaysUnpaid() throws Exception {
        MainActivity main = openShop(101);
        List<Runnable> held = new ArrayList<>();
        // From here on, each paused AsyncTask is added to held instead of run, so both pay-code
        // requests stay pending.
        ShadowPausedAsyncTask.overrideExecutor(held::add); // the pay-code replies wait
        main.findViewById(R.id.btCodePay).performClick();
        Qcodepay pay = AppRun.follow(main, Qcodepay.class);
        pay.wxCompleteButton.performClick();
        // Tapping wxCompleteButton before any order has arrived queues no task, so held still has
        // 2.
        assertEquals(2, held.size()); // no confirmation before the order arrives
        // The pool executor is restored before the held tasks are run, so later tasks run
        // normally.
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        AppRun.waitFor(() -> pay.wxCodeImage.getVisibility() == View.VISIBLE && pay.aliCodeImage.getVisibility() == View.VISIBLE);
        assertEquals("微信扫码付款", pay.wxStatusText.getText().toString());
        assertEquals("支付宝扫码付款", pay.aliStatusText.getText().toString());
        assertTrue(pay.wxOrderId.startsWith("WX101") && pay.aliOrderId.startsWith("ALI101"));

        pay.aliCompleteButton.performClick();
        // Confirming the Alipay code ends with the button text starting 支付出现问题, and orderNo equals
        // the Alipay order id.
        AppRun.waitFor(() -> pay.aliCompleteButton.getText().toString().startsWith("支付出现问题"));
        assertEquals(pay.aliOrderId, MainApp.settings.orderNo);
        assertFalse(MainApp.currentBook.purchased);
    }

    @Test
    public void aBookNotOnSaleShowsThePromptAndGoesHome() throws Exception {
        MainActivity main = AppRun.start(201);
        android.app.Dialog start = ShadowDialog.getLatestDialog();
        main.navigationView.getMenu().performIdentifierAction(R.id.menu_activateuse, 0);
        // Book 201 is not on sale. After its detail request, a new dialog shows and the page goes
        // HOME.
        AppRun.waitFor(() -> lastReceived("5") != null && "201".equals(lastReceived("5").get("bookid")) && "HOME".equals(main.permissionRequest.tag));
        assertTrue(ShadowDialog.getLatestDialog() != start && ShadowDialog.getLatestDialog().isShowing());
    }

    private static ListView openHistory(MainActivity main) {
        TabLayout tabs = main.findViewById(R.id.tbLayout);
        tabs.getTabAt(1).select();
        // Tab 1 is the history. The wait lasts until funcid 7 has been sent and goBuy's
        // loadingPopup is null again.
        AppRun.waitFor(() -> lastReceived("7") != null && ((goBuy) main.permissionRequest).loadingPopup == null);
        return main.findViewById(R.id.lvOrderlist);
    }

    @Test
    public void theOrderHistoryListsThePastOrders() throws Exception {
        ListView orders = openHistory(openShop(101));
        // Book 101 has exactly one past order, and its row fields are each checked with their
        // labels.
        assertEquals(1, orders.getAdapter().getCount());
        View row = orders.getAdapter().getView(0, null, orders);
        assertEquals("英语 三年级上册 示例出版社 编", text(row, R.id.tvBookname));
        assertEquals("付款时间：2024-09-01", text(row, R.id.tvPaydate));
        assertEquals("有效期：2025-08-31", text(row, R.id.tvValiddate));
        assertEquals("单号：WXQ2024090100017", text(row, R.id.tvTradeno));
        assertEquals("支付方式：微信扫码", text(row, R.id.tvUsertype));
    }

    @Test
    public void withNoOrdersTheHistoryToasts() throws Exception {
        ListView orders = openHistory(openShop(102));
        // For book 102 no adapter is set, and a toast says there are no orders.
        assertNull(orders.getAdapter());
        assertEquals("您没有任何历史订单。", ShadowToast.getTextOfLatestToast());
    }
}
