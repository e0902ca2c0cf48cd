/*
 * Plays the current unit's text passages for dictation, one audio segment at a time, with settings
 * that are restored from and saved to shared preferences. When the unit has no passage list,
 * onViewCreated sends request 114, and onResponse fills the list and starts downloading the
 * missing audio files. setupList then builds the adapter. playItem seeks the MediaPlayer to an
 * item's start and starts an IntervalOver timer sized to the segment. When that timer finishes, it
 * either repeats the item or posts the next playItem through mHandler after the chosen pause.
 * stopWord, releaseResources and every new playItem first cancel the pending timer and handler
 * callbacks, so only one playback chain runs at a time.
 */
package com.quaderel.gzyydct.columns.tingxie;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.userdata.BookInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

import app.common.util.ui.ScreenUtils;
import app.ui.dialog.base.AudioDownloadTask;
import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.base.RequestTask;
import app.ui.dialog.exercise.paper.PaperProgressListener;
import app.ui.dialog.model.Measurement;

public class DtTextPaper extends BaseFragment {

    /**
     * Read once when the fragment is constructed; it may be null, in which case onViewCreated
     * returns before building any UI.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;

    /**
     * Audio file names already in the audio folder or already queued for download, so each label
     * is fetched at most once.
     */
    public List<String> loadedKeys;
    public ProgressBar pbLoading;
    /**
     * Downloads started in the current response, used as the progress bar's maximum; loadedCount
     * counts the finished ones.
     */
    public int totalCount;
    public int loadedCount;
    /**
     * Path of the file currently prepared in mPlayer; null forces the next playItem to reset and
     * prepare again.
     */
    public String currentUrl;
    public ListView lvTextlist;
    public String audioPath;
    public MediaPlayer mPlayer;
    /**
     * Item being played or paused on; its count field is its position in the adapter list.
     */
    public Measurement currentItem;
    /**
     * Playback rate in tenths: 10 means 1.0x, and the timer length is scaled by 10 / speed.
     */
    public int speed;
    public boolean isShuffle;
    public boolean isLoop;
    public int interval;
    /**
     * Times each item is played before moving on; counter holds how many plays of currentItem have
     * finished.
     */
    public int loopCount;
    public int counter;
    public TextListAdapter mAdapter;
    /**
     * Holds the delayed call to the next playItem that IntervalOver posts; clearing its callbacks
     * cancels a pending play.
     */
    public Handler mHandler;
    /**
     * Timer that ends the current segment; null when nothing is timed.
     */
    public IntervalOver stopIntervalOver;
    public Button btAction;
    public Switch swLoop;
    public Switch swDisturb;
    public SeekBar sbInterval;
    public TextView tvInterval;
    public SeekBar sbRepeat;
    public TextView tvRepeat;
    public SeekBar sbSpeed;
    public TextView tvSpeed;

