/*
 * Shows the current book's units that have video as a list with cover images, lock marks and
 * titles, and routes a tap to the video list or player screen. On view creation it makes sure the
 * book's unit directory exists. It then either builds the list from units already held in
 * MainApp.currentBook, or shows a waiting popup and sends request type 100, whose onResponse
 * parses the JSON into units and calls refreshUnits. refreshUnits filters and annotates the units
 * and stores the filtered list as visibleUnits, which the adapter displays. Covers are read from
 * the unit directory or fetched when no usable file is there.
 */
package com.quaderel.gzyydct.columns.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.userdata.BookInfo;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

import app.common.util.ui.ScreenUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import app.ui.dialog.BeforeMainDialog;
import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.base.ImageLoadTask;
import app.ui.dialog.base.RequestTask;

public class videoUnit extends BaseFragment {
    public ListView unitList;
    public String bookDir;

    @Override
    public void releaseResources() {
        super.releaseResources();
        // Dismissing here keeps the waiting popup from staying on screen if the fragment is
        // released before the unit response arrives.
        if(loadingPopup!=null){
            loadingPopup.dismiss();
            loadingPopup=null;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        tag = "VideoUnit";
        return inflater.inflate(R.layout.fragment_videounit, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles(MainApp.currentBook.bookName,"视频学习");
        // bookDir is later used as a plain string prefix for each cover's photo file name in
        // getView.
        bookDir= ScreenUtils.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.currentBook.bookId, "/unit/");
        File f=new File(bookDir);
        // If the directory is missing and cannot be created, the method returns before the list
        // gets its click listener or any data, leaving an empty screen.
        if(!f.exists())if(!f.mkdirs())return;
        unitList=rootView.findViewById(R.id.lvUnitlist);
        unitList.setOnItemClickListener(new videoUnit.UnitClickListener());
        // With no units yet, the list is filled later from onResponse, and the popup stays up
        // until that response arrives.
        if(MainApp.currentBook.units==null||MainApp.currentBook.units.size()<=0){
            loadingPopup = new PopupWindow();
            loadingPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            loadingPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            loadingPopup.setFocusable(true);
            View popView = View.inflate(getContext(), R.layout.popwindow_waiting, null);
            loadingPopup.setContentView(popView);
            loadingPopup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            new RequestTask(activity).request(String.valueOf(100));
        }else{
            refreshUnits();
        }
    }

    public final void refreshUnits(){
        // An empty unit list ends in a toast instead of a new adapter, so the list keeps whatever
        // adapter it had.
        if(MainApp.currentBook.units.size()>0){
            ArrayList<BookInfo.UnitInfo> results=new ArrayList<>();
            for (int i = 0; i < MainApp.currentBook.units.size(); i++) {
                BookInfo.UnitInfo unitInfo = MainApp.currentBook.units.get(i);
                // _index records the unit's position in the full units list. It is set before the
                // video filter, so units in the filtered list still point back to their original
                // slot.
                unitInfo._index=i;
                if (unitInfo.is_video <= 0) continue;
                // For example, name "Unit 1" with title "Hello" gives "Unit 1 Hello", while a
                // title equal to the name gives just the name.
                unitInfo.fullName=!unitInfo.unittitle.equals(unitInfo.unitname)?unitInfo.unitname+" "+unitInfo.unittitle:unitInfo.unitname;
                // userType <= 0 marks a locked unit
                unitInfo.userType= MainApp.autoNextPaused ? 102 :( MainApp.currentBook.purchased ? 101 : 2 - unitInfo.is_video);
                results.add(unitInfo);
            }
            // visibleUnits is replaced on each refresh, and the adapter is built on this same list
            // object.
            MainApp.currentBook.visibleUnits=results;
            UnitAdapter adapter = new UnitAdapter(getContext(),results);
            unitList.setAdapter(adapter);
        }else {
            Toast.makeText(getContext(), "没有单元信息。", Toast.LENGTH_LONG).show();
        }
    }
    public class UnitAdapter extends BaseAdapter {
        public LayoutInflater inflater;
        public ArrayList<BookInfo.UnitInfo> units;
        public UnitAdapter (Context context, ArrayList<BookInfo.UnitInfo> units) {
            this.units = units;
            inflater = LayoutInflater.from(context);
        }
        @Override
        public int getCount () {
            return units.size();
        }
        @Override
        public Object getItem (int i) {
            return units.get(i);
        }
        @Override
        public long getItemId (int i) {
            return i;
        }
        @Override
        public View getView (int position, View view, ViewGroup parent) {
            ViewHolder holder;
            if (view == null) {
                view = inflater.inflate(R.layout.item_unit, parent,false);
                holder = new ViewHolder();
                holder.image = view.findViewById(R.id.imgUnitface);
                holder.title=view.findViewById(R.id.tven);
                holder.subtitle=view.findViewById(R.id.tvcn);
                holder.doneIcon=view.findViewById(R.id.imgdone);
                holder.doneText=view.findViewById(R.id.tvdone);
                holder.freeText=view.findViewById(R.id.tvFree);
                view.setTag(holder);
            }else {
                holder=(ViewHolder)view.getTag();
            }
            BookInfo.UnitInfo info =units.get(position);
            String imgFileName = bookDir+info.photo;
            File imgFile=new File(imgFileName);
            // An absent path, a directory or a zero-length file all count as missing, so any of
            // them triggers a download.
            boolean needDownload = !imgFile.exists() || !imgFile.isFile() || imgFile.length() <= 0;
            // Tagging the image with its unit lets the download callback tell whether a recycled
            // row now shows another unit.
            holder.image.setTag(info);
            if (needDownload) {
                ImageLoadTask task = new ImageLoadTask(new ImageLoadTask.ImageLoadCallback() {
                    @Override
                    public void onLoaded(Bitmap bitmap) {
                        // The bitmap is dropped if the fragment is detached or the row was rebound
                        // to a different unit, since applying it would show the wrong cover.
                        if (!isAdded() || holder.image.getTag() != info) return;
                        applyCover(videoUnit.this, bitmap, info.userType, holder.image, holder.freeText);
                    }
                },true);
                // The task gets the remote photo URL and the local cover path and runs on
                // RequestTask's shared executor.
                task.executeOnExecutor(RequestTask.executor, new String[]{info.photourl, imgFileName});
            } else {
                Bitmap bitmap = BitmapFactory.decodeFile(imgFileName);
                applyCover(videoUnit.this, bitmap, info.userType, holder.image, holder.freeText);
            }
            holder.title.setText(info.fullName);
            holder.subtitle.setText(info.namecn);
            // The done markers are always hidden in this list.
            holder.doneIcon.setVisibility(View.GONE);
            holder.doneText.setVisibility(View.GONE);
            return view;
        }
        public class ViewHolder{
            public ImageView image;
            public TextView title;
            public TextView subtitle;
            public ImageView doneIcon;
            public TextView doneText;
            public TextView freeText;
        }
    }
    public class UnitClickListener implements AdapterView.OnItemClickListener{
        @Override
        public void onItemClick (AdapterView<?> adapterView, View view, int index, long id) {
            // Items come from the adapter's filtered list, so the index maps into visibleUnits,
            // not the full units list.
            BookInfo.UnitInfo unit = (BookInfo.UnitInfo) adapterView.getItemAtPosition(index);
            if(unit==null)return;
            // Locked units open BeforeMainDialog and neither change currentUnit nor navigate.
            if(unit.userType <= 0){
                BeforeMainDialog dialog = new BeforeMainDialog(activity);
                dialog.showDialog();
            }else {
                activity.prepareNavigation();
                MainApp.currentBook.currentUnit=unit;
                // Several videos go to the list screen. A single video opens the player directly,
                // which fetches it (StudyingIndex -1) into an empty list.
                if(unit.videocount>1){
                    activity.navController.navigate(R.id.id_videolist,null,null);
                }else if(unit.videocount==1){
                    unit.StudyingIndex = -1;
                    unit.m_videolist = new ArrayList<>();
                    activity.navController.navigate(R.id.id_videomain, null, null);
                }
            }
        }
    }
    @Override
    public void onResponse(int type,
                              String result,
                              JSONArray arrays,
                              String audioFileName,
                              byte[] buffer){
        // Only request type 100, the unit list sent from onViewCreated, is handled; other types
        // are ignored.
        switch(type){
            case 100:
                if(arrays!=null){
                    // Gson parses the JSON array into UnitInfo objects, which replace the book's
                    // unit list before the list is rebuilt.
                    MainApp.currentBook.units=(ArrayList)new Gson().fromJson(arrays.toString(),new TypeToken<ArrayList<BookInfo.UnitInfo>>(){}.getType());
                    refreshUnits();
                }
                // The popup is dismissed even when arrays is null, so a response without data
                // leaves an empty list and no waiting indicator.
                if(loadingPopup!=null){
                    loadingPopup.dismiss();
                    loadingPopup=null;
                }
                break;
        }
    }

    public static void applyCover(
            videoUnit unit,
            Bitmap bitmap, int userType, ImageView imageView,
            TextView txtFree) {
        // Both icon bitmaps are requested at this pixel size on each side.
        int icoSize=unit.getResources().getDimensionPixelSize(R.dimen.App_size_dp60);
        // Locked units get a lock icon drawn over their cover
        if (userType <= 0) {
            Bitmap lockBm = ScreenUtils.loadBitmap(unit.activity, R.drawable.ic_locked, icoSize, icoSize, false);
            Bitmap maskBm = ScreenUtils.loadBitmap(unit.activity, R.drawable.ic_square, icoSize, icoSize, false);
            bitmap = ScreenUtils.overlayBitmap(bitmap, lockBm, 90, 0.5f);
        }
        // The cover, overlaid or not, is set on the image, and the free label is hidden for every
        // unit, locked or not.
        imageView.setImageBitmap(bitmap);
        if (txtFree != null)
            txtFree.setVisibility(View.INVISIBLE);
    }
}
