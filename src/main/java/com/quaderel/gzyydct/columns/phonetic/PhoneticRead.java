/*
 * Builds a phonetics follow-along screen with an optional intro video, a list of textbook entries
 * whose audio clips play one at a time, and a button that loads exercise lessons. Video and clips
 * come from a cached file when that file exists and is non-empty; otherwise they come from a
 * remote address passed through the app's proxy server. The button shows a waiting popup and sends
 * request 139. onResponse turns the returned rows into lessons on the first book detail, dismisses
 * the popup and navigates on. One MediaPlayer for clips is created on first use, reset for each
 * later clip and released in onDestroy.
 */
package com.quaderel.gzyydct.columns.phonetic;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

import app.ui.dialog.model.BookDetail;
import app.ui.dialog.model.GlobalState;
import app.ui.dialog.model.LessonRecord;
import app.ui.dialog.model.TextbookInfo;
import app.ui.dialog.base.AudioDownloadTask;
import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.base.RequestTask;
import app.ui.dialog.exercise.playback.PhoneticReadPrepared;
import app.ui.dialog.exercise.playback.PhoneticReadCompletion;
import app.ui.dialog.phonetic.playback.ReadCallbackAdapter;
import app.ui.dialog.phonetic.playback.ReadErrorListener;

/**
 * Depends on activity, rootView, loadingPopup, destroyed and tag, which the code uses but never
 * declares, so they come from BaseFragment.
 */
