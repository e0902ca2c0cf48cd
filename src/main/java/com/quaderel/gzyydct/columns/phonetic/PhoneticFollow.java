/*
 * Lists the follow-read lines of the first loaded book detail, those whose chapterIndex is 4. Each
 * row can play the line's audio, record a take, and play that take back. All rows share one
 * MediaPlayer through playRecord, so starting any audio replaces what was playing. The recording
 * field marks the single row whose take is running; the adapter and releaseResources both read it.
 * A take starts only after the microphone permission is granted, and ends on a second tap of the
 * same row.
 */
package com.quaderel.gzyydct.columns.phonetic;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import app.ui.dialog.exercise.playback.PhoneticFollowPrepared;
import app.ui.dialog.exercise.playback.PhoneticFollowRecordDoneListener;
import app.ui.dialog.model.BookDetail;
import app.ui.dialog.model.GlobalState;
import app.ui.dialog.model.LessonRecord;
import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.phonetic.playback.FollowCompletionListener;
import app.ui.dialog.phonetic.playback.FollowErrorListener;
import app.ui.dialog.record.RecordCallbacks;

/**
 * 跟读: the phoneme's follow-read lines (type 4 of request 139, loaded by PhoneticRead). Each line
 * plays its audio; the record icon starts a take and a second tap ends it, which is scored against
 * the line's text (PhoneticFollowRecordDoneListener) and played back; the last icon plays the take again.
 */
public class PhoneticFollow extends BaseFragment {
    /** The icon of the audio that plays (null when none). */
    public ImageView videoView;
    /**
     * Created on first use in playRecord, reset before each new file, and released in
     * releaseResources.
     */
    public MediaPlayer mediaPlayer;
    public FollowAdapter adapter;
    /** The line being recorded, null when no take runs. */
    public LessonRecord recording;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tag = "PhoneticFollow";
        return inflater.inflate(R.layout.fragment_phoneticfollow, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles("国际音标", "跟读");
        // Null only when no book detail or lesson list exists; a list with no type-4 lines still
        // builds an empty page.
        ArrayList<LessonRecord> lines = lessons(4);
        if (lines == null) {
            Toast.makeText(activity, "数据初始化失败", Toast.LENGTH_SHORT).show();
            activity.navController.navigate(R.id.id_phoneticread, null, null);
            return;
        }
        adapter = new FollowAdapter(lines);
        ((ListView) rootView.findViewById(R.id.lvPhonetic)).setAdapter(adapter);
        rootView.findViewById(R.id.continue_bt).setOnClickListener(v -> {
            activity.prepareNavigation();
            activity.navController.navigate(R.id.id_phoneticexercise, null, null);
        });
    }

