/*
 * Shows a contact screen with three sections that open and close on click, and each toggle
 * switches its arrow icon between down and up. When the view is created it sends a request with
 * funcid 98. The reply fills in the WeChat account, the email and a QR code image, then opens that
 * section. The service section fetches a six-digit code with funcid 68, and the report section
 * fetches HTML text with funcid 109; each opens only when its reply arrives. The QR image is
 * cached as a JPEG under MainApp.filesDir and reused on later visits.
 */
package com.quaderel.gzyydct.login;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;

import app.common.util.ui.ScreenUtils;
import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.base.RequestTask;

/**
 * Contact page with three collapsible sections: WeChat QR code, service code and report text.
 * Results arrive through onResponse keyed by funcid.
 */
public class ContactUs extends BaseFragment
{
	
	/**
	 * These views are looked up in onViewCreated and then read by the click listeners and by
	 * onResponse, so a reply must not be handled before onViewCreated has run.
	 */
	public ImageView wxCodeImage;
	public TextView wxCodeText;
	public LinearLayout wxLayout;
	public ImageView contactArrow;
	public ImageView serviceArrow;
	public TextView serviceText;
	public ImageView reportArrow;
	public TextView reportText;
	public TextView emailText;

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState)
	{
		tag = "ContactUs";
		return inflater.inflate(R.layout.fragment_contactus, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		
		super.onViewCreated(view, savedInstanceState);
		activity.logEvent(MainApp.currentBook.bookId, "联系我们");
		
		LinearLayout llContactUs = (LinearLayout) rootView.findViewById(R.id.llContactus);
		contactArrow = (ImageView) rootView.findViewById(R.id.ivContactArrow);
		wxLayout = (LinearLayout) rootView.findViewById(R.id.llWX);
		wxCodeImage = (ImageView) rootView.findViewById(R.id.ivWXCode);
		wxCodeText = (TextView) rootView.findViewById(R.id.tvWXCode);
		LinearLayout llService = (LinearLayout) rootView.findViewById(R.id.llService);
		serviceArrow = (ImageView) rootView.findViewById(R.id.ivServiceArrow);
		serviceText = (TextView) rootView.findViewById(R.id.tvService);
		LinearLayout llReport = (LinearLayout) rootView.findViewById(R.id.llReport);
		reportArrow = (ImageView) rootView.findViewById(R.id.ivReportArrow);
		reportText = (TextView) rootView.findViewById(R.id.tvReport);
		emailText = (TextView) rootView.findViewById(R.id.tvEmail);
		LinearLayout llWXService = (LinearLayout) rootView.findViewById(R.id.llWXService);
		// The whole WeChat service row is hidden while MainApp.autoNextPaused is set.
		if (MainApp.autoNextPaused) llWXService.setVisibility(View.GONE);
		
		reportText.setMovementMethod(ScrollingMovementMethod.getInstance());
		reportText.setVisibility(View.GONE);
		
		wxLayout.setVisibility(View.GONE);
		// The tag records whether the service code is shown (1) or masked (0); it must be set here
		// because the click listener casts getTag() to Integer.
		serviceText.setTag(0);
		
		RequestTask task = new RequestTask(activity);
		// This runs on every view creation, and the reply reaches onResponse as funcid 98, which
		// fills and expands the WeChat section.
		ScreenUtils.addParams("funcid", String.valueOf(98), "servtype", "1", task);
		task.method = 1;
		task.url = "https://api.example/v3/Ufiles/getqcode";
		task.executeOnExecutor(RequestTask.executor);
		
		llContactUs.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// This is a plain toggle; the section's contents come from the funcid 98 request,
				// not from this click.
				if (wxLayout.getVisibility() == View.VISIBLE) {
					wxLayout.setVisibility(View.GONE);
					contactArrow.setImageResource(R.drawable.ic_arrow_down);
				} else {
					wxLayout.setVisibility(View.VISIBLE);
					contactArrow.setImageResource(R.drawable.ic_arrow_up);
				}
			}
		});
		
		llService.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				//验证码
				if ((Integer) serviceText.getTag() == 0) {
					// Each reveal asks the server for a fresh code, and the section opens only
					// when onResponse gets funcid 68 with a positive value.
					RequestTask task = new RequestTask(activity);
					HashMap<String, String> params = ScreenUtils.buildParams("funcid", String.valueOf(68), "marketid", "C");
					params.put("bookid", String.valueOf(MainApp.currentBook.bookId));
					params.put("versdk", String.valueOf(Build.VERSION.SDK_INT));
					params.put("mobileinfo", ScreenUtils.getDeviceInfo());
					params.put("deviceid", MainApp.pendingText);
					// nextInt(899999) yields 0 to 899998, so the servcode sent always has six
					// digits, from 100000 to 999998.
					params.put("servcode", String.valueOf(new Random().nextInt(899999) + 100000));
					params.put("innerversion", String.valueOf(10000000));
					task.setParams(params);
					
					task.method = 1;
					task.url = "https://api.example/v3/Serve/servicecode";
					task.executeOnExecutor(RequestTask.executor);
				} else {
					// Hiding masks the code and resets the tag, so the next click requests a new
					// code.
					serviceText.setText("******");
					serviceText.setTag(0);
					serviceArrow.setImageResource(R.drawable.ic_arrow_down);
				}
			}
		});
		llReport.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				if (reportText.getVisibility() == View.VISIBLE) {
					reportText.setVisibility(View.GONE);
					reportArrow.setImageResource(R.drawable.ic_arrow_down);
				} else {
					// Opening needs a server round trip with funcid 109 and the report_file
					// string, and the text appears when the reply arrives; hiding needs none.
					RequestTask task = new RequestTask(activity);
					task.request(String.valueOf(109), getString(R.string.report_file));
				}
			}
		});
		
	}
	
	/**
	 * Replies are handled by funcid 68, 98 or 109; any other funcid is ignored.
	 */
	@Override
	public void onResponse(int funcid, String status, JSONArray jsonArr,
			String message, byte[] stream) {
		
		if (funcid == 68) {
			// A missing, non-numeric or non-positive first entry leaves the section closed and the
			// tag at 0.
			int code = jsonArr.optInt(0, -1);
			if (code <= 0) return;
			serviceText.setText(String.valueOf(code));
			serviceText.setTag(1);
			serviceArrow.setImageResource(R.drawable.ic_arrow_up);
		} else if (funcid == 98) {
			// The reply is read by index: 0 is the account, 1 the cache file name, 2 the URL drawn
			// into the QR code and 5 the email; missing entries default to empty strings.
			String account = jsonArr.optString(0, "");
			String fileName = jsonArr.optString(1, "");
			String wxUrl = jsonArr.optString(2, "");
			
			String wxCode = jsonArr.optString(3, "");
			String wxToken = jsonArr.optString(4, "");
			
			String emailStr = jsonArr.optString(5, "");
			wxCodeText.setText(account);
			emailText.setText(emailStr);
			
			String filePath = MainApp.filesDir + "/" + fileName;
			Bitmap bitmap = null;
			File fileCache = new File(filePath);
			// The server-given name is checked by canonical path, so a name that resolves outside
			// filesDir, for example through "..", gets a freshly drawn QR code that is never
			// written to disk.
			if (!isInsideFilesDir(fileCache)) {
				bitmap = ScreenUtils.createQrCode(wxUrl, 240, 240, "UTF-8", "H", "1", Color.BLACK, Color.WHITE, BitmapFactory.decodeResource(this.getResources(), R.drawable.logo_bar), 0.2F);
			} else if (!fileCache.exists()) {
				try {
					// If createNewFile returns false, the bitmap stays null and the image view
					// receives a drawable without a bitmap.
					if (fileCache.createNewFile()) {
						bitmap = ScreenUtils.createQrCode(wxUrl, 240, 240, "UTF-8", "H", "1", Color.BLACK, Color.WHITE, BitmapFactory.decodeResource(this.getResources(), R.drawable.logo_bar), 0.2F);

						if (bitmap != null) {
							FileOutputStream fos = new FileOutputStream(fileCache);
							try {
								// On a write failure the stream is closed and the partly written
								// file is deleted, so a later visit does not decode a broken
								// cache; the rethrown exception is only printed by the outer
								// catch.
								bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
								fos.flush();
								fos.close();
							} catch (IOException e) {
								try {
									fos.close();
								} catch (IOException ignored) {
								}
								fileCache.delete();
								throw e;
							}
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				// On a cache hit the file written on an earlier visit is decoded instead of
				// drawing the QR code again.
				bitmap = BitmapFactory.decodeFile(filePath);
			}
			
			BitmapDrawable bmpDrawable = new BitmapDrawable(this.getResources(), bitmap);
			wxCodeImage.setImageDrawable(bmpDrawable);
			
			// Tapping the QR image shares unless autoNextPaused is set and the current book is not
			// purchased.
			if (!(MainApp.autoNextPaused && !MainApp.currentBook.purchased))
		        wxCodeImage.setOnClickListener(new ShareClickListener());
			
			contactArrow.setImageResource(R.drawable.ic_arrow_up);
			wxLayout.setVisibility(View.VISIBLE);
		} else if (funcid == 109) {
			// Unlike the funcid 68 and 98 branches, this one checks for a null array and leaves
			// the report closed in that case.
			if (jsonArr != null) {
				String strReport = jsonArr.optString(0, "");
				reportText.setText(Html.fromHtml(strReport));
				reportText.setVisibility(View.VISIBLE);
				reportArrow.setImageResource(R.drawable.ic_arrow_up);
			}
		}
	}
	
	/**
	 * Adding the separator stops a sibling folder from matching: with base /data/app/files the
	 * prefix is /data/app/files/, so /data/app/files2/q.jpg fails and /data/app/files/q.jpg
	 * passes. An IOException while resolving counts as outside.
	 */
	private static boolean isInsideFilesDir(File file) {
		try {
			String base = new File(MainApp.filesDir + "/").getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return file.getCanonicalPath().startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Builds a webpage share message with a title, a description ending in the app name and a
	 * 96x96 launcher thumbnail, then sends it through the WeChat SDK to a chat session.
	 */
	public class ShareClickListener implements View.OnClickListener {
	
        @Override
        public void onClick(View v) {
        	IWXAPI api = WXAPIFactory.createWXAPI(activity, MainApp.wxAppId, true);
        	api.registerApp(MainApp.wxAppId);
	    	WXWebpageObject webpage = new WXWebpageObject();
	    	webpage.webpageUrl = "https://mp.weixin.qq.com/s/vCb7MP01nVHcJnY44xfkYA";
	
	    	WXMediaMessage msg = new WXMediaMessage(webpage);
	    	msg.title = "App推荐";
	    	msg.description = ScreenUtils.builderOf("推荐使用").append(getString(R.string.app_name)).toString();
	    	Bitmap thumb = BitmapFactory.decodeResource(getResources(),
	    		R.drawable.ic_launcher_playstore);
	    	Bitmap thumbBmp = Bitmap.createScaledBitmap(thumb, 96, 96, true);
	    	msg.thumbData = ScreenUtils.bitmapToBytes(thumbBmp, true);
	    	// Each tap writes "Share" plus eight random characters into settings.proxyServer
	    	// before the request is sent.
	    	MainApp.settings.proxyServer = ScreenUtils.builderOf("Share").append(ScreenUtils.randomString(8)).toString();
	    	SendMessageToWX.Req req = new SendMessageToWX.Req();
	    	req.transaction = ScreenUtils.buildTransaction("webpage");
	    	req.message = msg;
	    	req.scene = SendMessageToWX.Req.WXSceneSession;
	    	api.sendReq(req);
        }
    }
}
