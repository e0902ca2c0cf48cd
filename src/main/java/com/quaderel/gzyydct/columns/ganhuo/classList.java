/*
 * Shows the lesson list for the book's current unit and fetches it from the server only when the
 * unit holds no lessons yet. The constructor captures the current unit. onViewCreated either binds
 * the unit's stored list at once, or shows a centred waiting popup, gives the unit an empty list
 * and starts a request task whose reply arrives in onResponse. onResponse appends one map per JSON
 * row to that list, binds it through showLessonList and dismisses the popup. Rows are drawn by
 * SectionViewBinder, and a click either opens BeforeMainDialog or stores the clicked index on the
 * unit and navigates to the lesson screen.
 */
package com.quaderel.gzyydct.columns.ganhuo;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import app.ui.dialog.BeforeMainDialog;
import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.base.RequestTask;

public class classList extends BaseFragment
{
    // 单元的视频列表信息
    public final BookInfo.UnitInfo unitInfo;
    public ListView sectionList;   // 视频文件列表

    /**
     * Returning false for any other view/data pair leaves the binding to SimpleAdapter's default
     * handling.
     */
    public static class SectionViewBinder implements SimpleAdapter.ViewBinder
    {
        @Override
        public boolean setViewValue(View viewT, Object dataT, String textRepresentation)
        {
            if ((viewT instanceof TextView) && (dataT instanceof String)) {
                ((TextView)viewT).setText((String)dataT);
                return true;
            }
            // The Integer is the row's UserType. For 0 the row gets the dark background and the
            // lock icon, and it falls through to hide tvFree. Any other value below 100 shows
            // tvFree, for example 5 or -1, while 100 or more hides it.
            if ((viewT instanceof RelativeLayout) && (dataT instanceof Integer)) {
                RelativeLayout rlS = (RelativeLayout) viewT;
                int userType = (int) dataT;
                ImageView ivLock = (ImageView) rlS.findViewById(R.id.ivLock);
                TextView tvFree = (TextView) rlS.findViewById(R.id.tvFree);
                if (userType == 0) {
                    rlS.setBackgroundColor(MainApp.instance.getResources().getColor(R.color.colorPrimaryDark));
                    ivLock.setVisibility(View.VISIBLE);
                } else {
                    rlS.setBackgroundColor(MainApp.instance.getResources().getColor(R.color.colorPrimary));
                    ivLock.setVisibility(View.GONE);
                    if (userType < 100) {
                        tvFree.setVisibility(View.VISIBLE);
                        return true;
                    }
                }
                tvFree.setVisibility(View.GONE);
                return true;
            }
            return false;
        }
    }

    public classList()
    {
        // MainApp.currentBook and its currentUnit must already be set before this fragment is
        // constructed.
        unitInfo = MainApp.currentBook.currentUnit;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Dismissing here keeps the popup from outliving the fragment if the request is still
        // pending, and the null check in onResponse then skips a second dismiss.
        if (loadingPopup != null) {
            loadingPopup.dismiss();
            loadingPopup = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        activity.setTitles("干货课堂", unitInfo.unitname);

        sectionList = (ListView) rootView.findViewById(R.id.lvSectionlist);

        // A non-empty stored list is bound directly and no request is made.
        if (unitInfo.m_classlist != null && unitInfo.m_classlist.size() > 0)
            showLessonList();
        else {
            loadingPopup = new PopupWindow();
            loadingPopup.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
            loadingPopup.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
            loadingPopup.setFocusable(true);
            View popupView = View.inflate(getContext(), R.layout.popwindow_waiting, null);
            loadingPopup.setContentView(popupView);
            loadingPopup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            // The empty list is created before the request so onResponse has somewhere to add
            // rows; if the reply carries no data it stays empty, and the next visit requests
            // again.
            unitInfo.m_classlist = new ArrayList<>();
            //检索课程列表
            RequestTask task = new RequestTask(activity);
            HashMap parms = ScreenUtils.buildParams("funcid", String.valueOf(146), "marketid", "C");
            parms.put("bookid", String.valueOf(MainApp.currentBook.bookId));
            ScreenUtils.putIdAndAttach(MainApp.currentBook.currentUnit._id, parms, "unitid", task, parms);
            task.method = 1;
            task.url = "https://app.example/v3/Lesson/lessonlist2";
            task.executeOnExecutor(RequestTask.executor, new String[0]);
        }
   }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        tag = "ClassList";
        return inflater.inflate(R.layout.fragment_videolist, container,false);
    }

    public class LessonItemClickListener implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // UserType was stored as an Integer in the row map and is unboxed here. Values of 0 or
            // below show BeforeMainDialog instead of opening the lesson.
            int userType = (int)((HashMap) parent.getItemAtPosition(position)).get("UserType");
            if (userType <= 0) {
                new BeforeMainDialog(activity).showDialog();
            } else {
                activity.prepareNavigation();
                // The position is also the index into m_classlist, because the adapter is built
                // directly on that list.
                unitInfo.StudyingIndex = position;
                activity.navController.navigate(R.id.id_classmain, null, null);
            }
        }
    }

    @Override
    public void onResponse(int funcId, String strError, JSONArray objJSON, String url, byte[] allReady)
    {
        // strError is not read. A null objJSON adds no rows, but the popup below is still
        // dismissed.
        if (funcId == 146) {
            if (objJSON != null) {
                for (int i = 0; i < objJSON.length(); i++) {
                    // Each row is a positional array of nine columns, and missing entries default
                    // to 0 or an empty string.
                    JSONArray row = objJSON.optJSONArray(i);
                    int       lessonID   = row.optInt(0, 0);
                    String    fileName   = row.optString(1, "");
                    String    fileURL    = row.optString(2, "");
                    String    lessonName = row.optString(3, "");
                    String    subName    = row.optString(4, "");
                    String    lessonInfo = row.optString(5, "");
                    String    teacherInfo= row.optString(6, "");
                    int userType = row.optInt(7, 0);
                    int lessonType = row.optInt(8, 0);

                    HashMap<String, Object> rowA = new HashMap<String, Object>();
                    rowA.put("LessonID", lessonID);
                    rowA.put("LessonName", lessonName);
                    rowA.put("SubName", subName);
                    rowA.put("FileName", fileName);
                    rowA.put("FileURL", fileURL);
                    rowA.put("LessonInfo", lessonInfo);
                    rowA.put("TeacherInfo", teacherInfo);
                    rowA.put("UserType", userType);
                    rowA.put("LessonType", lessonType);
                    unitInfo.m_classlist.add(rowA);
                }
                // Builds a new adapter over the now-filled list.
                showLessonList();
            }
            if (loadingPopup != null) {
                loadingPopup.dismiss();
                loadingPopup = null;
            }
        }
    }

    public final void showLessonList()
    {
        // UserType is mapped to the RelativeLayout rlSection, which is the Integer branch that
        // SectionViewBinder handles. The two name keys are mapped to TextViews.
        SimpleAdapter adapter = new SimpleAdapter(activity, unitInfo.m_classlist, R.layout.item_videosection,
                new String[] { "UserType", "LessonName", "SubName"},
                new int[] { R.id.rlSection, R.id.tvSectionName, R.id.tvSubName});
        adapter.setViewBinder(new SectionViewBinder());
        sectionList.setAdapter(adapter);
        // The listener is an inner class because it uses the fragment's activity and unitInfo.
        sectionList.setOnItemClickListener(new LessonItemClickListener());
    }

}
