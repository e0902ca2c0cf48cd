/*
 * Plays a unit's word audio one row at a time so a learner can write the words on paper. The
 * fragment reads its settings from shared preferences and takes the word list from the unit, or
 * requests it with code 33; onResponse then builds the rows and downloads any audio not yet
 * cached. refreshWordList filters the rows by type bits, optionally shuffles them and numbers
 * them. Each playItem call starts the MediaPlayer and a PlaybackTimer; the timer's onFinish picks
 * a repeat or the next row and posts the next playItem through handler after the interval.
 * currentItem, playRepeatIndex, playbackTimer and handler are shared by all these steps, and
 * stopPlayback or a new playItem cancels the timer and handler so only one chain runs.
 */
package com.quaderel.gzyydct.columns.tingxie;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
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
import app.ui.dialog.model.ServerConfig;
import app.ui.dialog.base.AudioDownloadTask;
import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.base.RequestTask;

/**
 * 听写助手 / 单词纸质听写
 */
public class DtWordPaper extends BaseFragment {
	/**
	 * Taken once in the constructor from MainApp.currentBook.currentUnit; when it is null,
	 * onViewCreated returns before any setup, so mediaPlayer stays null and playItem and
	 * stopPlayback do nothing.
	 */
	public final BookInfo.UnitInfo unitInfo;

	/** 单词列表 */
	public ListView wordListView;
	/** 打乱顺序 */
	public Switch orderSwitch;
	/**
	 * When checked, PlaybackTimer.onFinish goes back to index 0 after the last row instead of
	 * ending playback.
	 */
	public Switch loopSwitch;
	/**
	 * Holds the filtered and possibly shuffled rows; playItem and onFinish index its items by
	 * port, which refreshWordList makes equal to the list position.
	 */
	public WordListAdapter wordAdapter;
	/** 读音间隔 */
	public SeekBar intervalSeekBar;
	/** 重复次数 */
	public SeekBar repeatSeekBar;
	/** 播放速度 */
	public SeekBar speedSeekBar;
	/** 读音间隔 */
	public TextView intervalText;
	/** 重复次数 */
	public TextView repeatCountText;
	/** 播放速度 */
	public TextView speedText;
	/** 操作按钮 */
	public Button actionButton;

	// 媒体播放器
	public MediaPlayer mediaPlayer;
	// 模拟播放完成时间的计时器
	public PlaybackTimer playbackTimer;
	// 当前播放
	public ServerConfig currentItem;
	// 播放重复的次数，从0开始
	public int playRepeatIndex;
	// 间隔秒数
	public int intervalSeconds;
	// 重复次数
	public int repeatCount;
	// 播放速度级别
	public int speedLevel;
	// 延迟播放下一项
	public Handler handler;
	// 打乱单词表顺序
	public boolean shuffleEnabled;
	// 列表循环
	public boolean loopEnabled;
	// 音频缓存文件夹
	public String audioBaseDir;
	// 音频文件缓存列表
	public List<String> cachedAudioNames;

	// 加载数据弹窗
	public ProgressBar loadingBar;
	/**
	 * Raised by cacheAudio before each download; the loading popup is dismissed once loadedCount
	 * reaches it, and both counters are reset to 0 at the start of each code 33 response.
	 */
	public int pendingRequests; // 需要处理的请求数
	public int loadedCount; // 已处理完成的数量

	public DtWordPaper() {
		this.unitInfo = MainApp.currentBook.currentUnit;
	}

	/**
	 * 停止播放
	 */
	public static void stopPlayback(DtWordPaper dtWordPaper) {
		// After releaseResources has nulled mediaPlayer, the next check also skips everything,
		// including the button text.
		if (dtWordPaper.activity.isFinishing() || dtWordPaper.destroyed)
			return; // Activity 正在结束或窗口已销毁
		if (dtWordPaper.mediaPlayer != null) {
			if (dtWordPaper.playbackTimer != null) {
				// Cancelling and nulling the timer means a late onFinish returns at its own null
				// check instead of scheduling the next row.
				dtWordPaper.playbackTimer.cancel();
				dtWordPaper.playbackTimer = null;
			}
			// Drops a delayed playItem that onFinish may have posted for the interval.
			if (dtWordPaper.handler != null)
				dtWordPaper.handler.removeCallbacksAndMessages(null);
			if (dtWordPaper.currentItem != null) {
				// Clearing the flag makes getView hide the icon when a row is rebuilt; the visible
				// row is updated directly because no notifyDataSetChanged is called here.
				dtWordPaper.currentItem.secure = false;
				View currentItemView = dtWordPaper.getChildViewAt(dtWordPaper.wordListView, dtWordPaper.currentItem.port);
				if (currentItemView != null) {
					ImageView imageView = currentItemView.findViewById(R.id.ivclickplay);
					imageView.setVisibility(View.GONE);
				}
			}
			// 停止播放
			if (dtWordPaper.mediaPlayer.isPlaying()) {
				dtWordPaper.mediaPlayer.pause();
			}
			// The button text doubles as the play state, because the click handler compares it
			// with "播放".
			dtWordPaper.actionButton.setText("播放");
		}
	}

