/*
 * Runs an online dictation screen for the current unit's texts: it loads the unit's item list,
 * either from the copy kept on the unit or from request 114 (answered in onResponse, which also
 * queues audio downloads), and shows it through TextListAdapter. playItem is the single entry for
 * playback: it seeks the shared MediaPlayer to an item's start offset, starts a PlayTimer sized to
 * the clip, and, when asked, builds a row of blanks plus a grid of candidate letters. When the
 * timer finishes it either replays the same item or moves to the next one after the chosen
 * interval, until repeat and loop settings end the run. LetterTouchListener and
 * ControlTouchListener edit the blanked word in wordText and check it against the current item's
 * title. currentItem, timer, handler and playingSource are shared by all these paths, so every
 * start or stop first cancels the pending timer and handler callbacks.
 */
package com.quaderel.gzyydct.columns.tingxie;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import app.ui.dialog.model.Measurement;
import app.ui.dialog.download.listener.TextOnlineProgressListener;

//在线课文听写
public class DtTextOnline extends BaseFragment {
    /**
     * Captured once when the fragment is built; onResponse stores the fetched list in
     * unit.m_dttextlist, so a later visit to the same unit finds a non-empty list and skips the
     * request.
     */
    public final BookInfo.UnitInfo unit = MainApp.currentBook.currentUnit;
    /**
     * Number of audio downloads queued by the last response; also used as the loading bar's
     * maximum.
     */
    public int pendingCount;
    /**
     * Reset to zero with pendingCount in onResponse; once it reaches pendingCount the loading
     * popup can close.
     */
    public int loadedCount;
    /**
     * interval is in seconds (2 to 12 from its seek bar), repeatCount is plays per item (1 to 5),
     * and speed is in tenths of normal rate, so 10 means 1.0x.
     */
    public int interval,repeatCount, speed;
    /**
     * shuffle randomises the list order in refreshList; loop makes the run start over at position
     * 0 after the last item.
     */
    public boolean shuffle, loop;
    public TextListAdapter adapter; //列表适配器
    public Measurement currentItem;             //当前播放对象
    public int repeatIndex;                    //已重复次数
    public TextView intervalText,repeatText, speedText, wordText;        //文本显示控件
    public SeekBar intervalSeek,repeatSeek, speedSeek;       //各种滑杆
    public Switch orderSwitch,loopSwitch;        //各种开关
    public Handler handler;             //用于重复播放的播放间隔
    public Button actionButton;         //播放切换按钮
    public String blankedWord;         //当前需要听写的单词
    public LinearLayout lettersLayout;  //显示备选字母
    public MediaPlayer player;
    public String baseUrl;
    public ListView listView;
    public ProgressBar loadingBar;
    /**
     * Labels whose audio is already held or queued; onResponse skips these and adds each newly
     * queued label, so a label repeated in one response is downloaded once.
     */
    public List<String> seenTexts;
    /**
     * Active countdown for the current clip; null when nothing is timed, and cancelled before any
     * new play or stop.
     */
    public PlayTimer timer;
    /**
     * When true, the adapter also shows each item's title under its note.
     */
    public boolean showOriginal = false;
    /**
     * Path currently prepared in the player; playItem reloads only when the wanted path differs,
     * and the error listener clears it to force a reload.
     */
    public String playingSource;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set before the view exists so the base class can use it from the start.
        tag="DTTextOnline";
        return inflater.inflate(R.layout.fragment_dttextonline, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Without a current unit nothing is wired up, and super.onViewCreated is skipped too.
        if(unit==null)return;
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles("听写助手","课文在线听写");

        //已经听写的条目
        SharedPreferences.Editor editor=ScreenUtils.getEditor(activity,"YSGZYYDCTFiles",0);
        // The key combines "ItemStudied" with the activity's mode, so each mode keeps its own
        // last-studied message.
        editor.putString(ScreenUtils.builderOf("ItemStudied").append(activity.mode).toString(),
                ScreenUtils.builderOf("您听写了 ").append(unit.unitname).append("的课文。").toString());
        editor.apply();

        // Audio files live under the app files folder, inside a per-book folder with an mp3
        // subfolder; both downloads and playback resolve labels against this path.
        baseUrl = ScreenUtils.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"),
                MainApp.currentBook.bookId, "/mp3/");

        // Starts the set of audio labels already held, which onResponse uses to avoid queuing a
        // label twice.
        seenTexts = ScreenUtils.list(baseUrl);

        TextView titleView = rootView.findViewById(R.id.tvTitle);
        intervalText = rootView.findViewById(R.id.tvInterval);
        intervalSeek = rootView.findViewById(R.id.sbInterval);
        repeatText = rootView.findViewById(R.id.tvRepeat);
        repeatSeek = rootView.findViewById(R.id.sbRepeat);
        orderSwitch = rootView.findViewById(R.id.swOrder);
        loopSwitch = rootView.findViewById(R.id.swLoop);
        speedSeek = rootView.findViewById(R.id.sbSpeed);
        speedText =rootView.findViewById(R.id.tvSpeed);

        listView=rootView.findViewById(R.id.lvTextlist);
        actionButton=rootView.findViewById(R.id.btAction);
        Button spyButton=rootView.findViewById(R.id.btSpy);
        wordText=rootView.findViewById(R.id.tvWorden);
        lettersLayout=rootView.findViewById(R.id.llLetters);
        Button clearButton=rootView.findViewById(R.id.btClear);
        Button delButton=rootView.findViewById(R.id.btDel);
        Button okButton=rootView.findViewById(R.id.btOK);