    @Override
    public void releaseResources() {
        // The recorder is released only while a take runs, but recording is cleared either way so
        // no row stays marked as recording.
        if (recording != null) RecordCallbacks.Holder.INSTANCE.release();
        recording = null;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /** The exercises of the chosen phoneme with that type (4 follow, 1 exercise, 3 say-fast); null without data. */
    public static ArrayList<LessonRecord> lessons(int type) {
        ArrayList<BookDetail> details = GlobalState.bookDetails;
        // Only the first book detail is read.
        if (details == null || details.isEmpty() || details.get(0).lessons == null) return null;
        ArrayList<LessonRecord> out = new ArrayList<>();
        // For lessons with chapterIndex 4, 1, 4 and type 4, the first and third are returned, in
        // their original order.
        for (LessonRecord r : details.get(0).lessons) if (r.chapterIndex == type) out.add(r);
        return out;
    }

    /** The line's audio: the file PhoneticRead downloaded into the video cache, else its URL through the proxy. */
    public static String audioPath(LessonRecord record) {
        // For bookId 12 and audioUrl "a.mp3" this gives videoCacheDir + "12_a.mp3".
        String path = MainApp.videoCacheDir + MainApp.currentBook.bookId + "_" + record.audioUrl;
        File file = new File(path);
        // A zero-length file counts as missing, so the proxied URL is used instead.
        if (file.exists() && file.length() > 0) return path;
        // The filename is joined with "&", so record.url is expected to already carry a query
        // string.
        return MainApp.getProxyServer().getProxyUrl(record.url + "&filename=" + record.audioUrl);
    }

    /** Plays the file on the page's player; the icon shows pause while it plays. */
    public static void playRecord(PhoneticFollow follow, String path, ImageView view) {
        // Reusing the one player stops any earlier audio; reset is needed because setDataSource
        // throws IllegalStateException on a player that already has a source.
        if (follow.mediaPlayer == null) follow.mediaPlayer = new MediaPlayer();
        else follow.mediaPlayer.reset();
        try {
            follow.mediaPlayer.setDataSource(path);
            follow.mediaPlayer.setOnPreparedListener(new PhoneticFollowPrepared(follow, view));
            follow.mediaPlayer.setOnCompletionListener(new FollowCompletionListener(follow, view));
            follow.mediaPlayer.setOnErrorListener(new FollowErrorListener(follow));
            // Returns at once; the prepared, completion and error listeners, given the page and
            // the icon, take over from here.
            follow.mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(follow.activity, "音频播放失败", Toast.LENGTH_SHORT).show();
        }
    }

    public class FollowAdapter extends BaseAdapter {
        public final PhoneticFollow follow = PhoneticFollow.this;
        public final ArrayList<LessonRecord> items;

        public FollowAdapter(ArrayList<LessonRecord> items) {
            this.items = items;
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
            // Rows are recycled, so every text, icon and listener is set again on each call to
            // avoid keeping another line's state.
            if (convertView == null) convertView = LayoutInflater.from(activity).inflate(R.layout.item_phoneticfollow, parent, false);
            final LessonRecord record = items.get(position);
            final ImageView playIcon = convertView.findViewById(R.id.play_iv);
            final ImageView recordIcon = convertView.findViewById(R.id.record_iv);
            final ImageView mineIcon = convertView.findViewById(R.id.hf_iv);
            ((TextView) convertView.findViewById(R.id.tv1)).setText(record.chapterName);
            ((TextView) convertView.findViewById(R.id.tvScore)).setText(record.wavPath == null ? "" : "得分：" + record.lessonId);
            // Compared by reference, so only the row of the line being recorded shows the active
            // record icon.
            recordIcon.setImageResource(record == recording ? R.drawable.ic_record_u : R.drawable.ic_record);
            // The play-back icon appears only once the line has a take (wavPath set).
            mineIcon.setVisibility(record.wavPath == null ? View.INVISIBLE : View.VISIBLE);
            playIcon.setOnClickListener(v -> playRecord(follow, audioPath(record), playIcon));
            mineIcon.setOnClickListener(v -> playRecord(follow, record.wavPath, mineIcon));
            recordIcon.setOnClickListener(v -> {
                // A second tap on the recording row stops the take, clears recording and redraws
                // every row.
                if (recording == record) {
                    RecordCallbacks.Holder.INSTANCE.stop();
                    recording = null;
                    notifyDataSetChanged();
                    return;
                }
                // A tap on any other row while a take runs is ignored, so only one take runs at a
                // time.
                if (recording != null) return;
                activity.requestPermissionsWithRationale(9, (code, results) -> {
                    // An empty result array counts as denied, just like a refusal.
                    if (results.length == 0 || results[0] != 0) {
                        Toast.makeText(activity, "没有录音权限，无法跟读。", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Audio that is playing is stopped before the take starts.
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) mediaPlayer.stop();
                    // For user 5, detail bookId 7 and sortOrder 3 this gives "5_phonetic7_3",
                    // stored under the current book's audio folder; the two book ids come from
                    // different sources.
                    String name = MainApp.settings.userId + "_phonetic" + GlobalState.bookDetails.get(0).bookId + "_" + record.sortOrder;
                    String base = MainApp.filesDir + "/book" + MainApp.currentBook.bookId + "/audio/" + name;
                    // Set before recording starts, so the redraw below shows this row as active.
                    recording = record;
                    RecordCallbacks.Holder.INSTANCE.startRecording(base, new PhoneticFollowRecordDoneListener(this, base, record, name, mineIcon));
                    // begin is called only after startRecording has been given the path and the
                    // done listener.
                    RecordCallbacks.Holder.INSTANCE.begin(null);
                    notifyDataSetChanged();
                }, "android.permission.RECORD_AUDIO");
            });
            return convertView;
        }
    }
}