	/**
	 * 播放第几项
	 * 
	 * @param index 在单词列表中的位置
	 */
	public static void playItem(DtWordPaper dtWordPaper, int index) {
		// The valid range is 0 to size-1; with 5 rows, index 5 or -1 returns without changing
		// anything.
		if (index < 0 || dtWordPaper.wordAdapter == null || dtWordPaper.wordAdapter.items == null || index > (dtWordPaper.wordAdapter.items.size() - 1))
			return; // 越界
		ServerConfig validItem = dtWordPaper.wordAdapter.items.get(index);
		if (validItem == null || dtWordPaper.mediaPlayer == null)
			return;
		// Cancelling the old timer and pending runnable lets a row click during an interval
		// replace the running chain rather than start a second one.
		if (dtWordPaper.playbackTimer != null) {
			dtWordPaper.playbackTimer.cancel();
			dtWordPaper.playbackTimer = null;
		}
		if (dtWordPaper.handler != null)
			dtWordPaper.handler.removeCallbacksAndMessages(null);
		if (dtWordPaper.currentItem != null) {
			View previousItemView = dtWordPaper.getChildViewAt(dtWordPaper.wordListView, dtWordPaper.currentItem.port);
			if (previousItemView != null)
				ScreenUtils.applyItemState(previousItemView, R.drawable.shape_textview, R.id.ivclickplay, View.GONE);
			dtWordPaper.currentItem.secure = false;
		}
		dtWordPaper.currentItem = validItem;
		// getChildViewAt returns null for an off-screen row; getView later draws its highlight
		// from currentItem.port and secure when it scrolls in.
		View currentItemView = dtWordPaper.getChildViewAt(dtWordPaper.wordListView, dtWordPaper.currentItem.port);
		if (currentItemView != null)
			ScreenUtils.applyItemState(currentItemView, R.drawable.shape_textview_p, R.id.ivclickplay, View.VISIBLE);
		dtWordPaper.currentItem.secure = true;
		// 开始播放
		boolean canPlay = false; // 音频文件是否有效
		// 播放此条目的单词音频
		String diskFile;
		// Even repeat indexes play the host file and odd ones play the password file, falling back
		// to host when that is empty; with repeatCount 3, indexes 0, 1 and 2 play host, password,
		// host.
		if ((dtWordPaper.playRepeatIndex % 2) == 0) {
			diskFile = dtWordPaper.audioBaseDir + dtWordPaper.currentItem.host;
		} else {
			if (!TextUtils.isEmpty(dtWordPaper.currentItem.password))
				diskFile = dtWordPaper.audioBaseDir + dtWordPaper.currentItem.password;
			else
				diskFile = dtWordPaper.audioBaseDir + dtWordPaper.currentItem.host;
		}
		// A name that resolves outside audioBaseDir, or a missing file, leaves canPlay false.
		if (isInsideFolder(dtWordPaper.audioBaseDir, diskFile) && ScreenUtils.fileExists(diskFile)) {
			// reset returns the player to the idle state, so setDataSource is accepted whatever
			// state the last play left it in.
			dtWordPaper.mediaPlayer.reset();
			try {
				dtWordPaper.mediaPlayer.setDataSource(diskFile);
				dtWordPaper.mediaPlayer.prepare();
				canPlay = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (canPlay) {
			// 设置音频变速播放
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                // Speed is speedLevel/10, so level 10 plays at 1.0 and level 15 at 1.5; the params
                // are set only when they differ by more than 0.01, and below API 23 the speed is
                // left as it is.
                if (Math.abs(dtWordPaper.mediaPlayer.getPlaybackParams().getSpeed() - ((float)dtWordPaper.speedLevel / 10f)) > 0.01) {
                    dtWordPaper.mediaPlayer.setPlaybackParams(dtWordPaper.mediaPlayer.getPlaybackParams().setSpeed((float)dtWordPaper.speedLevel / 10f));
                }
            }
			dtWordPaper.mediaPlayer.start();
		}
		// 开启计时器
		dtWordPaper.playbackTimer = dtWordPaper.new PlaybackTimer((canPlay ? dtWordPaper.mediaPlayer.getDuration() : 0) * 10 / dtWordPaper.speedLevel, 17);
		dtWordPaper.playbackTimer.start();
		// 确保当前项目可见
		if (dtWordPaper.currentItem.port < dtWordPaper.wordListView.getFirstVisiblePosition() || dtWordPaper.currentItem.port > dtWordPaper.wordListView.getLastVisiblePosition()) {
            dtWordPaper.wordListView.requestFocusFromTouch();
			dtWordPaper.wordListView.setSelection(dtWordPaper.currentItem.port);
		}
		dtWordPaper.actionButton.setText("暂停");
	}

	/**
	 * 销毁时关闭弹窗、停止计时并释放播放器
	 */
	@Override
	public void releaseResources() {
		// The timer and handler are cleared before the player is released, so no callback reaches
		// a released player; nulling mediaPlayer also makes playItem and stopPlayback return
		// early.
		super.releaseResources();
		if (loadingPopup != null) {
			loadingPopup.dismiss();
			loadingPopup = null;
		}
		if (playbackTimer != null) {
			playbackTimer.cancel();
			playbackTimer = null;
		}
		if (handler != null)
			handler.removeCallbacksAndMessages(null);
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		tag = "DTWordPaper";
		return inflater.inflate(R.layout.fragment_dtwordpaper, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Returning before super.onViewCreated skips all setup when no unit is current.
		if (unitInfo == null)
			return;
		super.onViewCreated(view, savedInstanceState);
		activity.logEvent("听写助手", "单词纸质听写");
		// 记录学习过
		SharedPreferences.Editor sharedPreferences = ScreenUtils.getEditor(activity, "YSGZYYDCTFiles", Context.MODE_PRIVATE);
		sharedPreferences.putString("ItemStudied" + activity.mode, "您听写了 " + unitInfo.unitname + "的单词。");
		sharedPreferences.apply();
		audioBaseDir = ScreenUtils.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.currentBook.bookId, "/mp3/");
		// The listed names let onResponse skip downloading audio already on disk.
		cachedAudioNames = ScreenUtils.list(audioBaseDir);
		// 获取视图控件引用
		TextView titleText = rootView.findViewById(R.id.tvTitle);
		intervalText = rootView.findViewById(R.id.tvInterval);
		intervalSeekBar = rootView.findViewById(R.id.sbInterval);
		repeatCountText = rootView.findViewById(R.id.tvRepeat);
		repeatSeekBar = rootView.findViewById(R.id.sbRepeat);
		orderSwitch = rootView.findViewById(R.id.swOrder);
		loopSwitch = rootView.findViewById(R.id.swLoop);
		speedSeekBar = rootView.findViewById(R.id.sbSpeed);
		speedText = rootView.findViewById(R.id.tvSpeed);
		wordListView = rootView.findViewById(R.id.lvWordlist);
		actionButton = rootView.findViewById(R.id.btAction);
		// 读取设置
		SharedPreferences sharedPreferences2 = activity.getApplicationContext().getSharedPreferences("YSGZYYDCTFiles", Context.MODE_PRIVATE);
		intervalSeconds = sharedPreferences2.getInt("DTWordInterval", 0);
		repeatCount = sharedPreferences2.getInt("DTWordRepeat", 3);
		shuffleEnabled = sharedPreferences2.getBoolean("DTWordDisturb", false);
		loopEnabled = sharedPreferences2.getBoolean("DTWordLoop", false);
		speedLevel = sharedPreferences2.getInt("DTWordSpeed", 10);
		// 恢复界面状态
		intervalSeekBar.setMax(8);
		intervalSeekBar.setProgress(intervalSeconds);
		intervalText.setText(String.format(Locale.getDefault(), "读音间隔：%d秒", intervalSeconds));
		// Progress 0 to 4 maps to 1 to 5 repeats; the default of 3 is progress 2.
		repeatSeekBar.setMax(4);
		repeatSeekBar.setProgress(repeatCount - 1);
		repeatCountText.setText(String.format(Locale.getDefault(), "重复次数：%d次", repeatCount));
		orderSwitch.setChecked(shuffleEnabled);
		loopSwitch.setChecked(loopEnabled);
		// Progress is the level minus 3; the label tiers are below 6 很慢, 6-7 较慢, 8-9 稍慢, 10 正常,
		// 11-12 稍快, 13-15 较快 and 16 or more 很快, so level 14 shows "语速：1.4 较快".
		speedSeekBar.setProgress(speedLevel - 3);
		speedText.setText(String.format(Locale.CHINESE, "语速：%.1f", (double) speedLevel / 10) + (speedLevel < 6 ? " 很慢" : speedLevel < 8 ? " 较慢" : speedLevel < 10 ? " 稍慢" : speedLevel == 10 ? " 正常" : speedLevel < 13 ? " 稍快" : speedLevel < 16 ? " 较快" : " 很快"));

		// 加载单词表
		if (unitInfo.m_dtwordlist != null && unitInfo.m_dtwordlist.size() > 0) {
			// 创建适配器
			refreshWordList();
		} else {
			// 显示加载弹窗
			loadingPopup = new PopupWindow();
			// The focusable popup shows a progress bar that cacheAudio's callbacks advance until
			// all downloads finish.
			loadingPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			loadingPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
			loadingPopup.setFocusable(true);
			View view1 = View.inflate(getContext(), R.layout.popwindow_loading, null);
			loadingBar = view1.findViewById(R.id.pbLoading);
			loadingBar.setProgress(0);
			loadingPopup.setContentView(view1);
			loadingPopup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
			RequestTask requestTask = new RequestTask(activity);
			// The reply comes back to onResponse with what equal to 33.
			requestTask.request(String.valueOf(33), String.valueOf(unitInfo._id));
		}

		playRepeatIndex = 0; // 播放重复的次数
		titleText.setText(String.format(Locale.getDefault(), "听写 %s", unitInfo.unitname));
		actionButton.setText("播放");
		// Sets the same progress and label as the earlier restore.
		speedSeekBar.setProgress(speedLevel - 3);
		speedText.setText(String.format(Locale.CHINESE, "语速：%.1f", (double) speedLevel / 10) + (speedLevel < 6 ? " 很慢" : speedLevel < 8 ? " 较慢" : speedLevel < 10 ? " 稍慢" : speedLevel == 10 ? " 正常" : speedLevel < 13 ? " 稍快" : speedLevel < 16 ? " 较快" : " 很快"));

		// 创建媒体播放器
		mediaPlayer = new MediaPlayer();
		// Only clears the playing flag and redraws the rows; advancing to a repeat or the next row
		// is left to PlaybackTimer.
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (destroyed)
					return; // 界面已销毁，不再执行UI操作
				// 播放完成
				if (currentItem != null) {
					currentItem.secure = false;
					wordAdapter.notifyDataSetChanged();
				}
			}
		});
		// Clearing currentItem makes the next 播放 start at row 0; returning false makes MediaPlayer
		// call the completion listener, which then finds currentItem null and does nothing.
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				if (currentItem != null) {
					currentItem.secure = false;
					currentItem = null;
					wordAdapter.notifyDataSetChanged();
				}
				return false;
			}
		});
		// 按钮点击事件监听器
		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Playback resumes at the current row, or at row 0 when there is none, with the
				// repeat count restarted.
				if (actionButton.getText().toString().equals("播放")) {
					playRepeatIndex = 0;
					playItem(DtWordPaper.this, currentItem != null ? currentItem.port : 0);
				} else {
					// 暂停播放
					stopPlayback(DtWordPaper.this);
				}
			}
		});
		// 设置SeekBar改变监听器
		intervalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Values equal to the stored one are skipped, so nothing is written when the value
				// is unchanged.
				if (intervalSeconds != progress) {
					activity.playClickSound();
					String interval = String.format(Locale.CHINESE, "读音间隔：%d秒", progress);
					intervalText.setText(interval);
					intervalSeconds = progress;
					SharedPreferences.Editor editor = ScreenUtils.getEditor(activity, "YSGZYYDCTFiles", Context.MODE_PRIVATE);
					editor.putInt("DTWordInterval", intervalSeconds);
					editor.apply();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});
		// 设置SeekBar改变监听器
		repeatSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress 0 to 4 becomes 1 to 5 repeats.
				int progress2 = progress + 1;
				if (progress2 != repeatCount) {
					activity.playClickSound();
					String repeat = String.format(Locale.CHINESE, "重复次数：%d次", progress2);
					repeatCountText.setText(repeat);
					repeatCount = progress2;
					SharedPreferences.Editor editor = ScreenUtils.getEditor(activity, "YSGZYYDCTFiles", Context.MODE_PRIVATE);
					editor.putInt("DTWordRepeat", repeatCount);
					editor.apply();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});
		// 监听开关状态变化
		loopSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (loopEnabled != isChecked) {
					activity.playClickSound();
					loopEnabled = isChecked;
					SharedPreferences.Editor editor = ScreenUtils.getEditor(activity, "YSGZYYDCTFiles", Context.MODE_PRIVATE);
					editor.putBoolean("DTWordLoop", loopEnabled);
					editor.apply();
				}
			}
		});
		// 监听开关状态变化
		orderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Playback stops first because refreshWordList clears currentItem and renumbers
				// the ports, so the next play starts at row 0 of the new order.
				if (shuffleEnabled != isChecked) {
					activity.playClickSound();
					stopPlayback(DtWordPaper.this);
					shuffleEnabled = isChecked;
					SharedPreferences.Editor editor = ScreenUtils.getEditor(activity, "YSGZYYDCTFiles", Context.MODE_PRIVATE);
					editor.putBoolean("DTWordDisturb", shuffleEnabled);
					editor.apply();
					refreshWordList();
				}
			}
		});
		// 设置SeekBar改变监听器
		speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// 播放速度
				speedLevel = progress + 3;
				String speed = String.format(Locale.CHINESE, "语速：%.1f", (double) speedLevel / 10) + (speedLevel < 6 ? " 很慢" : speedLevel < 8 ? " 较慢" : speedLevel < 10 ? " 稍慢" : speedLevel == 10 ? " 正常" : speedLevel < 13 ? " 稍快" : speedLevel < 16 ? " 较快" : " 很快");
				speedText.setText(speed);
				SharedPreferences.Editor editor = ScreenUtils.getEditor(activity, "YSGZYYDCTFiles", Context.MODE_PRIVATE);
				editor.putInt("DTWordSpeed", speedLevel);
				editor.apply();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});
	}

	@Override
	public void onResponse(int what, String err, JSONArray result, String action, byte[] isNew) {
		if (what == 33) {// 单元单词列表
			// The counters restart at zero so that only this response's downloads are counted.
			pendingRequests = 0;
			loadedCount = 0;
			loadingBar.setProgress(0);
			if (result != null) {
				unitInfo.m_dtwordlist = new ArrayList<>();
				for (int i = 0; i < result.length(); i++) {
					// Each row gives the text at 0 to 2, an audio name and its URL at 3-4 and 5-6,
					// and an integer at 7 that refreshWordList filters on.
					JSONArray array = result.optJSONArray(i);
					String b0 = array.optString(0, "");
					String b1 = array.optString(1, "");
					String b2 = array.optString(2, "");
					String b3 = array.optString(3, "");
					String b4 = array.optString(4, "");
					String b5 = array.optString(5, "");
					String b6 = array.optString(6, "");
					int b7 = array.optInt(7, 0);

					ServerConfig word = new ServerConfig();
					word.region = b0;
					word.key = b1;
					word.path = b2;
					word.host = b3;
					word.user = b4;
					word.password = b5;
					word.domain = b6;
					word.timeout = b7;
					unitInfo.m_dtwordlist.add(word);

					// A download starts only for a URL longer than 2 characters, a name not yet
					// cached and a path inside audioBaseDir; adding the name right away keeps a
					// later row with the same name from downloading it again.
					if (b4.length() > 2 && !cachedAudioNames.contains(b3) && isInsideFolder(audioBaseDir, audioBaseDir + b3)) {
						cacheAudio(b4, audioBaseDir + b3); // 下载音频到缓存目录
						cachedAudioNames.add(b3);
					}
					if (b6.length() > 2 && !cachedAudioNames.contains(b5) && isInsideFolder(audioBaseDir, audioBaseDir + b5)) {
						cacheAudio(b6, audioBaseDir + b5); // 下载音频到缓存目录
						cachedAudioNames.add(b5);
					}
				}
				// 刷新单词列表
				refreshWordList();
			}
			// When every file was already cached, pendingRequests is 0 and the popup closes here;
			// the same happens when result is null.
			loadingBar.setMax(pendingRequests);
			if (loadedCount >= pendingRequests && loadingPopup != null) {
				loadingPopup.dismiss();
				loadingPopup = null;
			}
		}
	}

	/**
	 * 刷新单词列表
	 */
	public final void refreshWordList() {
		if (unitInfo.m_dtwordlist != null && unitInfo.m_dtwordlist.size() > 0) {
			ArrayList<ServerConfig> tempList = new ArrayList<>();
			for (ServerConfig config : unitInfo.m_dtwordlist) {
				// Type values 0, 1, 3 and 5 pass when bit 1, 2, 4 or 8 of m_wordtype is set; with
				// m_wordtype 5 only types 0 and 3 are kept, and any other type value is always
				// dropped.
				if (config.timeout == 0 && (unitInfo.m_wordtype & 1) > 0 || config.timeout == 1 && (unitInfo.m_wordtype & 2) > 0 || config.timeout == 3 && (unitInfo.m_wordtype & 4) > 0 || config.timeout == 5 && (unitInfo.m_wordtype & 8) > 0) {
					tempList.add(config);
				}
			}
			if (tempList.size() > 0) {
				// 播放重置
				if (currentItem != null) {
					currentItem.secure = false;
					currentItem = null;
				}
				if (shuffleEnabled)
					Collections.shuffle(tempList);
				// Numbering after the shuffle keeps port equal to adapter position, which
				// playItem, onFinish and getChildViewAt rely on.
				for (int i = 0; i < tempList.size(); i++) {
					tempList.get(i).port = i;
					tempList.get(i).secure = false;
				}
				wordAdapter = new WordListAdapter(getContext(), tempList);
				wordListView.setAdapter(wordAdapter);
				wordListView.setOnItemClickListener(new ItemClickListener());
			} else
				Toast.makeText(getContext(), "没有符合的单词。", Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(getContext(), "单元没有单词信息。", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 某项被单击时
	 */
	public class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Clicking a row starts it from its first repeat.
			playRepeatIndex = 0; // 播放重复的次数
			playItem(DtWordPaper.this, position);
		}
	}

	/**
	 * 根据位置获取视图
	 */
	public View getChildViewAt(ListView listView, int position) {
		if (listView == null) {
			return null;
		}
		// 获取第一个和最后一个可见项的位置
		int firstVisiblePosition = listView.getFirstVisiblePosition();
		int lastVisiblePosition = listView.getLastVisiblePosition();
		// ListView keeps child views only for rows on screen, so other positions have no view.
		if (position < firstVisiblePosition || position > lastVisiblePosition) {
			return null; // 不在可视范围
		}
		// 计算目标项在当前可见项中的索引
		int index = position - firstVisiblePosition;
		return listView.getChildAt(index);
	}

	/**
	 * 模拟文件播放完成，切换下一项播放
	 */
	public class PlaybackTimer extends CountDownTimer {
		public PlaybackTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}

		@Override
		public void onFinish() {
			if (destroyed)
				return; // 界面已销毁，不再执行UI操作
			// stopPlayback and playItem null this field when they cancel, so a finish that still
			// arrives is ignored.
			if (playbackTimer == null)
				return; // 计时器没值，说明判断过了
			playbackTimer = null;
			if (handler != null)
				handler.removeCallbacksAndMessages(null);
			if (activity.isFinishing() || destroyed)
				return; // Activity 正在结束或窗口已销毁
			if (mediaPlayer == null)
				return; // 媒体播放器已释放
			// 暂停播放
			if (mediaPlayer.isPlaying())
				mediaPlayer.pause();
			if (currentItem == null)
				return; // 计时器运行期间播放已停止
			// 重复播放或者播放下一项
			int nextIndex;
			// With repeatCount 3, playRepeatIndex goes 0, 1, 2 on the same row, and at 2 the check
			// 2+1 >= 3 moves on to the next row with the index back at 0.
			if (playRepeatIndex + 1 >= repeatCount) {
				// 播放完毕下一项
				playRepeatIndex = 0;
				currentItem.secure = false;
				View currentItemView = getChildViewAt(wordListView, currentItem.port);
				if (currentItemView != null) {
					ImageView imageView = currentItemView.findViewById(R.id.ivclickplay);
					imageView.setVisibility(View.GONE);
				}
				// At the last row playback wraps to 0 when looping, otherwise -1 ends it.
				if (currentItem.port >= wordAdapter.items.size() - 1) {
					// 到底了
					nextIndex = loopEnabled ? 0 : -1; // 根据列表循环设置决定是否从头播放
				} else {
					nextIndex = currentItem.port + 1;
				}
			} else {
				// 重复模式
				playRepeatIndex++;
				nextIndex = currentItem.port;
			}
			if (nextIndex >= 0) {
				// 间隔后播放下一项
				handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						playItem(DtWordPaper.this, nextIndex);
					}
				}, intervalSeconds * 1000);
			} else {
				// 播放完毕
				View currentItemView = getChildViewAt(wordListView, currentItem.port);
				if (currentItemView != null)
					ScreenUtils.applyItemState(currentItemView, R.drawable.shape_textview, R.id.ivclickplay, View.GONE);
				currentItem.secure = false;
				currentItem = null;
				actionButton.setText("播放");
			}
		}
	}

	/**
	 * 单词列表适配器 内部类
	 */
	public class WordListAdapter extends BaseAdapter {
		/**
		 * The same list that playItem and onFinish index by port.
		 */
		public ArrayList<ServerConfig> items;
		public LayoutInflater inflater;

		public WordListAdapter(Context context, ArrayList<ServerConfig> items) {
			this.items = items;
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row inflates the layout and stores its views in a holder in the tag, which
			// recycled rows reuse instead of looking them up again.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_dttext, parent, false);
				holder = new ViewHolder();
				holder.playIcon = convertView.findViewById(R.id.ivclickplay);
				holder.englishText = convertView.findViewById(R.id.tvShowen);
				holder.phoneticText = convertView.findViewById(R.id.tvPhonetic);
				holder.chineseText = convertView.findViewById(R.id.tvTxtcn);
				convertView.setTag(holder); // 将 ViewHolder 存储在 tag 中
			} else {
				holder = (ViewHolder) convertView.getTag(); // 重用已有布局中的 ViewHolder
			}
			ServerConfig item = items.get(position);
			// Recycled rows get their highlight and icon from currentItem and secure, so state set
			// on visible rows survives scrolling.
			convertView.setBackgroundResource(currentItem != null && item.port == currentItem.port ? R.drawable.shape_textview_p : R.drawable.shape_textview);
			holder.englishText.setText(item.region);
			holder.phoneticText.setText(item.path);
			holder.chineseText.setText(item.key);
			if (item.secure)
				holder.playIcon.setVisibility(View.VISIBLE);
			else
				holder.playIcon.setVisibility(View.GONE);
			return convertView;
		}

		public class ViewHolder {
			public ImageView playIcon;
			public TextView englishText, phoneticText, chineseText;
		}
	}

	/**
	 * 判断文件路径是否位于指定文件夹内
	 */
	private static boolean isInsideFolder(String baseDir, String filePath) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(filePath).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * 缓存线上音频文件到本地
	 */
	public final void cacheAudio(String remoteUrl, String diskFile) {
		pendingRequests++;
		AudioDownloadTask downloadTask = new AudioDownloadTask(new AudioDownloadTask.DownloadCallback() {
			@Override
			public void onComplete(String filePath) {
				// Each onComplete call advances the bar, and the call that brings loadedCount up
				// to pendingRequests dismisses the popup.
				loadedCount++;
				loadingBar.setProgress(loadedCount);
				if (loadedCount >= pendingRequests && loadingPopup != null) {
					loadingPopup.dismiss();
					loadingPopup = null;
				}
			}

			@Override
			public void onProgress(Integer... values) {

			}
		});
		downloadTask.executeOnExecutor(RequestTask.executor, remoteUrl, diskFile);
	}
}
