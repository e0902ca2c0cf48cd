/*
 * Shows a book's units as a list that is filled from a server reply or from units already held by
 * the fragment. onViewCreated builds the per-book unit folder and finds the ListView; it then
 * either shows the held units or sends a request with funcid 140. onResponse accepts only replies
 * with that same funcid, turns each JSON row into a UnitItem and calls refreshList, which needs
 * listView to be set first. The adapter loads each cover from the unit folder or downloads it
 * there, and the click listener either opens a dialog for locked units or stores the unit id in
 * GlobalState and navigates.
 */
package com.quaderel.gzyydct.columns.spoken;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

import app.common.util.ui.ScreenUtils;
import app.ui.dialog.model.GlobalState;
import app.ui.dialog.model.UnitItem;
import app.ui.dialog.BeforeMainDialog;
import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.base.ImageLoadTask;
import app.ui.dialog.base.RequestTask;

public class spokenUnit extends BaseFragment 
{
    /**
     * Folder path ending in "/unit/", set in onViewCreated; each cover file name is appended to
     * it.
     */
    public String unitPath;
    public ListView listView;
    /**
     * Filled only by onResponse; if it is still populated when the view is created again,
     * onViewCreated shows it without a new request.
     */
    public ArrayList<UnitItem> units;

    /**
     * Compares canonical paths, so names with ".." or links that resolve outside the folder give
     * false. The separator is added so that base "/x/unit/" does not match "/x/unit2/a". An
     * IOException also gives false.
     */
    private static boolean isInsideFolder(File file, String folder) {
        try {
            String base = new File(folder).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    // Shows the unit cover; units that are not free get a lock drawn over it.
    public static void setUnitIcon(spokenUnit unit, Bitmap bitmap, int free, ImageView view,
            LinearLayout layout) {
        // The 60dp dimension in pixels sets the size of the lock image.
        int size = unit.getResources().getDimensionPixelSize(R.dimen.App_size_dp60);
        // free is the unit's free flag (stored in UnitItem.width); zero or negative means
        // locked.
        if (free <= 0) {
            Bitmap lockBitmap = ScreenUtils.loadBitmap(unit.activity, R.drawable.ic_locked, size, size, false);
            ScreenUtils.loadBitmap(unit.activity, R.drawable.ic_square, size, size, false);
            bitmap = ScreenUtils.overlayBitmap(bitmap, lockBitmap, 90, 0.5F);
        }
        view.setImageBitmap(bitmap);
        // The free label is hidden for locked and free units alike.
        TextView freeView = (TextView) layout.findViewById(R.id.tvFree);
        if (freeView != null) {
            freeView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        this.tag = "SpokenUnit";
        return inflater.inflate(R.layout.fragment_spokenunit, container, false);
    }

    @Override
    public void onResponse(int funcid, String sd, org.json.JSONArray data, String vendorId, byte[] contentData) {
    	// Replies with any other funcid, or with null data, leave units and the list unchanged.
    	if(funcid == 140 && data != null){
            units = new ArrayList<>();
            for (int i = 0; i < data.length(); i++) {
                org.json.JSONArray row = data.optJSONArray(i);
                // Column mapping: 0 is the level used later as the unit id, 1 is the first text, 3
                // is the second text, 4 is the free flag, 5 is the cover file name and 6 is the
                // download source. A missing column becomes 0 or "".
                int level = row.optInt(0, 0);
                String t1 = row.optString(1, "");
                String t2 = row.optString(2, "");
                String name = row.optString(3, "");
                int free = row.optInt(4, 0);
                String logo = row.optString(5, "");
                String source = row.optString(6, "");

                UnitItem unit = new UnitItem();
                unit.code = logo;
                unit.source = source;
                // The free flag is kept in width; setUnitIcon and the click listener treat zero or
                // less as locked.
                unit.width = free;
                unit.detail = t1;
                unit.message = name;
                unit.level = level;
                units.add(unit);
            }
            refreshList();
		}
	}

    public class SpokenUnitAdapter extends BaseAdapter {
        public ArrayList<UnitItem> items;
        public LayoutInflater inflater;

        public SpokenUnitAdapter(Context c, ArrayList<UnitItem> pages) {
            this.items = pages;
            this.inflater = LayoutInflater.from(c);
        }
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int p) {
            return p;
        }

        @Override
        public View getView(int position, View conv, ViewGroup parent) {
            ViewHolder h;
            // A recycled row reuses its ViewHolder from the tag, so findViewById runs only once
            // per inflated row.
            if (conv == null) {
                conv = inflater.inflate(R.layout.item_dianduunit, parent, false);
                h = new ViewHolder();
                h.base = (LinearLayout) conv.findViewById(R.id.llBase);
                h.face = (ImageView) conv.findViewById(R.id.ivUnitface);
                h.enName = (TextView) conv.findViewById(R.id.tven);
                h.cnName = (TextView) conv.findViewById(R.id.tvcn);
                TextView freeNum = (TextView) conv.findViewById(R.id.tvFree);
                conv.setTag(h);
            } else {
                h = (ViewHolder) conv.getTag();
            }

            final UnitItem item = items.get(position);
            final ViewHolder finalHolder = h;
            // For example, unitPath ".../unit/" with code "u3.png" gives ".../unit/u3.png".
            String localPath = unitPath + item.code;
            File localFile = new File(localPath);
            // The tag records the cover this row now expects, so the download callback can tell
            // whether the row was recycled.
            finalHolder.face.setTag(localPath);
            // In this case the image view is left untouched and no download starts.
            if (!isInsideFolder(localFile, unitPath)) {
                // the cover name does not denote a file in the unit folder
            } else if (localFile.exists() && localFile.isFile() && localFile.length() > 0) {
                Bitmap bitmap = BitmapFactory.decodeFile(localPath);
                setUnitIcon(spokenUnit.this, bitmap, item.width, finalHolder.face, finalHolder.base);
            } else {
                
                // Downloads from item.source into localPath on the shared RequestTask executor.
                new ImageLoadTask(new ImageLoadTask.ImageLoadCallback() {
                    @Override
                    public void onLoaded(Bitmap bitmap) {
                    	// Drops the result if the fragment is detached or the row now shows
                    	// another unit.
                    	if (!spokenUnit.this.isAdded() || !localPath.equals(finalHolder.face.getTag())) {
                    		return;
                    	}
                    	setUnitIcon(spokenUnit.this, bitmap, item.width, finalHolder.face, finalHolder.base);
                    }
                }, true).executeOnExecutor(RequestTask.executor, item.source, localPath);
            }

            h.enName.setText(item.detail);
            h.cnName.setText(item.message);
            return conv;
        }

        public class ViewHolder {
            public LinearLayout base;
            public ImageView face;
            public TextView enName;
            public TextView cnName;
        }
    }

    public class UnitClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            UnitItem item = (UnitItem) parent.getItemAtPosition(position);
            if (item == null) return;
            // Locked units open the dialog and do not navigate.
            if (item.width <= 0) {
            	BeforeMainDialog dialog = new BeforeMainDialog(activity);
            	dialog.showDialog();
                return;
            }
            activity.prepareNavigation();
            // Set before navigate so the destination screen can read the selected unit's level
            // from GlobalState.
            GlobalState.unitId = item.level;
            activity.navController.navigate(R.id.id_spokenlist, null, null);
        }
        
    }

