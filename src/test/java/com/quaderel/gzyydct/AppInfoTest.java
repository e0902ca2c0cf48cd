/*
 * Checks the start-up advert, the contact page, the app market, the system-settings page with
 * update, sound settings and QR sign-in, and product information, all through real activities
 * under Robolectric. startWithAdvert sets the advert system property and the saved book, runs
 * SplashActivity and builds Advert from the intent it starts. openFromDrawer fires a drawer menu
 * item and waits for the page's tag. The advert property is process-wide, so it is cleared after
 * each test. Most checks poll for text, visibility, saved files, toasts, dialogs or the requests
 * the server received.
 */
package com.quaderel.gzyydct;

import static com.quaderel.gzyydct.ListeningTest.lastReceived;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.viewpager.widget.ViewPager;

import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.columns.settings.sysInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/** The start-up advert and the drawer's 联系我们, 应用市场, 系统设置 (with 使用设置 and WeChat sign-in), 产品信息. */
@RunWith(RobolectricTestRunner.class)
public class AppInfoTest {

    @After
    public void noAdvert() {
        // Left set, the property would make later tests start with an advert.
        System.clearProperty("gzyydct.advert");
    }

    /** Starts with the advert stand-in giving its slot, up to the Advert screen. */
    private static ActivityController<Advert> startWithAdvert() throws Exception {
        // The property supplies the advert slot; its address is the page a tap later opens.
        System.setProperty("gzyydct.advert", "https://ads.example/spring");
        AppRun.host();
        Context app = RuntimeEnvironment.getApplication();
        // The saved current book is 101, the id later checks see, e.g. B101 in the user id.
        app.getSharedPreferences("YSGZYYDCTFiles", 0).edit().putInt("CurBook", 101).commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        // hasadv 1 in the splash's next intent shows an advert slot was found.
        assertEquals(1, next.getIntExtra("hasadv", 0));
        // Advert is built from that very intent and taken through its start-up.
        return Robolectric.buildActivity(Advert.class, next).setup();
    }

