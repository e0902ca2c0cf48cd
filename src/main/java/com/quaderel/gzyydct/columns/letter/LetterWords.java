/*
 * Shows the words of one letter unit in a grid, fetching any missing audio and images first.
 * onViewCreated builds the book's image and audio folders and seeds downloadedFiles from the audio
 * folder. It then shows a loading popup with a progress bar and sends request 110. onResponse
 * turns each returned row into a BookDetail and queues one download per missing audio file,
 * raising totalCount. Each finished download raises loadedCount, and the popup is dismissed when
 * the two meet. While loadingPopup is non-null, the back button and grid clicks do nothing, and
 * WordAdapter loads each row's picture from disk or from its URL.
 */
package com.quaderel.gzyydct.columns.letter;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.utilitis.AutoRowHeightGridView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import app.common.util.ui.ScreenUtils;
import app.ui.dialog.base.AudioDownloadTask;
import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.base.ImageLoadTask;
import app.ui.dialog.base.RequestTask;
import app.ui.dialog.model.BookDetail;
import app.ui.dialog.model.GlobalState;

public class LetterWords extends BaseFragment {

    /**
     * Kept from onCreateView so WordAdapter can inflate rows with the same inflater.
     */
    public LayoutInflater inflater;

    /**
     * totalCount counts downloads queued by downloadFile and loadedCount counts those finished;
     * both are reset to zero when the word list arrives.
     */
    public int totalCount, loadedCount;
    /**
     * Lives inside the loading popup's content view; its maximum is set to totalCount once all
     * rows are parsed.
     */
    public ProgressBar progressBar;

    public AutoRowHeightGridView gridView;
    public TextView titleView;
    /**
     * Both folder paths end in "/img/" or "/audio/", so file names are appended directly without a
     * separator.
     */
    public String audioDir;
    public String imageDir;
    /**
     * Holds the names already on disk plus those queued, so a file shared by several rows is
     * downloaded once.
     */
    public List<String> downloadedFiles;

    /**
     * Handed whole to the next screen through GlobalState.bookList when an item is clicked.
     */
    public ArrayList<BookDetail> words;
    public WordAdapter adapter;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the popup window from outliving the fragment if it closes before
        // downloads finish.
        if(loadingPopup != null){
            loadingPopup.dismiss();
            loadingPopup= null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        tag = "LetterWords";
        return inflater.inflate(R.layout.fragment_letterwords, container, false);
    }

