/*
 * Plays a lesson video, or an audio track shown over rotating pictures, next to its list of timed
 * sentences, and lets the user record, replay and get a score for reading the current sentence.
 * onViewCreated picks the entry from GlobalState.rowList, starts playback and sends a request
 * whose answer reaches onResponse and fills the sentence list. A PlaybackTicker posted every 27 ms
 * then polls the video position to move the highlight, pause after a sentence and refresh the seek
 * bar. Listeners share state through fields such as currentIndex, playState, seekPendingSentence
 * and the play button's integer tag. Recording runs from the permission callback through
 * RecordCallbacks and RecordTimer, and scores come back through ScoreResultListener, which is
 * matched against expectedRecordId.
 */
package com.quaderel.gzyydct.columns.rhyme;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.utilitis.AutoSwitchImageView;
import com.quaderel.gzyydct.utilitis.BaseActivity;
import com.quaderel.gzyydct.utilitis.CustomVideoView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

import app.common.util.ui.ScreenUtils;
import app.ui.dialog.BeforeMainDialog;
import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.record.RecordCallbacks;
import app.ui.dialog.base.RequestTask;
import app.ui.dialog.record.PcmEncodeTask;
import app.ui.dialog.exercise.rhyme.RecordDoneListener;
import app.ui.dialog.exercise.rhyme.VideoLaunchListener;
import app.ui.dialog.exercise.rhyme.PlayTabListener;
import app.ui.dialog.exercise.rhyme.RecordTabListener;
import app.ui.dialog.model.GlobalState;

public class rhymeMain extends BaseFragment{
	/**
	 * Directory holding the per-sentence recordings. onViewCreated creates it and onDestroyView
	 * deletes it, so recordings last only as long as this view.
	 */
	public String audioTempDir;

	/**
	 * Main-looper handler that runs the PlaybackTicker; it is created in onViewCreated before
	 * playVideo can post to it.
	 */
	public Handler handler;

	/**
	 * currentIndex is the selected sentence, or -1 for none; resumePosition is a video position in
	 * ms used after pause or an activity result (-1 when unset); recordDuration is the recording
	 * length in ms that showSentence sets, at least 1000 once set.
	 */
	public int currentIndex,resumePosition,recordDuration;
	/**
	 * seekPendingSentence keeps the ticker from advancing sentences until a seek lands inside
	 * currentIndex; seekDragging is true while the user holds the seek bar; recordMode is true
	 * while the read-along panel is open.
	 */
	public boolean seekPendingSentence, seekDragging, recordMode;
	public PlaybackTicker playbackTicker;
	public SeekChangeListener seekListener;
	public String expectedRecordId;//预期打分结果的记录ID
	public RecordTimer recordTimer;

	public RecordCallbacks recorder;
	public MediaPlayer recordPlayer;
	public ArrayList<Sentence> sentences;
	public int sentenceCount,playState;//播放状态：0无,1录音中,3播放录音中

	public CustomVideoView videoView;
	public ListView trackList;
	public ImageButton playButton;
	public Button pronunButton;
	public SeekBar seekBar;
	public LinearLayout shieldLayout;
	public LinearLayout pronunLayout;
	public TextView progressText,endTime,startTime;
	public TextView playRecordText,recordText,scoreText,pronunText;
	public ImageView playRecordIcon,recordIcon;
	public ImageView shield1,shield2,shield3,shield4,shield5;
	public ProgressBar scoreProgress;

	public RhymeAdapter adapter;

	public PlayPauseClickListener playPauseListener;
	/**
	 * Holds the same list reference as GlobalState.rowList at construction; onCompleteMode 2 walks
	 * it to pick the next entry.
	 */
	public ArrayList<HashMap<String, Object>> playlist = GlobalState.rowList;

	/**
	 * playSentence sets waitingForText; when the next sentence is reached and continueAfterText is
	 * false, the ticker pauses instead of moving on. continueAfterText comes from preferences and
	 * is forced false in record mode.
	 */
	public boolean waitingForText,continueAfterText;
	/**
	 * autoPaused is set by that automatic pause and stops the ticker until the user resumes;
	 * resultPending also stops the ticker and is cleared by onActivityResult.
	 */
	public boolean autoPaused,resultPending;
	/**
	 * Loaded from preferences: 1 restarts this entry when the video ends, 2 moves to the next
	 * playlist entry, and any other value just stops.
	 */
	public int onCompleteMode;
	public TextView lyricTab,introTab;
	public TextView introText;
	public int mediaType;//1 AI
	/**
	 * Frames cycled by aiImage when the entry is audio-only.
	 */
	public static final int[] singingPics = {
			R.drawable.pic_singing_1,
			R.drawable.pic_singing_2,
			R.drawable.pic_singing_3,
			R.drawable.pic_singing_4,
			R.drawable.pic_singing_5,
			R.drawable.pic_singing_6,
			R.drawable.pic_singing_7,
			R.drawable.pic_singing_8,
	};
	public AutoSwitchImageView aiImage;

	/**
	 * When true, playSentence never swaps the video sound for the user's recording.
	 */
	public boolean originalSound;
	public int showTextMode;//1英,2汉
	public Button addSongButton,fullScreenButton;
	public LayoutInflater inflater;

	/**
	 * One timed line of the lesson; the server fields are filled in onResponse, and the page
	 * fields change as the user records and is scored.
	 */
	public static class Sentence {
		// 页面
		public int mode;//1英,2汉
		/**
		 * True for the sentence at currentIndex; it picks the indicator icon in the list row.
		 */
		public boolean selected;
		public int score;//-1未录音
		public String scoreLabel,comment;
		/**
		 * Where this sentence's recording is expected; the file may not exist, so every reader
		 * checks it first.
		 */
		public String audioPath;
		// 服务器
		public int id;
		public String text,subtitle,translation;
		/**
		 * Times in seconds. An endSec below 0.001 means the sentence runs to the end of the video,
		 * so every lookup uses videoView.duration in its place.
		 */
		public double startSec,endSec;
		/**
		 * When 0, showSentence shows the "not scored" message instead of shields.
		 */
		public int flag;
		public Sentence()
		{
			mode=0;selected=false;score=-1;scoreLabel="";comment="";
			audioPath="";id=0;
			text="";subtitle="";translation="";
			startSec=0.;endSec=0.;flag=0;
		}
	}
	/**
	 * List adapter drawing the sentence rows from the live sentences list, so onResponse only
	 * needs to add items and notify.
	 */
	public class RhymeAdapter extends BaseAdapter {
		public final ArrayList<Sentence> items;
		/**
		 * Row given the highlight background; -1 means none. playSentence and the seek handlers
		 * keep it equal to currentIndex.
		 */
		public int selectedIndex;

