/*
 * Shows the spoken-lesson units of the current book as a list with cover images and lock state.
 * onViewCreated builds a per-book folder under the app files directory, then either reuses units
 * already held or sends a request with funcid 141 and the current unit id. onResponse turns each
 * JSON row into a Draft, raising its version by 100 when the book is purchased, and updateList
 * binds the units through UnitAdapter. The adapter reads each cover from disk when the file exists
 * and otherwise loads it in the background, with applyLockState drawing a lock on covers whose
 * version is 1 to 99. A click on a locked unit opens a dialog; otherwise the list and position go
 * into GlobalState before navigating.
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
import app.ui.dialog.BeforeMainDialog;
import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.base.ImageLoadTask;
import app.ui.dialog.base.RequestTask;
import app.ui.dialog.model.Draft;
import app.ui.dialog.model.GlobalState;

public class spokenList extends BaseFragment {
    public ListView listView;
    public ArrayList<Draft> units;
    /**
     * Set in onViewCreated; cover names from the response are appended to it directly to form each
     * local image path.
     */
    public String spokenDir;

    // 根据解锁状态设置封面图：0 为免费，1~99 为未解锁（叠加锁图标），100 及以上为已解锁
    public static void applyLockState(spokenList fragment, Bitmap bitmap, int version, ImageView faceView,
            LinearLayout baseLayout) {
        TextView freeView = (TextView) baseLayout.findViewById(R.id.tvFree);
        // Versions come from onResponse, where a purchased book adds 100: a raw version 5 becomes
        // 105 and shows no lock, while on an unpurchased book it stays 5 and gets one.
        if (version < 100) {
            if (version == 0) {
                freeView.setVisibility(View.VISIBLE);
            } else {
                int size = fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp60);
                Bitmap lockBitmap = ScreenUtils.loadBitmap(fragment.activity, R.drawable.ic_locked, size, size, false);
                ScreenUtils.loadBitmap(fragment.activity, R.drawable.ic_square, size, size, false);
                // The lock is drawn onto the cover and the result replaces bitmap, so the combined
                // image is what faceView shows below.
                bitmap = ScreenUtils.overlayBitmap(bitmap, lockBitmap, 90, 0.5F);
                freeView.setVisibility(View.GONE);
            }
        } else {
            freeView.setVisibility(View.GONE);
        }
        // Runs for every branch; a null bitmap, such as when BitmapFactory.decodeFile cannot
        // decode the file, clears the image.
        faceView.setImageBitmap(bitmap);
    }

    public class UnitAdapter extends BaseAdapter {
        public LayoutInflater inflater;
        public ArrayList<Draft> items;

        public UnitAdapter(Context context, ArrayList<Draft> objects) {
            this.items = objects;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int position) {
            return this.items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return (long) position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled by the ListView, so child lookups happen only when a new row is
            // inflated and the holder is kept in the row's tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_dianduunit, parent, false);
                holder = new ViewHolder();

                holder.baseLayout = (LinearLayout) convertView.findViewById(R.id.llBase);
                holder.faceView = (ImageView) convertView.findViewById(R.id.ivUnitface);
                holder.enText = (TextView) convertView.findViewById(R.id.tven);
                holder.cnText = (TextView) convertView.findViewById(R.id.tvcn);
                TextView textView = (TextView) convertView.findViewById(R.id.tvFree);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final Draft bi = this.items.get(position);
            // The row's current Draft is stored on the image view so the background load can later
            // check that this row still shows the same unit.
            holder.faceView.setTag(bi);

            // 尝试加载本地封面图
            String imgPath = spokenDir + bi.attachment;
            File imgFile = new File(imgPath);

            // A cover name that resolves outside the folder, such as one starting with "../", gets
            // no image at all, neither from disk nor from the network.
            if (!isInsideSpokenDir(imgFile)) {
                holder.faceView.setImageBitmap(null);
            } else if (imgFile.exists() && imgFile.isFile() && imgFile.length() > 0) {
                Bitmap bmp = BitmapFactory.decodeFile(imgPath);
                applyLockState(spokenList.this, bmp, bi.version, holder.faceView, holder.baseLayout);
            } else {
                // 从 URL 加载封面图（后台线程）
                final ViewHolder holderRef = holder;
                new ImageLoadTask(new ImageLoadTask.ImageLoadCallback() {
                    @Override
                    public void onLoaded(Bitmap bitmap) {
                        // The callback can arrive after the row was recycled for another unit or
                        // the fragment was detached; the reference comparison with the tag drops
                        // such stale results.
                        if (spokenList.this.isAdded() && holderRef.faceView.getTag() == bi) {
                            applyLockState(spokenList.this, bitmap, bi.version, holderRef.faceView, holderRef.baseLayout);
                        }
                    }
                }, true).executeOnExecutor(RequestTask.executor, bi.signature, imgPath);
            }

            holder.enText.setText(bi.first);
            holder.cnText.setText(bi.last);

            return convertView;
        }

        public class ViewHolder {
            public TextView cnText;
            public TextView enText;
            public LinearLayout baseLayout;
            public ImageView faceView;
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing, and the trailing separator
     * keeps a sibling folder whose name merely starts with the same text from matching. Any
     * IOException counts as outside.
     */
    private boolean isInsideSpokenDir(File file) {
        try {
            String base = new File(this.spokenDir).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
        this.tag = "SpokenList";
        return inflater.inflate(R.layout.fragment_spokenunit, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(android.view.View view, android.os.Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.activity.setTitles(null, "口语指导");

        this.spokenDir = ScreenUtils.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"),
                MainApp.currentBook.bookId, "/spoken/");
        File dir = new File(this.spokenDir);
        // If the folder can neither be found nor created, nothing is loaded and no request is
        // sent.
        if (!dir.exists() && !dir.mkdirs()) {
            return;
        }

        this.listView = (ListView) this.rootView.findViewById(R.id.lvUnitlist);

        // Units still held from an earlier response are reused, so a recreated view does not
        // request the list again.
        if (this.units != null && this.units.size() > 0) {
            updateList();
        } else {
            RequestTask task = new RequestTask(this.activity);
            HashMap commonParams = ScreenUtils.buildParams("funcid", String.valueOf(141), "marketid", "C");
            commonParams.put("unitid", String.valueOf(GlobalState.unitId));
            task.setParams(commonParams);
            task.method = 1;
            task.url = "https://api.spoken-books.example/v3/bookdata/spokenlist";
            task.executeOnExecutor(RequestTask.executor, new String[0]);
        }
    }

    @Override
    public void onResponse(int funcId, String data_s, JSONArray data_ja, String extra, byte[] response) {
        // Responses for other function ids, or without an array payload, are ignored.
        if (funcId == 141 && data_ja != null) {
            this.units = new ArrayList();
            for (int i = 0; i < data_ja.length(); i++) {
                JSONArray item_a = data_ja.optJSONArray(i);
                int unitid = item_a.optInt(0, 0);
                String unitname = item_a.optString(1, "");
                String uniten = item_a.optString(2, "");
                String cover_path = item_a.optString(3, "");
                String sign = item_a.optString(4, "");
                String oper_url = item_a.optString(5, "");
                String show_type = item_a.optString(6, "");
                // A row with no eighth element gets version 0, which the list shows as free and
                // the click handler opens without the dialog.
                int version = item_a.optInt(7, 0);
                Draft bi = new Draft();
                bi.first = unitname;
                bi.last = uniten;
                bi.attachment = cover_path;
                bi.signature = sign;
                bi.body = oper_url;
                bi.recipient = show_type;
                // Example: purchased book with raw version 3 gives 103, treated as unlocked;
                // unpurchased gives 3, treated as locked.
                int unlockBonus = MainApp.currentBook.purchased ? 100 : 0;
                bi.version = unlockBonus + version;
                this.units.add(bi);
            }
            updateList();
        }
    }

    public final void updateList() {
        // With no units a toast is shown and any adapter already on the list stays as it was.
        if (this.units == null || this.units.size() <= 0) {
            Toast.makeText(getContext(), "没有口语课程信息。", Toast.LENGTH_LONG).show();
            return;
        }
        // A fresh adapter is built over the same units list on each call, so the click handler's
        // positions index directly into units.
        UnitAdapter bookAdapter = new UnitAdapter(getContext(), this.units);
        this.listView.setAdapter(bookAdapter);
        this.listView.setOnItemClickListener(new ItemClickHandler());
        bookAdapter.notifyDataSetChanged();
    }

    public class ItemClickHandler implements AdapterView.OnItemClickListener {
        private ItemClickHandler() {
        }

        @Override
        public void onItemClick(android.widget.AdapterView<?> parent, android.view.View view, int position, long id) {
            Draft item = (Draft) parent.getItemAtPosition(position);
            if (item == null) return;
            // 版本值在 1~99 之间表示未解锁
            if (item.version < 100 && item.version != 0) {
                new BeforeMainDialog(activity).showDialog();
            } else {
                activity.prepareNavigation();
                // The whole list and the clicked index are stored globally for the destination
                // screen to read after navigation.
                GlobalState.currentIndex = position;
                GlobalState.drafts = units;
                activity.navController.navigate(R.id.id_spokenmain, null, null);
            }
        }
    }
}