    private static MainActivity openFromDrawer(int item, String page) throws Exception {
        MainActivity main = AppRun.start(101);
        main.navigationView.getMenu().performIdentifierAction(item, 0);
        // Each page sets its tag, which tells which page permissionRequest now holds.
        AppRun.waitFor(() -> page.equals(main.permissionRequest.tag));
        return main;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void theAdvertCountsDownAndSkippingItEntersTheBook() throws Exception {
        Advert advert = startWithAdvert().get();
        assertEquals(View.VISIBLE, advert.imageView.getVisibility());
        assertNotNull(advert.imageView.getDrawable());
        // The countdown starts at 5.
        assertEquals("5  跳过广告", advert.skipButton.getText().toString());
        // Waiting for 3 lets two ticks pass before skipping.
        AppRun.waitFor(() -> advert.skipButton.getText().toString().startsWith("3"));
        advert.skipButton.performClick();
        MainActivity main = AppRun.follow(advert, MainActivity.class);
        assertEquals("3  跳过广告", advert.skipButton.getText().toString()); // left before the countdown's end
        // The bar title shows the saved book once MainActivity is up.
        assertEquals("英语 三年级上册", text(main.getWindow().getDecorView(), R.id.tvBarTitle));

        System.clearProperty("gzyydct.advert"); // the next start has none
        Intent next = shadowOf(Robolectric.buildActivity(SplashActivity.class).setup().get()).getNextStartedActivity();
        // With no slot the advert picture is hidden.
        assertEquals(View.GONE, Robolectric.buildActivity(Advert.class, next).setup().get().imageView.getVisibility());
    }

    @Test
    public void tappingTheAdvertOpensItsPageAndComingBackEntersTheBook() throws Exception {
        ActivityController<Advert> controller = startWithAdvert();
        Advert advert = controller.get();
        // Tapping the advert opens its page as an ACTION_VIEW intent.
        advert.findViewById(R.id.btGoAdv).performClick();
        Intent page = shadowOf(advert).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://ads.example/spring", page.getDataString());
        // Pausing then resuming plays the return from that page, after which the advert goes on
        // into the book.
        controller.pause().resume();
        AppRun.follow(advert, MainActivity.class);
    }

    @Test
    public void contactShowsTheSupportQrAndEmailAServiceCodeTheReportAndSharingFails() throws Exception {
        MainActivity main = openFromDrawer(R.id.menu_contactus, "ContactUs");
        View root = main.getWindow().getDecorView();
        // The contact details load in the background; the WX block turns visible once they arrive.
        AppRun.waitFor(() -> root.findViewById(R.id.llWX).getVisibility() == View.VISIBLE);
        assertEquals("示例英语客服", text(root, R.id.tvWXCode));
        assertEquals("support@example.com", text(root, R.id.tvEmail));
        assertNotNull(((ImageView) root.findViewById(R.id.ivWXCode)).getDrawable());
        // The QR picture is also written to the files folder.
        assertTrue(new File(MainApp.filesDir, "appinfo_wxqr.jpg").length() > 0);

        root.findViewById(R.id.llService).performClick();
        // The first tap asks for a service code with request 68 and must show exactly the servcode
        // the server got.
        AppRun.waitFor(() -> lastReceived("68") != null && text(root, R.id.tvService).equals(lastReceived("68").get("servcode")));
        root.findViewById(R.id.llService).performClick();
        // A second tap masks it again with six asterisks.
        assertEquals("******", text(root, R.id.tvService));

        root.findViewById(R.id.llReport).performClick();
        // The report shows only after it has loaded.
        AppRun.waitFor(() -> root.findViewById(R.id.tvReport).getVisibility() == View.VISIBLE);
        assertTrue(text(root, R.id.tvReport).startsWith("服务报告"));

        root.findViewById(R.id.ivWXCode).performClick(); // share: WeChat is not installed here
        // The failed share leaves text starting with Share in settings.proxyServer and starts no
        // activity.
        assertTrue(MainApp.settings.proxyServer.startsWith("Share"));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void theMarketListsTheAppsWithScreenshotsOpensAPageAndEnlargesTheQr() throws Exception {
        MainActivity main = openFromDrawer(R.id.menu_market, "AppMarket");
        ListView apps = main.findViewById(R.id.lvApps);
        // Ready when both apps are listed and the loading popup is gone.
        AppRun.waitFor(() -> apps.getAdapter().getCount() == 2 && main.permissionRequest.loadingPopup == null);
        // Screenshots are saved under app/ in the files folder.
        assertTrue(new File(MainApp.filesDir, "app/appinfo_shot2.png").length() > 0);
        View row = apps.getAdapter().getView(0, null, apps);
        assertEquals("同步英语学习", text(row, R.id.tvAppTitle));
        // Each row pages through its screenshots; the first app has two.
        assertEquals(2, ((ViewPager) row.findViewById(R.id.vpAppImg)).getAdapter().getCount());

        row.findViewById(R.id.btLocal).performClick();
        // The install button opens the apk's address on the server the test runs.
        assertEquals(AppRun.server.baseUrl() + "/files/appinfo_gzyydct.apk", shadowOf(main).getNextStartedActivity().getDataString());
        row.findViewById(R.id.tvQcode).performClick();
        // Tapping the QR text opens a popup holding a large copy of the code.
        PopupWindow big = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(big.isShowing());
        assertNotNull(((ImageView) big.getContentView().findViewById(R.id.ivBigimg)).getDrawable());
    }

    @Test
    public void theUpdateCheckAsksForTheInstallRightThenDownloadsAndInstalls() throws Exception {
        MainActivity main = openFromDrawer(R.id.menu_sysinfo, "SysInfo");
        View root = main.getWindow().getDecorView();
        assertEquals("当前版本：1.0", text(root, R.id.tvSysVersion));
        // With install rights denied, the update has to ask for them first.
        shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(false);

        sysInfo page = (sysInfo) main.permissionRequest;
        root.findViewById(R.id.btSysUpdate).performClick();
        // The update dialog appears after the version check returns.
        AppRun.waitFor(() -> page.dialog != null && page.dialog.isShowing());
        ((AlertDialog) page.dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppRun.idle();
        // Refusing gives this toast and no download.
        assertEquals("您拒绝了权限申请，无法下载更新。", ShadowToast.getTextOfLatestToast());

        root.findViewById(R.id.btSysUpdate).performClick();
        AppRun.waitFor(() -> page.dialog.isShowing());
        ((AlertDialog) page.dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        // Agreeing opens the system page for installing unknown apps and awaits its result.
        Intent allow = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, allow.getAction());
        // The right is granted before the result arrives, so the app finds it when it checks
        // again.
        shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(main).receiveResult(allow, android.app.Activity.RESULT_OK, null);

        // A one-slot array lets the polling lambda keep the install intent.
        Intent[] install = new Intent[1];
        AppRun.waitFor(() -> { // the first started is the settings page
            Intent next = shadowOf(main).getNextStartedActivity();
            // Only an intent with a MIME type is the installer; others are skipped.
            if (next != null && next.getType() != null) install[0] = next;
            return install[0] != null;
        });
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The apk was downloaded into app/ in the files folder.
        assertTrue(new File(MainApp.filesDir, "app/appinfo_gzyydct.apk").length() > 0);
    }

    @Test
    public void soundSettingsAreSavedAndSilenceTheClicks() throws Exception {
        MainActivity main = openFromDrawer(R.id.menu_sysinfo, "SysInfo");
        main.findViewById(R.id.btSysSound).performClick();
        AppRun.waitFor(() -> "SoundSetting".equals(main.permissionRequest.tag));
        ((Switch) main.findViewById(R.id.swSound)).setChecked(false);
        ((Switch) main.findViewById(R.id.swLetterSound)).setChecked(true); // its click stays silent
        assertFalse(main.clickSound.isPlaying());
        ((Switch) main.findViewById(R.id.swAutonext)).setChecked(false);
        ((SeekBar) main.findViewById(R.id.sbInterval)).setProgress(3);
        ((SeekBar) main.findViewById(R.id.sbRepeat)).setProgress(2);
        assertEquals("重复次数：3次", text(main.getWindow().getDecorView(), R.id.tvRepeat));

        android.content.SharedPreferences prefs = main.getSharedPreferences("YSGZYYDCTFiles", 0);
        // Each change is saved at once, with no confirm step.
        assertFalse(prefs.getBoolean("OpenAudio", true));
        assertTrue(prefs.getBoolean("LetterSound", false));
        assertFalse(prefs.getBoolean("AutoNext", true));
        assertEquals(3, prefs.getInt("AutoNextInterval", 0));
        assertEquals(3, prefs.getInt("AutoNextRepeat", 1));
        // The repeat count also updates the running settings' sessionCount.
        assertEquals(3, MainApp.settings.sessionCount);
    }

    @Test
    public void productInformationShowsTheAppAndTheBook() throws Exception {
        MainActivity main = openFromDrawer(R.id.menu_productinfo, "ProductInfo");
        String info = text(main.getWindow().getDecorView(), R.id.tvProductInfo);
        // The info text names the app version and the current book.
        assertTrue(info, info.contains("版本：1.0") && info.contains("课本：英语 三年级上册"));
        // It also gives the book's page count, its price and that it is not bought.
        assertTrue(info, info.contains("页数：64") && info.contains("定价：￥18.00") && info.contains("本书尚未购买"));
    }

    /** Waits for the sign-in's QR dialog to show its picture. */
    private static AlertDialog shownQr() {
        // A one-slot array lets the polling lambda hand back the dialog.
        AlertDialog[] qr = new AlertDialog[1];
        // The QR dialog counts as shown only when it is the latest dialog, is showing, has the
        // expected title and its image view holds a picture.
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && (qr[0] = (AlertDialog) ShadowDialog.getLatestDialog()).isShowing()
                && "微信扫码".equals(String.valueOf(shadowOf(qr[0]).getTitle())) && ((ImageView) shadowOf(qr[0]).getView()).getDrawable() != null);
        return qr[0];
    }

    @Test
    public void weChatSignInShowsTheQrThenTheUserWhoseIdTheDrawerShowsAndCancellingSendsNothing() throws Exception {
        MainActivity main = openFromDrawer(R.id.menu_sysinfo, "SysInfo");
        main.findViewById(R.id.btSysWxLogin).performClick();
        // Cancelling the first sign-in gives a toast that the scan was not authorised.
        shownQr().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppRun.idle();
        assertEquals("未正常扫码授权。", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // past the scan's time

        main.findViewById(R.id.btSysWxLogin).performClick();
        AlertDialog qr = shownQr();
        // The second sign-in is left to run until a new dialog replaces the QR one.
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != qr && ShadowDialog.getLatestDialog().isShowing());
        assertFalse(qr.isShowing());
        AlertDialog result = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("微信登录", shadowOf(result).getTitle().toString());
        // The message's first line is the user id and the second the user name built from it.
        String[] user = shadowOf(result).getMessage().toString().split("\n");
        assertEquals("微信用户" + user[0], user[1]);
        assertEquals(1, AppRun.server.received().stream().filter(p -> "96".equals(p.get("funcid"))).count()); // none from the cancelled one

        main.drawerLayout.openDrawer(GravityCompat.START, false);
        // The drawer's id joins C and the signed-in id with B and the book id 101.
        assertEquals("ID：C" + user[0] + "-B101", main.userIdView.getText().toString());
    }
}
