/*
 * Shows a list of downloadable apps from a remote service: each row has a swipeable screenshot
 * gallery, a title, buttons that open a web page, a local link or the Android market, and a QR
 * code. onViewCreated shows a waiting popup, sends a request with funcid 34 and binds an empty
 * list to the ListView. onResponse for type 34 rebuilds the shared apps list from the JSON rows
 * and starts downloads for screenshots not yet requested into appDir. It refreshes the adapter
 * once loadedCount reaches totalCount, after which getView binds each AppInfo. apps, appDir and
 * requestedIds are set in onViewCreated and must exist before onResponse runs.
 */
package com.quaderel.gzyydct.columns;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.utilitis.PagerIndicator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

import app.common.util.ui.ScreenUtils;
import app.ui.dialog.base.AudioDownloadTask;
import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.base.RequestTask;
import app.ui.dialog.exercise.MarketRefreshTask;

public class AppMarket extends BaseFragment{
    /**
     * Filter taken from the "packagename" argument: when it is null or at most three characters
     * long every row is kept, otherwise only the row whose appId equals it.
     */
    public String packageName;

    public ArrayList<AppInfo> apps;
    public LayoutInflater inflater;
    public AppListAdapter adapter;
    /**
     * totalCount counts screenshot downloads started by the latest response. loadedCount is reset
     * to zero there and compared with totalCount to decide when the list is refreshed and the
     * waiting popup dismissed.
     */
    public int totalCount, loadedCount;
    /**
     * Screenshot cache directory built from MainApp.filesDir and "/app/". Image names are appended
     * to it by plain string concatenation, both for decoding and for download targets.
     */
    public String appDir;
    /**
     * Names returned by ScreenUtils.list for appDir, plus each name whose download this fragment
     * has started; checked before every download so a name is requested at most once.
     */
    public ArrayList<String> requestedIds;

    /**
     * Holds one row's child views in the row's tag, so a recycled row skips the findViewById
     * lookups.
     */
    public static class ViewHolder{
        public TextView titleView, qrView;
        public ViewPager pager;
        public PagerIndicator indicator;
        public Button browserButton, localButton, marketButton;
    }

    /**
     * One market entry built from a JSON row. images holds screenshot file names relative to
     * appDir, and the string fields default to empty instead of null.
     */
    public static class AppInfo{
        public String appId="", title="", linkUrl="", fileName="", localUrl="";
        public String[] images;
    }

