/*
 * Shows the current unit's notes as a list, and fetches them from the server the first time the
 * list is empty. When the view is created with no cached notes, it shows a centred waiting popup,
 * creates an empty list and starts a request with function id 145. onResponse fills that list from
 * the returned rows, calls showNoteList and dismisses the popup. Otherwise the cached list is
 * shown at once. Opening a note sets the unit's StudyingIndex before navigating to the note
 * screen.
 */
package com.quaderel.gzyydct.columns.notes;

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

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.userdata.BookInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

import app.common.util.ui.ScreenUtils;
import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.base.RequestTask;

public class notesList extends BaseFragment {
	/**
	 * Captured once in the constructor, so this fragment keeps the unit that was current at
	 * creation even if the current unit changes later.
	 */
	public final BookInfo.UnitInfo unitInfo;
	public ListView sectionListView;

	public notesList() {
		this.unitInfo = MainApp.currentBook.currentUnit;

	}
	@Override
	public void releaseResources() {
		super.releaseResources();
		// The popup is dismissed and cleared here so one still showing does not outlive the
		// fragment; onResponse checks for null because of this.
		if (this.loadingPopup != null) {
			this.loadingPopup.dismiss();
			this.loadingPopup = null;
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		this.activity.setTitles("学霸笔记",this.unitInfo.unitname);
		this.sectionListView=(ListView)this.rootView.findViewById(R.id.lvSectionlist);
		// Both null and empty trigger a fetch, so a fetch that returned no rows leaves an empty
		// list and the next visit fetches again.
		if (this.unitInfo.m_noteslist==null ||this.unitInfo.m_noteslist.size()<=0) {
			this.loadingPopup = new PopupWindow();
			this.loadingPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			this.loadingPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
			this.loadingPopup.setFocusable(true);
			View popupView = View.inflate(this.getContext(), R.layout.popwindow_waiting, null);
			this.loadingPopup.setContentView(popupView);
			this.loadingPopup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
			// 此处加载服务器数据
			unitInfo.m_noteslist=new ArrayList<HashMap<String,Object>>();
			RequestTask task = new RequestTask(this.activity);
			HashMap<String, String> extraParams=ScreenUtils.paramsOf("funcid",String.valueOf(145));
			ScreenUtils.putIdAndAttach(unitInfo._id, extraParams, "unitid", task, extraParams);
			task.method =1;
			task.url = "https://app.example/v3/bookdata/XBNotes";
			task.executeOnExecutor(RequestTask.executor);

		}else{
			showNoteList();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		this.tag="NotesList";
		return inflater.inflate(R.layout.fragment_videolist, container, false);
	}
	public final void showNoteList(){
        // With exactly one note the list is skipped: index 0 is selected and navigation goes
        // straight to the note screen.
        if(unitInfo.m_noteslist.size()==1){
            unitInfo.StudyingIndex=0;
            this.activity.navController.navigate(R.id.id_notesmain,null,null);
        }else {
            // Only NoteTitle is bound to a row view; NoteData stays in each map for the note
            // screen to read through StudyingIndex.
            SimpleAdapter adapter = new SimpleAdapter(this.activity, unitInfo.m_noteslist, R.layout.item_simplesection, new String[]{"NoteTitle"}, new int[]{R.id.tvSectionName});
            adapter.setViewBinder(new SectionViewBinder());
            this.sectionListView.setAdapter(adapter);
            this.sectionListView.setOnItemClickListener(new SectionItemClickListener());
        }
    }
    @Override
    public void onResponse(int funcid, String message, JSONArray obj, String authcode,byte[] origBytes) {
        // Responses with other function ids are ignored and leave the popup showing.
        if (funcid == 145) {
            // 数据返回学习笔记
            if (obj != null) {
                for (int j = 0; j < obj.length(); j++) {
                    // Each row is an inner array holding the title at index 0 and the data at
                    // index 1, with missing entries read as empty strings; for example ["Unit 1",
                    // "text"] becomes NoteTitle "Unit 1" and NoteData "text".
                    JSONArray notes = obj.optJSONArray(j);
                    HashMap<String, Object> temp=ScreenUtils.buildParams("NoteTitle", notes.optString(0, ""),"NoteData", notes.optString(1, ""));
                    this.unitInfo.m_noteslist.add(temp);
                }
                showNoteList();
            }
            // The popup is dismissed even when obj is null, in which case no list is shown.
            if(this.loadingPopup!=null) {
                this.loadingPopup.dismiss();
                this.loadingPopup = null;
            }
        }
    }

	public class SectionItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
								long id) {
			activity.prepareNavigation();
			// The row position indexes m_noteslist directly, because the adapter maps its rows one
			// to one onto that list.
			unitInfo.StudyingIndex=position;
			activity.navController.navigate(R.id.id_notesmain,null,null);

		}

	}
	public static class SectionViewBinder implements SimpleAdapter.ViewBinder {

		@Override
		public boolean setViewValue(View view, Object data,
									String textRepresentation) {
			// String values fill a TextView, and an Integer bound to a RelativeLayout hides its
			// lock icon and free label; returning false lets SimpleAdapter use its default
			// binding.
			if ( (view instanceof TextView) &&(data instanceof String)) {
				TextView TVSectionName = (TextView) view;
				TVSectionName.setText((String) data);
				return true;
			} else if ( (view instanceof RelativeLayout) &&(data instanceof Integer)) {
				RelativeLayout rlSection = (RelativeLayout) view;
				ImageView ivLock=(ImageView)rlSection.findViewById(R.id.ivLock);
				TextView tvFree=(TextView)rlSection.findViewById(R.id.tvFree);
				ivLock.setVisibility(View.GONE);
				tvFree.setVisibility(View.GONE);
				return true;
			}
			return false;
		}
	}
}
