/*
 * Fragment that loads a book's chapter list, shows it in a grid, and plays the chosen chapter's
 * video in an embedded VideoView. onViewCreated wires the views and listeners and sends a request;
 * its reply arrives in onResponse with type 136, which builds the items list, the adapter and the
 * click listener, then plays the first item. playItem serves both that first load and grid clicks:
 * it shows a dialog instead of playing for gated items, records the item in shared preferences,
 * picks a cached file or a proxy URL, and marks only the chosen item as finished so the grid
 * highlights it. playPosition carries the playback offset across pause and resume and back from
 * the full-screen player.
 */
package com.quaderel.gzyydct.columns.pindu;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.columns.video.FilmPlayOnActivity;
import com.quaderel.gzyydct.utilitis.AutoRowHeightGridView;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

import app.common.util.ui.ScreenUtils;
import app.ui.dialog.BeforeMainDialog;
import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.base.RequestTask;
import app.ui.dialog.model.ChapterInfo;
import app.ui.dialog.model.GlobalState;

public class PDMain extends BaseFragment {

    public static final int defaultPosition = 0;
    /**
     * -1 means no item has been picked yet, and onResume skips resuming in that case; playItem
     * sets it even when it only shows the dialog.
     */
    public int selectedPosition = -1;
    /**
     * Playback offset in milliseconds, written by onPause from the view and by onActivityResult
     * from the full-screen player's result code.
     */
    public int playPosition = 0;


    /**
     * Filled by onResponse; the adapter holds this same list, so the finished flags playItem
     * changes appear after notifyDataSetChanged.
     */
    public ArrayList<ChapterInfo> items;

    public TextView titleView;
    public VideoView videoView;
    public MediaController mediaController;
    public AutoRowHeightGridView gridView;
    public ProgressBar progressBar;
    public ItemAdapter adapter;


    @Override
    public void onPause() {
        super.onPause();
        // Pause before reading the position so the saved offset matches where playback stopped.
        videoView.pause();
        playPosition = videoView.getCurrentPosition();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes only after a reply has arrived and an item was picked, seeking to the offset
        // saved in onPause or returned by the full-screen player.
        if (videoView != null && selectedPosition != -1) {
            if (items != null) {
                videoView.seekTo(playPosition);
                videoView.start();
            }
        }
    }