    @Override
    public void onResponse(int serial, String serverkey, JSONArray data, String id, byte[] remark) {
        // Response to the word list request sent in onViewCreated
        if (serial == 110) {
            // Counters restart before any download of this response is queued, so the progress bar
            // tracks only this batch.
            totalCount = 0;
            loadedCount = 0;
            progressBar.setProgress(0);
            // With null data no rows are parsed and the words field keeps its earlier value, which
            // on a first response means the placeholder title is shown.
            if (data != null) {
                words = new ArrayList<>();
                for (int i = 0; i < data.length(); i++) {
                    JSONArray row = data.optJSONArray(i);
                    int wordID = row.optInt(0, 0);
                    String wordStr = row.optString(1, "");
                    String sentence = row.optString(2, "");
                    String phonetic = row.optString(3, "");
                    String audioFile = row.optString(4, "");
                    String audioUrl = row.optString(5, "");
                    String sentAudioFile = row.optString(6, "");
                    String sentAudioUrl = row.optString(7, "");
                    String extra9 = row.optString(8, "");
                    String extra10 = row.optString(9, "");
                    String imageFile = row.optString(10, "");
                    String imageUrl = row.optString(11, "");
                    String extra13 = row.optString(12, "");
                    String extra14 = row.optString(13, "");

                    // Turns line breaks into HTML breaks, e.g. "a\r\n^b" becomes "a<br><br>b" and
                    // then "a<br>b".
                    sentence = sentence.replace("\r\n", "<br>").replace("^", "<br>").replace("<br><br>", "<br>");

                    // This local shadows the field, which is why the list below is reached as
                    // this.words.
                    BookDetail words = new BookDetail();
                    words.id = wordID;
                    words.word = wordStr;
                    words.chinese = sentence;
                    words.phonetic = phonetic;
                    words.audioFile0 = audioFile;
                    words.audioFile1 = sentAudioFile;
                    words.videoFile = extra9;
                    words.videoUrl = extra10;
                    words.imageFile = imageFile;
                    words.imageUrl = imageUrl;
                    words.wordVideo = extra13;
                    words.wordVideoUrl = extra14;

                    // An audio file is fetched only when its URL is longer than two characters, it
                    // is not yet on disk or queued, and its name resolves inside audioDir.
                    if (audioUrl.length()>2 && !downloadedFiles.contains(audioFile) && isInsideDir(audioDir, audioFile)){
                        downloadFile(audioUrl, audioDir + audioFile);
                        downloadedFiles.add(audioFile);
                    }
                    if (sentAudioUrl.length()>2  && !downloadedFiles.contains(sentAudioFile) && isInsideDir(audioDir, sentAudioFile)){
                        downloadFile(sentAudioUrl, audioDir + sentAudioFile);
                        downloadedFiles.add(sentAudioFile);
                    }
                    // Matches the row's position in the list and so the adapter position.
                    words.index = this.words.size();
                    this.words.add(words);
                }
            }

            // If nothing was queued the maximum is zero and the check below dismisses the popup at
            // once, since 0 >= 0.
            progressBar.setMax(totalCount);

            // The adapter and click listener are attached only for a non-empty list.
            if (this.words != null && this.words.size() > 0) {
                adapter = new WordAdapter(this.words);
                gridView.setAdapter(adapter);
                gridView.setOnItemClickListener(new ItemClickListener());
            } else {
                titleView.setText("数据整理中...");
            }

            // Covers the case where no download was started; otherwise the download callback
            // dismisses the popup.
            if (loadedCount >= totalCount && loadingPopup != null) {
                loadingPopup.dismiss();
                loadingPopup = null;
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.logEvent(MainApp.currentBook.bookId, "趣学字母");
        // If the image folder can neither be found nor created, the method stops here, so no views
        // are wired, no popup shows and no request is sent.
        imageDir = ScreenUtils.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.currentBook.bookId, "/img/");
        File dir = new File(imageDir);
        if (!dir.exists()) {
            if(!dir.mkdirs()){
                return;
            }
        }
        audioDir = ScreenUtils.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.currentBook.bookId, "/audio/");
        // Seeds the set of known audio files so existing files are not downloaded again.
        downloadedFiles = ScreenUtils.list(audioDir);

        gridView = rootView.findViewById(R.id.gvWords);
        titleView = rootView.findViewById(R.id.tvTitle);
        titleView.setText(GlobalState.title);
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back is ignored while downloads are still running.
                if(loadingPopup != null) return;
                activity.prepareNavigation();
                activity.navController.navigate(R.id.id_letterunit, null, null);
            }
        });

        // Not focusable or touchable, so touches reach the views below; the back and item click
        // handlers check loadingPopup instead.
        loadingPopup = new PopupWindow();
        loadingPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        loadingPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        loadingPopup.setFocusable(false);
        loadingPopup.setOutsideTouchable(false);
        loadingPopup.setTouchable(false);
        View view2 = View.inflate(getContext(), R.layout.popwindow_loading, null);
        progressBar = view2.findViewById(R.id.pbLoading);
        progressBar.setProgress(0);
        loadingPopup.setContentView(view2);
        // Centred over the whole window; it stays until every queued download reports back or the
        // fragment is destroyed.
        loadingPopup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

        RequestTask requestTask = new RequestTask(activity);
        // The answer comes back in onResponse with serial 110.
        requestTask.request(String.valueOf(110), GlobalState.bookKey, "0");

        // Records what was last studied under a key ending in the activity's mode; apply writes
        // the change in the background.
        SharedPreferences.Editor ed = ScreenUtils.getEditor(activity, "YSGZYYDCTFiles", Activity.MODE_PRIVATE);
        ed.putString(ScreenUtils.builderOf("ItemStudied").append(activity.mode).toString(), ScreenUtils.builderOf("您学习了字母 ").append(GlobalState.title).toString());
        ed.apply();
    }

    /**
     * Both paths are made canonical, and the target must begin with the folder path plus a
     * separator. For example, with folder "/x/audio/" the name "../a.mp3" resolves to "/x/a.mp3"
     * and is rejected. Any IOException also gives false.
     */
    private static boolean isInsideDir(String dir, String name) {
        try {
            File base = new File(dir).getCanonicalFile();
            File target = new File(dir + name).getCanonicalFile();
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Counts the download before starting it on the shared RequestTask executor, so totalCount is
     * complete by the time the loop in onResponse ends.
     */
    public final void downloadFile(String url, String filePath) {
        totalCount++;
        AudioDownloadTask downloadTask = new AudioDownloadTask(new AudioDownloadTask.DownloadCallback() {
            @Override
            public void onComplete(String result) {
                // Every completion is counted whatever result string arrives, so a failed download
                // still moves the bar forward.
                loadedCount++;
                progressBar.setProgress(loadedCount);
                if (loadedCount >= totalCount && loadingPopup != null) {
                    loadingPopup.dismiss();
                    loadingPopup = null;
                    // Redraws the grid once all files are present.
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onProgress(Integer... progress) {

            }
        });
        downloadTask.executeOnExecutor(RequestTask.executor, url, filePath);
    }

    public class WordAdapter extends BaseAdapter {

        /**
         * The same list object as the fragment's words field, not a copy.
         */
        public final ArrayList<BookDetail> items;

        public WordAdapter(ArrayList<BookDetail> data) {
            items = data;
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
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
            ViewHolder viewHolder;
            if (convertView == null) {
                // Rows are inflated once and their views cached in a ViewHolder stored as the
                // row's tag.
                convertView = inflater.inflate(R.layout.item_letterwords, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.title = convertView.findViewById(R.id.tvTitle);
                viewHolder.translation = convertView.findViewById(R.id.tvcn);
                viewHolder.icon = convertView.findViewById(R.id.ivWordface);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final BookDetail word = items.get(position);
            // The icon is tagged with its current word so a late image load can tell whether the
            // recycled view still shows that word.
            viewHolder.icon.setTag(word);

            viewHolder.title.setText(word.word);
            // Flattens the text onto one line, e.g. chinese "a|b<br>c" with phonetic "/x/" gives
            // "a b c/x/", which is then rendered as HTML.
            String value = word.chinese.replace("|", " ").replace("<br>", " ") + word.phonetic;
            viewHolder.translation.setText(Html.fromHtml(value));

            // Only rows with both an image name and URL, whose name stays inside imageDir, get a
            // picture.
            if (!TextUtils.isEmpty(word.imageFile) && !TextUtils.isEmpty(word.imageUrl) && isInsideDir(imageDir, word.imageFile)){
                final String filePath = imageDir + word.imageFile;
                File file = new File(filePath);
                if (file.exists() && file.isFile() && file.length() > 0){//文件完好，显示图片
                    viewHolder.icon.setImageBitmap(BitmapFactory.decodeFile(filePath));
                }
                else {//下载
                    final ImageView imageView = viewHolder.icon;
                    ImageLoadTask task = new ImageLoadTask(new ImageLoadTask.ImageLoadCallback() {
                        @Override
                        public void onLoaded(Bitmap bitmap) {
                            // The bitmap is dropped if the view has since been reused for another
                            // word.
                            if (imageView.getTag() == word) imageView.setImageBitmap(bitmap);
                        }
                    }, true);
                    task.executeOnExecutor(RequestTask.executor, word.imageUrl, filePath);
                }
            } else {
                // Clears the picture so a recycled view does not keep the previous row's image.
                viewHolder.icon.setImageDrawable(null);
            }

            return convertView;
        }

        public class ViewHolder {
            public TextView title;
            public TextView translation;
            public ImageView icon;
        }
    }

    public class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Clicks are ignored until the loading popup is gone.
            if(loadingPopup != null) return;
            activity.prepareNavigation();
            // The next screen receives the whole list plus the clicked position rather than a
            // single word.
            GlobalState.bookList = words;
            GlobalState.selectedIndex = position;
            activity.navController.navigate(R.id.id_lettermain, null, null);
        }
    }

}
