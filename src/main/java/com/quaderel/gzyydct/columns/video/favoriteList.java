/*
 * Shows the current unit's videos as a tappable list. When the view is created, a missing, empty
 * or changed cached list triggers a waiting popup, a fresh list and request 105; otherwise the
 * cached list is shown at once. onResponse turns each JSON row into a map and appends it to
 * unitInfo.m_videolist, then setupListView binds that list. SectionViewBinder draws each row from
 * its UserType, and SectionItemClickListener uses the same value to either show a dialog or open
 * the video screen. The loading popup is dismissed on response or when the view is destroyed.
 */
package com.quaderel.gzyydct.columns.video;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.userdata.BookInfo;

import app.common.util.ui.ScreenUtils;
import app.ui.dialog.BeforeMainDialog;
import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.base.RequestTask;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class favoriteList extends BaseFragment
{
	/**
	 * Read once, when the fragment is created, so it keeps pointing at the unit that was current
	 * at that moment.
	 */
	public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;

	public ListView sectionList;
	public TextView tipsView;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		tag = "FavoriteList";

		return inflater.inflate(R.layout.fragment_videolist, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// Returning here leaves sectionList and tipsView unset, so nothing is shown.
		if(unitInfo == null)
		{
			Toast.makeText(getContext(), "单元信息出错。", Toast.LENGTH_LONG).show();

			return;
		}

		activity.setTitles(null, unitInfo.unitname);

		sectionList = rootView.findViewById(R.id.lvSectionlist);

		tipsView = rootView.findViewById(R.id.tvTips);
		tipsView.setVisibility(View.GONE);

		// The videoListChanged flag forces a reload even when a cached list exists.
		if(unitInfo.m_videolist == null || unitInfo.m_videolist.size() == 0 || MainApp.currentBook.videoListChanged)
		{
			loadingPopup = new PopupWindow();

			loadingPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			loadingPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
			loadingPopup.setFocusable(true);

			View popupview = View.inflate(getContext(), R.layout.popwindow_waiting, null);
			loadingPopup.setContentView(popupview);

			View rootview = getActivity().getWindow().getDecorView();
			loadingPopup.showAtLocation(rootview, Gravity.CENTER, 0, 0);

			//	请求数据
			if(unitInfo.m_videolist != null)
			{
				unitInfo.m_videolist.clear();
				unitInfo.m_videolist.trimToSize();
				unitInfo.m_videolist = null;
			}

			// onResponse appends to this list, so it must exist before the request is sent.
			unitInfo.m_videolist = new ArrayList<>();

			MainApp.currentBook.currentUnit.StudyingPage = 1;

			RequestTask request = new RequestTask(activity);

			// The funcid value 105 is the requestId that onResponse checks for.
			HashMap<String, String> params =  ScreenUtils.paramsOf("funcid", String.valueOf(105));
			ScreenUtils.putIdAndEntry(MainApp.currentBook.bookId, params, "bookid", "pageindex", "0");
			params.put("pagesize", "0");

			request.setParams(params);
			request.method = 1;
			request.url = "https://service.example/v3/userdata/videobook";
			request.executeOnExecutor(RequestTask.executor);
		}
		else
		{
			setupListView();
		}
	}

	@Override
	public void onResponse(int requestId, String message, JSONArray data, String extra, byte[] bytes)
	{
		if(requestId == 105)
		{
			// The tip stays visible unless at least one video is loaded below.
			tipsView.setVisibility(View.VISIBLE);

			if(data != null)
			{
				data.optInt(0, 0);
				data.optInt(1, 20);
				int totalPages = data.optInt(2, 0);
				int totalItems = data.optInt(3, 0);
				JSONArray bookList = data.optJSONArray(4);

				// If either count is zero, the list stays empty and the tip stays visible.
				if(bookList != null && totalPages > 0 && totalItems > 0)
				{
					for(int i = 0; i < bookList.length(); i++)
					{
						JSONArray video = bookList.optJSONArray(i);

						int videoID = video.optInt(0, 0);
						String videoName = video.optString(1, "");
						String fileName = video.optString(2, "");
						String fileURL = video.optString(3, "");
						int mediaType = video.optInt(4, 0);
						String scriptInfo = video.optString(5, "");
						int partIndex = video.optInt(6, 0);
						String subName = video.optString(7, "");
						String addTime = video.optString(8, "");

						// For example, if not paused, not purchased and freecount is 3, rows 0 to
						// 2 get 1 and later rows get 0. Paused gives 102 for every row, and
						// purchased gives 101.
						int userType = 0;

						if(MainApp.autoNextPaused)
							userType = 102;
						else if(MainApp.currentBook.purchased)
							userType = 101;
						else
						{
							userType = i < unitInfo.freecount ? 1 : 0;
						}

						//	装载到列表中。
						HashMap<String, Object> item = new HashMap<>();
						item.put("VideoID", videoID);
						item.put("VideoName", videoName);
						item.put("SubName", subName);
						item.put("FileName", fileName);
						item.put("FileURL", fileURL);
						item.put("MediaType", mediaType);
						item.put("UserType", userType);
						item.put("Script", scriptInfo);
						item.put("Part", partIndex);
						item.put("AddTime", addTime);

						unitInfo.m_videolist.add(item);
					}

					// The flag is cleared only after a well-formed response, so a failed or empty
					// reply makes the next visit reload.
					MainApp.currentBook.videoListChanged = false;

					if(unitInfo.m_videolist.size() > 0)
					{
						tipsView.setVisibility(View.GONE);

						setupListView();
					}
				}
			}

			// The popup is dismissed whether or not data arrived.
			if(loadingPopup != null)
			{
				loadingPopup.dismiss();
				loadingPopup = null;
			}
		}
	}

	public final void setupListView()
	{
		// UserType is bound to the row's RelativeLayout and the two names to TextViews.
		// SectionViewBinder handles both cases.
		SimpleAdapter sectionAdapter = new SimpleAdapter(activity, unitInfo.m_videolist, R.layout.item_videosection, new String[]{"UserType", "VideoName", "SubName" }, new int[]{ R.id.rlSection, R.id.tvSectionName, R.id.tvSubName });
		sectionAdapter.setViewBinder(new SectionViewBinder());
		sectionList.setAdapter(sectionAdapter);
		sectionList.setOnItemClickListener(new SectionItemClickListener());
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		// This dismisses the popup if the view goes away before the response arrives.
		if(loadingPopup != null)
		{
			loadingPopup.dismiss();
			loadingPopup = null;
		}
	}

	/**
	 * Returning false leaves binding to SimpleAdapter's default.
	 */
	public static class SectionViewBinder implements SimpleAdapter.ViewBinder
	{

		@Override
		public boolean setViewValue(View view, Object dataObject, String horizontal)
		{
			if(view instanceof TextView)
			{
				if(dataObject instanceof String)
				{
					TextView sectionname = (TextView) view;
					sectionname.setText((String) dataObject);

					return true;
				}
			}

			else if(view instanceof RelativeLayout)
			{
				if(dataObject instanceof Integer)
				{
					RelativeLayout sectionname = (RelativeLayout) view;
					int state = (int) dataObject;

					ImageView lockicon = sectionname.findViewById(R.id.ivLock);
					TextView free = sectionname.findViewById(R.id.tvFree);

					// State 0 gives a dark row with the lock shown and the free label hidden.
					// States 1 to 99 give a primary-colour row with the free label shown. States
					// 100 and up, such as 101 and 102, give a primary-colour row with no lock and
					// no free label.
					if(state == 0)
					{
						sectionname.setBackgroundColor(MainApp.instance.getResources().getColor(R.color.colorPrimaryDark));
						lockicon.setVisibility(View.VISIBLE);
					}
					else
					{
						sectionname.setBackgroundColor(MainApp.instance.getResources().getColor(R.color.colorPrimary));
						lockicon.setVisibility(View.GONE);

						if(state < 100)
						{
							free.setVisibility(View.VISIBLE);

							return true;
						}
					}

					free.setVisibility(View.GONE);

					return true;
				}
			}

			return false;
		}
	}
	public class SectionItemClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// The adapter is backed by unitInfo.m_videolist, so position is also the index into
			// that list.
			HashMap<String, Object> section = (HashMap<String, Object>) parent.getItemAtPosition(position);

			if(section == null)
				return;

			// A missing or unparsable value gives 0, which counts as locked.
			int userType = ScreenUtils.parseInt(String.valueOf(section.get("UserType")), 0);

			if(userType <= 0)
			{
				BeforeMainDialog dialog = new BeforeMainDialog(activity);
				dialog.showDialog();
			}
			else
			{
				activity.prepareNavigation();

				// The video screen opened next receives the chosen row only through this index.
				unitInfo.StudyingIndex = position;

				activity.navController.navigate(R.id.id_videomain, null, null);
			}
		}
	}
}
