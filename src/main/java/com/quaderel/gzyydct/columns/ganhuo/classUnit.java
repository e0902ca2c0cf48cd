/*
 * Shows the current book's lesson units as a grid of tiles and opens a unit's lesson list when a
 * tile is tapped. onViewCreated creates the per-book cover folder, then either fills the grid from
 * units already held on MainApp.currentBook or shows a waiting popup and issues request 100.
 * onResponse parses the returned JSON array into those units, fills the grid and closes the popup.
 * populateGrid keeps only lesson units, gives each an access level in userType and publishes the
 * filtered list as visibleUnits. The adapter draws each tile from a cached or downloaded cover,
 * and applyUnitState greys locked tiles and marks trial ones.
 */
package com.quaderel.gzyydct.columns.ganhuo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.userdata.BookInfo;
import com.quaderel.gzyydct.utilitis.AutoRowHeightGridView;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;

import app.ui.dialog.BeforeMainDialog;
import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.base.ImageLoadTask;
import app.ui.dialog.base.RequestTask;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import app.common.util.ui.ScreenUtils;

//English: Class of unit
public class classUnit extends BaseFragment {

    /**
     * Assigned in onViewCreated before either path that calls populateGrid can run.
     */
    public AutoRowHeightGridView gridView;

    /**
     * getView appends unit.photo straight onto this string to form each cover's cache file path.
     */
    public String unitDir;



    @Override
    public void onResponse(int sender, String url, JSONArray dataArray, String errMsg, byte[] content) {

        // Only sender 100 is handled, matching the request id issued in onViewCreated; other
        // senders are ignored.
        switch (sender){

            case 100:

                // With a null array nothing is parsed and the grid stays empty, but the popup
                // below is still closed.
                if(dataArray != null) {
                    Gson parser = new Gson();
                    // The TypeToken keeps the UnitInfo element type for Gson; storing the list on
                    // the shared book lets a later visit skip the request.
                    MainApp.currentBook.units = parser.fromJson(dataArray.toString(), new TypeToken< ArrayList<BookInfo.UnitInfo> >(){}.getType());
                    populateGrid();
                }

                // Clearing the field means onDetach will not dismiss the same popup again.
                if(loadingPopup != null) {
                    loadingPopup.dismiss();
                    loadingPopup = null;
                }

                break;
        }

    } //End:onResponse