        clearButton.setText("清空");
        okButton.setText("确定");
        delButton.setText("删除");

        SharedPreferences sp = activity.getApplicationContext().getSharedPreferences("YSGZYYDCTFiles", Context.MODE_PRIVATE);
        // Stored defaults: 8-second interval, 3 repeats, ordered list, no loop, speed 10 (normal
        // rate).
        interval = sp.getInt("DTTextOnlineInterval", 8);
        repeatCount = sp.getInt("DTTextOnlineRepeat", 3);
        shuffle = sp.getBoolean("DTTextOnlineDisturb",false);
        loop = sp.getBoolean("DTTextOnlineLoop", false);
        speed = sp.getInt("DTTextOnlineSpeed", 10);

        //修改读音间隔，起步2秒
        intervalSeek.setMax(10);
        // The bar runs 0 to 10 and maps to 2 to 12 seconds, so the stored default of 8 puts the
        // thumb at 6.
        intervalSeek.setProgress(interval - 2);
        intervalText.setText(String.format(Locale.getDefault(), "读音间隔：%d秒", interval));

        //修改重复次数
        repeatSeek.setMax(4);
        // The bar runs 0 to 4 and maps to 1 to 5 plays; the default of 3 sits at progress 2.
        repeatSeek.setProgress(repeatCount - 1);
        repeatText.setText(String.format(Locale.getDefault(), "重复次数：%d次", repeatCount));

        orderSwitch.setChecked(shuffle);
        loopSwitch.setChecked(loop);

        //播放速度
        speedSeek.setProgress(speed - 3);

        // Shows the rate as speed/10 with one decimal, e.g. speed 7 gives "语速：0.7", which the
        // chain below labels 较慢 because 7 is at least 6 and under 8.
        String speedString = String.format(Locale.CHINESE, "语速：%.1f", speed / 10.0);
        // Bands: under 6, 6–7, 8–9, exactly 10, 11–12, 13–15, and 16 up, each with its own word.
        if (speed < 6) speedString = ScreenUtils.builderOf(speedString).append(" 很慢").toString();
        else if (speed < 8) speedString = ScreenUtils.builderOf(speedString).append(" 较慢").toString();
        else if (speed < 10) speedString = ScreenUtils.builderOf(speedString).append(" 稍慢").toString();
        else if(speed==10)speedString=ScreenUtils.builderOf(speedString).append(" 正常").toString();
        else if (speed <13) speedString = ScreenUtils.builderOf(speedString).append(" 稍快").toString();
        else if (speed<16) speedString = ScreenUtils.builderOf(speedString).append(" 较快").toString();
        else speedString = ScreenUtils.builderOf(speedString).append(" 很快").toString();
        speedText.setText(speedString);

        // An empty or absent list means this unit was never fetched, so a modal loading popup is
        // shown and the list is requested; otherwise the cached list is shown at once.
        if (unit.m_dttextlist == null || unit.m_dttextlist.size() <= 0) {
            // 进度提示
            loadingPopup = new PopupWindow();
            loadingPopup.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
            loadingPopup.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
            // A focusable popup takes input, which keeps the user from working the screen behind
            // it while loading.
            loadingPopup.setFocusable(true);

            @SuppressLint("InflateParams") View contentView = View.inflate(getContext(), R.layout.popwindow_loading, null);
            loadingBar = contentView.findViewById(R.id.pbLoading);
            loadingBar.setProgress(0);
            loadingPopup.setContentView(contentView);

            //------------------------------------------------------
            //获取课文列表
            loadingPopup.showAtLocation(getActivity().getWindow().getDecorView(),
                    Gravity.CENTER, 0, 0); // 设置layout在PopupWindow中显示的位置
            // Request 114 is the one onResponse handles.
            new RequestTask(activity).request(String.valueOf(114), String.valueOf(unit._id));
        } else refreshList();

        // Each run starts counting repeats from zero.
        repeatIndex = 0;

        titleView.setText(String.format(Locale.getDefault(), "听写 %s", unit.unitname));
        actionButton.setText("播放");
        // The seek bar offset is 3, so progress p means speed p+3; speed 10 puts the thumb at 7.
        speedSeek.setProgress(speed - 3);
        speedString = String.format(Locale.CHINESE, "语速：%.1f", speed / 10.0);
        if (speed < 6) speedString = ScreenUtils.concat(speedString," 很慢").toString();
        else if (speed < 8) speedString = ScreenUtils.concat(speedString," 较慢").toString();
        else if (speed < 10) speedString = ScreenUtils.concat(speedString," 稍慢").toString();
        else if (speed == 10) speedString = ScreenUtils.concat(speedString," 正常").toString();
        else if (speed < 13) speedString = ScreenUtils.concat(speedString," 稍快").toString();
        else if (speed < 16) speedString = ScreenUtils.concat(speedString," 较快").toString();
        else speedString = ScreenUtils.concat(speedString," 很快").toString();
        speedText.setText(speedString);

        // One player serves every item; playItem resets and prepares it only when the source file
        // changes.
        player=new MediaPlayer();