		public RhymeAdapter(ArrayList<Sentence> items) {

			this.items = items;
			this.selectedIndex = -1;

		}
		@Override
		public int getCount() {

			return items.size();
		}
		@Override
		public Object getItem(int pos) {
			// Rows are drawn straight from items, so nothing reads an item through getItem.
			return null;
		}
		@Override
		public long getItemId(int pos) {
			return pos;
		}
		@Override
		public View getView(int pos, View cv, ViewGroup parent) {
			ViewHolder h;
			// Reuses recycled rows; the ViewHolder in the tag saves repeated findViewById calls,
			// and every field below is reset for each position because a recycled row still shows
			// its old content.
			if(cv == null)
			{
				cv = inflater.inflate(R.layout.item_video, parent,false);
				h = new ViewHolder();

				h.scoreLayout = cv.findViewById(R.id.llScore);
				h.tven = cv.findViewById(R.id.tven);
				h.tvcn = cv.findViewById(R.id.tvcn);

				h.shield1 = cv.findViewById(R.id.ivShield1);
				h.shield2 = cv.findViewById(R.id.ivShield2);
				h.shield3 = cv.findViewById(R.id.ivShield3);
				h.shield4 = cv.findViewById(R.id.ivShield4);
				h.shield5 = cv.findViewById(R.id.ivShield5);
				h.tvScore = cv.findViewById(R.id.tvScore);

				cv.setTag(h) ;
			}
			else
			{
				h = (ViewHolder)cv.getTag();
			}

			if(selectedIndex == pos)
				cv.setBackgroundResource(R.drawable.shape_wordquestion);
			else
				cv.setBackgroundResource(0);

			Sentence i = items.get(pos);

			h.tven.setText(Html.fromHtml(i.text));
			Drawable drawable;
			// Filled indicator for the selected sentence and empty otherwise, sized to 24dp and
			// placed left of the text with 2dp padding.
			if(i.selected)
			{
				drawable = activity.getDrawable(R.drawable.ic_icon_indicator_d);
			}
			else
			{
				drawable = activity.getDrawable(R.drawable.ic_icon_indicator);
			}
			if(drawable != null)
			{
				int px = getResources().getDimensionPixelSize(R.dimen.App_size_dp24);
				drawable.setBounds(0, 0, px, px);
				h.tven.setCompoundDrawables(drawable, null, null, null);
				px = getResources().getDimensionPixelSize(R.dimen.App_size_dp2);
				h.tven.setCompoundDrawablePadding(px);
			}

			h.tvcn.setText(Html.fromHtml(i.translation));
			// mode 1 shows only the text, mode 2 only the translation, and any other value shows
			// both lines.
			if(i.mode == 1)
			{
				h.tven.setVisibility(View.VISIBLE);
				h.tvcn.setVisibility(View.GONE);
			}
			else
			{
				if(i.mode == 2)
					h.tven.setVisibility(View.GONE);
				else
					h.tven.setVisibility(View.VISIBLE);
				h.tvcn.setVisibility(View.VISIBLE);
			}
			// A score of n fills the first n shields: a score of 3 fills shields 1 to 3 and leaves
			// 4 and 5 empty. An unscored row (-1) keeps its score area's space but hides it.
			if(i.score >=0){
				if(i.score >= 1)
					h.shield1.setImageResource(R.drawable.ic_shield_full_d);
				else
					h.shield1.setImageResource(R.drawable.ic_shield_full_u);
				if(i.score >= 2)
					h.shield2.setImageResource(R.drawable.ic_shield_full_d);
				else
					h.shield2.setImageResource(R.drawable.ic_shield_full_u);
				if(i.score >= 3)
					h.shield3.setImageResource(R.drawable.ic_shield_full_d);
				else
					h.shield3.setImageResource(R.drawable.ic_shield_full_u);
				if(i.score >= 4)
					h.shield4.setImageResource(R.drawable.ic_shield_full_d);
				else
					h.shield4.setImageResource(R.drawable.ic_shield_full_u);
				if(i.score >= 5)
					h.shield5.setImageResource(R.drawable.ic_shield_full_d);
				else
					h.shield5.setImageResource(R.drawable.ic_shield_full_u);
				h.tvScore.setText(String.format(Locale.CHINESE,"得分：%s", i.scoreLabel));
				h.scoreLayout.setVisibility(View.VISIBLE);
			}
			else
				h.scoreLayout.setVisibility(View.INVISIBLE);

			return cv;
		}
		/**
		 * Cached child views of one recycled row.
		 */
		public class ViewHolder {
			public LinearLayout scoreLayout;
			public TextView tven,tvcn;
			public ImageView shield1,shield2,shield3,shield4,shield5;
			public TextView tvScore;
		}
	}
	// 选中并从开头播放指定句子
	public static void playSentence(rhymeMain act, int index)
	{
		// Does nothing while the video player is missing or preparing, while recording or
		// replaying (playState not 0), or when there are no sentences. An index past the end only
		// redraws the list, so callers may step one past the last sentence safely.
		CustomVideoView video = act.videoView;
		if(video.mediaPlayer == null)
			return;
		if(act.playState != 0)
			return;
		if(video.preparing)
			return;
		if(act.sentenceCount <= 0)
			return;
		if(index < 0)
			return;
		if(index >= act.sentenceCount)
		{
			act.adapter.notifyDataSetInvalidated();
			return;
		}
		Sentence newsel = act.sentences.get(index);
		if(newsel == null)
			return;
		// Arms the automatic pause for when this sentence ends and clears any earlier automatic
		// pause.
		act.waitingForText = true;
		act.autoPaused = false;
		// In record mode any recording or replay is stopped, and the stale expected id makes a
		// late score for the earlier recording be dropped; the panel then shows the new sentence.
		if(act.recordMode)
		{
			act.expectedRecordId = "";
			act.stopAll();
			act.showSentence(newsel);
		}
		act.playButton.setImageResource(R.drawable.ic_pause);
		act.playButton.setTag(0);
		// Set before seeking so the ticker does not treat the old position as reaching a later
		// sentence and jump again.
		act.seekPendingSentence = true;
		video.seekTo((int)(newsel.startSec*1000.));

		// Moves the selection flag from the old sentence to the new one, scrolls the new row to
		// the top and redraws the list.
		if(act.currentIndex >= 0 && act.currentIndex < act.sentenceCount)
		{
			Sentence framecur = act.sentences.get(act.currentIndex);
			if(framecur != null && framecur.selected)
				framecur.selected = false;
		}
		act.currentIndex = index;
		newsel.selected = true;
		act.trackList.setSelectionFromTop(act.currentIndex, 0);
		act.adapter.selectedIndex = act.currentIndex;
		act.adapter.notifyDataSetInvalidated();
		// Outside record mode, and unless the original sound is chosen, an existing non-empty
		// recording for this sentence is played over the muted video. If there is none, or
		// preparing it fails, the video's volume is restored to full.
		File f = null;
		if(!act.recordMode && !act.originalSound)
		{
			f = new File(newsel.audioPath);
			if(!f.exists() || !f.isFile() || f.length() <= 0L)
				f = null;
		}
		MediaPlayer mediaPlayer = act.videoView.mediaPlayer;
		if(f != null)
		{
			mediaPlayer.setVolume(0f, 0f);
			String path = f.getAbsolutePath();
			act.recordPlayer.reset();
			try
			{
				act.recordPlayer.setDataSource(path);
				act.recordPlayer.prepare();
				act.recordPlayer.start();
			}
			catch(IOException e)
			{
				e.printStackTrace();
				mediaPlayer.setVolume(1f, 1f);
			}
		}
		else
			mediaPlayer.setVolume(1f, 1f);
	}