	public final void refreshList() {
		// With no units a toast is shown and any adapter already on the list stays.
		if(units != null && units.size() > 0){
            // A new adapter is built on each call, wrapping the current units list.
            BaseAdapter adapter = new SpokenUnitAdapter(getContext(), units);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new UnitClickListener());
            adapter.notifyDataSetChanged();
		}
        else{
        	Toast.makeText(getContext(), "没有单元信息。", Toast.LENGTH_LONG).show();
        }
	}
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles(null, "口语指导");
        // Made from MainApp.filesDir plus "/book", the current book id and "/unit/".
        this.unitPath = ScreenUtils.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"),
                MainApp.currentBook.bookId, "/unit/");
        // create the folder for the unit images
        File lessonFolder = new File(unitPath);
        // If the folder cannot be made, the method returns before listView is set and before any
        // request, so the list stays empty.
        if (!lessonFolder.exists()) {
            if (!lessonFolder.mkdirs()) {
                return;
            }
        }
        listView = (ListView) rootView.findViewById(R.id.lvUnitlist);
        if(units != null && units.size() > 0){
        	refreshList();
        }
        else{
        	RequestTask task;
        	task = new RequestTask(activity);
        	// The request carries funcid 140, which onResponse checks for, and marketid "C". The
        	// book id is passed under the key "bookid".
        	HashMap map = ScreenUtils.buildParams("funcid", String.valueOf(140), "marketid", "C");
        	ScreenUtils.putIdAndAttach(MainApp.currentBook.bookId, map, "bookid", task, map);
        	task.method = 1;
        	task.url = "https://books.example/v3/bookdata/spokenunit";
        	task.executeOnExecutor(RequestTask.executor, new String[0]);
        }
    }
}
