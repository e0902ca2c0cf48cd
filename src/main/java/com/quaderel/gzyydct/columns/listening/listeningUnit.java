/*
 * Shows the listening-practice unit list for the current book. When the view is created it makes
 * sure a per-book unit directory exists. It then either reuses an already-loaded unit list or
 * posts a funcid 140 request, whose reply reaches onResponse, is parsed into UnitItem rows and is
 * passed to refreshList. The adapter draws each row from a picture file inside the unit directory,
 * downloading it when it is absent or empty, and overlays a lock when the unit's free flag is zero
 * or less. Tapping a free unit stores its id and name in GlobalState and navigates on, while
 * tapping a locked unit opens a dialog instead.
 */
package com.quaderel.gzyydct.columns.listening;

import android.content.Context;
import android.content.res.Resources;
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

import app.common.util.ui.ScreenUtils;
import app.ui.dialog.BeforeMainDialog;
import app.ui.dialog.model.GlobalState;
import app.ui.dialog.model.UnitItem;
import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.base.ImageLoadTask;
import app.ui.dialog.base.RequestTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class listeningUnit extends BaseFragment {
    public ListView unitListView;
    /**
     * Ends with "/unit/", so each item's code is appended directly to form its picture path.
     */
    public String unitDir;
    /**
     * Null or empty means onViewCreated must request the list from the server.
     */
    public ArrayList<UnitItem> unitList;

    /**
     * freeFlag is the value kept in UnitItem.width; at zero or below, a 60dp lock bitmap is laid
     * over the picture. The tvFree label is hidden in every case.
     */
    public static void updateItemIcon(listeningUnit unit, Bitmap itemIcon, int freeFlag, ImageView unitface, LinearLayout baseLayout) {
        Resources resources = unit.getResources();
        int dimensionPixelSize = resources.getDimensionPixelSize(R.dimen.App_size_dp60);
        Bitmap bitmap = itemIcon;
        // Units that are not free get a lock icon drawn over their picture
        if (freeFlag <= 0) {
            Bitmap lockIcon = ScreenUtils.loadBitmap(unit.activity, R.drawable.ic_locked, dimensionPixelSize, dimensionPixelSize, false);
            ScreenUtils.loadBitmap(unit.activity, R.drawable.ic_square, dimensionPixelSize, dimensionPixelSize, false);
            bitmap = ScreenUtils.overlayBitmap(itemIcon, lockIcon, 90, 0.5f);
        }
        unitface.setImageBitmap(bitmap);
        TextView freetv = baseLayout.findViewById(R.id.tvFree);
        if (freetv != null) {
            freetv.setVisibility(View.GONE);
        }
    }

    @Override
    public void releaseResources() {
        super.releaseResources();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.activity.setTitles(null, "听力练习");
        // Built from the app files directory, "/book", the current book id and "/unit/".
        this.unitDir = ScreenUtils.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.currentBook.bookId, "/unit/");
        File dir = new File(this.unitDir);
        // If the directory is missing and cannot be created, the method returns before the list
        // view is looked up, so nothing is requested or shown.
        if (!dir.exists() && !dir.mkdirs()) {
            return;
        }
        this.unitListView = this.rootView.findViewById(R.id.lvUnitlist);
        // The request runs asynchronously, and its result arrives later in onResponse, which fills
        // the list.
        if (this.unitList == null || this.unitList.size() <= 0) {
            RequestTask task = new RequestTask(this.activity);
            // The funcid 140 sent here is the value onResponse checks before accepting data.
            HashMap<String, String> postParams = ScreenUtils.buildParams("funcid", String.valueOf(140), "marketid", "C");
            ScreenUtils.putIdAndAttach(MainApp.currentBook.bookId, postParams, "bookid", task, postParams);
            task.method = 1;
            task.url = "https://app.textbook.example/v3/bookdata/listeningunit";
            task.executeOnExecutor(RequestTask.executor, new String[0]);
            return;
        }
        refreshList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.tag = "ListeningUnit";
        return inflater.inflate(R.layout.fragment_spokenunit, container, false);
    }

    @Override
    public void onResponse(int funcid, String query, JSONArray data, String r, byte[] n) {
        // Replies with another funcid, or with null data, are ignored and leave the current list
        // as it was.
        if (funcid == 140 && data != null) {
            this.unitList = new ArrayList<>();
            for (int i = 0; i < data.length(); i++) {
                // Each row is an array read by position: 0 is the unit id, 1 the title, 3 the
                // subtitle, 4 the free flag, 5 the picture file name and 6 the download source.
                JSONArray array = data.optJSONArray(i);
                int previousLevel = array.optInt(0, 0);
                String unitDetail = array.optString(1, "");
                array.optString(2, "");
                String unitMessage = array.optString(3, "");
                int freeFlag = array.optInt(4, 0);
                String iconCode = array.optString(5, "");
                String iconSource = array.optString(6, "");
                UnitItem item = new UnitItem();
                item.code = iconCode;
                item.source = iconSource;
                // The free flag is kept in width; both the lock overlay and the click gate read it
                // from there.
                item.width = freeFlag;
                item.detail = unitDetail;
                item.message = unitMessage;
                item.level = previousLevel;
                this.unitList.add(item);
            }
            refreshList();
        }
    }

    private boolean isInUnitDir(File file) {
        try {
            // The trailing separator stops a sibling such as ".../unitX/a.png" from passing the
            // prefix test. A code like "../a.png" resolves outside the directory and yields false,
            // as does any IOException.
            String base = new File(this.unitDir).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    public final void refreshList() {
        // A new adapter is built on each call and shares this fragment's list rather than a copy.
        if (this.unitList != null && this.unitList.size() > 0) {
            UnitAdapter adapter = new UnitAdapter(getContext(), this.unitList);
            this.unitListView.setAdapter(adapter);
            this.unitListView.setOnItemClickListener(new ItemClickListener());
            adapter.notifyDataSetChanged();
            return;
        }
        // Shown when the server returned no rows.
        Toast.makeText(getContext(), "没有单元信息。", Toast.LENGTH_LONG).show();
    }

    public class UnitAdapter extends BaseAdapter {
        public ArrayList<UnitItem> items;
        public LayoutInflater inflater;

        public UnitAdapter(Context context, ArrayList<UnitItem> items) {
            this.items = items;
            inflater = LayoutInflater.from(context);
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
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Holder views are looked up once per inflated row and reused when the row is
            // recycled.
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_dianduunit, parent,
                        false);
                holder = new ViewHolder();
                holder.baseLayout = convertView.findViewById(R.id.llBase);
                holder.faceImage = convertView.findViewById(R.id.ivUnitface);
                holder.enText = convertView.findViewById(R.id.tven);
                holder.cnText = convertView.findViewById(R.id.tvcn);
                TextView freeLabel = convertView.findViewById(R.id.tvFree);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            UnitItem item = items.get(position);
            String iconPath = unitDir + item.code;
            File iconfile = new File(iconPath);
            // The image view is tagged with its current item so that a late download can tell
            // whether the row has since been reused.
            holder.faceImage.setTag(item);
            boolean inUnitDir = isInUnitDir(iconfile);
            // A cached file is decoded on the calling thread. A zero-length file counts as missing
            // and is fetched again, while a path outside the unit directory is neither read nor
            // downloaded.
            if (inUnitDir && iconfile.exists() && iconfile.isFile() && iconfile.length() > 0) {
                Bitmap bitmap = BitmapFactory.decodeFile(iconPath);
                updateItemIcon(listeningUnit.this, bitmap, item.width, holder.faceImage, holder.baseLayout);
            } else if (inUnitDir) {
                // Download the unit picture into the local cache, then show it
                new ImageLoadTask(new ImageLoadTask.ImageLoadCallback() {
                    @Override
                    public void onLoaded(Bitmap bitmap) {
                        // Drops the result if the fragment is detached or the row now shows
                        // another item, since the tag comparison is by identity.
                        if (listeningUnit.this.isAdded() && holder.faceImage.getTag() == item) {
                            updateItemIcon(listeningUnit.this, bitmap, item.width, holder.faceImage, holder.baseLayout);
                        }
                    }
                }, true).executeOnExecutor(RequestTask.executor, item.source, iconPath);
            }
            holder.enText.setText(item.detail);
            holder.cnText.setText(item.message);
            return convertView;
        }

        public class ViewHolder {
            public LinearLayout baseLayout;
            public ImageView faceImage;
            public TextView enText;
            public TextView cnText;
        }
    }

    public class ItemClickListener implements AdapterView.OnItemClickListener {
        public ItemClickListener() {}

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // This returns the adapter's UnitItem for the row.
            UnitItem item = (UnitItem) parent.getItemAtPosition(position);
            if (item == null) {
                return;
            }
            // Locked units stop here with a dialog and no navigation.
            if (item.width <= 0) {
                new BeforeMainDialog(listeningUnit.this.activity).showDialog();
                return;
            }
            listeningUnit.this.activity.prepareNavigation();
            // Unit id and name are stored globally before navigating so that the destination
            // screen can read them.
            GlobalState.unitId = item.level;
            GlobalState.unitName = item.detail;
            listeningUnit.this.activity.navController.navigate(R.id.id_listeningstart, null, null);
        }
    }
}
