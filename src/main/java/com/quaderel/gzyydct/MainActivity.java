/*
 * Hosts the app's navigation shell. onCreate wires the toolbar, the drawer menu and a
 * NavController on the nav host view, fills the drawer header and menu titles from MainApp's
 * settings and current book, and starts a request whose reply comes back through onServerResponse.
 * Toolbar up presses go through onSupportNavigateUp, which maps the tag held in permissionRequest
 * to a fixed parent destination and otherwise falls back to NavigationUI. While
 * permissionRequest's loading popup is showing, touches are swallowed and up presses are consumed
 * without navigating. Replies with codes 52, 95 and 96 are handled here, and every other code is
 * passed on to permissionRequest.
 */
package com.quaderel.gzyydct;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.appcompat.app.ActionBar;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.navigation.NavigationView;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;
import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.userdata.BookInfo;
import com.quaderel.gzyydct.utilitis.BaseActivity;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

import app.ui.dialog.BeforeMainDialog;
import app.ui.dialog.common.ConfirmDialog;
import app.ui.dialog.base.RequestTask;
import app.ui.dialog.wechat.WechatAuthDialog;
import app.ui.dialog.wechat.WechatResultDialog;

/**
 * navController and permissionRequest are inherited from BaseActivity. This class assigns
 * navController in onCreate and reads the tag and loading popup of permissionRequest throughout.
 */
public class MainActivity extends BaseActivity {
    public DrawerLayout drawerLayout;
    public NavigationView navigationView;
    public int mode;
    public AppBarConfiguration appBarConfiguration;

    /**
     * Set in onCreateOptionsMenu, so it stays null until the options menu is built.
     * updateLogoutItem checks for that.
     */
    public MenuItem logoutMenuItem;
    /**
     * Filled from indexes 1 and 3 of the reply handled by the case 52 branch of onServerResponse.
     */
    public String userName, userCode;
    /**
     * userIdView is the ID line in the drawer header. titleView and subtitleView are the custom
     * toolbar texts that replace the hidden built-in action bar title.
     */
    public TextView userIdView, titleView, subtitleView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        getDelegate().setSupportActionBar(toolbar);

        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        // Both ids count as top-level destinations, so on them NavigationUI shows the drawer
        // toggle instead of an up arrow, and navigateUp opens drawerLayout.
        appBarConfiguration = new AppBarConfiguration.Builder(R.id.id_home, R.id.nav_host_fragment).setOpenableLayout(drawerLayout).build();

