/*
 * Lists the units of the current book's game in a grid, each with its rate and time, above a tile
 * for a continuous run. onViewCreated shows a waiting popup, sends a funcid 122 request with the
 * book id and game type, and binds the empty units list to the grid adapter. onResponse fills that
 * list, refreshes the grid, reveals the continuous-run tile and closes the popup. A click on a
 * unit or on the tile writes the choice into GlobalState and navigates to the link or crossword
 * screen picked by the book's game type.
 */
package com.quaderel.gzyydct.columns.games;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.utilitis.AutoRowHeightGridView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

import app.common.util.ui.ScreenUtils;
import app.ui.dialog.BeforeMainDialog;
import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.base.RequestTask;
import app.ui.dialog.model.GlobalState;
import app.ui.dialog.model.UnitInfo;

public class gameUnit extends BaseFragment {

    public TextView rateView;
    public LinearLayout continueLayout;
    public TextView continueCountView;

    public GameUnitAdapter adapter;

    /**
     * Shared by the adapter, which reads it for every cell, and the click listener, which indexes
     * it by grid position; a unit click also hands this same list to GlobalState.unitList.
     */
    public ArrayList<UnitInfo> units;

    /**
     * Set in onCreateView and used by the adapter to inflate cells, so cells can only be built
     * after onCreateView has run.
     */
    public LayoutInflater inflater;

    @Override
    public void onPause() {
        super.onPause();

        // Leaving the screen before the reply arrives closes the waiting popup, and clearing the
        // field makes the later check in onResponse skip a second dismiss.
        if (loadingPopup != null) {
            loadingPopup.dismiss();
            loadingPopup = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity.setTitles(MainApp.currentBook.bookName, "单词游戏");

        continueLayout = rootView.findViewById(R.id.llContinue);
        continueCountView = rootView.findViewById(R.id.tvContinueCount);
        rateView = rootView.findViewById(R.id.tvContinueRate);

        // INVISIBLE keeps the tile's space in the layout while its counts are unknown; onResponse
        // makes it visible.
        continueLayout.setVisibility(View.INVISIBLE);

        loadingPopup = new PopupWindow();
        loadingPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        loadingPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        loadingPopup.setFocusable(true);
        View contentView = View.inflate(getContext(), R.layout.popwindow_waiting, null);
        loadingPopup.setContentView(contentView);
        loadingPopup.showAtLocation(getActivity().getWindow().getDecorView(),
                Gravity.CENTER, 0, 0);

        units = new ArrayList<>();

        RequestTask task = new RequestTask(activity);

        String funcId = String.valueOf(122);
        String type = String.valueOf(MainApp.currentBook.gameType);
        HashMap<String, String> params = ScreenUtils.buildParams("funcid",
                funcId, "marketid", "C");
        ScreenUtils.putIdAndEntry(MainApp.currentBook.bookId,
                params, "bookid", "gametype", type);
        task.setParams(params);
        task.method = 1;
        task.url = "https://api.vendor.example/v3/game/gameunit";
        task.executeOnExecutor(RequestTask.executor);

        // The column count uses integer division, e.g. a width of 1080 with 234 pixels per cell
        // gives 4 columns.
        AutoRowHeightGridView gridView = rootView.findViewById(R.id.gvGameUnit);
        adapter = new GameUnitAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new UnitClickListener());

        // As many columns as 78dp wide cells fit on the screen
        gridView.setNumColumns(MainApp.screenWidth / ScreenUtils.dpToPx(activity,
                78.0F));
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        this.inflater = inflater;
        tag = "GameUnit";
        return inflater.inflate(R.layout.fragment_gameunit, container, false);
    }