    @Override
    public void onResponse(int requestTag, String message, JSONArray jsonArray, String data, byte[] audioData) {
        // Each row of jsonArray is itself an array: slot 0 is ignored, 1 to 3 are title, note and
        // audio file label, 4 is the download source, and 5 and 6 are the start and end times in
        // seconds.
        switch (requestTag) {
            case 114:
                // Counters restart for this response so the progress bar tracks only the downloads
                // it launches.
                totalCount = 0;
                loadedCount = 0;
                pbLoading.setProgress(loadedCount);
                if (jsonArray != null) {
                    // The unit's list is replaced outright, so a second response does not append
                    // duplicates.
                    unitInfo.m_dttextlist = new ArrayList<Measurement>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONArray jr = jsonArray.optJSONArray(i);
                        jr.optInt(0, 0);
                        String s1 = jr.optString(1, "");
                        String s2 = jr.optString(2, "");
                        String s3 = jr.optString(3, "");
                        String s4 = jr.optString(4, "");
                        // Missing times default to "0"; an end time of 0 later makes playItem play
                        // to the end of the file.
                        String s5 = jr.optString(5, "0");
                        String s6 = jr.optString(6, "0");
                        Measurement m = new Measurement();
                        m.title = s1;
                        m.note = s2;
                        m.label = s3;
                        m.scale = Double.parseDouble(s5);
                        m.weight = Double.parseDouble(s6);
                        unitInfo.m_dttextlist.add(m);
                        // A source of two characters or fewer (for example an empty string) starts
                        // no download; the item still appears in the list.
                        if (s4.length() > 2) {
                            if (!loadedKeys.contains(s3)) {
                                String path = ScreenUtils.buildPath(new StringBuilder(), audioPath, s3);
                                // The target path must resolve inside the audio folder, so a label
                                // holding ".." or an absolute path starts no download.
                                if (isInsideFolder(audioPath, path)) {
                                    totalCount++;
                                    new AudioDownloadTask(new PaperProgressListener(this)).executeOnExecutor(RequestTask.executor, s4, path);
                                    // Recording the label here stops a later row with the same
                                    // label from starting a second download of the same file.
                                    loadedKeys.add(s3);
                                }
                            }
                        }
                    }
                    // Built only when the response had an array; the bar maximum and popup check
                    // below run either way.
                    setupList();
                }

                pbLoading.setMax(totalCount);
                // With nothing to download (totalCount 0, loadedCount 0), the loading popup closes
                // at once.
                if (loadedCount >= totalCount) {
                    if (loadingPopup != null) {
                        loadingPopup.dismiss();
                        loadingPopup = null;
                    }
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The tag value identifies this screen to the BaseFragment machinery.
        tag = "DTTextPaper";
        return inflater.inflate(R.layout.fragment_dttextpaper, container, false);
    }


    /**
     * Undoes everything playback can leave running: the popup, the segment timer, the queued next
     * play and the player itself.
     */
    @Override
    public void releaseResources() {
        super.releaseResources();
        if (loadingPopup != null) {
            loadingPopup.dismiss();
            loadingPopup = null;
        }
        if (stopIntervalOver != null) {
            stopIntervalOver.cancel();
            stopIntervalOver = null;
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                // Stopping before release only when playing avoids calling stop on a player that
                // is idle or not yet prepared.
                mPlayer.stop();
            }
            mPlayer.release();
            mPlayer = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Returns before super.onViewCreated, so no view field, player or listener is set up when
        // there is no current unit.
        if (unitInfo == null) return;
        super.onViewCreated(view, savedInstanceState);

        activity.logEvent("听写助手", "课文纸质听写");
        // Saves a summary of what was studied under a key that ends with the activity's mode.
        ScreenUtils.getEditor(activity, "YSGZYYDCTFiles", Context.MODE_PRIVATE)
                .putString(ScreenUtils.builderOf("ItemStudied").append(activity.mode).toString(), ScreenUtils.builderOf("您听写了 ").append(unitInfo.unitname).append("的课文。").toString())
                .apply();

        audioPath = ScreenUtils.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.currentBook.bookId, "/mp3/");
        // Names listed in the audio folder seed loadedKeys so files already on disk are not
        // downloaded again.
        loadedKeys = ScreenUtils.list(audioPath);
        TextView tvTitle = rootView.findViewById(R.id.tvTitle);
        tvInterval = rootView.findViewById(R.id.tvInterval);
        sbInterval = rootView.findViewById(R.id.sbInterval);
        tvRepeat = rootView.findViewById(R.id.tvRepeat);
        sbRepeat = rootView.findViewById(R.id.sbRepeat);
        swDisturb = rootView.findViewById(R.id.swOrder);
        swLoop = rootView.findViewById(R.id.swLoop);
        sbSpeed = rootView.findViewById(R.id.sbSpeed);
        tvSpeed = rootView.findViewById(R.id.tvSpeed);
        lvTextlist = rootView.findViewById(R.id.lvTextlist);
        btAction = rootView.findViewById(R.id.btAction);


        SharedPreferences setting = activity.getApplicationContext().getSharedPreferences("YSGZYYDCTFiles", Context.MODE_PRIVATE);
        // Defaults: no pause, 3 repeats, original order, no looping, speed 10 (1.0x).
        interval = setting.getInt("DTTextInterval", 0);
        loopCount = setting.getInt("DTTextRepeat", 3);
        isShuffle = setting.getBoolean("DTTextDisturb", false);
        isLoop = setting.getBoolean("DTTextLoop", false);
        speed = setting.getInt("DTTextSpeed", 10);

        sbInterval.setMax(8);
        sbInterval.setProgress(interval);
        tvInterval.setText(String.format(Locale.getDefault(), "读音间隔：%d秒", interval));

        // Repeat progress is loopCount - 1, so the bar range 0 to 4 gives 1 to 5 plays; the
        // default 3 shows as progress 2.
        sbRepeat.setMax(4);
        sbRepeat.setProgress(loopCount - 1);
        tvRepeat.setText(String.format(Locale.getDefault(), "重复次数：%d次", loopCount));

        swDisturb.setChecked(isShuffle);
        swLoop.setChecked(isLoop);

        // Speed progress is speed - 3, so progress 7 is speed 10, shown as "1.0" with the normal
        // label.
        sbSpeed.setProgress(speed - 3);
        String str1 = String.format(Locale.CHINESE, "语速：%.1f", (speed / 10.0));
        // The label picks a band by speed: below 6, below 8, below 10, exactly 10, below 13, below
        // 16, and 16 or above. For example, speed 12 shows "1.2" with the slightly fast label.
        tvSpeed.setText(ScreenUtils.builderOf(str1).append(speed < 6 ? " 很慢" : speed < 8 ? " 较慢" : speed < 10 ? " 稍慢" : speed == 10 ? " 正常" : speed < 13 ? " 稍快" : speed < 16 ? " 较快" : " 很快").toString());

        // With no cached passage list, a loading popup is shown and the list is requested.
        // setupList then runs from onResponse instead of here.
        if (unitInfo.m_dttextlist == null || unitInfo.m_dttextlist.size() <= 0) {
            loadingPopup = new PopupWindow();
            loadingPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            loadingPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            loadingPopup.setFocusable(true);
            View view1 = View.inflate(getContext(), R.layout.popwindow_loading, null);
            pbLoading = view1.findViewById(R.id.pbLoading);
            pbLoading.setProgress(0);
            loadingPopup.setContentView(view1);
            loadingPopup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            new RequestTask(activity).request(String.valueOf(114), String.valueOf(unitInfo._id));
        } else {
            setupList();
        }

        // Repeat counting starts fresh each time the view is created.
        counter = 0;
        tvTitle.setText(String.format(Locale.getDefault(), "听写 %s", unitInfo.unitname));
        btAction.setText("播放");
        sbSpeed.setProgress(speed - 3);
        String str = String.format(Locale.CHINESE, "语速：%.1f", (speed / 10.0));
        tvSpeed.setText((speed < 6 ? ScreenUtils.concat(str, " 很慢") : speed < 8 ? ScreenUtils.concat(str, " 较慢") : speed < 10 ? ScreenUtils.concat(str, " 稍慢") : speed == 10 ? ScreenUtils.concat(str, " 正常") : speed < 13 ? ScreenUtils.concat(str, " 稍快") : speed < 16 ? ScreenUtils.concat(str, " 较快") : ScreenUtils.concat(str, " 很快")).toString());
        mPlayer = new MediaPlayer();
        // Fires when playback reaches the end of the file, which happens for items that have no
        // end time. It hides the item's play icon by clearing its flag and redrawing the list.
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                if (destroyed) return;
                if (currentItem != null) {
                    currentItem.enabled = false;
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
        // On an error, the prepared file is forgotten and the current item is dropped, so the next
        // play re-prepares from scratch.
        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                currentUrl = null;
                if (currentItem != null) {
                    currentItem.enabled = false;
                    currentItem = null;
                    mAdapter.notifyDataSetChanged();
                }
                // Returning false makes MediaPlayer also call the completion listener.
                return false;
            }
        });

        btAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button's own text serves as the play/pause state. playItem sets the pause
                // label and stopWord sets the play label back.
                if (btAction.getText().toString().equals("播放")) {
                    counter = 0;
                    // Resumes from the item that was paused on, restarting it from its start time,
                    // or from the first item when none is current.
                    playItem(DtTextPaper.this, currentItem != null ? currentItem.count : 0);
                } else {
                    stopWord(DtTextPaper.this);
                }
            }
        });

        sbInterval.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Guarding on a real change keeps the initial setProgress from playing a click
                // sound or writing the preference again.
                if (interval != i) {
                    activity.playClickSound();
                    String str = String.format(java.util.Locale.CHINESE, "读音间隔：%d秒", i);
                    tvInterval.setText(str);
                    interval = i;
                    ScreenUtils.getEditor(activity, "YSGZYYDCTFiles", Context.MODE_PRIVATE)
                            .putInt("DTTextInterval", interval)
                            .apply();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        sbRepeat.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Progress 0 to 4 maps to 1 to 5 plays.
                int count = i + 1;
                if (loopCount != count) {
                    activity.playClickSound();
                    String str = String.format(java.util.Locale.CHINESE, "重复次数：%d次", count);
                    tvRepeat.setText(str);
                    loopCount = count;
                    ScreenUtils.getEditor(activity, "YSGZYYDCTFiles", Context.MODE_PRIVATE)
                            .putInt("DTTextRepeat", loopCount)
                            .apply();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });


        swLoop.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (isLoop != b) {
                    activity.playClickSound();
                    isLoop = b;
                    ScreenUtils.getEditor(activity, "YSGZYYDCTFiles", Context.MODE_PRIVATE)
                            .putBoolean("DTTextLoop", isLoop)
                            .apply();
                }

            }
        });

        swDisturb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (isShuffle != b) {
                    activity.playClickSound();
                    // Playback stops before the reorder, because setupList drops currentItem and
                    // replaces the adapter that playItem indexes into.
                    stopWord(DtTextPaper.this);
                    isShuffle = b;
                    ScreenUtils.getEditor(activity, "YSGZYYDCTFiles", Context.MODE_PRIVATE)
                            .putBoolean("DTTextDisturb", isShuffle)
                            .apply();
                    setupList();
                }

            }
        });

        sbSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // The new speed is saved at once but only applied at the next playItem, which
                // compares it with the player's current rate.
                speed = i + 3;
                String str = String.format(java.util.Locale.CHINESE, "语速：%.1f", (speed / 10.0));
                tvSpeed.setText(ScreenUtils.builderOf(str).append(speed < 6 ? " 很慢" : speed < 8 ? " 较慢" : speed < 10 ? " 稍慢" : speed == 10 ? " 正常" : speed < 13 ? " 稍快" : speed < 16 ? " 较快" : " 很快").toString());
                ScreenUtils.getEditor(activity, "YSGZYYDCTFiles", Context.MODE_PRIVATE)
                        .putInt("DTTextSpeed", speed)
                        .apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Builds a new adapter from a copy of the unit's list, so shuffling never reorders the stored
     * list. The Measurement objects are still shared, so their count and enabled fields are
     * rewritten.
     */
    public final void setupList() {
        if (unitInfo.m_dttextlist != null && unitInfo.m_dttextlist.size() > 0) {
            if (currentItem != null) {
                currentItem.enabled = false;
                currentItem = null;
            }
            ArrayList<Measurement> mList = new ArrayList<Measurement>(unitInfo.m_dttextlist);
            if (isShuffle) Collections.shuffle(mList);
            for (int i = 0; i < mList.size(); i++) {
                // count becomes the item's position in this adapter, which playItem,
                // getChildViewAt and IntervalOver use as the list index.
                mList.get(i).count = i;
                mList.get(i).enabled = false;
            }
            mAdapter = new TextListAdapter(getContext(), mList);
            lvTextlist.setAdapter(mAdapter);
            // A clicked row's position is used directly as the playItem index, matching the count
            // assigned above.
            lvTextlist.setOnItemClickListener(new ItemClickListener());
        } else {
            Toast.makeText(getContext(), "没有课文信息。", Toast.LENGTH_LONG).show();
        }
    }

    public class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // Clicking a row starts that item's repeat count from zero.
            counter = 0;
            playItem(DtTextPaper.this, i);
        }
    }

    /**
     * Resolves both paths to canonical form, which removes ".." and symbolic links, before
     * comparing them. A trailing separator is added to the base so that a sibling such as
     * "/x/mp3old/a" is not accepted under "/x/mp3". The folder path itself is also rejected, and
     * any IOException counts as outside.
     */
    private static boolean isInsideFolder(String base, String path) {
        try {
            String b = new File(base).getCanonicalPath();
            String p = new File(path).getCanonicalPath();
            return p.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * ListView keeps child views only for visible rows, so a position maps to child (position -
     * first visible). For example, first visible 5 and i 7 gives child 2. Off-screen positions
     * return null, and callers skip the view update.
     */
    public View getChildViewAt(ListView listView, int i) {
        if (listView == null) return null;
        int start = listView.getFirstVisiblePosition();
        int end = listView.getLastVisiblePosition();
        if (i < start || i > end) return null;
        return listView.getChildAt(i - start);
    }

    /**
     * Pauses rather than stops, so the prepared file and currentUrl stay valid and replaying the
     * same item needs no new prepare. currentItem is kept so that the button can resume from it.
     */
    public static void stopWord(DtTextPaper paper) {
        if (paper.activity.isFinishing() || paper.destroyed || paper.mPlayer == null) return;
        if (paper.stopIntervalOver != null) {
            paper.stopIntervalOver.cancel();
            paper.stopIntervalOver = null;
        }

        // Drops a queued next play that IntervalOver may already have posted.
        if (paper.mHandler != null) paper.mHandler.removeCallbacksAndMessages(null);
        if (paper.currentItem != null) {
            paper.currentItem.enabled = false;
            View view = paper.getChildViewAt(paper.lvTextlist, paper.currentItem.count);
            if (view != null) {
                view.findViewById(R.id.ivclickplay).setVisibility(View.GONE);
            }
        }
        if (paper.mPlayer.isPlaying()) paper.mPlayer.pause();
        paper.btAction.setText("播放");

    }

    /**
     * Ignores an index outside the adapter's list. Otherwise it moves the highlight to the new
     * item, prepares its file only when it differs from the loaded one, seeks to the start time
     * and times the segment.
     */
    public static void playItem(DtTextPaper paper, int index) {
        if (index < 0) return;
        if (paper.mAdapter == null || paper.mAdapter.items == null) return;
        if (index > paper.mAdapter.items.size() - 1) return;
        Measurement m = paper.mAdapter.items.get(index);
        if (m != null && paper.mPlayer != null) {
            boolean isStart = true;
            if (paper.stopIntervalOver != null) {
                paper.stopIntervalOver.cancel();
                paper.stopIntervalOver = null;
            }

            // Both the running segment timer and any queued next play are cancelled, so the repeat
            // chain restarts from this item.
            if (paper.mHandler != null) paper.mHandler.removeCallbacksAndMessages(null);
            if (paper.currentItem != null) {
                View view = paper.getChildViewAt(paper.lvTextlist, paper.currentItem.count);
                if (view != null) {
                    ScreenUtils.applyItemState(view, R.drawable.shape_textview, R.id.ivclickplay, View.GONE);
                }
                paper.currentItem.enabled = false;
            }
            // The previous item's row is un-highlighted before currentItem changes, since its
            // count is needed to find that row.
            paper.currentItem = m;
            View view = paper.getChildViewAt(paper.lvTextlist, m.count);
            if (view != null) {
                ScreenUtils.applyItemState(view, R.drawable.shape_textview_p, R.id.ivclickplay, View.VISIBLE);
            }
            paper.currentItem.enabled = true;
            String str = paper.audioPath + m.label;
            // Repeats of one item, or items that share a file, reuse the already prepared player
            // without a reset.
            if (!str.equals(paper.currentUrl)) {
                // The file must exist and lie inside the audio folder. Otherwise nothing plays,
                // but the timer below still runs.
                if (isInsideFolder(paper.audioPath, str) && ScreenUtils.fileExists(str)) {
                    paper.mPlayer.reset();
                    try {
                        paper.currentUrl = str;
                        paper.mPlayer.setDataSource(paper.currentUrl);
                        // prepare is synchronous, so seekTo and start below act on a ready player.
                        paper.mPlayer.prepare();
                    } catch (IOException e) {
                        e.printStackTrace();
                        paper.currentUrl = null;
                        isStart = false;
                    }
                } else isStart = false;
            }
            if (isStart) {
                // PlaybackParams exist only from Android 6.0 (API 23). Older devices always play
                // at normal rate, while the timer is still scaled by speed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    float f = paper.mPlayer.getPlaybackParams().getSpeed();
                    float t = paper.speed / 10f;
                    // The rate is set only when it differs by more than 0.01 from the current one.
                    if (Math.abs(f - t) > 0.01)
                        paper.mPlayer.setPlaybackParams(paper.mPlayer.getPlaybackParams().setSpeed(t));
                }
                // The start time is in seconds and seekTo takes milliseconds: 2.5 becomes 2500.
                paper.mPlayer.seekTo((int) (m.scale * 1000));
                paper.mPlayer.start();
            }
            // Length of the item in ms: up to its end mark, or to the end of the file
            long sug;
            if (m.weight > 0.001) {
                // For example, start 2.5 and end 7.5 give 5000 ms of audio.
                sug = (int) ((m.weight - m.scale) * 1000);
            } else {
                // With no end time, the rest of the file is used. When nothing started, 0 makes
                // the timer finish almost at once, which counts as one play.
                sug = isStart ? paper.mPlayer.getDuration() - (int) (m.scale * 1000) : 0;
            }
            // Audio length is converted to wall-clock time by the rate: 5000 ms at speed 8 gives
            // 5000 * 10 / 8 = 6250 ms. The 17 ms ticks do nothing.
            paper.stopIntervalOver = paper.new IntervalOver(sug * 10 / paper.speed, 17);
            paper.stopIntervalOver.start();
            // Scrolls the list only when the playing row is off screen.
            if (paper.currentItem.count < paper.lvTextlist.getFirstVisiblePosition() || paper.currentItem.count > paper.lvTextlist.getLastVisiblePosition()) {
                paper.lvTextlist.requestFocusFromTouch();
                paper.lvTextlist.setSelection(paper.currentItem.count);
            }
            paper.btAction.setText("暂停");
        }
    }

    /**
     * Row adapter over a copy of the unit's list. It draws the highlight and play icon from
     * currentItem and each item's enabled flag, so notifyDataSetChanged reflects playback state.
     */
    public class TextListAdapter extends BaseAdapter {
        public LayoutInflater mInflater;
        public ArrayList<Measurement> items;

        public TextListAdapter(Context context, ArrayList<Measurement> list) {
            items = list;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Row ids are positions, which match each item's count.
            return i;
        }

        /**
         * Reuses recycled rows through a ViewHolder stored in the view tag, so findViewById runs
         * only when a row is first inflated.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            if (view == null) {
                view = mInflater.inflate(R.layout.item_dttext, viewGroup, false);
                holder = new ViewHolder();
                holder.ivplay = view.findViewById(R.id.ivclickplay);
                holder.tvshowen = view.findViewById(R.id.tvShowen);
                holder.tvPhonetic = view.findViewById(R.id.tvPhonetic);
                holder.tvtxtcn = view.findViewById(R.id.tvTxtcn);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            Measurement m = items.get(i);
            // Highlighting compares positions rather than objects, so it follows whichever item
            // currently holds currentItem's position.
            view.setBackgroundResource(currentItem != null && m.count == currentItem.count ? R.drawable.shape_textview_p : R.drawable.shape_textview);
            holder.tvshowen.setText(m.title);
            holder.tvPhonetic.setVisibility(View.GONE);
            holder.tvtxtcn.setText(m.note);
            // The icon must be set both ways, because a recycled row may still show the icon from
            // an earlier item.
            if (m.enabled) holder.ivplay.setVisibility(View.VISIBLE);
            else holder.ivplay.setVisibility(View.GONE);
            return view;
        }

        public class ViewHolder {
            public ImageView ivplay;
            public TextView tvshowen;
            public TextView tvtxtcn;
            public TextView tvPhonetic;
        }
    }

    /**
     * Marks the end of one play of currentItem. onFinish then decides whether to repeat the item,
     * move to the next one or stop, and queues the next playItem after the chosen pause.
     */
    public class IntervalOver extends CountDownTimer {

        public IntervalOver(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // Each guard makes a late finish harmless: after destruction, after stopWord or
            // playItem cleared the field, or once the player has been released.
            if (destroyed) return;
            if (stopIntervalOver == null) return;
            // Clearing the field first marks this timer as used, so a second finish does nothing.
            stopIntervalOver = null;
            if (mHandler != null) mHandler.removeCallbacksAndMessages(null);
            if (activity.isFinishing() || destroyed || mPlayer == null) return;
            // Pausing here cuts the audio at the segment's end time, even when the file plays on
            // past it.
            if (mPlayer.isPlaying()) mPlayer.pause();
            if (currentItem == null) return;
            int index = -1;
            counter++;
            // With loopCount 3, counter goes 1, 2, 3 over three plays, and only the third moves
            // on, so each item plays exactly loopCount times.
            if (counter >= loopCount) {
                counter = 0;
                currentItem.enabled = false;
                View view = getChildViewAt(lvTextlist, currentItem.count);
                if (view != null) {
                    view.findViewById(R.id.ivclickplay).setVisibility(View.GONE);
                }
                // After the last item, looping restarts at index 0; otherwise index stays -1 and
                // the session ends.
                if (currentItem.count >= mAdapter.items.size() - 1) {
                    if (isLoop) index = 0;
                } else {
                    index = currentItem.count + 1;
                }
            } else {
                // The same item is replayed until the repeat count is reached.
                index = currentItem.count;
            }
            if (index >= 0) {
                mHandler = new Handler();
                final int i = index;
                // A new Handler is made for each wait; stopWord and playItem clear its callbacks
                // to cancel it. The delay is the pause setting in seconds.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        playItem(DtTextPaper.this, i);
                    }
                }, interval * 1000);
            } else {
                // End of the list without looping: the last row is cleared and currentItem
                // dropped, so the next button press starts again from the first item.
                View view = getChildViewAt(lvTextlist, currentItem.count);
                if (view != null) {
                    ScreenUtils.applyItemState(view, R.drawable.shape_textview, R.id.ivclickplay, View.GONE);
                }
                currentItem.enabled = false;
                currentItem = null;
                btAction.setText("播放");
            }
        }
    }
}