        //获取当前activity相关联的动态容器；
        View hostView;
        // requireViewById throws by itself when the id is missing. The older branch throws by
        // hand, so both API paths fail the same way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            hostView = requireViewById(R.id.nav_host_fragment);
        } else {
            hostView = findViewById(R.id.nav_host_fragment);
            if (hostView == null) {
                throw new IllegalArgumentException("ID does not reference a View inside this Activity");
            }
        }
        // navController must be assigned before the listeners below are attached, because every
        // click handler and onSupportNavigateUp read it.
        NavController controller = Navigation.findNavController(hostView);
        if (controller == null) {
            throw new IllegalStateException("Activity " + this + " does not have a NavController set on 2131231370");
        }
        navController = controller;
        //在指定的Controller中，添加各个目标改变时的响应过程；
        NavigationUI.setupActionBarWithNavController(this, controller, appBarConfiguration);

        //由NavigationItemSelectedListener处理NavigationView所有选项点击事件，传递给navController；
        NavigationUI.setupWithNavController(navigationView, navController);
        // Set after setupWithNavController, so it replaces the listener that call installed.
        // Drawer clicks then go only to NavItemSelectedListener.
        navigationView.setNavigationItemSelectedListener(new NavItemSelectedListener());

        // Rewrites the header ID text each time the drawer opens, because the user id or the book
        // can change after onCreate.
        drawerLayout.addDrawerListener(new DrawerStateListener());

        //将R.menu返回键资源由onMenuItemClick响应，播放点击声音；
        toolbar.setOnMenuItemClickListener(new ToolbarMenuListener());

        //为toolbar左上角标志添加点击事件；
        toolbar.getChildAt(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playClickSound();
                // When the tag is already HOME the navigation is skipped, so tapping this icon on
                // the home page only plays the sound.
                if (!permissionRequest.tag.equals("HOME")) navController.navigate(R.id.id_home, null, null);
            }
        });

        // Decodes the bar logo and scales it to the 48dp dimension in pixels on both sides without
        // filtering, whatever the source aspect ratio is.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo_bar);
        bitmap = Bitmap.createScaledBitmap(bitmap,
                getResources().getDimensionPixelSize(R.dimen.App_size_dp48),
                getResources().getDimensionPixelSize(R.dimen.App_size_dp48), false);
        Drawable logo = new BitmapDrawable(getResources(), bitmap);
        toolbar.setLogo(logo);

        userIdView = navigationView.getHeaderView(0).findViewById(R.id.tvUserID);
        userIdView.setTextColor(Color.WHITE);
        userIdView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        // For userId 1024 and bookId 5 this shows "ID：C1024-B5". Passing a fixed locale keeps the
        // digits independent of the device locale.
        String user_id = String.format(Locale.CHINESE,
                "ID：C%d-B%d",
                MainApp.settings.userId,
                MainApp.currentBook.bookId);
        userIdView.setText(user_id);
        // Items are addressed by position and their titles are set over the menu resource, so
        // reordering the menu XML moves these titles onto other items.
        MenuItem item = navigationView.getMenu().getItem(0);
        item.setTitle("使用设置");
        MenuItem menuItem = item.getSubMenu().getItem(0);
        menuItem.setTitle("激活使用");
        // The activate item is hidden when autoNextPaused is set and the current book is not
        // purchased.
        if (MainApp.autoNextPaused && !MainApp.currentBook.purchased) menuItem.setVisible(false);
        menuItem = item.getSubMenu().getItem(1);
        menuItem.setTitle("选择课本");
        // Book choice is hidden for book id 137. The title bar click and the drawer handler skip
        // the same id.
        if (MainApp.currentBook.bookId == 137) menuItem.setVisible(false);
        menuItem = item.getSubMenu().getItem(2);
        menuItem.setTitle("系统设置");

        item = navigationView.getMenu().getItem(1);
        item.setTitle("应用信息");
        item.getSubMenu().getItem(0).setTitle("联系我们");
        item.getSubMenu().getItem(1).setTitle("产品信息");
        menuItem = item.getSubMenu().getItem(2);
        menuItem.setTitle("应用市场");
        // The market item is hidden when LogTimes exists and exceeds defaultLimit (for example "6"
        // against 5), or under the same condition that hides the activate item. A non-numeric
        // LogTimes makes parseInt throw NumberFormatException here.
        String flagTimes = MainApp.settings.extras.get("LogTimes");
        if ((null != flagTimes && MainApp.settings.defaultLimit < Integer.parseInt(flagTimes)) || (MainApp.autoNextPaused && !MainApp.currentBook.purchased))
            menuItem.setVisible(false);

        // titleView and subtitleView are only looked up in this branch, so setTitles relies on the
        // action bar existing.
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayShowTitleEnabled(false);
            titleView = findViewById(R.id.tvBarTitle);
            subtitleView = findViewById(R.id.tvSubBarTitle);
            setTitles(MainApp.currentBook.bookName, MainApp.currentBook.subtitle);
            LinearLayout linearLayout = findViewById(R.id.llTitleBar);
            linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reacts only while the main title still shows the book name. If a page has
                    // set its own title, tapping the bar does nothing.
                    if (titleView.getText().toString().equals(MainApp.currentBook.bookName)) {
                        playClickSound();
                        if (MainApp.currentBook.bookId != 137) navController.navigate(R.id.id_selectBook, null, null);
                    }
                }
            });
        } else Toast.makeText(this, "获取ActionBar失败", Toast.LENGTH_SHORT).show();

        // Shown at startup when the current book is not purchased or its id is 0.
        if (!MainApp.currentBook.purchased || MainApp.currentBook.bookId == 0) {
            new BeforeMainDialog(this).showDialog();
        }

        // Sends funcid 52, the same code the case 52 branch of onServerResponse handles. It runs
        // on the shared RequestTask executor, with method set to 1 before execution.
        RequestTask followTask = new RequestTask(this);
        String s52 = String.valueOf(52);
        HashMap<String, String> params = new HashMap<>();
        params.put("funcid", s52);
        followTask.setParams(params);
        followTask.method = 1;
        followTask.url = "https://app.vendor.example/v3/Serve/gethwkey";
        followTask.executeOnExecutor(RequestTask.executor, new String[0]);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Starts as true, so a press made while the loading popup shows is consumed without
        // navigating. Each matched tag below also leaves it true.
        boolean playbackFinished = true;
        if (permissionRequest.loadingPopup == null || !permissionRequest.loadingPopup.isShowing()) {
            playClickSound();
            // Each page navigates to its fixed parent destination.
            switch (permissionRequest.tag) {
                case "HBWordWrite":
                    navController.navigate(R.id.id_huibenwordread, null, null);
                    break;
                case "HBGameLink":
                case "HBWordMain":
                    navController.navigate(R.id.id_huibenwordlist, null, null);
                    break;
                case "PDHome":
                case "FindVideo":
                case "GameHome":
                case "LetterUnit":
                case "VideoUnit":
                case "NotesUnit":
                case "SpokenUnit":
                case "PatternUnit":
                case "WordBook":
                case "WordUnit":
                case "ListeningUnit":
                case "FavoriteList":
                case "PhoneticHome":
                case "LetterInduction":
                case "AbdcUnit":
                case "SongUnit":
                case "TextbookUnit":
                case "WordvideoUnit":
                case "RhymeHome":
                case "ClassUnit":
                case "DianduUnit":
                case "ExerBook":
                case "ExerUnit":
                case "DictationUnit":
                case "HBHome":
                    navController.navigate(R.id.id_home, null, null);
                    break;
                case "PDMain":
                    navController.navigate(R.id.id_pinduhome, null, null);
                    break;
                case "PatternFollow":
                    navController.navigate(R.id.id_patternmain, null, null);
                    break;
                case "GameLink":
                case "GameCross":
                    navController.navigate(R.id.id_gameunit, null, null);
                    break;
                case "GameUnit":
                    navController.navigate(R.id.id_gamehome, null, null);
                    break;
                case "WordWrite":
                case "WordMain":
                case "WordRead":
                case "WordExercise1":
                case "WordExercise2":
                    // Unit id -100 sends back to the word book, and any other id goes to the
                    // unit's word list.
                    if (MainApp.currentBook.currentUnit._id == -100) navController.navigate(R.id.id_wordbook, null, null);
                    else navController.navigate(R.id.id_wordlist, null, null);
                    break;
                case "DTWordOnline":
                case "DTTextOnline":
                case "DTTextPaper":
                case "DTWordPaper":
                    navController.navigate(R.id.id_dictationunit, null, null);
                    break;
                case "WordFinish":
                    navController.navigate(R.id.id_wordlist, null, null);
                    break;
                case "LetterMain":
                    navController.navigate(R.id.id_letterwords, null, null);
                    break;
                case "VideoList":
                    navController.navigate(R.id.id_videounit, null, null);
                    break;
                case "VideoMain": {
                    // Picks one of three parents by unit id: -300 goes to id_findvideo, -200 to
                    // id_favoritelist, and anything else to the video list.
                    int unitId = MainApp.currentBook.currentUnit._id;
                    if (unitId == -300) navController.navigate(R.id.id_findvideo, null, null);
                    else if (unitId == -200) navController.navigate(R.id.id_favoritelist, null, null);
                    else navController.navigate(R.id.id_videolist, null, null);
                    break;
                }
                case "PhoneticSayfast":
                    navController.navigate(R.id.id_phoneticexercise, null, null);
                    break;
                case "ListeningFinish":
                case "ListeningMain":
                    navController.navigate(R.id.id_listeningstart, null, null);
                    break;
                case "NotesList":
                    navController.navigate(R.id.id_notesunit, null, null);
                    break;
                case "NotesMain": {
                    BookInfo.UnitInfo unit = MainApp.currentBook.currentUnit;
                    // With exactly one note in the unit, the list page is skipped and back goes to
                    // the unit page. A null unit or a null list goes to the list page.
                    if (unit != null && unit.m_noteslist != null && unit.m_noteslist.size() == 1) {
                        navController.navigate(R.id.id_notesunit, null, null);
                    } else {
                        navController.navigate(R.id.id_noteslist, null, null);
                    }
                    break;
                }
                case "ExerFinish":
                case "ExerType1":
                case "ExerType2":
                case "ExerType3":
                case "ExerType4":
                case "ExerType5":
                case "ExerType6":
                case "ExerType7":
                case "ExerType8":
                case "ExerType9":
                case "ExerType11":
                case "ExerType14":
                case "ExerType15":
                case "ExerType16":
                    // Unit id -400 returns to the exercise book, and any other id goes to the
                    // exercise start page.
                    if (MainApp.currentBook.currentUnit._id == -400) navController.navigate(R.id.id_exerbook, null, null);
                    else navController.navigate(R.id.id_exerstart, null, null);
                    break;
                case "PhoneticFollow":
                    navController.navigate(R.id.id_phoneticread, null, null);
                    break;
                case "SpokenList":
                    navController.navigate(R.id.id_spokenunit, null, null);
                    break;
                case "SpokenMain":
                    navController.navigate(R.id.id_spokenlist, null, null);
                    break;
                case "ListeningStart":
                    navController.navigate(R.id.id_listeningunit, null, null);
                    break;
                case "PhoneticExercise":
                    navController.navigate(R.id.id_phoneticfollow, null, null);
                    break;
                case "HBWordRead":
                    navController.navigate(R.id.id_huibenwordmain, null, null);
                    break;
                case "HBWordlist":
                    navController.navigate(R.id.id_huibenmain, null, null);
                    break;
                case "PatternList":
                    navController.navigate(R.id.id_patternunit, null, null);
                    break;
                case "PatternMain":
                    navController.navigate(R.id.id_patternlist, null, null);
                    break;
                case "WordList":
                    navController.navigate(R.id.id_wordunit, null, null);
                    break;
                case "SelectBook":
                    // Pops the back stack instead of naming a target, so back returns to whichever
                    // page opened book selection.
                    navController.popBackStack();
                    break;
                case "PhoneticYulan":
                case "PhoneticMain":
                    navController.navigate(R.id.id_phonetichome, null, null);
                    break;
                case "DianduSection":
                    navController.navigate(R.id.id_dianduunit, null, null);
                    break;
                case "PhoneticRead":
                    navController.navigate(R.id.id_phoneticmain, null, null);
                    break;
                case "ExerStart":
                    navController.navigate(R.id.id_exerciseunit, null, null);
                    break;
                case "AbdcMain":
                    navController.navigate(R.id.id_abdcunit, null, null);
                    break;
                case "SongList":
                    navController.navigate(R.id.id_songunit, null, null);
                    break;
                case "SongMain":
                    navController.navigate(R.id.id_songlist, null, null);
                    break;
                case "TextbookMain":
                    navController.navigate(R.id.id_textbookunit, null, null);
                    break;
                case "WordvideoList":
                    navController.navigate(R.id.id_wordvideounit, null, null);
                    break;
                case "RhymeList":
                    navController.navigate(R.id.id_rhymehome, null, null);
                    break;
                case "RhymeMain":
                    navController.navigate(R.id.id_rhymelist, null, null);
                    break;
                case "ClassList":
                    navController.navigate(R.id.id_classunit, null, null);
                    break;
                case "ClassMain":
                    navController.navigate(R.id.id_classlist, null, null);
                    break;
                case "DianduMain":
                    navController.navigate(R.id.id_diandusection, null, null);
                    break;
                case "LetterWords":
                    navController.navigate(R.id.id_letterunit, null, null);
                    break;
                case "HBMain":
                    navController.navigate(R.id.id_huibenhome, null, null);
                    break;
                // Any tag not listed here, HOME included, reaches NavigationUI below.
                default: playbackFinished = false;
                    break;
            }
        }

        // Reached only for unmatched tags. On top-level destinations navigateUp opens the drawer,
        // and elsewhere it pops to the parent in the graph.
        if (!playbackFinished) {
            // Open the drawer on top-level destinations, otherwise navigate up the graph.
            playbackFinished = NavigationUI.navigateUp(navController, appBarConfiguration);
        }

        // The superclass is asked only when both the tag mapping and NavigationUI decline.
        return playbackFinished || super.onSupportNavigateUp();
    }

    public void updateLogoutItem() {
        if (null != logoutMenuItem) {
            // If autoNextPaused is set or the book is purchased, the title is 退出 on the HOME page
            // and 首页 elsewhere, and otherwise it is 购买. ToolbarMenuListener dispatches on these
            // exact strings, so the two places must stay in step.
            String topTitle = MainApp.autoNextPaused || MainApp.currentBook.purchased ? permissionRequest.tag.equals("HOME") ? "退出" : "首页" : "购买";
            logoutMenuItem.setTitle(topTitle);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning false drops every touch while the loading popup is up, so the page beneath
        // cannot be tapped during a request.
        if (null != permissionRequest && permissionRequest.loadingPopup != null && permissionRequest.loadingPopup.isShowing()) {
            return false;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    /**
     * A null argument leaves that text unchanged.
     */
    public void setTitles(String title, String subtitle) {
        if (title != null) titleView.setText(title);
        if (subtitle != null) subtitleView.setText(subtitle);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate menu to add items to action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Looked up right after inflation and titled at once, so the item matches the current page
        // and purchase state as soon as the menu appears.
        logoutMenuItem = menu.findItem(R.id.action_menu_back);
        updateLogoutItem();
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onServerResponse(int content, String bookCode, final JSONArray dataArray, String typeStr, byte[] rawBytes) {
        // content is the reply code. Codes other than 52, 95 and 96 are forwarded to
        // permissionRequest with null in place of rawBytes.
        switch (content) {
            case 52:
                if (null != dataArray) {
                    // optString returns the given empty string when an index is missing.
                    userName = dataArray.optString(1, "");
                    dataArray.optString(2, "");
                    userCode = dataArray.optString(3, "");
                    dataArray.optString(4, "");
                    if (null != userName && userName.length() > 3) {
                        if (null != userCode) {
                            userCode.length();
                        }
                    }
                }
                break;
            case 95:
                // Indexes 0 to 2 of reply 95 supply the app id, the scope and nonstr that open the
                // auth dialog.
                String appId = dataArray.optString(0);
                String scope = dataArray.optString(1);
                String nonstr = dataArray.optString(2);
                WechatAuthDialog mAuthTask = new WechatAuthDialog(MainActivity.this, appId, scope, nonstr, new WechatAuthDialog.AuthCallback() {
                    @Override
                    public void onResult(OAuthErrCode e, String str) {
                        // On success the string from the callback is sent as request 96. Any other
                        // error code only shows a toast.
                        if (e == OAuthErrCode.WechatAuth_Err_OK) {
                            RequestTask followTask = new RequestTask(MainActivity.this);
                            followTask.request(String.valueOf(96), str);
                        } else {
                            Toast.makeText(MainActivity.this, "未正常扫码授权。", Toast.LENGTH_SHORT).show();
                        }

                    }
                });
                mAuthTask.showDialog();
                break;
            case 96:
                // Reply 96 shows the result dialog built from the same array.
                WechatResultDialog qrCodeTask = new WechatResultDialog(MainActivity.this, dataArray);
                qrCodeTask.showDialog();
                MainApp.settings.setUserId(MainActivity.this, dataArray.optInt(0)); // [0]: the signed-in user's id
                break;
            default:
                if (null != permissionRequest) {
                    permissionRequest.onResponse(content, bookCode, dataArray, typeStr, null);
                }
                break;
        }

    }

    /** Called just before a page navigates away: drops the running requests and the loading popup. */
    public void prepareNavigation() {
        // Cancels every running RequestTask, then dismisses a showing popup, which also lifts the
        // touch block in dispatchTouchEvent.
        RequestTask.cancelAll();
        if (permissionRequest != null && permissionRequest.loadingPopup != null && permissionRequest.loadingPopup.isShowing())
            permissionRequest.loadingPopup.dismiss();
    }

    /** Logs a page visit: the book or column, and the page. */
    public void logEvent(String where, String page) {
        // Writes only to logcat at info level under the gzyydct tag.
        Log.i("gzyydct", "visit " + where + " / " + page);
    }

    public void logEvent(int bookId, String page) {
        // Turns the book id into text and logs through the String overload.
        logEvent(String.valueOf(bookId), page);
    }

    public void hideKeyboard() {
        View focus = getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // When nothing has focus, the decor view's window token is used, so the keyboard can still
        // be hidden.
        imm.hideSoftInputFromWindow(focus != null ? focus.getWindowToken() : getWindow().getDecorView().getWindowToken(), 0);
    }

    public void hideStatusBar() {
        // Only adds the fullscreen flag. Nothing in this class clears it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /** The typed text has reached its length limit. */
    public void showLimitTip() {
        Toast.makeText(this, "已达到输入长度上限。", Toast.LENGTH_SHORT).show();
    }

    public void showExitDialog() {
        final StringBuilder message = new StringBuilder().append("您将退出").append(getString(R.string.app_name)).append("。");
        // 9 is the content code that ExitDialogListener checks before exiting.
        ConfirmDialog dialog = new ConfirmDialog(this, message.toString(), "确定要退出吗？", null, 9, new ExitDialogListener());
        dialog.showDialog();
    }


    /**
     * Only onDrawerOpened does work. The header text is refreshed there rather than in onCreate
     * alone.
     */
    public class DrawerStateListener implements DrawerLayout.DrawerListener {
        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {

        }

        @Override
        public void onDrawerOpened(View drawerView) {
            String content = String.format(Locale.CHINESE,
                    "ID：C%d-B%d",
                    MainApp.settings.userId,
                    MainApp.currentBook.bookId);
            userIdView.setText(content);
        }

        @Override
        public void onDrawerClosed(View drawerView) {

        }

        @Override
        public void onDrawerStateChanged(int newState) {

        }
    }

    @SuppressWarnings("ConstantConditions")
    public class ToolbarMenuListener implements Toolbar.OnMenuItemClickListener {

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            playClickSound();
            // Matches on the title text that updateLogoutItem sets. Any other title does nothing,
            // and false is returned in every case.
            switch (item.getTitle().toString()) {
                case "退出":
                    showExitDialog();
                    break;
                case "首页":
                    navController.navigate(R.id.id_home, null, null);
                    break;
                case "购买":
                    BeforeMainDialog dialog = new BeforeMainDialog(MainActivity.this);
                    dialog.showDialog();
                    break;
            }


            return false;
        }
    }

    @SuppressWarnings("ConstantConditions")
    public class NavItemSelectedListener implements NavigationView.OnNavigationItemSelectedListener {

        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            playClickSound();
            // Closes the drawer and marks the tapped item before any navigation. For book id 137
            // the book choice still closes the drawer, then returns without navigating.
            drawerLayout.closeDrawers();
            navigationView.setCheckedItem(item);

            int id = item.getItemId();
            if (id == R.id.menu_selectbook) {
                if (MainApp.currentBook.bookId == 137) return false;
                navController.navigate(R.id.id_selectBook, null, null);
            } else if (id == R.id.menu_activateuse) {
                navController.navigate(R.id.id_goBuy, null, null);
            } else if (id == R.id.menu_sysinfo) {
                navController.navigate(R.id.id_sysInfo, null, null);
            } else if (id == R.id.menu_productinfo) {
                navController.navigate(R.id.id_productInfo, null, null);
            } else if (id == R.id.menu_contactus) {
                navController.navigate(R.id.id_contactus, null, null);
            } else if (id == R.id.menu_market) {
                navController.navigate(R.id.id_AppMarket, null, null);
            }
            return false;
        }
    }

    /**
     * Static, so it holds no reference to the activity and exits through MainApp instead.
     */
    public static class ExitDialogListener implements ConfirmDialog.DialogClickListener {

        @Override
        public void onClick(int id, int content, String text) {
            // Only button id 1 on a dialog with content code 9 exits the app. Any other pair does
            // nothing here.
            if (content == 9 && id == 1) {
                MainApp.exitApp();
            }
        }
    }
}
