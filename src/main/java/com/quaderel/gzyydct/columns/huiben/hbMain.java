/*
 * Runs the picture-book reader one page at a time. onViewCreated builds the views, an empty
 * sentence adapter and the page buttons, then requests the pages; onResponse parses them into
 * pages and shows the first. showPage is the single place a page changes. It drops any running
 * take and audio, updates the counter and arrows, loads the picture from bookDir or downloads it
 * there, and refills the adapter. HuibenTextbook keeps one RecordItem per sentence of the shown
 * page plus a current pointer. Recording goes through RecordCallbacks.Holder.INSTANCE, and every
 * sound, both model audio and takes, goes through the one MediaPlayer via play.
 */
package com.quaderel.gzyydct.columns.huiben;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

import app.common.util.ui.ScreenUtils;
import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.base.ImageLoadTask;
import app.ui.dialog.base.RequestTask;
import app.ui.dialog.exercise.record.HuibenRecordDoneListener;
import app.ui.dialog.exercise.record.ImageViewCallback;
import app.ui.dialog.exercise.record.PatternSettingsDialog;
import app.ui.dialog.exercise.record.PlaybackCompletionListener;
import app.ui.dialog.model.DialogGroup;
import app.ui.dialog.model.GlobalState;
import app.ui.dialog.model.RecordItem;
import app.ui.dialog.record.RecordCallbacks;

/**
 * Reads the picture book GlobalState.bookId page by page (funcid 161): each page (a DialogGroup:
 * key/summary = picture name/URL, options = its sentences) shows its picture and its sentences;
 * a sentence plays its audio, records the reader, scores and plays the recording back.
 */