public class PhoneticRead extends BaseFragment {
    public VideoView videoView;
    public ProgressBar progressBar;
    public MediaController mediaController;
    public ReadAdapter adapter;
    /**
     * Holds the only entry whose enabled flag is set. The item click handler clears the old entry
     * before marking the new one, and the adapter draws that row with the pause icon.
     */
    public TextbookInfo selectedItem;
    /**
     * Copied from GlobalState in onViewCreated. Only element 0 is read or written anywhere here.
     */
    public List<BookDetail> bookDetails;
    /**
     * Stays null until the first playable row is tapped, then is reused for every later clip.
     */
    public MediaPlayer mediaPlayer;
    @Override
    public void onResponse(int what, String status, JSONArray jArray, String msg, byte[] data) {
        // 139 is the funcid the continue button sends, so only that request's reply is handled,
        // and only when rows came back.
        if(what == 139 && jArray!=null){
            ArrayList<LessonRecord> records = new ArrayList<>();
            for(int i=0;i<jArray.length();i++){
                LessonRecord item = new LessonRecord();
                JSONArray jItem = jArray.optJSONArray(i);
                // Each row is a positional array: index 0 is the order, 1 the chapter, 3 the name,
                // 4 the start, 6 the end, 7 the audio file name, 8 the image and 9 the video
                // address. Indexes 2 and 5 are skipped, and a missing slot falls back to 0 or "".
                int order = jItem.optInt(0, 0);
                int chapter = jItem.optInt(1, 0);
                String name = jItem.optString(3,"");
                String start = jItem.optString(4,"");
                String end = jItem.optString(6,"");
                String url = jItem.optString(7,"");
                String image = jItem.optString(8,"");
                String videoUrl = jItem.optString(9,"");
                // Chapter code 8 becomes 1 and 17 becomes 3. Any other code, such as 4, is kept as
                // it is.
                if(chapter == 8){
                    chapter = 1;
                }else if(chapter == 17){
                    chapter = 3;
                }
                item.sortOrder = order;
                item.chapterIndex = chapter;
                item.chapterName = name;
                item.startTime = start;
                item.endTime = end;
                item.audioUrl = url;
                item.url = image;
                item.videoUrl = videoUrl;
                //音频在视频缓存目录下
                String uri = MainApp.videoCacheDir + MainApp.currentBook.bookId + "_" + url;
                // The download task starts only when the joined cache path still resolves under
                // the cache directory. The row is added to the list either way.
                if (isInsideDir(MainApp.videoCacheDir, uri)) {
                    new AudioDownloadTask(new ReadCallbackAdapter(this)).executeOnExecutor(RequestTask.executor,image,uri);
                }
                records.add(item);
            }
            // Replaces any lesson list the first book detail held before.
            bookDetails.get(0).lessons = records;

            // Dismisses the popup the continue button opened and clears the field, so a second
            // reply cannot dismiss it again.
            if(loadingPopup!=null){
                loadingPopup.dismiss();
                loadingPopup = null;
            }
            // A non-empty result opens the follow screen. An empty one shows a toast and returns
            // to the phonetic main screen.
            if(records.size() > 0){
                activity.navController.navigate(R.id.id_phoneticfollow,null,null);
            }else{
                Toast.makeText(activity, "数据整理中...", Toast.LENGTH_SHORT).show();
                activity.navController.navigate(R.id.id_phoneticmain,null,null);
            }
        }
    }
    /**
     * Compares canonical absolute paths, so ".." segments and links are resolved before the prefix
     * test. If resolving throws, the path counts as outside.
     */
    private static boolean isInsideDir(String baseDir, String path) {
        try {
            String base = new File(baseDir).getAbsoluteFile().getCanonicalPath();
            String target = new File(path).getAbsoluteFile().getCanonicalPath();
            // The trailing separator stops a sibling from matching. With base "/c/video",
            // "/c/video/12_a.mp3" passes but "/c/videos/a.mp3" does not.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // stop() runs only while playing. The player is then released and set to null, so the
        // field never points at a released player.
        if(mediaPlayer!=null){
            if(mediaPlayer.isPlaying()){
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles("国际音标","跟我读");

        videoView = rootView.findViewById(R.id.video_view);
        Button btn = rootView.findViewById(R.id.continue_bt);
        ListView lvPhonetic = rootView.findViewById(R.id.lvPhonetic);
        FrameLayout flVideo = rootView.findViewById(R.id.flVideo);
        progressBar = rootView.findViewById(R.id.pbLoading);

        // This listener reads bookDetails.get(0) when clicked. That works because the empty-data
        // check below returns before the user can reach the list.
        btn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                loadingPopup = new PopupWindow();
                loadingPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                loadingPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                loadingPopup.setFocusable(true);
                View view =  View.inflate(getContext(), R.layout.popwindow_waiting, null);
                loadingPopup.setContentView(view);
                loadingPopup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                //创建获取练习数据的接口请求
                RequestTask task = new RequestTask(activity);
                HashMap<String, String> params = new HashMap<>();
                params.put("funcid", String.valueOf(139));
                params.put("wordid", String.valueOf(bookDetails.get(0).bookId));
                // These fixed type, count and random values go with funcid 139 in every request.
                params.put("type","(4,8,17)");
                params.put("count","0");
                params.put("random","0");
                task.setParams(params);
                task.method = 1;
                task.url = "https://app.service.example/v3/exerdata/wordexercises";
                task.executeOnExecutor(RequestTask.executor);
            }
        });

        // When the global list is missing or empty, the screen leaves at once. The video and list
        // setup below never run, though the button listener is already attached.
        bookDetails = GlobalState.bookDetails;
        if(bookDetails==null||bookDetails.size()<=0){
            Toast.makeText(activity, "数据初始化失败",Toast.LENGTH_SHORT).show();
            activity.navController.navigate(R.id.id_phoneticmain,null,null);
            return;
        }

        // A blank videoName hides the whole video frame and skips all player setup.
        if(!TextUtils.isEmpty(bookDetails.get(0).videoName)){
            mediaController = new MediaController(activity);
            mediaController.setAnchorView(videoView);
            videoView.setMediaController(mediaController);
            progressBar.setVisibility(View.VISIBLE);
            String urlString = MainApp.videoCacheDir+MainApp.currentBook.bookId+"_"+bookDetails.get(0).videoName;
            //判断如果缓存文件存在
            File file = new File(urlString);
            if(!file.exists()||file.length()<=0){
                //网络地址
                urlString = bookDetails.get(0).videoUrl+"&filename="+bookDetails.get(0).videoName;
                // The remote address is the video URL with the file name appended as a query
                // parameter, wrapped by the proxy server.
                urlString = MainApp.getProxyServer().getProxyUrl(urlString);
            }
            videoView.setVideoPath(urlString);

            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    progressBar.setVisibility(View.GONE);
                    // Starting, focusing and then pausing at once leaves the video paused at its
                    // start with the controller visible. Playback begins only when the user
                    // presses play.
                    videoView.start();
                    videoView.requestFocus();
                    videoView.pause();
                    mediaController.show();
                }
            });
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // The destroyed flag keeps a late completion from showing the controller after
                    // the fragment is gone.
                    if(!destroyed)
                        mediaController.show();
                }
            });
        }else{
            flVideo.setVisibility(View.GONE);
        }

        // The list shows the first book detail's textbooks, and its rows are the same TextbookInfo
        // objects the click handler changes.
        ArrayList<TextbookInfo> tis = bookDetails.get(0).textbooks;
        adapter = new ReadAdapter(getContext(), tis);
        lvPhonetic.setAdapter(adapter);
        lvPhonetic.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextbookInfo info = (TextbookInfo) parent.getItemAtPosition(position);
                if(info==null) return;
                // Uses the same length rule as getView, so taps on rows drawn without a play icon
                // are ignored.
                if (info.url.length()<=3||info.name.length()<=3) {
                    return; // 无音频文件
                }
                ImageView imageView = view.findViewById(R.id.play_iv);
                // Clearing the old selection first keeps at most one row marked. Tapping the
                // selected row again just marks it again and restarts its clip.
                if (selectedItem != null) {
                    selectedItem.enabled = false;
                }
                info.enabled = true;
                selectedItem = info;
                // 标记选中
                adapter.notifyDataSetChanged();
                String urlString = MainApp.videoCacheDir+MainApp.currentBook.bookId+"_"+info.url;
                //判断如果缓存文件存在
                File file = new File(urlString);
                if(!file.exists()||file.length()<=0){
                    //取网络地址
                    urlString = info.name+"&filename="+info.url;
                    urlString = MainApp.getProxyServer().getProxyUrl(urlString);
                }
                if (mediaPlayer == null) {
                    mediaPlayer = new MediaPlayer();
                } else {
                    // reset() returns a reused player to its idle state, which is what allows
                    // setDataSource to be called again.
                    mediaPlayer.reset();
                }
                try {
                    mediaPlayer.setDataSource(urlString);
                    // The listeners are attached after prepareAsync. If setDataSource throws, none
                    // are attached, the item is unmarked and a short message is shown.
                    mediaPlayer.prepareAsync();
                    mediaPlayer.setOnPreparedListener(new PhoneticReadPrepared(PhoneticRead.this, imageView));
                    mediaPlayer.setOnCompletionListener(new PhoneticReadCompletion(PhoneticRead.this, imageView, info));
                    mediaPlayer.setOnErrorListener(new ReadErrorListener(PhoneticRead.this, info));
                } catch (IOException e) {
                    e.printStackTrace();
                    // Undoes the selection mark set above, so the row goes back to the play icon.
                    info.enabled = false;
                    adapter.notifyDataSetChanged();
                    Toast.makeText(activity, "音频加载失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The tag is set before inflation. attachToRoot is false because the fragment framework
        // adds the returned view to the container.
        tag = "PhoneticRead";
        return inflater.inflate(R.layout.fragment_phoneticread, container, false);
    }

    //自定义适配器，用于填充列表项数据
    public class ReadAdapter extends BaseAdapter {
        //列表项中的数据数组
        public ArrayList<TextbookInfo> items;
        public LayoutInflater inflater;
        /**
         * Keeps the caller's list itself rather than a copy, so changes to entries show up after
         * notifyDataSetChanged.
         */
        public ReadAdapter(Context context, ArrayList<TextbookInfo> apps) {
            this.items = apps;
            //创建LayoutInflater对象
            this.inflater = LayoutInflater.from(context);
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
            // The row position doubles as the item id, so ids are not stable across changes to the
            // list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows carry their ViewHolder as a tag, so findViewById runs only once per
            // inflated row.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_phonetic_read, parent, false);
                holder = new ViewHolder();
                holder.title = convertView.findViewById(R.id.tv1);
                holder.subtitle = convertView.findViewById(R.id.tv2);
                holder.playIcon = convertView.findViewById(R.id.play_iv);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            TextbookInfo info = items.get(position);

            // Entries with a publisher get a white background and HTML-rendered version and
            // publisher text. The others get the colorPrimaryBKLT background and plain version
            // text.
            if (!TextUtils.isEmpty(info.publisher)) {
                convertView.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                holder.subtitle.setVisibility(View.VISIBLE);
                holder.title.setText(Html.fromHtml(info.version));
                holder.title.setTextColor(Color.RED);
                holder.subtitle.setText(Html.fromHtml(info.publisher));
            } else {
                convertView.setBackgroundColor(getResources().getColor(R.color.colorPrimaryBKLT));
                holder.title.setText(info.version);
                holder.title.setTextColor(Color.RED);
                // INVISIBLE rather than GONE keeps the subtitle's space, so all rows keep the same
                // height.
                holder.subtitle.setVisibility(View.INVISIBLE);
            }
            // An address or file name of three characters or fewer counts as having no audio. For
            // example, url "a.m" hides the icon.
            if (info.url.length()<=3 || info.name.length()<=3) {
                holder.playIcon.setVisibility(View.GONE);
            } else {
                holder.playIcon.setVisibility(View.VISIBLE);
            }
            // Rows are redrawn after each selection change, so the enabled flag switches the icon
            // between pause and play.
            if(info.enabled){
                holder.playIcon.setImageResource(R.drawable.ic_pausedd);
            }else{
                holder.playIcon.setImageResource(R.drawable.ic_playdd);
            }
            return convertView;
        }
        public class ViewHolder {
            public TextView title;
            public TextView subtitle;
            public ImageView playIcon;
        }
    }
}