	/**
	 * The play button's tag drives this: -1 (after the video ends) starts again from sentence 0,
	 * or from 0 ms when there are no sentences; 0 (playing) pauses; 1 (paused) resumes and clears
	 * an automatic pause.
	 */
	public class PlayPauseClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			int others = (int)v.getTag();
			if(others == -1)
			{
				playButton.setImageResource(R.drawable.ic_pause);
				playButton.setTag(0);
				if(sentenceCount <= 0)
					videoView.seekTo(0);
				else
					playSentence(rhymeMain.this, 0);
			}
			else if(others == 0)
			{
				playButton.setImageResource(R.drawable.ic_bottom_play);
				playButton.setTag(1);
				videoView.pause();
			}
			else if(others == 1)
			{
				autoPaused = false;
				playButton.setImageResource(R.drawable.ic_pause);
				playButton.setTag(0);
				videoView.start();
			}
		}
	}
	/**
	 * Toggles replay of the current sentence's recording through recordPlayer; it is ignored while
	 * recording.
	 */
	public class PlayRecordClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if(playState == 1)//录音中
				return;
			if(playState == 2)
				return;
			if(recordPlayer == null)
				return;
			if(sentenceCount <= 0)
				return;
			if(playState == 0)//无
			{
				// Needs a selected sentence whose recording file exists; otherwise the tap does
				// nothing.
				if(currentIndex < 0 || currentIndex >= sentenceCount)
					return;
				Sentence newsel = sentences.get(currentIndex);
				String path = newsel.audioPath;
				File f = new File(path);
				if(!f.exists())
					return;
				playButton.setImageResource(R.drawable.ic_bottom_play);
				playButton.setTag(1);
				videoView.pause();

				// The video is paused first, and stopAll resets playState to 0, so playState is
				// set to 3 only after it; a failed prepare puts it back to 0.
				stopAll();
				playState = 3;
				recordPlayer.reset();
				try
				{
					recordPlayer.setDataSource(path);
					recordPlayer.prepare();
				}
				catch(IOException e)
				{
					e.printStackTrace();
					playState = 0;
					return;
				}
				recordPlayer.start();
				playRecordText.setText("点击停止");
				playRecordIcon.setImageLevel(0);
			}
			else if(playState == 3)//播放录音中
			{
				stopAll();
				playRecordText.setText("播放录音");
				playRecordIcon.setImageLevel(1);
			}
		}
	}

	/**
	 * A tap while recording stops it early. An idle tap asks for the microphone permission, and
	 * recording starts in RecordPermissionResult.
	 */
	public class RecordClickListener implements View.OnClickListener{
		/**
		 * Handed on through RecordDoneListener so the finished recording can reach this fragment.
		 */
		public final rhymeMain owner = rhymeMain.this;

		@Override
		public void onClick(View v) {
			if(playState == 1)//录音中
			{
				if(recordTimer != null)
				{
					recordTimer.cancel();
					recordTimer = null;
				}
				if(recorder != null)
				{
					try
					{
						recorder.stop();
					}
					catch(IllegalStateException e)
					{
						e.printStackTrace();
					}
					recorder = null;
				}
				return;
			}
			// recordDuration stays 0 until showSentence sets it to at least 1000, so recording is
			// only possible once a sentence has been shown in the panel.
			if(playState != 0)
				return;
			if(recordDuration < 100)
				return;
			// Request code 9 is checked again in RecordPermissionResult.onResult, so results for
			// other requests are ignored.
			activity.requestPermissionsWithRationale(9, new RecordPermissionResult(), "android.permission.RECORD_AUDIO");
		}
		public class RecordPermissionResult implements BaseActivity.PermissionCallback
		{
			@Override
			public void onResult(int resultCode, int[] grantResults)
			{
				if(resultCode != 9)
					return;
				if(grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
				{
					Toast.makeText(activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
					return;
				}
				if(sentenceCount <= 0)
					return;
				if(currentIndex < 0 || currentIndex >= sentenceCount)
				{
					Toast.makeText(activity, "请点击选择跟读的句子。", Toast.LENGTH_SHORT).show();
					return;
				}
				Sentence newsel = sentences.get(currentIndex);
				if(newsel == null)
				{
					Toast.makeText(activity, "请点击选择跟读的句子。", Toast.LENGTH_SHORT).show();
					return;
				}
				// playState 1 makes the seek bar, ticker and other buttons ignore input until the
				// recording ends.
				playState = 1;

				videoView.pause();
				playButton.setImageResource(R.drawable.ic_bottom_play);
				playButton.setTag(1);
				// Any replay, timer or recorder left from before is stopped first so only one
				// recording runs.
				if(recordPlayer != null && recordPlayer.isPlaying())
					recordPlayer.stop();
				if(recordTimer != null)
				{
					recordTimer.cancel();
					recordTimer = null;
				}
				if(recorder != null)
				{
					try
					{
						recorder.stop();
					}
					catch(IllegalStateException e)
					{
						e.printStackTrace();
					}
					recorder = null;
				}
				recordText.setText("点击停止");
				recordIcon.setImageLevel(0);
				playRecordText.setText("正在录音");
				playRecordIcon.setImageLevel(0);
				resetShields();
				scoreText.setText("");
				updateProgress(recordDuration, 0);
				// The recording is named from the user id and the sentence id, so a new recording
				// of a sentence takes the same name as the old one.
				String noExt = MainApp.settings.userId+"_"+newsel.id;
				String path = ScreenUtils.buildPath(new StringBuilder(), audioTempDir, noExt);
				recorder = RecordCallbacks.Holder.INSTANCE;
				// A fresh random id for this attempt; ScoreResultListener drops any score whose id
				// no longer equals this field.
				expectedRecordId = ScreenUtils.randomString(8);
				recorder.startRecording(path,new RecordDoneListener(RecordClickListener.this,path,newsel,noExt));
				recorder.begin(null);
				// Runs for recordDuration ms and ticks every 27 ms to move the progress bar; when
				// it ends it stops the recorder.
				recordTimer = new RecordTimer(recordDuration, 27L);
				recordTimer.start();
			}
		}
	}

	/**
	 * The button tag holds the current record-mode flag; each tap flips it and writes it back.
	 */
	public class RecordToggleListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if(sentenceCount <= 0)
				return;
			recordMode = (Boolean) v.getTag();
			recordMode = !recordMode;
			if(recordMode)
			{
				expectedRecordId = "";
				stopAll();
				pronunLayout.setVisibility(View.VISIBLE);
				pronunButton.setCompoundDrawablesWithIntrinsicBounds(null,getResources().getDrawable(R.drawable.ic_bottom_record_recover),null,null);
				pronunButton.setText("关闭");
				// Forcing continueAfterText false makes playback pause at the end of each sentence
				// while reading along.
				continueAfterText = false;
				if(currentIndex >= 0 && currentIndex < sentenceCount)
				{
					Sentence newsel = sentences.get(currentIndex);
					showSentence(newsel);
				}
			}
			else
			{
				expectedRecordId = "";
				stopAll();
				// Leaving record mode reloads preferences, which puts back the user's
				// continueAfterText setting.
				loadPreferences();
				pronunLayout.setVisibility(View.GONE);
				pronunButton.setCompoundDrawablesWithIntrinsicBounds(null,getResources().getDrawable(R.drawable.ic_bottom_record),null,null);
				pronunButton.setText("跟读");
			}
			pronunButton.setTag(recordMode);
		}
	}
	/**
	 * Seek bar handling. All three methods do nothing while the player is missing or preparing or
	 * while playState is not 0.
	 */
	public class SeekChangeListener implements SeekBar.OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if(videoView.mediaPlayer == null)
				return;
			if(playState != 0)
				return;
			if(videoView.preparing)
				return;
			// Only the time labels change while the thumb moves; the video seeks once the thumb is
			// released.
			updateProgress(videoView.duration,progress);
		
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			if(videoView.mediaPlayer == null)
				return;
			if(playState != 0)
				return;
			if(videoView.preparing)
				return;
			seekDragging = true;
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			if(!seekDragging)
				return;
			if(videoView.mediaPlayer == null)
				return;
			if(playState != 0)
				return;
			if(videoView.preparing)
				return;
			seekDragging = false;

			// Selects the first sentence whose end is after the new position. With ends of 3000
			// ms, 6500 ms and an open end on a 20000 ms video, 7000 ms selects index 2. A position
			// past every end leaves the selection as it was.
			int newPos = seekBar.getProgress();
			if(sentenceCount <= 0)
			{
				playButton.setImageResource(R.drawable.ic_pause);
				playButton.setTag(0);
				videoView.seekTo(newPos);
				return;
			}
			int newidx = -1;
			Sentence newsel = null;
			for(int i=0;i<sentenceCount;++i)
			{
				Sentence s = sentences.get(i);
				if(newPos < (s.endSec < 0.001 ? videoView.duration : (int)(s.endSec*1000.)))
				{
					newidx = i;
					newsel = s;
					break;
				}
			}
			playButton.setImageResource(R.drawable.ic_pause);
			playButton.setTag(0);
			videoView.seekTo(newPos);
			// Changes the selection only when the target sentence differs; seekPendingSentence
			// holds off the ticker until the seek lands.
			if(newsel != null && newidx != currentIndex)
			{
				seekPendingSentence = true;

				if(currentIndex >= 0 && currentIndex < sentenceCount)
				{
					Sentence framecur = sentences.get(currentIndex);
					if(framecur != null && framecur.selected)
						framecur.selected = false;
				}
				currentIndex = newidx;
				newsel.selected = true;
				trackList.setSelectionFromTop(currentIndex, 0);
				adapter.selectedIndex = currentIndex;
				adapter.notifyDataSetInvalidated();
				if(recordMode)
					showSentence(newsel);
			}
		}
	}

	/**
	 * Runnable that repeats itself on the main looper and keeps the sentence selection and the
	 * progress display in step with the video.
	 */
	public class PlaybackTicker implements Runnable {

		@Override
		public void run() {
			// Polling tick, run every 27 ms on the main looper. It does nothing while recording or
			// playing a recording, after an automatic pause, during any seek or prepare, while the
			// bar is dragged, or while an activity result is pending. It always reposts itself, so
			// it only stops when onDestroyView removes it.
			if(playState == 0
					&& !autoPaused
					&& !videoView.seeking
					&& !videoView.seekPending
					&& !videoView.preparing
					&& !seekDragging
					&& !resultPending)
			{
				int nowui = videoView.getCurrentPosition();
				if(sentenceCount > 0)
				{
					// After a seek it only waits: once the position maps to currentIndex (the
					// first sentence whose end is later), the flag clears and normal advancing
					// resumes.
					if(seekPendingSentence)
					{
						int newidx = -1;
						for(int i=0;i<sentenceCount;++i) {
							Sentence s = sentences.get(i);
							if(nowui < (s.endSec < 0.001 ? videoView.duration : (int) (s.endSec * 1000.))) {
								newidx = i;
								break;
							}
						}
						if(currentIndex == newidx)
						{
							seekPendingSentence = false;
							Log.i("Video","Pos:"+nowui+"Want:"+currentIndex+"#####NOW:"+newidx+"#######");
						}
					}
					else
					{
						int newidx = -1;
						Sentence newsel = null;
						// Otherwise it scans forward from the sentence after currentIndex for the
						// last sentence that has already started. With currentIndex 2, sentence 3
						// starting at 10.0 s and position 10020 ms, sentence 3 is found.
						for(int i=currentIndex + 1;i<sentenceCount;++i)
						{
							Sentence s = sentences.get(i);
							if(nowui < s.startSec*1000.)
								break;
							newidx = i;
							newsel = s;
						}
						if(newsel != null && newidx != currentIndex)
						{
							// Reaching a new sentence either pauses the video, when a sentence was
							// started by playSentence and continuing is turned off, or selects and
							// seeks to the new sentence.
							if(waitingForText && !continueAfterText)
							{
								// 暂停
								waitingForText = false;
								autoPaused = true;
								playButton.setImageResource(R.drawable.ic_bottom_play);
								playButton.setTag(1);
								videoView.pause();
							}
							else
							{
								Log.i("Video","POS:"+nowui+"GO:"+newidx+"###################");
								// 更新句子
								playSentence(rhymeMain.this,newidx);
							}
						}
					}
				}
				// Runs even without sentences, so the seek bar and time label always follow the
				// video.
				updateProgress(videoView.duration,nowui);
			}
			// Reposts itself every time, even while idle; only onDestroyView removes it.
			handler.postDelayed(this, 27);
		}
	}
	public class SentenceItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View cv, int position,
				long id) {
			playSentence(rhymeMain.this,position);
		}

	}

	/**
	 * Keeps the position so onResume can seek back to it, and shows the paused state.
	 */
	@Override
	public void onPause() {
		super.onPause();
		resumePosition = videoView.getCurrentPosition();
		playButton.setImageResource(R.drawable.ic_bottom_play);
		playButton.setTag(1);
		videoView.pause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// resumePosition starts at -1, so a first resume before any pause does not seek.
		if(resumePosition > 0)
		{
			playButton.setImageResource(R.drawable.ic_pause);
			playButton.setTag(0);
			videoView.seekTo(resumePosition);
		}
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops the ticker, then frees both players and the timer, and last deletes the temporary
		// recordings.
		if(handler != null && playbackTicker != null)
		{
			handler.removeCallbacks(playbackTicker);
			playbackTicker = null;
		}
		if(recordPlayer  != null)
		{
			if(recordPlayer.isPlaying())
				recordPlayer.stop();
			recordPlayer.release();
			recordPlayer = null;
		}
		if(recordTimer != null)
		{
			recordTimer.cancel();
			recordTimer = null;
		}
		if(recorder != null)
		{
			recorder.release();
			recorder = null;
		}
		ScreenUtils.deleteDirectory(audioTempDir);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode,Intent data) {
		// Request code 11 carries a position in ms in the "result" extra, or 0 when it is missing.
		if(requestCode == 11)
		{
			resultPending = false;
			int result = 0;
			if(null != data) {
				Bundle resultExtras = data.getExtras();
				if (resultExtras != null) {
					result = resultExtras.getInt("result", 0);
				}
			}
			// Only positions more than 100 ms from both ends are used: with a 60000 ms video,
			// 59950 is ignored and 30000 is applied. The sentence is then picked the same way as
			// after dragging the seek bar.
			if(result > 100 && result < videoView.duration - 100)
			{
				resumePosition = result;
				if(sentenceCount <= 0)
				{
					playButton.setImageResource(R.drawable.ic_pause);
					playButton.setTag(0);
					videoView.seekTo(result);
					return;
				}

				int newidx = -1;
				Sentence newsel = null;
				for(int i=0;i<sentenceCount;++i)
				{
					Sentence s = sentences.get(i);
					if(result < (s.endSec < 0.001 ? videoView.duration : (int)(s.endSec*1000.)))
					{
						newidx = i;
						newsel = s;
						break;
					}
				}
				playButton.setImageResource(R.drawable.ic_pause);
				playButton.setTag(0);
				videoView.seekTo(result);
				if(newsel != null && newidx != currentIndex)
				{
					seekPendingSentence = true;

					if(currentIndex >= 0 && currentIndex < sentenceCount)
					{
						Sentence framecur = sentences.get(currentIndex);
						if(framecur != null && framecur.selected)
							framecur.selected = false;
					}
					currentIndex = newidx;
					newsel.selected = true;
					trackList.setSelectionFromTop(currentIndex, 0);
					adapter.selectedIndex = currentIndex;
					adapter.notifyDataSetInvalidated();
					if(recordMode)
						showSentence(newsel);
				}
			}
		}
	}
	/**
	 * Sets up every view and listener, then loads the selected playlist entry. If the temporary
	 * directory cannot be created it returns before any listener is set.
	 */
	@Override
	@SuppressLint("ClickableViewAccessibility")
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		activity.setTitles(GlobalState.unitName,GlobalState.videoName);
		trackList = rootView.findViewById(R.id.lvTracklist);
		shieldLayout = rootView.findViewById(R.id.llShield);
		pronunLayout = rootView.findViewById(R.id.llPronun);
		pronunButton = rootView.findViewById(R.id.btPronun);
		pronunText = rootView.findViewById(R.id.tvPronunText);
		recordIcon = rootView.findViewById(R.id.ivRecord);
		recordText = rootView.findViewById(R.id.tvRecord);
		playRecordIcon = rootView.findViewById(R.id.ivPlayrecord);
		playRecordText = rootView.findViewById(R.id.tvPlayrecord);
		scoreText = rootView.findViewById(R.id.tvScore);
		shield1 = rootView.findViewById(R.id.ivShield1);
		shield2 = rootView.findViewById(R.id.ivShield2);
		shield3 = rootView.findViewById(R.id.ivShield3);
		shield4 = rootView.findViewById(R.id.ivShield4);
		shield5 = rootView.findViewById(R.id.ivShield5);
		scoreProgress = rootView.findViewById(R.id.pbGetscore);
		playButton = rootView.findViewById(R.id.ibtPalyAudio);
		progressText = rootView.findViewById(R.id.tvProgress);
		endTime = rootView.findViewById(R.id.tvEnd);
		seekBar = rootView.findViewById(R.id.sbVideo);
		startTime = rootView.findViewById(R.id.tvStart);
		ImageButton previousVideo = rootView.findViewById(R.id.ibtPrevious);
		ImageButton nextVideo = rootView.findViewById(R.id.ibtNext);
		LinearLayout recordButton = rootView.findViewById(R.id.llRecord);
		LinearLayout playrecordButton = rootView.findViewById(R.id.llPlayrecord);
		videoView = rootView.findViewById(R.id.vvVideo);

		aiImage = rootView.findViewById(R.id.aiImage);
		lyricTab = rootView.findViewById(R.id.tab_tvlyric);
		introTab = rootView.findViewById(R.id.tab_tvintro);
		introText = rootView.findViewById(R.id.tv_introduce);
		addSongButton = rootView.findViewById(R.id.btAddsong);
		fullScreenButton = rootView.findViewById(R.id.btFullScreen);

		// The picture area is 45% of the screen width tall: a 1080 px wide screen gives 486 px.
		// The video view later takes the same layout params.
		FrameLayout.LayoutParams addParams = (FrameLayout.LayoutParams) aiImage.getLayoutParams();
		addParams.height = (int)(MainApp.screenWidth * 0.45);
		aiImage.setLayoutParams(addParams);
		aiImage.setMaxWidth(addParams.width);
		aiImage.setMaxHeight(addParams.height);

		audioTempDir = ScreenUtils.buildPath(new StringBuilder(), MainApp.filesDir,"/book137/audiotemp/");
		File tempf = new File(audioTempDir);
		if(!tempf.exists())
		{
			if(!tempf.mkdirs())
				return;
		}

		// Starting state: no sentence selected, nothing to resume, and the play tag -1 so the
		// first tap starts from the beginning.
		currentIndex = -1;
		resumePosition = -1;
		seekPendingSentence = false;
		seekDragging = false;
		waitingForText = false;
		autoPaused = false;
		recordPlayer = new MediaPlayer();
		pronunButton.setTag(false);
		sentences = new ArrayList<>();
		sentenceCount = 0;
		playButton.setTag(-1);
		// When a replay ends, or when it or the overlaid recording in playSentence fails, both
		// record buttons go back to their idle labels and playState returns to 0.
		recordPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if(destroyed)
					return;
				playState = 0;
				playRecordText.setText("播放录音");
				playRecordIcon.setImageLevel(1);
				recordText.setText("点击录音");
				recordIcon.setImageLevel(1);
			}
		});
		recordPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				playState = 0;
				playRecordText.setText("无录音");
				playRecordIcon.setImageLevel(0);
				recordText.setText("点击录音");
				recordIcon.setImageLevel(1);
				recordPlayer.reset();
				return false;
			}
		});

		pronunLayout.setVisibility(View.GONE);
		scoreProgress.setVisibility(View.INVISIBLE);

		Button settingsButton = rootView.findViewById(R.id.btSettings);
		settingsButton.setOnClickListener(v -> {
			activity.playClickSound();
			new SettingsClickListener(rhymeMain.this, settingsButton).onClick(v);
		});
		// Loaded before the listeners and before onResponse, which copies showTextMode into each
		// sentence's mode.
		loadPreferences();
		pronunButton.setOnClickListener(new RecordToggleListener());
		recordButton.setOnClickListener(new RecordClickListener());
		playrecordButton.setOnClickListener(new PlayRecordClickListener());
		trackList.setOnItemClickListener(new SentenceItemClickListener());
		playPauseListener = new PlayPauseClickListener();
		playButton.setOnClickListener(playPauseListener);
		seekListener = new SeekChangeListener();
		seekBar.setOnSeekBarChangeListener(seekListener);
		// Returning true swallows touches, so the seek bar cannot be dragged while recording or
		// replaying.
		seekBar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return playState != 0;
			}
		});
		previousVideo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(sentenceCount <= 0)
				{
					int now = videoView.getCurrentPosition();
					playButton.setImageResource(R.drawable.ic_pause);
					playButton.setTag(0);
					// With no sentences, previous and next jump by a twentieth of the duration: on
					// a 200000 ms video that is 10000 ms back or forward.
					videoView.seekTo(now - videoView.duration/20);
					return;
				}
				if(currentIndex - 1 >= 0)
				{
					playSentence(rhymeMain.this,currentIndex-1);
				}
			}
		});

		nextVideo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(sentenceCount <= 0)
				{
					int now = videoView.getCurrentPosition();
					playButton.setImageResource(R.drawable.ic_pause);
					playButton.setTag(0);
					videoView.seekTo(now + videoView.duration/20);
					return;
				}
				// Steps to the next sentence; the bound is the list's row count.
				if(currentIndex + 1 < trackList.getCount())
				{
					playSentence(rhymeMain.this,currentIndex+1);
				}
			}
		});
		ProgressBar pb = rootView.findViewById(R.id.pbLoading);
		videoView.setLoadingBar(pb,0);
		videoView.setLayoutParams(addParams);
		videoView.fixedWidth = addParams.width;
		videoView.fixedHeight = addParams.height;

		// When the video ends: seekPending is set on the view so the ticker goes idle, the bar is
		// shown full, the selection is cleared and the play tag becomes -1.
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if(destroyed)
					return;

				videoView.seekPending = true;
				updateProgress(videoView.duration,videoView.duration);

				if(sentenceCount > 0 && currentIndex >= 0 && currentIndex < sentenceCount)
				{
					Sentence newsel = sentences.get(currentIndex);
					if(newsel != null && newsel.selected)
					{
						newsel.selected = false;
						adapter.notifyDataSetInvalidated();
					}
				}
				playButton.setImageResource(R.drawable.ic_bottom_play);
				playButton.setTag(-1);

				if(mediaType == 1)
					aiImage.stop();
				// Mode 1 replays through the play button's -1 branch; mode 2 opens the next
				// playlist entry, wrapping to the first after the last.
				if(onCompleteMode == 1) {
					playPauseListener.onClick(playButton);
				} else if (onCompleteMode == 2) {
					int onIndex = 0;
					if(GlobalState.selectedIndex + 1 < playlist.size())
						onIndex = GlobalState.selectedIndex + 1;
					HashMap<String, Object> nexti = playlist.get(onIndex);
					if(nexti == null)
						return;
					// A UserType above 0 reopens this screen on the next entry; otherwise a dialog
					// is shown instead.
					int usertype = ScreenUtils.parseInt(String.valueOf(nexti.get("UserType")), 0);
					if(usertype > 0)
					{
						activity.playClickSound();
						GlobalState.selectedIndex = onIndex;
						activity.navController.navigate(R.id.id_rhymemain,null,null);
					}else{
						new BeforeMainDialog(activity).showDialog();
					}
				}
			}
		});
		// On a playback error the cached video file is deleted and the player reset, so a broken
		// cache file is not reused later.
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				File f = new File(videoView.videoPath);
				if(f.isFile() && f.exists())
					f.delete();
				mp.reset();
				return false;
			}
		});
		handler = new Handler(Looper.getMainLooper());

		adapter = new RhymeAdapter(sentences);
		trackList.setAdapter(adapter);
		// Without a playlist the app goes back to the home screen; with an index out of range it
		// goes to the list screen.
		if(playlist == null)
		{
			activity.navController.navigate(R.id.id_rhymehome,null,null);
		}
		else if(GlobalState.selectedIndex < 0 || GlobalState.selectedIndex >= playlist.size())
		{
			activity.navController.navigate(R.id.id_rhymelist,null,null);
		}
		else
		{
			HashMap<String, Object> videoi = playlist.get(GlobalState.selectedIndex);
			int demoid = ScreenUtils.parseInt(String.valueOf(videoi.get("VideoID")),0);
			mediaType = ScreenUtils.parseInt(String.valueOf(videoi.get("MediaType")),0);
			String nametab = (String)videoi.get("VideoName");

			// Request "81" with the entry's video id; the answer arrives in onResponse with wap 81
			// and fills the sentence list.
			RequestTask request = new RequestTask(activity);
			request.execute("81", String.valueOf(demoid));
			// Saves a "studied" message for this entry under a key built from the activity mode.
			android.content.SharedPreferences.Editor prefs = ScreenUtils.getEditor(activity, "YSGZYYDCTFiles", 0);
			prefs.putString(ScreenUtils.builderOf("ItemStudied").append(activity.mode).toString(),
					"您学习了童谣 " + nametab);
			prefs.apply();
			String videopath = (String)videoi.get("FileName");
			// A cached file that exists and is not empty is played directly; otherwise the remote
			// URL, with the file name added, is played through the app's proxy server.
			if(videopath != null && videopath.length() > 2)
			{
				videopath = ScreenUtils.buildPath(new StringBuilder().append(MainApp.videoCacheDir), MainApp.currentBook.bookId,"_",videopath);
				File f = new File(videopath);
				if(f.exists() && f.isFile() && f.length() > 0L)
				{
					playVideo(videopath);
				}
				else
				{
					String url = (String)videoi.get("FileURL");
					String filename = (String)videoi.get("FileName");
					if(!TextUtils.isEmpty(url) && !TextUtils.isEmpty(filename)) {
						url += "&filename=" + filename;
						String proxy;
						proxy = MainApp.getProxyServer().getProxyUrl(url);
						playVideo(proxy);
					}
				}
			}
			// The introduction tab is hidden when autoNextPaused is set and the current book is
			// not purchased; otherwise it is shown only when the entry has a script.
			if(MainApp.autoNextPaused
					&& !MainApp.currentBook.purchased
			)
			{
				introText.setVisibility(View.GONE);
				introTab.setVisibility(View.GONE);
			}
			else
			{
				introText.setMovementMethod(LinkMovementMethod.getInstance());
				String script = (String)videoi.get("Script");// 台词
				if(!TextUtils.isEmpty(script))
				{
					introText.setText(Html.fromHtml(script));
				}
				if(!TextUtils.isEmpty(script))
				{
					introTab.setVisibility(View.VISIBLE);
					introTab.setOnClickListener(new RecordTabListener(this));
					lyricTab.setOnClickListener(new PlayTabListener(this));
				}
				else
					introTab.setVisibility(View.GONE);
			}
			addSongButton.setVisibility(View.GONE);

			resultPending = false;

			fullScreenButton.setOnClickListener(new VideoLaunchListener(this, nametab));
		}
	}

	// 音频类节目显示轮播图片，视频类节目显示视频画面
	public final void playVideo(String path)
	{
		// For audio-only entries the video view is shrunk to 1x1 and the looping picture rotation
		// is shown in its place.
		if(mediaType == 1)
		{
			aiImage.setVisibility(View.VISIBLE);
			videoView.fixedWidth = 1;
			videoView.fixedHeight = 1;
			aiImage.setImages(singingPics);
			aiImage.loop = true;
			aiImage.autoPlay = true;
			aiImage.start();
		}
		else
		{
			aiImage.setVisibility(View.INVISIBLE);
			videoView.setVisibility(View.VISIBLE);
			aiImage.stop();
		}
		// When the player is prepared the bar is set again, since the duration is used to size it.
		videoView.setMyPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				updateProgress(videoView.duration, 0);
			}
		});
		videoView.setVideoPath(path);
		videoView.requestFocus();
		videoView.start();
		playButton.setImageResource(R.drawable.ic_pause);
		playButton.setTag(0);
		updateProgress(videoView.duration, 0);
		// The ticker is created and posted only once, so calling playVideo again does not add a
		// second loop.
		if(playbackTicker == null)
		{
			playbackTicker = new PlaybackTicker();
			handler.postDelayed(playbackTicker, 0L);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		tag = "RhymeMain";
		return inflater.inflate(R.layout.fragment_videomain, container, false);
	}

	/**
	 * Fills the read-along panel for a sentence: its text, recording length, stored score and
	 * whether a recording exists to replay.
	 */
	public final void showSentence(Sentence newsel)
	{
		pronunText.setText(newsel.text);
		recordText.setText("点击录音");
		recordIcon.setImageLevel(1);
		int duration;
		if(newsel.endSec < 0.001)
			duration = (int)(videoView.duration - newsel.startSec*1000.);
		else
			duration = (int)((newsel.endSec - newsel.startSec)*1000.);
		// Sentence length plus 100 ms, at least 1000 ms: 2.5 s to 4.1 s gives 1700 ms, while 3.0 s
		// to 3.5 s gives 600 ms, raised to 1000 ms. An open end runs to the end of the video.
		recordDuration = duration + 100;
		if(recordDuration < 1000)
			recordDuration = 1000;
		scoreProgress.setVisibility(View.INVISIBLE);
		if(newsel.flag == 0)
		{
			resetShields();
			scoreText.setText("本句不打分。");
		}
		else if(newsel.score >= 0)
		{
			String text = "得分："+newsel.scoreLabel + " "+newsel.comment;
			scoreText.setText(text);
			shieldLayout.setVisibility(View.VISIBLE);
			if(newsel.score >= 1)
				shield1.setImageResource(R.drawable.ic_shield_full_d);
			else
				shield1.setImageResource(R.drawable.ic_shield_full_u);
			if(newsel.score >= 2)
				shield2.setImageResource(R.drawable.ic_shield_full_d);
			else
				shield2.setImageResource(R.drawable.ic_shield_full_u);
			if(newsel.score >= 3)
				shield3.setImageResource(R.drawable.ic_shield_full_d);
			else
				shield3.setImageResource(R.drawable.ic_shield_full_u);
			if(newsel.score >= 4)
				shield4.setImageResource(R.drawable.ic_shield_full_d);
			else
				shield4.setImageResource(R.drawable.ic_shield_full_u);
			if(newsel.score >= 5)
				shield5.setImageResource(R.drawable.ic_shield_full_d);
			else
				shield5.setImageResource(R.drawable.ic_shield_full_u);
		}
		else
		{
			resetShields();
			scoreText.setText("");
		}
		// The replay button is shown active only when the sentence's recording file exists and is
		// not empty.
		File f = new File(newsel.audioPath);
		if(f.exists() && f.isFile() && f.length() > 0)
		{
			playRecordText.setText("播放录音");
			playRecordIcon.setImageLevel(1);
		}
		else
		{
			playRecordText.setText("无录音");
			playRecordIcon.setImageLevel(0);
		}
	}

	/**
	 * Reads the player options from the shared preferences file. With no stored values the
	 * defaults are: show both lines, stop at the end, use the user's recording, and continue past
	 * sentences.
	 */
	public final void loadPreferences()
	{
		SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences("YSGZYYDCTFiles", 0);
		// 播放视频选项
		showTextMode = prefs.getInt("VideoShowTextMode",0);
		onCompleteMode = prefs.getInt("OnCompleteMode",0);// 终点选项
		originalSound = prefs.getBoolean("VideoOriginalSound",false);// 原唱状态
		continueAfterText = prefs.getBoolean("VideoReadTextContinue",true);
	}

	@Override
	public void onResponse(int wap,String result, JSONArray jsons, String ids, byte[] bitmap)
	{
		// Each element of the response is an array read in a fixed order: id, start, end, text,
		// subtitle, translation, flag. Missing values fall back to 0 or an empty string.
		if(wap == 81)
		{
			if(jsons != null) {
				for (int i = 0; i < jsons.length(); ++i) {
					JSONArray js = jsons.optJSONArray(i);
					int idx = 0;
					Sentence sentence = new Sentence();
					sentence.id = js.optInt(idx++,0);
					sentence.startSec = js.optDouble(idx++,0);
					sentence.endSec = js.optDouble(idx++,0);
					sentence.text = js.optString(idx++,"");
					sentence.subtitle = js.optString(idx++,"");
					sentence.translation = js.optString(idx++,"");
					sentence.flag = js.optInt(idx++,0);
					sentence.mode = showTextMode;
					// Recording path built from the temporary directory, the user id and the
					// sentence id, with a .wav ending.
					sentence.audioPath = ScreenUtils.buildPath(new StringBuilder().append(audioTempDir)
							.append(MainApp.settings.userId).append("_"), sentence.id, ".wav");
					sentences.add(sentence);
				}
			}
			// With no sentences the read-along button is hidden and the video area is made taller,
			// at 67% of the screen width.
			sentenceCount = sentences.size();
			if(sentenceCount > 0)
			{
				adapter.notifyDataSetChanged();
				pronunButton.setVisibility(View.VISIBLE);
			}
			else
			{
				FrameLayout.LayoutParams addParams = (FrameLayout.LayoutParams) videoView.getLayoutParams();
				addParams.height = (int)(MainApp.screenWidth * 0.67);
				videoView.setLayoutParams(addParams);
				videoView.fixedWidth = addParams.width;
				videoView.fixedHeight = addParams.height;
				pronunButton.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Counts down one recording: each tick moves the progress bar, and the end stops the recorder.
	 */
	public class RecordTimer extends CountDownTimer {
		public final int durationMs;
		public RecordTimer(long millisInFuture, long countDownInterval){
			super(millisInFuture,countDownInterval);
			durationMs = (int)millisInFuture;
		}
		@Override
		public void onTick(long millisUntilFinished) {
			// If recording was stopped some other way, the timer cancels itself and releases the
			// recorder.
			if(playState != 1)
			{
				cancel();
				recordTimer = null;
				if(recorder != null)
				{
					recorder.release();
					recorder = null;
				}
				return;
			}
			if(activity.isFinishing())
				return;
			if(recorder == null)
			{
				cancel();
				recordTimer = null;
				return;
			}
			// Elapsed time is total minus remaining: with 5000 ms total and 3800 ms left, the bar
			// shows 1200 ms.
			int nowui = (int)(durationMs - millisUntilFinished);
			if(nowui > 0)
				updateProgress(recordDuration,nowui);
		}

		@Override
		public void onFinish() {
			if(destroyed)
				return;
			if(activity.isFinishing())
				return;
			recordTimer = null;
			// Stopping at the end ends the recording at recordDuration; stop errors are only
			// printed.
			if(recorder != null)
			{
				try {
					recorder.stop();
				}
				catch(IllegalStateException e)
				{
					e.printStackTrace();
				}
				recorder = null;
			}
		}
	}
	/**
	 * Receives the score for one recording and applies it to the current sentence only if its id
	 * still matches expectedRecordId.
	 */
	public class ScoreResultListener implements PcmEncodeTask.ScoreListener
	{
		/**
		 * The recording id this listener was created for.
		 */
		public final String expectedId;
		public ScoreResultListener(String expectedId){
			this.expectedId = expectedId;
		}

		@Override
		public void onScore(int code, String score, int stars, String comment)
		{
			if(destroyed)
				return;
			// The score is written to whichever sentence is selected now, so a result is dropped
			// when there is no selection or when the id no longer matches.
			if(currentIndex < 0 || currentIndex >= sentenceCount)
				return;
			if(!expectedId.equals(expectedRecordId))
				return;
			Sentence newsel = sentences.get(currentIndex);
			// On success, stars is the number of filled shields from 0 to 5, and score holds the
			// score label shown to the user.
			if(code == 0)
			{
				newsel.score = stars;
				newsel.scoreLabel = score;
				newsel.comment = comment;
				String text = String.format(Locale.CHINESE,"得分：%s",score) + " "+ comment;
				scoreText.setText(text);
				scoreProgress.setVisibility(View.INVISIBLE);
				if(stars >= 1)
					shield1.setImageResource(R.drawable.ic_shield_full_d);
				else
					shield1.setImageResource(R.drawable.ic_shield_full_u);
				if(stars >= 2)
					shield2.setImageResource(R.drawable.ic_shield_full_d);
				else
					shield2.setImageResource(R.drawable.ic_shield_full_u);
				if(stars >= 3)
					shield3.setImageResource(R.drawable.ic_shield_full_d);
				else
					shield3.setImageResource(R.drawable.ic_shield_full_u);
				if(stars >= 4)
					shield4.setImageResource(R.drawable.ic_shield_full_d);
				else
					shield4.setImageResource(R.drawable.ic_shield_full_u);
				if(stars >= 5)
					shield5.setImageResource(R.drawable.ic_shield_full_d);
				else
					shield5.setImageResource(R.drawable.ic_shield_full_u);
				shieldLayout.setVisibility(View.VISIBLE);
			}
			else
			{
				// On failure the shields are hidden and the sentence keeps its old score.
				shieldLayout.setVisibility(View.INVISIBLE);
			}
			recordText.setText("点击录音");
			recordIcon.setImageLevel(1);
			File f = new File(newsel.audioPath);
			if(f.exists() && f.isFile() && f.length() > 0)
			{
				playRecordText.setText("播放录音");
				playRecordIcon.setImageLevel(1);
			}
			else
			{
				playRecordText.setText("无录音");
				playRecordIcon.setImageLevel(0);
			}
			// Recording ends only here, so the other controls stay blocked until a score result
			// arrives; the list is then redrawn to show the new score.
			playState = 0;
			adapter.notifyDataSetChanged();
		}
	}
	/**
	 * Sets the seek bar's range to duration and its position to now, and formats both times as
	 * minutes:seconds.milliseconds: 75432 ms shows as 1:15.432.
	 */
	public final void updateProgress(int duration,int now) {
		startTime.setText("0:00.000");
		seekBar.setMax(duration);
		int seconds = duration/1000;
		int mins = seconds / 60;
		int millis = duration % 1000;
		String ends = String.format(Locale.CHINESE,"%d:%02d.%03d",mins,seconds - mins * 60,millis);
		endTime.setText(ends);
		// The listener is taken off while the position is set, so this programmatic change does
		// not reach onProgressChanged, which would call this method again.
		seekBar.setOnSeekBarChangeListener(null);
		seekBar.setProgress(now);
		seekBar.setOnSeekBarChangeListener(seekListener);
		seconds = now/1000;
		mins = seconds / 60;
		millis = now % 1000;
		String text = String.format(Locale.CHINESE,"%d:%02d.%03d",mins,seconds - mins * 60,millis);
		progressText.setText(text);
	}
	/**
	 * Shows all five shields empty but keeps the row visible.
	 */
	public final void resetShields()
	{
		// ic_shield_full_u
		shield1.setImageResource(R.drawable.ic_shield_full_u);
		shield2.setImageResource(R.drawable.ic_shield_full_u);
		shield3.setImageResource(R.drawable.ic_shield_full_u);
		shield4.setImageResource(R.drawable.ic_shield_full_u);
		shield5.setImageResource(R.drawable.ic_shield_full_u);
		shieldLayout.setVisibility(View.VISIBLE);
	}
	/**
	 * Stops any recording, its timer and any replay and returns to playState 0. The replay label
	 * is left as it is.
	 */
	public final void stopAll()
	{
		playState = 0;
		if(recordTimer != null)
		{
			recordTimer.cancel();
			recordTimer = null;
		}
		if(recorder != null)
		{
			try {
				recorder.stop();
			}
			catch(IllegalStateException e)
			{
				e.printStackTrace();
			}
			recorder = null;
		}
		if(recordPlayer != null && recordPlayer.isPlaying())
			recordPlayer.stop();
		recordText.setText("点击录音");
		recordIcon.setImageLevel(1);
	}

}