    public String title;
    public String videoUrl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tag = "PDMain";
        return inflater.inflate(R.layout.fragment_letterinduction, container, false);
    }


    @Override
    public void onResponse(int type, String section, JSONArray datas, String requestUrl, byte[] image) {
        // Type 136 matches the request sent in onViewCreated; each element of datas is a
        // positional array where index 1 becomes note, 8 becomes url and 9 becomes title.
        if (type == 136 && datas != null) {
            items = new ArrayList<>();
            for (int j = 0; j < datas.length(); j++) {
                ChapterInfo gradeInfo = new ChapterInfo();
                // This local array shadows the items field, which is why the list is reached
                // through this.items below.
                JSONArray items = datas.optJSONArray(j);
                int id = items.optInt(0, 0);
                String bn = items.optString(1, "");
                String sc = items.optString(2, "");
                String note = items.optString(3, "");
                String type_code = items.optString(4, "");
                String book_id = items.optString(5, "");
                String unit_id = items.optString(6, "");
                String create_at = items.optString(7, "");
                String url = items.optString(8, "");
                String title = items.optString(9, "");
                String chapterId = items.optString(10, "");
                String total_time = items.optString(11, "");
                String test_score = items.optString(12, "");
                String is_lock = items.optString(13, "");
                gradeInfo.note = bn;
                gradeInfo.url = url;
                gradeInfo.title = title;

                String ipa = sc.replace("|", "\r\n");
                // Size is read before the add, so progress equals the item's index; the third row
                // gets 2.
                gradeInfo.progress = this.items.size();
                this.items.add(gradeInfo);
            }

            if (this.items.size() > 0) {
                items.get(0).finished=true;
                // With an empty reply no adapter is set and nothing plays.
                adapter = new ItemAdapter(activity, items);
                gridView.setAdapter(adapter);
                gridView.setOnItemClickListener(new ItemClickListener());
                playItem(0);
            }
        }

    }

    /**
     * Each cell shows a chapter's note, with an accent background when finished and a lock overlay
     * when the item is gated.
     */
    public class ItemAdapter extends BaseAdapter {
        public ArrayList<ChapterInfo> chapters;
        public LayoutInflater inflater;

        public ItemAdapter(Context context, ArrayList<ChapterInfo> chapters) {
            this.chapters = chapters;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return chapters.size();
        }

        @Override
        public Object getItem(int position) {
            return chapters.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled cell's holder to avoid repeated findViewById lookups.
            ViewHolder holder = null;

            if (convertView == null) {

                convertView = inflater.inflate(R.layout.item_letters, parent, false);
                holder = new ViewHolder();
                holder.text = (TextView) convertView.findViewById(R.id.tv);
                holder.layout = (LinearLayout) convertView.findViewById(R.id.ll);
                convertView.setTag(holder);

            } else {

                holder = (ViewHolder) convertView.getTag();
            }

            ChapterInfo chapter = chapters.get(position);
            // Items from the fourth on are locked unless the book is unlocked
            if (position >= 3 && !MainApp.currentBook.purchased && !MainApp.autoNextPaused) {
                holder.layout.setVisibility(View.VISIBLE);
            } else
                holder.layout.setVisibility(View.GONE);
            holder.text.setText(chapter.note);
            // Only the item playItem last selected has finished set, so exactly one cell is
            // highlighted after a play.
            holder.text.setBackgroundColor(chapter.finished ? getResources().getColor(R.color.colorAccent) : Color.WHITE);
            return convertView;
        }

        public class ViewHolder {
            public TextView text;
            public LinearLayout layout;
        }
    }


    public class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // Returns the adapter's ChapterInfo at that index; the index itself is what playItem
            // uses.
            ChapterInfo chapter = (ChapterInfo) parent.getItemAtPosition(position);
            if (chapter == null) return;
            playItem(position);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 11 matches the startActivityForResult call in the button handler; the result code
        // is taken as the position to seek to in onResume.
        if (requestCode == 11) {
            playPosition = resultCode;
        }
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        activity.setTitles("自然拼读",GlobalState.subject);

        titleView = (TextView) rootView.findViewById(R.id.tt_tv);
        videoView = (VideoView) rootView.findViewById(R.id.video_view);
        Button button = (Button) rootView.findViewById(R.id.qp_bt);

        gridView = (AutoRowHeightGridView) rootView.findViewById(R.id.gridView);
        progressBar = (ProgressBar) rootView.findViewById(R.id.pbLoading);

        activity.setTitles(null,GlobalState.subject);
        // The response arrives in onResponse with type 136.
        new RequestTask(activity).request(String.valueOf(136), String.valueOf(GlobalState.bookId));
        // Anchored to the video view so the playback controls appear over it.
        mediaController = new MediaController(activity);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The spinner made visible in playItem stays until the new source is prepared.
                progressBar.setVisibility(View.GONE);
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Skips showing controls once the fragment has been torn down.
                if (destroyed)
                    return;
                mediaController.show();

            }
        });
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pauses the embedded player and hands its title, source and current offset to the
                // full-screen activity; request code 11 ties the result back to onActivityResult.
                videoView.pause();
                Intent intent = new Intent(activity, FilmPlayOnActivity.class);
                intent.putExtra("title", title);
                intent.putExtra("url", videoUrl);
                intent.putExtra("time", videoView.getCurrentPosition());
                startActivityForResult(intent, 11);

            }
        });

    }

    /**
     * Plays the item at pos, or shows the purchase dialog when it is gated; assumes items and
     * adapter already exist, so it is called only after onResponse.
     */
    public final void playItem(int pos) {
        selectedPosition = pos;
        // Same rule as the adapter's lock overlay: index 3 or higher is gated while the book is
        // not purchased and autoNextPaused is false, so pos 3 shows the dialog and nothing plays.
        if (selectedPosition >= 3 && !MainApp.currentBook.purchased && !MainApp.autoNextPaused) {
            BeforeMainDialog dialog = new BeforeMainDialog(activity);
            dialog.showDialog();
        } else {
            ChapterInfo chapter = items.get(pos);
            titleView.setText(chapter.note);
            title=chapter.note;
            // Stores a message naming the studied item under a key built from "ItemStudied" plus
            // activity.mode, so each mode keeps its own last entry.
            SharedPreferences.Editor sp = ScreenUtils.getEditor(activity, "YSGZYYDCTFiles", 0);
            sp.putString(ScreenUtils.builderOf("ItemStudied").append(activity.mode).toString(), ScreenUtils.builderOf("您学习了字母组合“").append(title).append("”").toString());
            sp.apply();

            // For example, bookId 2 and url "a.mp4" give videoCacheDir + "2_a.mp4".
            videoUrl = MainApp.videoCacheDir + MainApp.currentBook.bookId + "_" + chapter.url;
            File file = new File(videoUrl);
            // Stream through the proxy when no cached copy is available
            if (!file.exists() || file.length() <= 0)
                videoUrl = MainApp.getProxyServer().getProxyUrl(chapter.title +"&filename="+ chapter.url);

            // For selectedPosition 2 only items[2] ends up finished and every other flag is
            // cleared.
            for (int i = 0; i < items.size(); i++)
                items.get(i).finished = i == selectedPosition;

            // Stops the current clip before switching to the new source.
            if (videoView.isPlaying())
                videoView.pause();

            progressBar.setVisibility(View.VISIBLE);
            videoView.setVideoPath(videoUrl);
            videoView.start();
            // Makes the grid redraw so the highlight follows the new selection.
            adapter.notifyDataSetChanged();
        }
    }

}