        //例句播放完毕后，重置播放图标
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // The callback can arrive after the fragment is torn down, when the adapter and
                // views must not be touched.
                if(destroyed)return;
                // Only the play icon flag is cleared; currentItem stays so the play button resumes
                // from this item.
                if (currentItem != null) {
                    currentItem.enabled=false;
                    adapter.notifyDataSetChanged();
                }
            }
        });

        //例句播放错误后，重置播放图标
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                // Clearing this forces the next playItem to reset and prepare the file again
                // rather than reuse a broken state.
                playingSource = null;
                if (currentItem == null) return false;
                currentItem.enabled=false;
                currentItem=null;
                adapter.notifyDataSetChanged();
                // Returning false tells MediaPlayer the error was not handled, so the completion
                // listener is also called.
                return false;
            }
        });

        //------------------------------- 监听器 ---------------------------------
        //点击切换播放状态
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button's caption is the play state: "播放" means stopped, "暂停" means playing.
                if (actionButton.getText().toString().equals("播放")) {
                    repeatIndex = 0;
                    // Resumes at the last item's list position, or at the top when nothing was
                    // played yet; reset true builds fresh blanks and letters.
                    int index = currentItem != null ? currentItem.count : 0;
                    playItem(DtTextOnline.this, index, true);
                } else stopPlayback(DtTextOnline.this);
            }
        });

        // Each listener writes its new value to shared preferences at once so the next visit
        // starts with it.
        intervalSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Returns early when the value did not change, which also avoids a click sound and
                // a write when progress is set to the same value.
                if (interval == i + 2) return;
                //else...
                activity.playClickSound();
                String progress = String.format(Locale.CHINESE, "读音间隔：%d秒", i + 2);
                intervalText.setText(progress);
                interval = i + 2;
                //更新数据
                SharedPreferences.Editor sp1 = ScreenUtils.getEditor(activity, "YSGZYYDCTFiles", 0);
                sp1.putInt("DTTextOnlineInterval", interval);
                sp1.apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        repeatSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Progress i maps to i+1 plays, so progress 0 means a single play with no repeat.
                if (repeatCount == i + 1) return;
                //else...
                activity.playClickSound();
                String progress = String.format(Locale.CHINESE, "重复次数：%d次", i + 1);
                repeatText.setText(progress);
                repeatCount = i + 1;
                //更新数据
                SharedPreferences.Editor sp1 = ScreenUtils.getEditor(activity, "YSGZYYDCTFiles", 0);
                sp1.putInt("DTTextOnlineRepeat", repeatCount);
                sp1.apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        loopSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Only a real change plays the click and saves.
                if (loop != checked) {
                    activity.playClickSound();
                    loop = checked;
                    //更新数据
                    SharedPreferences.Editor sp1 = ScreenUtils.getEditor(activity, "YSGZYYDCTFiles", 0);
                    sp1.putBoolean("DTTextOnlineLoop", loop);
                    sp1.apply();
                }
            }
        });

        orderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Reordering renumbers every item's count, so playback is stopped first; otherwise
                // the timer would continue from a position that now points to a different item.
                if (shuffle != checked) {
                    activity.playClickSound();
                    stopPlayback(DtTextOnline.this);
                    shuffle = checked;
                    SharedPreferences.Editor sp1 = ScreenUtils.getEditor(activity, "YSGZYYDCTFiles", 0);
                    sp1.putBoolean("DTTextOnlineDisturb", shuffle);
                    sp1.apply();
                    // Rebuilds the adapter with or without shuffling, under the new setting.
                    refreshList();
                }
            }
        });

        speedSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // No early return here: every progress event updates the label and saves, e.g.
                // progress 9 gives speed 12, "语速：1.2 稍快".
                speed = i + 3;
                String speedString = String.format(Locale.CHINESE, "语速：%.1f", speed / 10.0);
                if (speed < 6)
                    speedString = ScreenUtils.builderOf(speedString).append(" 很慢").toString();
                else if (speed < 8)
                    speedString = ScreenUtils.builderOf(speedString).append(" 较慢").toString();
                else if (speed < 10)
                    speedString = ScreenUtils.builderOf(speedString).append(" 稍慢").toString();
                else if (speed == 10)
                    speedString = ScreenUtils.builderOf(speedString).append(" 正常").toString();
                else if (speed < 13)
                    speedString = ScreenUtils.builderOf(speedString).append(" 稍快").toString();
                else if (speed < 16)
                    speedString = ScreenUtils.builderOf(speedString).append(" 较快").toString();
                else
                    speedString = ScreenUtils.builderOf(speedString).append(" 很快").toString();
                speedText.setText(speedString);

                SharedPreferences.Editor sp1 = ScreenUtils.getEditor(activity, "YSGZYYDCTFiles", 0);
                sp1.putInt("DTTextOnlineSpeed", speed);
                sp1.apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // 看原文
        spyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The caption doubles as the toggle state between showing and hiding the original
                // text.
                if(spyButton.getText().toString().equals("看原文")) {
                    spyButton.setText("关原文");
                    showOriginal=true;
                }
                else {
                    spyButton.setText("看原文");
                    showOriginal=false;
                }
                // The adapter is null until a list was loaded, so toggling before then only
                // changes the flag.
                if(adapter!=null)adapter.notifyDataSetChanged();
            }
        });

        //备选字母控制按钮
        ControlTouchListener controlTouchListener = new ControlTouchListener();
        // One listener serves all three controls and tells them apart by button text, so these
        // captions must match its switch cases.
        clearButton.setOnTouchListener(controlTouchListener);
        delButton.setOnTouchListener(controlTouchListener);
        okButton.setOnTouchListener(controlTouchListener);
    }

    /**
     * Stops without releasing: the player is paused, not reset, and playingSource is kept, so the
     * next playItem on the same file skips reloading.
     */
    public static void stopPlayback(DtTextOnline online) {
        if (online.activity.isFinishing() || online.destroyed || online.player == null) return;
        if (online.timer != null) {
            online.timer.cancel();
            online.timer = null;
        }

        // Removes any delayed replay or advance already posted by PlayTimer.onFinish.
        if (online.handler != null) online.handler.removeCallbacksAndMessages(null);

        if (online.currentItem != null) {
            online.currentItem.enabled = false;
            // Only a row on screen has a view to update; rows off screen pick up the cleared flag
            // when the adapter draws them again.
            View containerView = online.getVisibleChild(online.listView, online.currentItem.count);
            if (containerView != null)
                containerView.findViewById(R.id.ivclickplay).setVisibility(View.GONE);
        }

        // Called by the order switch even when idle, so pause is guarded by isPlaying.
        if (online.player.isPlaying()) online.player.pause();
        online.actionButton.setText("播放");
    }

    @Override
    public void releaseResources() {
        // Runs the base cleanup first, then stops every source of later callbacks: popup, timer,
        // posted runnables and the player.
        super.releaseResources();
        //关闭进度提示
        if(loadingPopup!=null){
            loadingPopup.dismiss();
            loadingPopup=null;
        }
        if(timer!=null){
            timer.cancel();
            timer=null;
        }
        if(handler!=null){
            handler.removeCallbacksAndMessages(null);
        }
        // After release the field is nulled, which the null checks in stopPlayback, playItem and
        // PlayTimer depend on.
        if(player!=null){
            if(player.isPlaying())player.stop();
            player.release();
            player=null;
        }
    }

    /**
     * Answers request 114 with a JSON array of rows; each row is itself an array.
     */
    @Override
    public void onResponse(int connectID, String status, JSONArray unitJson,
                                 String cast, byte[] bytes){
        //获取课文数据，刷新听写列表
        if(connectID== 114){
            // Counters restart for this response's download batch.
            pendingCount=0;
            loadedCount=0;
            loadingBar.setProgress(0);
            // With no data the list keeps its old state, but the popup may still close below
            // because both counters are zero.
            if(unitJson!=null){
                unit.m_dttextlist=new ArrayList<>();
                for (int i = 0; i < unitJson.length(); i++) {
                    JSONArray itemJson = unitJson.optJSONArray(i);

                    itemJson.optInt(0,0);

                    // Row fields by index: 1 title, 2 note, 3 audio label, 4 audio address, 5
                    // start seconds, 6 end seconds; missing text fields become empty, missing
                    // times "0".
                    String title=itemJson.optString(1,"");
                    String note=itemJson.optString(2,"");
                    String label=itemJson.optString(3,"");
                    String mp3=itemJson.optString(4,"");
                    String scale=itemJson.optString(5,"0");
                    String weight=itemJson.optString(6,"0");

                    Measurement item = new Measurement();
                    // Line breaks become spaces and runs of spaces are shortened, since the title
                    // is the answer key that the letter grid and the check step compare character
                    // by character.
                    item.title= title.trim().replace("\r\n"," ")
                            .replace("\n"," ").replace("   "," ")
                            .replace("   "," ").replace("  "," ");
                    item.note= note;
                    item.label =label;
                    // scale is the clip's start in seconds and weight its end; a weight of 0 later
                    // means play to the end of the file.
                    item.scale=Double.parseDouble(scale);
                    item.weight=Double.parseDouble(weight);
                    unit.m_dttextlist.add(item);

                    // An address of two characters or fewer counts as no audio; the item is still
                    // listed but nothing is downloaded.
                    String englishSource=mp3.length()>2?mp3:"";

                    if(englishSource.length()<=2)continue;

                    //处理音频文件
                    if (!seenTexts.contains(label) ) {
                        // The local file path is the label under baseUrl; playItem builds the same
                        // path to find it.
                        String enName = ScreenUtils.buildPath(new StringBuilder(), baseUrl, label);
                        // A label that resolves outside baseUrl, such as one containing "../", is
                        // neither downloaded nor counted.
                        if (!isInsideFolder(baseUrl, enName)) continue;
                        pendingCount++;
                        // Downloads run on RequestTask's executor, with the listener getting this
                        // fragment to report progress.
                        new AudioDownloadTask(new TextOnlineProgressListener(DtTextOnline.this))
                                .executeOnExecutor(RequestTask.executor, englishSource, enName);
                        // Added as soon as the download is queued, not when it completes, so a
                        // duplicate label later in this loop is skipped.
                        seenTexts.add(label);
                    }
                }
                // The list shows as soon as rows are parsed, even while audio is still
                // downloading.
                refreshList();
            }
            // The bar's maximum is the number of queued downloads.
            loadingBar.setMax(pendingCount);
            // With no downloads queued both counters are 0, so the popup closes here; otherwise it
            // stays up.
            if (loadedCount >= pendingCount) {
                if(loadingPopup!=null){
                    loadingPopup.dismiss();
                    loadingPopup=null;
                }
            }
        }
    }

    /**
     * Builds a fresh adapter over a copy of the unit's list, so shuffling reorders only the shown
     * list and not unit.m_dttextlist.
     */
    public final void refreshList() {
        if (unit.m_dttextlist == null || unit.m_dttextlist.size() <= 0) {
            Toast.makeText(getContext(), "没有课文信息。", Toast.LENGTH_LONG).show();
        } else {
            // Old positions stop being valid once the list is rebuilt, so the current item is
            // dropped.
            if (currentItem != null) {
                currentItem.enabled = false;
                currentItem = null;
            }
            // The new list holds the same Measurement objects, so the count and enabled written
            // below also change the unit's copies.
            ArrayList<Measurement> currentItems = new ArrayList<>(unit.m_dttextlist);
            if (shuffle) Collections.shuffle(currentItems);
            for (int i = 0; i < currentItems.size(); i++) {
                // count is the item's position in the shown list; playItem, getVisibleChild and
                // PlayTimer all use it as a list index.
                currentItems.get(i).count = i;
                currentItems.get(i).enabled = false;
            }
            adapter = new TextListAdapter(getContext(), currentItems);
            listView.setAdapter(adapter);

            // Reattached each time the adapter is replaced.
            listView.setOnItemClickListener(new ItemClickListener());
        }
    }

    //定时器，播放完毕后做循环处理
    public class PlayTimer extends CountDownTimer {
        /**
         * millisInFuture is the clip's play time at the chosen speed; playItem passes a 17 ms
         * tick.
         */
        public PlayTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * Ticks are not used; only the end of the countdown matters.
         */
        @Override
        public void onTick(long l) {

        }

        /**
         * At the end of a clip this decides what plays next: the same item again, the next one,
         * the first one when looping, or nothing.
         */
        @Override
        public void onFinish() {
            if(destroyed)return;
            // Skips when the field no longer holds a timer, so a cleared timer cannot drive
            // playback.
            if (timer == null) return;
            timer = null;
            // Drops any runnable still pending from an earlier finish before a new one may be
            // posted.
            if (handler != null) handler.removeCallbacksAndMessages(null);
            if (activity.isFinishing() || destroyed) return;
            if (player == null) return;
            if (player.isPlaying()) player.pause();
            // If the item was cleared, e.g. by the error listener or a list rebuild, there is
            // nothing to follow up.
            if (currentItem == null) return;

            int position = -1;
            boolean reset = false;

            // Example with repeatCount 3: the finishes with repeatIndex 0 and 1 replay the same
            // item, and the finish at 2 meets 2+1>=3, so the run moves on.
            if (repeatIndex + 1 >= repeatCount) {
                repeatIndex = 0;
                //重置播放图标
                currentItem.enabled = false;
                View containerView = getVisibleChild(listView, currentItem.count);
                if (containerView != null)
                    containerView.findViewById(R.id.ivclickplay).setVisibility(View.GONE);

                // At the last position the run ends unless loop is on; position stays -1 to mark
                // the end.
                if (currentItem.count >= adapter.items.size() - 1) {
                    if (loop) position = 0; //循环，则从头开始
                } else position = currentItem.count + 1;
                // A new item needs new blanks and letters, so reset is passed as true.
                reset = true;
            } else {
                // A replay keeps the blanks and letters the user has already filled.
                repeatIndex++;
                position = currentItem.count; //没重复够，继续从头开始
            }
            // A run continues by posting the next play after interval seconds, e.g. interval 8
            // gives an 8000 ms pause.
            if (position >= 0) {
                //使用handler延时处理播放
                handler = new Handler();
                // Copied into effectively final locals so the anonymous Runnable can capture them.
                int finalPosition = position;
                boolean finalReset = reset;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        playItem(DtTextOnline.this, finalPosition, finalReset);
                    }
                }, interval * 1000);
            } else {
                //重置播放图标
                View containerView = getVisibleChild(listView, currentItem.count);
                // End of run: the highlighted row goes back to normal and the button returns to
                // "播放".
                if (containerView != null)
                    ScreenUtils.applyItemState(containerView,R.drawable.shape_textview, R.id.ivclickplay,View.GONE);
                currentItem.enabled = false;
                currentItem = null;
                actionButton.setText("播放");
            }
        }

    }

    //课文列表适配器
    public class TextListAdapter extends BaseAdapter {
        /**
         * The list shown, in display order; an item's count equals its index here.
         */
        public ArrayList<Measurement> items;
        public LayoutInflater inflater;

        public TextListAdapter(Context context, ArrayList<Measurement> data){
            items = data;
            inflater = LayoutInflater.from(context);
        }

        /**
         * Holds a row's child views so a reused row skips the view lookups.
         */
        public class ViewHolder{
            public TextView enText, cnText;
            public ImageView playIcon;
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
            return i;
        }

        /**
         * Draws one row from the item's note, its title when showOriginal is on, its highlight and
         * its play icon.
         */
        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ViewHolder holder;
            // A new row is inflated only when no recycled view is offered; otherwise its holder
            // comes from the tag.
            if(convertView==null){
                convertView = inflater.inflate(R.layout.item_dtonline, viewGroup, false);
                holder=new ViewHolder();
                holder.playIcon = convertView.findViewById(R.id.ivclickplay);
                holder.enText=convertView.findViewById(R.id.tvShowen);
                holder.cnText = convertView.findViewById(R.id.tvTxtcn);
                convertView.setTag(holder);
            }else holder=(ViewHolder)convertView.getTag();
            // The highlight matches by count rather than by object, and is set on every call so a
            // recycled row does not keep an old highlight.
            final Measurement item = items.get(i);
            //当前播放条目高亮
            convertView.setBackgroundResource(currentItem != null && item.count ==
                            currentItem.count?R.drawable.shape_textview_p:R.drawable.shape_textview);
            // The note is always shown; the title is the dictation answer and stays hidden unless
            // showOriginal is on.
            holder.enText.setText(item.note);
            //原文处理
            if(showOriginal) {
                holder.cnText.setText(item.title);
                holder.cnText.setVisibility(View.VISIBLE);
            }else holder.cnText.setVisibility(View.GONE);
            //播放图标设置
            if(item.enabled)holder.playIcon.setVisibility(View.VISIBLE);
            else holder.playIcon.setVisibility(View.GONE);
            return convertView;
        }
    }

    //点击条目，从头播放该句
    public class ItemClickListener implements AdapterView.OnItemClickListener {
        /**
         * The click position equals the item's count, since the adapter index and count are set
         * alike in refreshList.
         */
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // Starts the count afresh and rebuilds the blanks for the clicked item.
            repeatIndex = 0;
            playItem(DtTextOnline.this, i, true);
        }
    }

    //触摸监听器
    public class LetterTouchListener implements View.OnTouchListener {
        /**
         * Returns true to consume every event, so the letter views need no click listener.
         */
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // A darker background shows while pressed; on release it is restored and the letter is
            // entered.
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                //背景变色
                view.setBackgroundResource(R.drawable.gradual_blue_d);

            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP
                    || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                view.setBackgroundResource(R.drawable.gradual_blue);

                // Letters fill blanks left to right by replacing the first "_", e.g. "a__" with
                // "b" becomes "ab_".
                String tempString = wordText.getText().toString();
                int pos = tempString.indexOf("_");

                // With no blank left the word is full, so the wrong sound plays and nothing
                // changes.
                if (pos > -1) {
                    activity.playClickSound();
                    String choice = ((TextView) view).getText().toString();
                    tempString = tempString.substring(0, pos) + choice + tempString.substring(pos + 1);
                    wordText.setText(tempString);
                } else activity.playWrongSound();
            }

            return true;
        }
    }

    /**
     * Handles the clear, delete and confirm buttons by their caption text on release.
     */
    public class ControlTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                //点击时背景
                view.setBackgroundResource(R.drawable.gradual_yellow_d);
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP
                    || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                view.setBackgroundResource(R.drawable.gradual_yellow);
                String action = ((Button) view).getText().toString();
                String tempString;
                int pos;
                // Matches the captions set in onViewCreated; any other text does nothing.
                switch (action) {
                    case "清空":
                        activity.playClickSound();
                        // Clearing restores the all-blank pattern built by playItem, which is
                        // empty before any item was played.
                        wordText.setText(blankedWord);
                        break;

                    case "删除":
                        activity.playClickSound();
                        tempString = wordText.getText().toString();
                        pos = tempString.indexOf("_");
                        // Removes the last filled letter by turning the character before the first
                        // blank into "_", e.g. "ab_" becomes "a__"; with the first character blank
                        // it falls through.
                        if (pos >= 1) {
                            tempString = tempString.substring(0, pos - 1) + "_" + tempString.substring(pos);
                        } else if (tempString.length() > 0) {
                            // Covers a full word with no blank, e.g. "abc" becomes "ab_"; an
                            // all-blank word such as "___" stays as it is.
                            tempString = tempString.substring(0, tempString.length() - 1) + "_";
                        }
                        wordText.setText(tempString);
                        break;

                    case "确定":
                        activity.playClickSound();
                        // Nothing to check against until an item has been played.
                        if (currentItem == null) break;
                        String rightString = currentItem.title;
                        tempString = wordText.getText().toString();
                        SpannableString spannableString = new SpannableString(tempString);

                        // Each typed character is compared case-insensitively with the title
                        // character at the same index, green when equal and red otherwise, so a
                        // blank left as "_" shows red unless the title also has "_" there.
                        for(int i=0;i<tempString.length();i++){
                            String item = rightString.substring(i, i + 1);
                            String firstString= tempString.substring(i, i + 1);
                            if (item.toLowerCase().equals(firstString.toLowerCase())) {
                                ForegroundColorSpan span1 = new ForegroundColorSpan(Color.GREEN);
                                spannableString.setSpan(span1, i, i+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            } else {
                                ForegroundColorSpan span1 = new ForegroundColorSpan(Color.RED);
                                spannableString.setSpan(span1, i, i+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                        }
                        wordText.setText(spannableString);
                        break;
                }
            }
            return true;
        }
    }

    // 判断路径是否位于指定目录之内
    private static boolean isInsideFolder(String folder, String path) {
        // Canonical paths remove "." and ".." parts and resolve links, so the prefix test compares
        // real locations.
        try {
            String base = new File(folder).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // A separator is added to the base so that a sibling such as ".../mp3x/a" is not taken
            // as inside ".../mp3".
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            // If either path cannot be resolved, the file is treated as outside and skipped.
            return false;
        }
    }

    // 获取列表中的可见项目
    public View getVisibleChild(ListView listView, int itemIndex) {
        // Returns the on-screen row view for a list position, or null when that row is scrolled
        // out.
        if (listView == null) return null;
        int firstItemIndex = listView.getFirstVisiblePosition();
        int lastItemIndex = listView.getLastVisiblePosition();
        // ListView children are only the visible rows, so a position maps to child position minus
        // the first visible position, e.g. first visible 5 and position 7 give child 2.
        if (itemIndex >= firstItemIndex && itemIndex <= lastItemIndex) {
            return listView.getChildAt(itemIndex - firstItemIndex);
        }
        return null;
    }

    /**
     * 语音播放现有的句子
     * @param dtTextOnline 听写页面
     * @param index 要播放的句号
     * @param reset 是否重新生成听写单词和备选字母
     */
    public static void playItem(DtTextOnline dtTextOnline, int index, boolean reset) {
        // Out-of-range positions, such as a position past the end after a list change, return
        // quietly without touching state.
        if (index < 0 || dtTextOnline.adapter == null || dtTextOnline.adapter.items == null ||
                index > dtTextOnline.adapter.items.size() - 1) return;

        Measurement item = dtTextOnline.adapter.items.get(index);

        if (item == null || dtTextOnline.player == null) return;

        // Cancels the current countdown so an earlier clip's onFinish cannot start a second chain
        // of plays.
        if (dtTextOnline.timer != null) {
            dtTextOnline.timer.cancel();
            dtTextOnline.timer = null;
        }

        // Also removes any replay or advance already posted.
        if (dtTextOnline.handler != null) dtTextOnline.handler.removeCallbacksAndMessages(null);

        //重置播放图标
        if (dtTextOnline.currentItem != null) {
            // Un-highlights the previous item's row if it is on screen; it is redrawn before the
            // new one is marked.
            View containerView = dtTextOnline.getVisibleChild(dtTextOnline.listView, dtTextOnline.currentItem.count);

            if (containerView != null) {
                ScreenUtils.applyItemState(containerView,R.drawable.shape_textview, R.id.ivclickplay,View.GONE);
            }

            dtTextOnline.currentItem.enabled = false;
        }

        // Set before the blanks are built because the letter grid and the check step read the
        // title through currentItem.
        dtTextOnline.currentItem = item;
        // Replays pass reset false, which keeps the letters the user already entered.
        if (reset) {
            dtTextOnline.lettersLayout.removeAllViews();
            dtTextOnline.blankedWord = "";

            // An empty title leaves blankedWord empty and builds no letter grid.
            int len = dtTextOnline.currentItem.title.length();

            if (len > 0) {
                StringBuilder wordBuilder= new StringBuilder();  //下划线占位
                List<String> chars = new ArrayList<>(); //备选显示字母列表
                for (int i = 0; i < len; i++) {
                    wordBuilder.append("_");
                    // Each distinct character of the title, spaces and case included, becomes a
                    // candidate letter once.
                    String letter = dtTextOnline.currentItem.title.substring(i, i+1);
                    // Duplicates are skipped, so "banana" offers b, a and n once each.
                    if (!chars.contains(letter)) chars.add(letter);
                }

                dtTextOnline.blankedWord = wordBuilder.toString();

                // Adds the book's extraLetters count of decoys to the distinct characters.
                int total = chars.size() + MainApp.currentBook.extraLetters;

                //补齐随机字母
                if (total < 26 - MainApp.currentBook.extraLetters) {
                    // Random lowercase letters are drawn until the target size is reached,
                    // retrying on any repeat, e.g. 4 distinct characters with 6 extras gives 10
                    // candidates.
                    while (chars.size() < total) {
                        // Math.random() is below 1, so the cast yields 'a' to 'z' with equal
                        // chance.
                        String letter = String.valueOf((char)(Math.random() * 26 + 'a'));
                        if (!chars.contains(letter)) chars.add(letter);
                    }
                } else {
                    // When the target would leave too few letters unused, every missing lowercase
                    // letter is added instead, so the random draw never runs short of new letters.
                    for (int i = 0; i < 26; i++) {
                        String letter = String.valueOf((char)('a'+i));
                        if (!chars.contains(letter)) chars.add(letter);
                    }
                }
                // Shuffled so the letters' order does not reveal the title.
                Collections.shuffle(chars);

                // A cell's width is the 44dp letter plus its 1dp margin on each side.
                int itemWidth = dtTextOnline.getResources().getDimensionPixelSize(R.dimen.App_size_dp44) +
                        dtTextOnline.getResources().getDimensionPixelSize(R.dimen.App_size_dp1) * 2;
                // Columns that fit the screen width after 12dp padding on each side.
                int column = (MainApp.screenWidth - dtTextOnline.getResources().getDimensionPixelSize(R.dimen.App_size_dp12)*2)/itemWidth;
                // Rows needed at full width.
                int row = (int) Math.ceil(chars.size() / (double) column);
                // Spreads letters evenly over those rows, e.g. 15 letters with 7 columns need 3
                // rows, and ceil(15/3) = 5 gives rows of 5, 5 and 5 instead of 7, 7 and 1.
                int base = (int) Math.ceil(chars.size() / (double) row);

                LetterTouchListener touchListener = dtTextOnline.new LetterTouchListener();

                LinearLayout lineLayout = null;

                for (int i = 0; i < chars.size(); i++) {
                    // A new horizontal row starts every base letters; i starts at 0, so lineLayout
                    // is set before the first letter is added.
                    if (i % base == 0) {
                        lineLayout = new LinearLayout(dtTextOnline.activity);
                        LinearLayout.LayoutParams params = ScreenUtils.createLayoutParams(lineLayout,
                                LinearLayout.HORIZONTAL, Gravity.CENTER, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.gravity = Gravity.CENTER;
                        lineLayout.setLayoutParams(params);
                        dtTextOnline.lettersLayout.addView(lineLayout);
                    }

                    // Each candidate is a square 44dp bold 18sp letter tile sharing one touch
                    // listener.
                    TextView letterView = new TextView(dtTextOnline.activity);
                    letterView.setGravity(Gravity.CENTER);
                    int width = dtTextOnline.getResources().getDimensionPixelSize(R.dimen.App_size_dp44);
                    int height = dtTextOnline.getResources().getDimensionPixelSize(R.dimen.App_size_dp44);
                    LinearLayout.LayoutParams letterParams = new LinearLayout.LayoutParams(width, height);
                    letterParams.gravity = Gravity.CENTER;
                    int margins=dtTextOnline.getResources().getDimensionPixelSize(R.dimen.App_size_dp1);
                    letterParams.setMargins(margins, margins, margins, margins);
                    letterView.setLayoutParams(letterParams);
                    letterView.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
                    letterView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    letterView.setText(chars.get(i));
                    letterView.setTextColor(dtTextOnline.getResources().getColor(R.color.colorLightBlack));
                    letterView.setBackgroundResource(R.drawable.gradual_blue);
                    letterView.setOnTouchListener(touchListener);
                    lineLayout.addView(letterView);
                }
            }

            // Shows the fresh blank pattern, one "_" for each character of the title.
            dtTextOnline.wordText.setText(dtTextOnline.blankedWord);
        }

        //高亮当前播放位置
        View containerView = dtTextOnline.getVisibleChild(dtTextOnline.listView, dtTextOnline.currentItem.count);
        // Highlights the row and shows its play icon if on screen; enabled makes the adapter show
        // the icon when the row is drawn later.
        if (containerView != null) {
            ScreenUtils.applyItemState(containerView,R.drawable.shape_textview_p, R.id.ivclickplay,View.VISIBLE);
        }
        dtTextOnline.currentItem.enabled = true;

        boolean loaded = true;

        // The same path that onResponse downloaded to for this label.
        String source = dtTextOnline.baseUrl + item.label;
        // Reload only when the file differs; consecutive items from one file reuse the prepared
        // player and just seek.
        if (!source.equals(dtTextOnline.playingSource)) {
            // A missing file or a path outside baseUrl leaves loaded false; the timer still runs
            // so the run keeps going.
            if (isInsideFolder(dtTextOnline.baseUrl, source) && ScreenUtils.fileExists(source)) {
                // reset is needed before setDataSource on a player that already held a file.
                dtTextOnline.player. reset();
                try {
                    // Cleared first so a failed prepare leaves no stale path that would skip the
                    // reload next time.
                    dtTextOnline.playingSource = null;
                    dtTextOnline.player.setDataSource(source);
                    dtTextOnline.player.prepare();
                    dtTextOnline.playingSource = source;
                } catch (IOException e) {
                    e.printStackTrace();
                    // On failure nothing plays, and the timer below falls back to the item's own
                    // times.
                    loaded = false;
                }
            } else loaded = false;
        }

        if (loaded) {
            // Playback rate can only be set from API 23; it is changed only when it differs from
            // speed/10 by more than 0.01.
            if (Build.VERSION.SDK_INT > 22 &&
                    Math.abs(dtTextOnline.player.getPlaybackParams().getSpeed() - dtTextOnline.speed / 10f) > 0.01) {
                dtTextOnline.player.setPlaybackParams(dtTextOnline.player.getPlaybackParams().setSpeed(dtTextOnline.speed / 10f));
            }
            // Playback starts at the item's start offset, e.g. scale 3.2 seeks to 3200 ms.
            dtTextOnline.player.seekTo((int) (item.scale * 1000));
            dtTextOnline.player.start();
        }

        long milSeconds;
        // With an end time the clip lasts weight minus scale, e.g. 7.7 - 3.2 gives 4500 ms;
        // without one it runs to the file's end, or 0 ms when nothing was loaded.
        if (item.weight > 0.001) milSeconds = (int) ((item.weight - item.scale) * 1000);
        else milSeconds = loaded ? dtTextOnline.player.getDuration() - (int) (item.scale * 1000) : 0;

        // Scales to the time the clip takes at the chosen rate, e.g. 4500 ms at speed 8 lasts
        // 4500*10/8 = 5625 ms.
        milSeconds = milSeconds * 10 / dtTextOnline.speed; // 按语速换算实际播放时长
        // When this countdown finishes, PlayTimer.onFinish pauses the player and picks what
        // follows.
        dtTextOnline.timer = dtTextOnline. new PlayTimer(milSeconds, 17);
        dtTextOnline.timer.start();

        //滚动到当前播放位置
        if (dtTextOnline.currentItem.count < dtTextOnline.listView.getFirstVisiblePosition() ||
                dtTextOnline.currentItem.count > dtTextOnline.listView.getLastVisiblePosition()) {
            // Scrolls the list only when the item is off screen, leaving a visible row where it
            // is.
            dtTextOnline.listView.requestFocusFromTouch();
            dtTextOnline.listView.setSelection(dtTextOnline.currentItem.count);
        }

        // The button now shows "暂停", so its next click calls stopPlayback.
        dtTextOnline.actionButton.setText("暂停");
    }
}