    @Override
    public void onDetach() {

        super.onDetach();

        // Removes the waiting popup if the fragment leaves before the response arrives.
        if(loadingPopup != null) {
            loadingPopup.dismiss();
            loadingPopup = null;
        }

    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        tag = "ClassUnit";

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_wordunit, container,false);
    }



    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        activity.setTitles(null, "干货课堂");


        gridView = rootView.findViewById(R.id.gvUnitlist);


        // Combines filesDir, "/book", the book id and "/unit/" into the folder that caches cover
        // images.
        unitDir = ScreenUtils.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.currentBook.bookId, "/unit/");

        File dir =  new File(unitDir);
        if(!dir.exists()) {
            // If the folder cannot be created the method returns early, so no grid is filled and
            // no request is sent.
            if(!dir.mkdirs()) return;
        }



        // Units already loaded for this book are reused without a request.
        if( MainApp.currentBook.units != null && MainApp.currentBook.units.size() > 0 ) {
            populateGrid();
        } else {


            // The popup is focusable, so it takes touches until onResponse or onDetach dismisses
            // it.
            loadingPopup = new PopupWindow();
            loadingPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            loadingPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            loadingPopup.setFocusable(true);
            View popview = View.inflate(getContext(), R.layout.popwindow_waiting, null);
            loadingPopup.setContentView(popview);

            loadingPopup.showAtLocation(getActivity().getWindow()
                    .getDecorView(), Gravity.CENTER, 0, 0);


            new RequestTask(activity).request(String.valueOf(100));

        }



    } //End:onViewCreated



    public final void populateGrid() {


        // Expects units to be set; an empty list shows a toast instead of a grid.
        if(MainApp.currentBook.units.size() > 0) {

            ArrayList<BookInfo.UnitInfo> visibleUnits = new ArrayList<>();
            for(int i = 0 ; i < MainApp.currentBook.units.size() ; i++) {
                BookInfo.UnitInfo info = MainApp.currentBook.units.get(i);
                // _index keeps the unit's position in the full list, whereas the click handler
                // records the position within visibleUnits.
                info._index = i;

                if(info.is_lesson > 0) {
                    // For unitname "Unit 1" and unittitle "Hello" fullName becomes "Unit 1 Hello";
                    // if both are "Unit 1" it is just "Unit 1".
                    if(!info.unittitle.equals(info.unitname)) {
                        info.fullName = info.unitname + " " + info.unittitle;
                    } else {
                        info.fullName = info.unitname;
                    }

                    // Order of checks decides userType: autoNextPaused gives 102, otherwise a
                    // purchased book gives 101, otherwise 2 - is_lesson, so is_lesson 1 gives 1
                    // (trial) and is_lesson 2 gives 0 (locked).
                    if(MainApp.autoNextPaused) {

                        info.userType = 102;

                    } else if(MainApp.currentBook.purchased) {

                        info.userType = 101;

                    } else {
                        info.userType = 2 - info.is_lesson;
                    }

                    visibleUnits.add(info);
                }
            }

            // Published on the shared book so other screens see the same filtered list.
            MainApp.currentBook.visibleUnits = visibleUnits;


            UnitAdapter adapter = new UnitAdapter(getContext(), visibleUnits);
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(new UnitClickListener() );
        } else {

            Toast.makeText(getContext(), "没有单元信息。", Toast.LENGTH_LONG).show();
        }


    } //End:populateGrid


    public class UnitClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

            BookInfo.UnitInfo unit = (BookInfo.UnitInfo) adapterView.getItemAtPosition(position);
            if(unit == null) {
                return;
            }

            // Units with userType 0 or below are locked: a dialog is shown and nothing is
            // navigated.
            if(unit.userType <= 0) {


                new BeforeMainDialog(activity).showDialog( );

                return;
            }

            activity.prepareNavigation();

            MainApp.currentBook.currentUnit = unit;
            // Stores the index within visibleUnits, not the unit's _index in the full list.
            MainApp.currentBook.unitIndex = position;

            activity.navController.navigate(R.id.id_classlist, null, null);

        }
    }




    //-----------------------------------------------------------------------------------------------------------------
    public class UnitAdapter extends BaseAdapter {

        public LayoutInflater inflater;
        public ArrayList<BookInfo.UnitInfo> units;


        /**
         * Keeps the caller's list itself, so position here is the same as the visibleUnits index.
         */
        public UnitAdapter (Context ctx, ArrayList<BookInfo.UnitInfo> datas){
            units = datas;
            inflater = LayoutInflater.from(ctx);
        }



        @Override
        public int getCount() {
            return units.size();
        }

        @Override
        public Object getItem(int position) {
            return units.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view;
            ViewHolder holder;

            // A holder is built only for a newly inflated row; recycled rows reuse the holder
            // saved in their tag.
            if (convertView == null) {

                // 引入适配器的Item布局
                convertView = inflater.inflate(R.layout.item_textbookunit, parent, false);

                //-----------------------------------------
                holder = new ViewHolder();
                holder.layout = convertView.findViewById(R.id.flBase);
                holder.image = convertView.findViewById(R.id.ivUnitface);
                holder.lock = convertView.findViewById(R.id.ivLock);
                holder.title = convertView.findViewById(R.id.tvTitle);
                holder.en = convertView.findViewById(R.id.tven);
                holder.cn = convertView.findViewById(R.id.tvcn);
                holder.free = convertView.findViewById(R.id.tvFree);

                convertView.setTag(holder);

            } else {

                holder = (ViewHolder) convertView.getTag();

            }


            view = convertView;


            BookInfo.UnitInfo unit = units.get(position);
            // Records which unit this row now shows so a late download callback can tell if the
            // row was recycled.
            holder.unit = unit;
            String filePath = unitDir + unit.photo;
            boolean needDownload = true;



            File file = new File(filePath);
            // A cached cover counts only if it is a regular file with nonzero length; an empty
            // file is downloaded again.
            if(file.exists() && file.isFile()) {
                //exists
                if(file.length() > 0) {
                    //valid
                    needDownload = false;
                }
            }




            if(needDownload) {

                // Fetches photourl on RequestTask.executor, passing filePath as the second
                // argument.
                new ImageLoadTask(new ImageLoadTask.ImageLoadCallback() {
                    @Override
                    public void onLoaded(Bitmap bitmap) {

                        // Skips the update when the row now shows another unit or the fragment is
                        // detached, since applyUnitState reads resources through the fragment.
                        if(holder.unit != unit || !classUnit.this.isAdded()) return;
                        applyUnitState(classUnit.this, holder.layout, bitmap, unit.userType, holder.image, holder.lock, holder.free);

                    }

                }, true).executeOnExecutor(RequestTask.executor, unit.photourl, filePath);

            } else {

                {

                    // BitmapFactory.decodeFile returns null for an unreadable file, which leaves
                    // the image view cleared.
                    Bitmap image = BitmapFactory.decodeFile(filePath);

                    applyUnitState(classUnit.this, holder.layout, image, unit.userType, holder.image, holder.lock, holder.free);
                }


            }




            holder.title.setText(unit.unitname);

            // An empty English title falls back to unitname; the Chinese name below does the same.
            if(unit.unittitle.length() > 0) {
                holder.en.setText(unit.unittitle);
            } else {
                holder.en.setText(unit.unitname);
            }

            if(unit.namecn.length() > 0) {
                holder.cn.setText(unit.namecn);
            } else {
                holder.cn.setText(unit.unitname);
            }


            return view;
        } //End:getView

        //区域性的变量引用
        public class ViewHolder {
            public FrameLayout layout;
            public ImageView image;
            public ImageView lock;
            public TextView title;
            public TextView en;
            public TextView cn;
            public TextView free;
            /**
             * Unit last bound to this row, compared by reference in the image callback.
             */
            public BookInfo.UnitInfo unit;
        }


    } //End:class UnitAdapter extends BaseAdapter
    //-----------------------------------------------------------------------------------------------------------------



    public static void applyUnitState(classUnit parent, FrameLayout layout, Bitmap image, int userType, ImageView imageView, ImageView lock, TextView free) {

        // Fails at once with a NullPointerException when no fragment is given, because its
        // resources are needed for the overlay.
        Objects.requireNonNull(parent);
        Drawable foreground = null;
        // Locked units (userType 0 or below) show the lock icon and a grey overlay.
        if(userType <= 0) {
            lock.setVisibility(View.VISIBLE);

            foreground = parent.getResources().getDrawable(R.drawable.shape_transgray);

        } else {
            lock.setVisibility(View.GONE);
        }
        // Setting null for unlocked units removes an overlay left over from a recycled row.
        layout.setForeground(foreground);

        if(imageView != null) {
            imageView.setImageBitmap(image);
        }

        if(free != null) {


            // Only values 1 to 99 show the trial label, so userType 1 shows it while 101 and 102
            // hide it; INVISIBLE keeps the label's space in the layout.
            if(userType < 100 && userType > 0 ) { //TRIAL
                free.setVisibility(View.VISIBLE);
            } else {
                free.setVisibility(View.INVISIBLE);
            }


        }

    } //End:

}