    /**
     * Row clicks have no effect; each row acts only through its buttons and its QR label.
     */
    public static class ItemClickListener implements AdapterView.OnItemClickListener{
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

        }
    }

    /**
     * Binds AppInfo entries to list rows. It holds the same list object as the fragment's apps
     * field, so edits made in onResponse show up after notifyDataSetChanged.
     */
    public class AppListAdapter extends BaseAdapter{
        public final ArrayList<AppInfo> apps;

        public AppListAdapter(ArrayList<AppInfo> apps){
            this.apps = apps;
        }
        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Pages over a fixed list of prebuilt ImageViews. Each page object is the view itself,
         * which is why isViewFromObject compares by identity.
         */
        public class ImagePagerAdapter extends PagerAdapter {
            public final List<ImageView> views;

            public ImagePagerAdapter(ArrayList<ImageView> views){
                this.views = views;
            }

            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                return arg0 == arg1;
            }

            @Override
            public int getCount() {
                return views.size();
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Removes the same view instance that instantiateItem added, so it can be added
                // again when that page returns.
                container.removeView(views.get(position));
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(views.get(position));
                return views.get(position);
            }
        }

        /**
         * Drives a row's dot indicator: during a drag it passes the page and fractional offset,
         * and on selection it snaps the offset back to 0.
         */
        public class PageChangeListener implements ViewPager.OnPageChangeListener {
            public final PagerIndicator indicator;

            public PageChangeListener(PagerIndicator indicator) {
                this.indicator=indicator;
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Example: halfway from page 1 to page 2 gives currentPage 1 and pageOffset 0.5.
                indicator.currentPage=position;
                indicator.pageOffset=positionOffset;
                indicator.invalidate();
            }

            @Override
            public void onPageSelected(int position) {
                indicator.currentPage=position;
                indicator.pageOffset=0f;
                indicator.invalidate();
            }

        }

        /**
         * Opens the URL held in the clicked view's tag with ACTION_VIEW. The local and browser
         * buttons share it, carrying localUrl and linkUrl as tags; a failure to start an activity
         * is only printed.
         */
        public class BrowserClickListener implements View.OnClickListener{

            @Override
            public void onClick(View view) {
                Uri uri = Uri.parse((String)view.getTag());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Opens the market details page for the package name in the view's tag, which is the row's
         * appId. If starting the activity throws, for example when no app handles the market URI,
         * a short toast is shown.
         */
        public class MarketClickListener implements View.OnClickListener{

            @Override
            public void onClick(View view) {
                String pkgName = (String) view.getTag();
                try {
                    Uri uri = Uri.parse("market://details?id="+pkgName);
                    Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }catch (Exception e){
                    Toast.makeText(activity, "您的手机没有安装Android应用市场",
                            Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            ViewHolder holder;
            // Views are inflated and cached only for new rows; a recycled row reuses its holder,
            // and all content below is bound again on every call.
            if(convertView == null) {
                convertView = inflater.inflate(R.layout.item_marketapp, viewGroup, false);
                holder = new ViewHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.tvAppTitle);
                holder.pager = (ViewPager) convertView.findViewById(R.id.vpAppImg);
                holder.indicator = (PagerIndicator) convertView.findViewById(R.id.piAppImg);
                holder.browserButton = (Button)convertView.findViewById(R.id.btBrowser);
                holder.localButton = (Button)convertView.findViewById(R.id.btLocal);
                holder.marketButton = (Button)convertView.findViewById(R.id.btMarket);
                holder.qrView = (TextView)convertView.findViewById(R.id.tvQcode);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            AppInfo info = apps.get(position);
            ArrayList<ImageView> views = new ArrayList<>();
            // One ImageView per screenshot name. A name whose path resolves outside appDir gets an
            // empty view, and a file not downloaded yet decodes to null, so that view is blank
            // too.
            for (String img: info.images) {
                ImageView iv = new ImageView(activity);
                iv.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                iv.setScaleType(ImageView.ScaleType.FIT_XY);
                if (isInsideAppDir(img)) {
                    iv.setImageBitmap(BitmapFactory.decodeFile(appDir+img));
                }
                views.add(iv);
            }
            // A fresh pager adapter is set on each bind. Old page listeners are cleared first so
            // they do not pile up on a recycled row.
            holder.pager.setAdapter(new ImagePagerAdapter( views));
            holder.pager.clearOnPageChangeListeners();
            holder.pager.addOnPageChangeListener(new PageChangeListener(holder.indicator));
            holder.pager.setCurrentItem(0);
            // One dot per screenshot name, so dot count and page count match.
            holder.indicator.dotCount = info.images.length;
            holder.indicator.dotSpacing=30;
            holder.indicator.invalidate();
            holder.titleView.setText(info.title);
            // One listener serves both the local and browser buttons, because it reads the URL
            // from the clicked view's tag.
            BrowserClickListener lListener = new BrowserClickListener();
            holder.localButton.setTag(info.localUrl);
            holder.localButton.setOnClickListener(lListener);
            holder.marketButton.setTag(info.appId);
            holder.marketButton.setOnClickListener(new MarketClickListener());
            holder.browserButton.setTag(info.linkUrl);
            holder.browserButton.setOnClickListener(lListener);
            holder.qrView.setText("扫码下载（点击放大）");
            // Parameters for this row's download link: a six-character nonce, user id, file name,
            // app version, time in whole seconds and funcid 97. For example, 1,700,000,000,000 ms
            // becomes 1,700,000,000. If signing throws, sign stays empty.
            String nonce = ScreenUtils.randomString(6);
            HashMap<String, String> params = ScreenUtils.paramsOf("appid", "com.quaderel.gzyydct");
            params.put("userid", String.valueOf(MainApp.settings.userId));
            params.put("filename", info.fileName);
            params.put("nonce", nonce);
            params.put("appversion", MainApp.appVersion);
            params.put("api", "3");
            params.put("time", String.valueOf((int) (System.currentTimeMillis() / 1000l)));
            params.put("funcid", String.valueOf(97));
            String sign = "";

            try {
                sign = ScreenUtils.signParams(params, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }

            Bitmap logoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_app_boy);

            // The QR bitmap is made by ScreenUtils.createQrCode from the download endpoint joined
            // with the signature by concatText, using colorPrimaryDark, transparent and the logo
            // bitmap.
            Bitmap bmp = ScreenUtils.createQrCode(ScreenUtils.concatText("https://app.provider.example/v3/Ufiles/download", sign),
                    400, 400, "UTF-8", "H", "1", getResources().getColor(R.color.colorPrimaryDark),
                    getResources().getColor(android.R.color.transparent),
                    logoBitmap, 0.2f
                    );

            // The drawable is shared by the row's QR label and the enlarged popup. The popup's
            // ImageView can change its bounds, so the dismiss listener restores the 72dp bounds
            // the label needs.
            final Drawable drawable = new BitmapDrawable(getResources(), bmp);
            drawable.setBounds(0,0,getResources().getDimensionPixelSize(R.dimen.App_size_dp72),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp72));
            holder.qrView.setCompoundDrawables(null, null, null, drawable);
            holder.qrView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.hideStatusBar();
                    PopupWindow popupWindow=new PopupWindow();
                    // Square popup side is 70% of the shorter screen edge; for a 1080 by 1920
                    // screen that is 756 pixels.
                    int dia = (int) (Math.min(MainApp.screenWidth, MainApp.screenHeight) * 0.7);
                    popupWindow.setHeight(dia);
                    popupWindow.setWidth(dia);
                    popupWindow.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorWhite)));
                    popupWindow.setFocusable(true);
                    View view2 = View.inflate(activity, R.layout.popwindow_bigimg, null);
                    ImageView iv=(ImageView) view2.findViewById(R.id.ivBigimg);
                    iv.setImageDrawable(drawable);
                    popupWindow.setContentView(view2);
                    popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER,0,0);
                    popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            drawable.setBounds(0,0,getResources().getDimensionPixelSize(R.dimen.App_size_dp72),
                                    getResources().getDimensionPixelSize(R.dimen.App_size_dp72));
                        }
                    });
                }
            });
            return convertView;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container,Bundle savedInstanceState){
        // The inflater is kept for getView, which inflates rows long after this call returns.
        this.inflater = inflater;
        tag = "AppMarket";
        return inflater.inflate(R.layout.fragment_market, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        activity.logEvent(MainApp.currentBook.bookId, "应用市场");
        Bundle arguments = getArguments();
        if(arguments != null){
            packageName = arguments.getString("packagename", "");
        }
        // The waiting popup is shown before the request and is removed by onResponse or
        // releaseResources.
        loadingPopup=new PopupWindow();
        loadingPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        loadingPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        loadingPopup.setFocusable(true);
        View view2 = View.inflate(getContext(), R.layout.popwindow_waiting, null);
        loadingPopup.setContentView(view2);
        loadingPopup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

        // Requests the app list with funcid 34; onResponse handles only type 34, matching this id.
        RequestTask requestTask=new RequestTask(activity);

        String funcid = String.valueOf(34);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("funcid", funcid);
        requestTask.setParams(params);
        requestTask.method = 1;
        requestTask.url = "https://app.provider.example/v3/Ufiles/marketapp";
        requestTask.executeOnExecutor(RequestTask.executor);

        TextView tvTitle = (TextView)view.findViewById(R.id.tvTitle);
        ListView apps = (ListView) view.findViewById(R.id.lvApps);
        tvTitle.setText("蓝鲸应用市场");
        // The cache directory and the names already in it are read here, and onResponse uses both
        // when choosing what to download.
        appDir = ScreenUtils.buildPath(new StringBuilder(), MainApp.filesDir, "/app/");
        requestedIds = ScreenUtils.list(appDir);
        this.apps = new ArrayList<>();
        // The adapter starts on an empty list; rows appear only after onResponse fills it and
        // notifies.
        this.adapter = new AppListAdapter(this.apps);
        apps.setAdapter(this.adapter);
        apps.setOnItemClickListener(new ItemClickListener());
    }

    @Override
    public void onResponse(int type, String busiKey, JSONArray array, String errMsg, byte[] buf){
        AppInfo info;
        String appId;
        if(type == 34){
            totalCount = 0;
            loadedCount = 0;
            // Clears the shared list in place, since the adapter holds the same object, so a
            // repeated response replaces the rows instead of appending.
            this.apps.clear();
            this.apps.trimToSize();
            if(array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONArray app = array.optJSONArray(i);
                    appId = app.optString(0, "");
                    // Example: packageName "abc" keeps every row, while "com.x" keeps only the row
                    // whose appId is "com.x".
                    if(packageName == null || packageName.length() <= 3 || packageName.equals(appId)) {
                        info = new AppInfo();
                        info.appId = appId;
                        info.title = app.optString(1, "");
                        info.linkUrl = "https://app.provider.example/v3/Ufiles/wxlink?appid=" + appId + "&source=com.quaderel.gzyydct";
                        // Row columns used: 0 appId, 1 title, 4 fileName, 5 localUrl, 6 screenshot
                        // names and 7 screenshot URLs. Columns 6 and 7 are "##"-separated and
                        // paired by index.
                        info.fileName = app.optString(4, "");
                        info.localUrl = app.optString(5, "");
                        info.images = app.optString(6, "").split("##");
                        String allImgs = app.optString(7, "");
                        // download screenshots that are not cached locally yet
                        if (allImgs.trim().length() > 0) {
                            // Example: column 6 "a.png##b.png" and column 7 "u1##u2" download u1
                            // to appDir plus "a.png" and u2 to appDir plus "b.png".
                            String[] allFiles = allImgs.split("##");
                            for (int j = 0; j < allFiles.length; j++) {
                                // A URL of two characters or fewer is skipped, as is a name
                                // already requested or one whose path would leave appDir.
                                if(allFiles[j].length() > 2 && !requestedIds.contains(info.images[j])
                                        && isInsideAppDir(info.images[j])) {
                                    String url = allFiles[j];
                                    String fileName = appDir + info.images[j];
                                    // Each started download is counted, and its MarketRefreshTask
                                    // is given this fragment.
                                    totalCount++;
                                    new AudioDownloadTask(new MarketRefreshTask(this))
                                            .executeOnExecutor(RequestTask.executor, url, fileName);
                                    requestedIds.add(info.images[j]);
                                }
                            }
                        }
                        this.apps.add(info);
                    }
                }
            }
            // When no download was started both counts are 0, so the popup closes and the list
            // refreshes right away; otherwise nothing is refreshed here.
            if(loadedCount >= totalCount){
                if(loadingPopup!=null){
                    loadingPopup.dismiss();
                    // Nulling the field stops releaseResources or a later response from dismissing
                    // it again.
                    loadingPopup=null;
                }
                this.adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Resolves both paths canonically so ".." or symbolic links cannot slip past a plain prefix
     * test. Example: with appDir "/f/app/", "x.png" gives "/f/app/x.png" and passes, while
     * "../x.png" gives "/f/x.png" and fails. The separator is appended so a sibling directory such
     * as "/f/app2" does not match. An IOException counts as outside.
     */
    private boolean isInsideAppDir(String name) {
        try {
            String base = new File(appDir).getCanonicalPath();
            String target = new File(appDir + name).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void releaseResources(){
        super.releaseResources();
        if(loadingPopup!=null){
            loadingPopup.dismiss();
            loadingPopup=null;
        }
    }
}
