/*
 * Shows the exercise units of the current book as a list and opens a chosen unit. When the view is
 * created, a waiting popup appears and request 126 is sent if `MainApp.currentBook.units` already
 * holds units; otherwise request 100 is sent, and its response fills that list before sending 126.
 * The response to 126 merges per-unit scores into the shared unit objects, keeps units whose
 * `is_exercise` is positive, sets each kept unit's display name and access level, and binds them
 * to the list. After binding, a `DismissUnitPopupTask` is posted for this fragment. A click on a
 * locked unit shows a dialog; a click on an unlocked unit stores it as the book's current unit and
 * navigates.
 */
package com.quaderel.gzyydct.columns.exercise;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.userdata.BookInfo;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import app.common.util.ui.ScreenUtils;
import app.ui.dialog.BeforeMainDialog;
import app.ui.dialog.base.RequestTask;
import app.ui.dialog.base.BaseFragment;
import app.ui.selector.role.callback.DismissUnitPopupTask;

/**
 * `unitListView` is looked up in `onViewCreated` and is only filled once the response to request
 * 126 arrives.
 */
public class exerUnit extends BaseFragment {
  public ListView unitListView;
  
  @Override
  public void onResponse(int requestId, String err, JSONArray jsonArray, String json, byte[] bytes) {
    // Request 100 returns the book's unit list. A null array leaves the units untouched and never
    // sends the score request.
    if (requestId == 100) {
      if (jsonArray == null)
        return; 
      // The anonymous `TypeToken` subclass keeps the generic element type for Gson. The whole list
      // is replaced, so scores from an earlier load are absent until the 126 response merges them
      // back in.
      MainApp.currentBook.units = (ArrayList<BookInfo.UnitInfo>)(new Gson()).fromJson(jsonArray.toString(), (new TypeToken<ArrayList<BookInfo.UnitInfo>>() {}).getType());
      (new RequestTask(this.activity)).request(String.valueOf(126));
    } else if (requestId == 126) {
      // each row: unit id, last score, right rate
      if (jsonArray != null)
        for (int row = 0; row < jsonArray.length(); row++) {
          JSONArray rowArray = jsonArray.optJSONArray(row);
          int unitId = rowArray.optInt(0, 0);
          // A missing score becomes -1, which the adapter shows as untested; a missing rate
          // becomes "0.0%".
          int lastScore = rowArray.optInt(1, -1);
          String rightRate = rowArray.optString(2, "0.0%");
          // A linear search by `_id` in which the first match wins and rows with no matching unit
          // are ignored. For example, the row `[7, 85, "85%"]` sets unit 7's last score to 85.
          BookInfo.UnitInfo found = null;
          ArrayList<BookInfo.UnitInfo> units = MainApp.currentBook.units;
          if (units != null) {
            Iterator<BookInfo.UnitInfo> iterator = units.iterator();
            while (iterator.hasNext()) {
              BookInfo.UnitInfo unitInfo = iterator.next();
              if (unitInfo._id == unitId) {
                found = unitInfo;
                break;
              }
            }
          } 
          if (found != null) {
            found.exerlastscore = lastScore;
            found.exerrightrate = rightRate;
          } 
        }  
      if (MainApp.currentBook.units.size() > 0) {
        ArrayList<BookInfo.UnitInfo> exerciseUnits = new ArrayList<>();
        for (int i = 0; i < MainApp.currentBook.units.size(); i++) {
          BookInfo.UnitInfo unitInfo = MainApp.currentBook.units.get(i);
          // `_index` records the unit's position in the full list, not in the filtered list built
          // here.
          unitInfo._index = i;
          if (unitInfo.is_exercise > 0) {
            String fullName;
            // For example, unitname "Unit 1" with unittitle "Hello" gives "Unit 1 Hello"; when
            // both are "Unit 1" the result is just "Unit 1".
            if (!unitInfo.unittitle.equals(unitInfo.unitname)) {
              fullName = unitInfo.unitname + " " + unitInfo.unittitle;
            } else {
              fullName = unitInfo.unitname;
            } 
            unitInfo.fullName = fullName;
            // userType <= 0 means locked; 1..99 shows the free tag
            int userType;
            // A paused state or a purchased book overrides with values of 100 or more, which
            // unlocks the unit with no free tag. Otherwise `is_exercise` 1 gives 1 (free), 2 gives
            // 0 and 3 gives -1 (both locked).
            if (MainApp.autoNextPaused) {
              userType = 102;
            } else if (MainApp.currentBook.purchased) {
              userType = 101;
            } else {
              userType = 2 - unitInfo.is_exercise;
            } 
            unitInfo.userType = userType;
            exerciseUnits.add(unitInfo);
          } 
        } 
        // A click position indexes this filtered list, which is why the listener stores the list
        // position as `unitIndex`.
        MainApp.currentBook.visibleUnits = exerciseUnits;
        UnitAdapter unitAdapter = new UnitAdapter(getContext(), exerciseUnits);
        this.unitListView.setAdapter(unitAdapter);
        this.unitListView.setOnItemClickListener(new UnitClickListener());
        // Posted 100 ms after the adapter is set, so it runs after the list has been bound.
        this.unitListView.postDelayed(new DismissUnitPopupTask(this), 100L);
      } else {
        // Shown when the book has no units at all, and the list is left without an adapter.
        Toast.makeText(getContext(), "没有单元信息。", Toast.LENGTH_LONG).show();
      } 
    } 
  }
  
  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Dismissed on view teardown so the popup does not stay on the activity window. The field is
    // cleared so it cannot be dismissed twice.
    PopupWindow popupWindow = this.loadingPopup;
    if (popupWindow != null) {
      popupWindow.dismiss();
      this.loadingPopup = null;
    } 
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    this.tag = "ExerUnit";
    return inflater.inflate(R.layout.fragment_dictationunit, container, false);
  }
  
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    this.activity.setTitles(MainApp.currentBook.bookName, "同步练习");
    this.unitListView = (ListView)this.rootView.findViewById(R.id.lvUnitlist);
    this.loadingPopup = new PopupWindow();
    // -2 is `WRAP_CONTENT` for both dimensions; 17 below is `Gravity.CENTER`.
    this.loadingPopup.setHeight(-2);
    this.loadingPopup.setWidth(-2);
    this.loadingPopup.setFocusable(true);
    View waitingView = View.inflate(getContext(), R.layout.popwindow_waiting, null);
    this.loadingPopup.setContentView(waitingView);
    this.loadingPopup.showAtLocation(getActivity().getWindow().getDecorView(), 17, 0, 0);
    ArrayList<BookInfo.UnitInfo> units = MainApp.currentBook.units;
    // When units are already loaded, only the scores are refreshed, which skips request 100.
    if (units != null && units.size() > 0) {
      (new RequestTask(this.activity)).request(String.valueOf(126));
      return;
    } 
    (new RequestTask(this.activity)).request(String.valueOf(100));
  }
  
  public class UnitClickListener implements AdapterView.OnItemClickListener {
    public UnitClickListener() {}
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      BookInfo.UnitInfo unitInfo = (BookInfo.UnitInfo)parent.getItemAtPosition(position);
      if (unitInfo == null)
        return; 
      // A `userType` of 0 or less marks the unit as locked, so it opens `BeforeMainDialog` instead
      // of navigating.
      if (unitInfo.userType <= 0) {
        new BeforeMainDialog(exerUnit.this.activity).showDialog();
      } else {
        // `prepareNavigation` runs before the current unit is recorded and before `navigate`,
        // which preserves that order.
        exerUnit.this.activity.prepareNavigation();
        (MainApp.currentBook).currentUnit = unitInfo;
        (MainApp.currentBook).unitIndex = position;
        exerUnit.this.activity.navController.navigate(R.id.id_exerstart, null, null);
      } 
    }
  }
  
  public class UnitAdapter extends BaseAdapter {
    public ArrayList<BookInfo.UnitInfo> units;
    
    public LayoutInflater inflater;
    
    public UnitAdapter(Context context, ArrayList<BookInfo.UnitInfo> units) {
      this.units = units;
      this.inflater = LayoutInflater.from(context);
    }
    
    @Override
    public int getCount() {
      // Holds the same filtered list that is stored in `visibleUnits`, so positions agree with the
      // click listener.
      return this.units.size();
    }
    
    @Override
    public Object getItem(int position) {
      return this.units.get(position);
    }
    
    @Override
    public long getItemId(int position) {
      // The item id is simply the position.
      return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      byte b;
      ViewHolder viewHolder;
      // The row's child views are looked up once and cached in a `ViewHolder` tag; recycled rows
      // reuse them.
      if (convertView == null) {
        convertView = this.inflater.inflate(R.layout.item_exerunit, parent, false);
        viewHolder = new ViewHolder();
        viewHolder.unitLayout = (FrameLayout)convertView.findViewById(R.id.flUnit);
        viewHolder.nameView = (TextView)convertView.findViewById(R.id.tvUnitName);
        viewHolder.indexView = (TextView)convertView.findViewById(R.id.tvUnitIndex);
        viewHolder.titleView = (TextView)convertView.findViewById(R.id.tvUnitTitle);
        viewHolder.cnView = (TextView)convertView.findViewById(R.id.tvUnitCn);
        viewHolder.freeView = (TextView)convertView.findViewById(R.id.tvFree);
        LinearLayout doneLayout = (LinearLayout)convertView.findViewById(R.id.llDone);
        viewHolder.doneiView = (ImageView)convertView.findViewById(R.id.ivDone);
        viewHolder.donetView = (TextView)convertView.findViewById(R.id.tvDone);
        viewHolder.typeView = (TextView)convertView.findViewById(R.id.tvUnittype);
        convertView.setTag(viewHolder);
      } else {
        viewHolder = (ViewHolder)convertView.getTag();
      } 
      BookInfo.UnitInfo unitInfo = this.units.get(position);
      // In book state 125 the shared unit object's name is blanked permanently, which leaves both
      // name and index empty below.
      if (MainApp.currentBook.state == 125)
        unitInfo.unitname = ""; 
      ArrayList<String> parts = ScreenUtils.splitTitle(unitInfo.unitname);
      String name;
      String index;
      // One part gives the name alone; two or three parts give name and index; any other count
      // falls back to the whole unitname with no index.
      if (parts.size() == 1) {
        name = parts.get(0);
        index = "";
      } else if (parts.size() == 2 || parts.size() == 3) {
        name = parts.get(0);
        index = parts.get(1);
      } else {
        name = unitInfo.unitname;
        index = "";
      } 
      // Dashes are stripped from the index, so "-3" shows as "3". An empty result hides the index
      // view.
      String indexText = index.replace("-", "");
      String title;
      if (TextUtils.isEmpty(unitInfo.unittitle)) {
        title = unitInfo.unitname;
      } else {
        title = unitInfo.unittitle;
      } 
      if ("".equals(indexText)) {
        viewHolder.indexView.setVisibility(View.GONE);
      } else {
        viewHolder.indexView.setVisibility(View.VISIBLE);
        viewHolder.indexView.setText(indexText);
      } 
      viewHolder.nameView.setText(name);
      viewHolder.titleView.setText(title);
      viewHolder.cnView.setText(unitInfo.namecn);
      if (unitInfo.unittype > 0) {
        viewHolder.typeView.setText("小学基础词");
        viewHolder.typeView.setVisibility(View.VISIBLE);
      } else {
        viewHolder.typeView.setText("");
        viewHolder.typeView.setVisibility(View.GONE);
      } 
      // Locked units get a lock drawable drawn over the row. Unlocked rows clear it, because
      // recycled views may still carry the overlay.
      if (unitInfo.userType <= 0) {
        viewHolder.unitLayout.setForeground(exerUnit.this.getResources().getDrawable(R.drawable.ic_locked3));
      } else {
        viewHolder.unitLayout.setForeground(null);
      } 
      int userType = unitInfo.userType;
      // The free tag is `VISIBLE` (0) only for 1 to 99. Otherwise it is `INVISIBLE` (4), which
      // keeps its layout space.
      if (userType > 0 && userType < 100) {
        viewHolder.freeView.setVisibility(0);
      } else {
        viewHolder.freeView.setVisibility(4);
      } 
      int exerlastscore = unitInfo.exerlastscore;
      if (exerlastscore < 0) {
        viewHolder.donetView.setText("未测");
      } else {
        String scoreText;
        // Scores 0 to 9 have only one digit, which becomes the decimal place after a leading "0".
        if (exerlastscore <= 9) {
          scoreText = "得分：0." + exerlastscore;
        } else {
          // the last digit is shown after the decimal point
          String str = String.valueOf(exerlastscore);
          // For example, 857 splits into "85" and "7", giving "得分：85.7"; 5 takes the branch above
          // and gives "得分：0.5".
          StringBuilder stringBuilder = ScreenUtils.builderOf("得分：");
          scoreText = stringBuilder.append(str.substring(0, str.length() - 1)).append(".").append(str.substring(str.length() - 1)).toString();
        } 
        viewHolder.donetView.setText(scoreText);
      } 
      ImageView imageView = viewHolder.doneiView;
      if (unitInfo.exerlastscore >= 0) {
        b = 1;
      } else {
        b = 0;
      } 
      // Level 1 marks a unit with a score and 0 an untested one; the image's drawable picks its
      // picture by this level.
      imageView.setImageLevel(b);
      return convertView;
    }
    
    /**
     * Caches the row's child views so `getView` avoids repeated `findViewById` calls on recycled
     * rows.
     */
    public class ViewHolder {
      public TextView titleView;
      
      public TextView indexView;
      
      public TextView donetView;
      
      public ImageView doneiView;
      
      public TextView typeView;
      
      public TextView cnView;
      
      public TextView freeView;
      
      public FrameLayout unitLayout;
      
      public TextView nameView;
    }
  }
}