public class hbMain extends BaseFragment {
    /**
     * Replaced on each response; pageIndex always points into this list once a page is shown.
     */
    public final ArrayList<DialogGroup> pages = new ArrayList<>();
    public int pageIndex;
    /**
     * Ends in "/huiben/", so picture and recording file names are appended to it directly.
     */
    public String bookDir;
    /**
     * Shared by model sentence audio and take playback; set to null by releaseResources, which
     * play checks.
     */
    public MediaPlayer player;
    public HuibenTextbook textbook;
    public ImageView pageImage;
    public TextView pageText;
    public Button prevButton, nextButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tag = "HBMain";
        return inflater.inflate(R.layout.fragment_hbmain, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles("绘本", GlobalState.bookTitle);
        // Built from the files dir, "/book", the current book id and "/huiben/". mkdirs makes sure
        // downloads and takes have a folder, and does nothing if it already exists.
        bookDir = ScreenUtils.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"),
                MainApp.currentBook.bookId, "/huiben/");
        new File(bookDir).mkdirs();
        player = new MediaPlayer();
        pageImage = rootView.findViewById(R.id.ivWord);
        pageText = rootView.findViewById(R.id.tvTitle);
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        // Taps on the page outside its controls end here.
        rootView.setOnClickListener(new PatternSettingsDialog(this));
        // Created empty before the request is sent, so onResponse can hand the same adapter to
        // every page.
        textbook = new HuibenTextbook(new ArrayList<RecordItem>());
        ((ListView) rootView.findViewById(R.id.lvSectionlist)).setAdapter(textbook);
        View.OnClickListener pageListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                // One listener serves both arrows: prev steps by -1 and anything else by +1.
                // showPage ignores an index outside the pages, so a step past either end does
                // nothing.
                showPage(pageIndex + (v == prevButton ? -1 : 1));
            }
        };
        prevButton.setOnClickListener(pageListener);
        nextButton.setOnClickListener(pageListener);
        rootView.findViewById(R.id.btWords).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                activity.prepareNavigation();
                activity.navController.navigate(R.id.id_huibenwordlist, null, null);
            }
        });
        RequestTask task = new RequestTask(activity);
        HashMap params = ScreenUtils.paramsOf("funcid", String.valueOf(161));
        // funcid 161 with the chosen book id under "hbid"; the reply comes back through
        // onResponse.
        ScreenUtils.putIdAndAttach(GlobalState.bookId, params, "hbid", task, params);
        task.url = "https://books.example/v3/huiben/bookpages";
        task.executeOnExecutor(RequestTask.executor);
    }

    @Override
    public void releaseResources() {
        super.releaseResources();
        // The recorder is released before the player, so no take stays open once the player is
        // gone.
        RecordCallbacks.Holder.INSTANCE.release();
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onResponse(int funcId, String result, JSONArray data, String message, byte[] bytes) {
        if (funcId != 161 || data == null) return;
        // Cleared so a repeated reply does not append a second copy of the pages.
        pages.clear();
        // Rows: [0] picture name, [1] picture URL, [2] sentences [text, Chinese, audio name, audio URL].
        for (int i = 0; i < data.length(); i++) {
            JSONArray row = data.optJSONArray(i);
            DialogGroup page = new DialogGroup();
            page.key = row.optString(0, "");
            page.summary = row.optString(1, "");
            // Every page refers to the same adapter, which show refills when that page is
            // displayed.
            page.textbook = textbook;
            page.options = new ArrayList<>();
            JSONArray sentences = row.optJSONArray(2);
            // A row without a sentence array gives a page with no sentences; the null test is part
            // of the loop condition.
            for (int j = 0; sentences != null && j < sentences.length(); j++) {
                JSONArray s = sentences.optJSONArray(j);
                DialogGroup.Option option = new DialogGroup.Option();
                // position is the sentence's index within its page, matching the adapter's row
                // index.
                option.position = j;
                option.name = s.optString(0, "");
                option.label = s.optString(1, "");
                // code (audio name) and value (audio URL) are combined when the English text is
                // tapped in getView.
                option.code = s.optString(2, "");
                option.value = s.optString(3, "");
                page.options.add(option);
            }
            pages.add(page);
        }
        // With no pages, only the toast appears and no page is shown.
        if (pages.isEmpty()) {
            Toast.makeText(activity, "内容整理中...", Toast.LENGTH_SHORT).show();
            return;
        }
        showPage(0);
    }

    /** Shows page index: its picture (downloaded once into bookDir) and its sentences. */
    public final void showPage(int index) {
        // Out-of-range indexes return before anything changes, so pageIndex and the current page
        // stay as they were.
        if (index < 0 || index >= pages.size()) return;
        // Any running take and audio are stopped first, so neither carries over to the new page.
        RecordCallbacks.Holder.INSTANCE.release();
        if (player.isPlaying()) player.stop();
        pageIndex = index;
        DialogGroup page = pages.get(index);
        // For example, index 2 of 5 pages gives "第3/5页".
        page.title = String.format(Locale.CHINESE, "第%d/%d页", index + 1, pages.size());
        pageText.setText(page.title);
        // The arrows hide at the ends; with a single page, both are hidden.
        prevButton.setVisibility(index == 0 ? View.INVISIBLE : View.VISIBLE);
        nextButton.setVisibility(index == pages.size() - 1 ? View.INVISIBLE : View.VISIBLE);
        // Only the last path segment of the picture name is kept. For example, key "img/p1.jpg" is
        // stored as bookDir + "p1.jpg".
        String picture = bookDir + new File(page.key).getName();
        ImageViewCallback callback = new ImageViewCallback(this, pageImage);
        // length() is 0 both for a missing and an empty file, so either case downloads from the
        // page's URL into that path.
        if (new File(picture).length() > 0) callback.onLoaded(BitmapFactory.decodeFile(picture));
        else new ImageLoadTask(callback, true).executeOnExecutor(RequestTask.executor, page.summary, picture);
        textbook.show(page);
    }

    /** Plays path (a file or a URL); completion goes to the listener. */
    public final void play(String path, MediaPlayer.OnCompletionListener listener) {
        if (player == null) return;
        try {
            if (player.isPlaying()) player.stop();
            // reset returns a used player to its idle state, which setDataSource requires.
            player.reset();
            player.setOnCompletionListener(listener);
            player.setDataSource(path);
            player.prepare();
            player.start();
        } catch (IOException e) {
            e.printStackTrace();
            // On failure the listener is still called, so anything waiting for completion is not
            // left waiting.
            if (listener != null) listener.onCompletion(player);
        }
    }

    /** The sentences of the shown page, each with its recording state (a RecordItem). */
    public class HuibenTextbook extends ArrayAdapter<RecordItem> {
        /**
         * Both names point to the enclosing fragment; the static onAudioReady reaches the
         * fragment's fields through host.
         */
        public final hbMain host = hbMain.this, outer = hbMain.this;
        /**
         * getView reads sentence text from page.options by position, parallel to items.
         */
        public DialogGroup page;
        public final ArrayList<RecordItem> items;
        /** The sentence being recorded, whose recording onAudioReady plays. */
        public RecordItem current;

        /**
         * The same list is passed to ArrayAdapter, so changing items and calling
         * notifyDataSetChanged changes what the list shows.
         */
        public HuibenTextbook(ArrayList<RecordItem> items) {
            super(activity, R.layout.item_hbsentence, items);
            this.items = items;
        }

        public final void show(DialogGroup page) {
            this.page = page;
            items.clear();
            // current is cleared so a take from the previous page can no longer be played back.
            current = null;
            // One RecordItem per sentence, in the same order, so position i means the same
            // sentence in both lists.
            for (DialogGroup.Option option : page.options) {
                RecordItem item = new RecordItem();
                item.text = option.name;
                items.add(item);
            }
            notifyDataSetChanged();
        }

        /** The recording of the current sentence is ready: it plays back. */
        public static void onAudioReady(HuibenTextbook textbook) {
            RecordItem item = textbook.current;
            // Nothing plays after the fragment is destroyed, with no current sentence, or before
            // its take is converted.
            if (textbook.host.destroyed || item == null || !item.converted) return;
            // Flags are cleared first so only one row shows the playing label.
            for (RecordItem other : textbook.items) other.playing = false;
            item.playing = true;
            textbook.host.play(item.playPath, new PlaybackCompletionListener(textbook, item));
            textbook.notifyDataSetChanged();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) convertView = LayoutInflater.from(activity).inflate(R.layout.item_hbsentence, parent, false);
            // option and item share the row position, because show built items from page.options
            // in order.
            final DialogGroup.Option option = page.options.get(position);
            final RecordItem item = items.get(position);
            ((TextView) convertView.findViewById(R.id.tvEn)).setText(option.name);
            ((TextView) convertView.findViewById(R.id.tvCn)).setText(option.label);
            ((TextView) convertView.findViewById(R.id.tvScore)).setText(item.durationKnown
                    ? String.format(Locale.CHINESE, "得分：%d", item.durationSec) : "");
            Button record = convertView.findViewById(R.id.btRecord);
            record.setText(item.encoding ? "停止" : "录音");
            Button replay = convertView.findViewById(R.id.btPlay);
            // Replay is enabled only once the sentence has a converted take.
            replay.setEnabled(item.converted);
            replay.setText(item.playing ? "播放中" : "回放");
            convertView.findViewById(R.id.tvEn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the English text plays the sentence's model audio and clears every
                    // playing label; no completion listener is attached.
                    for (RecordItem other : items) other.playing = false;
                    play(MainApp.getProxyServer().getProxyUrl(option.value + "&filename=" + option.code), null);
                    notifyDataSetChanged();
                }
            });
            record.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A second tap during a take stops it instead of starting a new one.
                    if (item.encoding) {
                        RecordCallbacks.Holder.INSTANCE.stop();
                        return;
                    }
                    activity.requestPermissionsWithRationale(9, (requestCode, grantResults) -> {
                        // Empty or denied results show the toast and start nothing.
                        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                            Toast.makeText(activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (player.isPlaying()) player.stop();
                        // For example, user 7, book 12, page 0, sentence 3 gives key "7_12_0_3",
                        // so each user, book, page and sentence gets its own file under bookDir.
                        String key = MainApp.settings.userId + "_" + GlobalState.bookId + "_" + pageIndex + "_" + position;
                        // A take still running on another sentence is dropped by startRecording.
                        if (current != null) current.encoding = false;
                        current = item;
                        // converted is cleared so replay stays disabled until this new take is
                        // ready.
                        item.encoding = true;
                        item.converted = false;
                        RecordCallbacks.Holder.INSTANCE.startRecording(bookDir + key,
                                new HuibenRecordDoneListener(HuibenTextbook.this, bookDir + key, item, key));
                        notifyDataSetChanged();
                    }, Manifest.permission.RECORD_AUDIO);
                }
            });
            replay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Replay points current at this row and reuses onAudioReady, which still
                    // checks converted.
                    current = item;
                    onAudioReady(HuibenTextbook.this);
                }
            });
            return convertView;
        }
    }
}