    @Override
    public void onResponse(int requestCode, String msg, JSONArray data, String name, byte[] image) {
        if (requestCode == 122) {
            // Both totals stay 0 when the reply is null or has no type 0 row, so the tile then
            // shows zero passes and a zero rate.
            int continueCount = 0;
            int continueRate = 0;
            if (data != null) {
                for (int i = 0; i < data.length(); i++) {
                    JSONArray datum = data.optJSONArray(i);

                    // Missing columns fall back to defaults; a missing unit id becomes -1, which
                    // the adapter draws as locked and the click listener answers with the dialog.
                    int unitId = datum.optInt(0, -1);
                    int gameType = datum.optInt(1, 0);
                    String title = datum.optString(2, "");
                    int rate = datum.optInt(3, 0);
                    int useTime = datum.optInt(4, 0);

                    // The row with type 0 carries the totals of the continuous mode
                    if (gameType == 0) {
                        continueCount = useTime;
                        continueRate = rate;
                        continue;
                    }

                    UnitInfo info = new UnitInfo();
                    info.title = title;
                    // Integer division by 100 drops the remainder, e.g. 8750 shows as 87% and 99
                    // as 0%, while exactly 0 shows as two dashes; the total rate below is cut the
                    // same way.
                    if(rate == 0){
                        info.rateText = "--";
                    }else {
                        info.rateText = rate / 100 + "%";
                    }
                    if(useTime == 0) {
                        info.timeText = "--";
                    }else {
                        // The time splits by 60 into a leading part and a remainder, e.g. 125
                        // gives 2'5", with no zero padding.
                        info.timeText = useTime / 60 + "'" + useTime % 60 + "\"";
                    }
                    info.unitId = unitId;
                    info.gameType = gameType;
                    // index equals the grid position because rows are appended in reply order. It
                    // is passed on as GlobalState.mode.
                    info.index = units.size();
                    units.add(info);
                }
            }

            adapter.notifyDataSetChanged();

            continueLayout.setVisibility(View.VISIBLE);
            String count = "已连过" + continueCount + "关";
            continueCountView.setText(count);
            String rate = "总正确率" + continueRate / 100 + "%";
            rateView.setText(rate);

            FrameLayout continueFrameLayout = rootView.findViewById(R.id.flContinueTitle);
            // The lock picture and the check in the tile's click handler use the same condition,
            // so a tile that looks locked is exactly one that opens the dialog.
            if (!MainApp.currentBook.purchased && !MainApp.autoNextPaused) {
                continueFrameLayout.setForeground(getResources().getDrawable(R.drawable.ic_locked));
            } else {
                continueFrameLayout.setForeground(null);
            }

            continueLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!MainApp.currentBook.purchased && !MainApp.autoNextPaused) {
                        new BeforeMainDialog(activity).showDialog();
                    } else {
                        activity.prepareNavigation();
                        GlobalState.lastUnitId = "0";
                        // mode -100 with currentIndex 0 marks a continuous run. A unit click sets a
                        // real index and currentIndex -1.
                        GlobalState.mode = -100;
                        GlobalState.currentIndex = 0;
                        // Counters are cleared only for the continuous run; a unit click leaves
                        // totalCount and correctTotal as they were.
                        GlobalState.totalCount = 0;
                        GlobalState.correctTotal = 0;
                        // The destination depends on the book's game type, not on any unit row: 0
                        // opens the link game and every other value the crossword.
                        if (MainApp.currentBook.gameType == 0) {
                            activity.navController.navigate(R.id.id_gamelink,
                                    null,null);
                        } else {
                            activity.navController.navigate(R.id.id_gamecross,
                                    null,null);
                        }
                    }
                }
            });

            // Dismissed only after the grid and tile are filled; the null check covers a popup
            // already closed in onPause.
            if (loadingPopup != null) {
                loadingPopup.dismiss();
                loadingPopup = null;
            }
        }
    }

    /**
     * Maps a tapped grid position straight into units, relying on the adapter showing the list in
     * the same order.
     */
    public class UnitClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            UnitInfo info = units.get(position);

            if (info == null) {
                return;
            }

            // Same rule as the lock picture in getView: a unit id of 0 or below opens the dialog
            // instead of a game.
            if (info.unitId <= 0) {
                new BeforeMainDialog(activity).showDialog();
            } else {
                activity.prepareNavigation();
                GlobalState.unitList = units;
                // Stores the unit's game type as text in lastUnitId; the continuous run stores "0"
                // there instead.
                GlobalState.lastUnitId = String.valueOf(info.gameType);
                GlobalState.mode = info.index;
                GlobalState.currentIndex = -1;
                if (MainApp.currentBook.gameType == 0) {
                    activity.navController.navigate(R.id.id_gamelink,
                            null,null);
                } else {
                    activity.navController.navigate(R.id.id_gamecross,
                            null,null);
                }
            }
        }
    }

    public class GameUnitAdapter extends BaseAdapter {
        public class ViewHolder {
            public TextView titleView;
            public TextView rateView;
            public TextView timeView;
            public FrameLayout frameLayout;
        }

        @Override
        public int getCount() {
            return units.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            // Cells are recycled: a new view keeps its holder as its tag, and a reused view gets
            // the holder back from the tag instead of looking up its children again.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_gameunit, parent, false);

                holder = new ViewHolder();
                holder.titleView = convertView.findViewById(R.id.tvTitle);
                holder.rateView = convertView.findViewById(R.id.tvRate);
                holder.timeView = convertView.findViewById(R.id.tvTime);
                holder.frameLayout = convertView.findViewById(R.id.flGameUnit);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            UnitInfo info = units.get(position);

            // The number of parts picks the lines: one part fills line one, two or three parts use
            // the first two and drop any third, and any other count, including none, shows the
            // whole title.
            ArrayList<String> titleLines = ScreenUtils.splitTitle(info.title);
            String titleLine1 = "";
            String titleLine2 = "";
            if (titleLines.size() == 1) {
                titleLine1 = titleLines.get(0);
            } else if (titleLines.size() == 2 || titleLines.size() == 3) {
                titleLine1 = titleLines.get(0);
                titleLine2 = titleLines.get(1);
            } else {
                titleLine1 = info.title;
            }

            // Dashes are stripped from line two, so a second part made only of dashes ends up
            // empty and takes the two-word path below.
            titleLine2 = titleLine2.replace("-", "");

            // Without a second line only the first two words of the title are shown
            String title = "";
            if ("".equals(titleLine2)) {
                String[] words = titleLine1.split(" ");
                if (words.length <= 1) {
                    // Splitting a one-word or empty line yields one element, so words[0] always
                    // exists; e.g. "Unit 3 Friends" with no line two shows "Unit 3".
                    title = words[0];
                } else {
                    title = words[0] + " " + words[1];
                }
            } else {
                title = ScreenUtils.formatText(titleLine1, " ", titleLine2);
            }

            holder.titleView.setText(title);
            holder.rateView.setText(info.rateText);
            holder.timeView.setText(info.timeText);

            // Set in both branches because a recycled view may still carry the lock picture from
            // an earlier position.
            if (info.unitId <= 0) {
                holder.frameLayout.setForeground(getResources().getDrawable(R.drawable.ic_locked));
            } else {
                holder.frameLayout.setForeground(null);
            }

            return convertView;
        }
    }
}
