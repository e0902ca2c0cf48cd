/*
 * Plays the video named by the "url" extra full screen, with a title, a play/pause button, a seek
 * bar, time labels and top and bottom panels that slide in and out. progressHandler carries both
 * the refresh of the time label and bar (MSG_PROGRESS) and panel toggling (MSG_CONTROL), and
 * hideControlsTask is posted on it so shown panels hide again after five seconds. One touch
 * listener on the video splits gestures: a tap toggles the panels, a vertical swipe sets
 * brightness on the left half or music volume on the right half, and a horizontal swipe seeks.
 * Leaving through the left text view hands the current position back to the caller.
 */
package com.quaderel.gzyydct.columns.video;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.utilitis.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import app.common.util.ui.ScreenUtils;
import app.video.player.HideTopPanelOnAnimEnd;
import app.video.player.HideViewOnAnimEnd;
import app.video.player.PlayerCompletionListener;
import app.video.player.PlayerPreparedListener;
import app.video.player.VolumeToast;

public class FilmPlayOnActivity extends BaseActivity implements View.OnClickListener {

	public AudioManager audioManager;
	public SeekBar skbProgress; 
	public ImageView play;
	public TextView alltime,playtime;
	public FullScreenVideoView videoView;
	public View topLayout,bottomLayout;
	/**
	 * Current display size in pixels, refreshed on rotation; swipe distances are divided by these
	 * to scale brightness, volume and seek changes.
	 */
	public float screenWidth,screenHeight;
	/**
	 * Minimum movement in pixels (18dp) before a touch counts as a swipe rather than a tap.
	 */
	public int touchSlop;
	/**
	 * Moved to the new point after each handled move, so each step measures only the motion since
	 * the last change.
	 */
	public float lastTouchX, lastTouchY; // 上次触摸点的坐标
	/**
	 * System brightness read in onCreate (-1 if the setting is absent), written back in onPause.
	 */
	public int originalBrightness;
	
	public VolumeToast volumeIndicator;
	/**
	 * Playback position in milliseconds: taken from the "time" extra when positive, overwritten
	 * with the current position in onPause.
	 */
	public int startTime;

	/**
	 * 进度条拖动监听
	 */
	public final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

		// Cancels any pending auto-hide so the panels stay up while the thumb is dragged.
		@Override
		public void onStartTrackingTouch(SeekBar arg0) {

			progressHandler.removeCallbacks(hideControlsTask);
		}

		@Override
		public void onStopTrackingTouch(SeekBar arg0) {

			// Restarts the five-second countdown once dragging ends.
			progressHandler.postDelayed(hideControlsTask, HIDE_CONTROL_DELAY);
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// setProgress calls made by code arrive with fromUser false, so only drags seek.
			// Progress is treated as a percentage: with a 200000 ms video, progress 40 seeks to
			// 200000*40/100 = 80000 ms.
			if(fromUser){
				int time = videoView.getDuration()*progress/100;
				videoView.seekTo(time);
			}
		}
	};
	
	@Override  
	public void onConfigurationChanged(Configuration newConfig) {  
		// Refreshes the screen size after rotation so gesture scaling uses the new width and
		// height; the same metrics are read in either orientation.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			screenWidth = this.getResources().getDisplayMetrics().widthPixels;
			screenHeight = this.getResources().getDisplayMetrics().heightPixels; 
		} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			screenWidth = this.getResources().getDisplayMetrics().widthPixels;
			screenHeight = this.getResources().getDisplayMetrics().heightPixels; 
		}
		super.onConfigurationChanged(newConfig);
	} 
	
	@SuppressLint("HandlerLeak") 
	public final Handler progressHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

			case MSG_PROGRESS:

				// A position of 0 shows 00:00 and an empty bar. Otherwise progress is a percentage
				// of the duration: 30000 ms of 120000 ms gives 25.
				if (videoView.getCurrentPosition() > 0) {
					playtime.setText(formatTime(videoView.getCurrentPosition())); 
					int progress = videoView.getCurrentPosition() * 100 / videoView.getDuration(); 

					skbProgress.setProgress(progress);
					
					// Within the last 100 ms the label and bar are reset to 00:00 and 0, so the
					// display is back at the start when playback ends.
					if (videoView.getCurrentPosition() > (videoView.getDuration() - 100)) {
						playtime.setText("00:00");

						skbProgress.setProgress(0);

					} 

					// 已缓存进度
					skbProgress.setSecondaryProgress(videoView.getBufferPercentage());
				} else {
					playtime.setText("00:00");

					skbProgress.setProgress(0);
				} 
				
				break;

			// Same panel toggle as tapping the video.
			case MSG_CONTROL:
				toggleControls(FilmPlayOnActivity.this);
				break;
			}
		};

	};

	@SuppressLint("SimpleDateFormat")
	public final String formatTime(long time) {

		// UTC keeps the local time-zone offset out of a duration: 125000 ms formats as 02:05. Only
		// minutes and seconds are printed, so hours do not appear.
		SimpleDateFormat formatter = new SimpleDateFormat("mm:ss");
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date date_now = new Date(time);
		return formatter.format(date_now);
	}

	/**
	 * 隐藏操作面板
	 */
	public final Runnable hideControlsTask = new Runnable() {

		// Runs toggleControls after its delay; if the panels are still visible this hides them.
		@Override
		public void run() {
			toggleControls(FilmPlayOnActivity.this);
		}
	};
	
	/**
	 * 是否点击事件
	 */
	public boolean isTap = true;
	/**
	 * 判断是触摸事件还是点击事件
	 */
	public int downX,downY;

	/**
	 * Message codes handled by progressHandler.
	 */
	private static final int MSG_PROGRESS = 0x01;
	
	private static final int MSG_CONTROL = 0x02;

	/**
	 * Milliseconds the panels stay up before hideControlsTask hides them.
	 */
	private static final int HIDE_CONTROL_DELAY = 5 * 1000;

	/**
	 * Binds the views, reads the starting screen size, touch slop and brightness, then loads the
	 * video from the intent extras.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vedio_play); 
		
		volumeIndicator = new VolumeToast(this);
		videoView = this.findViewById(R.id.videoview);
		playtime = this.findViewById(R.id.play_time); 
		alltime = this.findViewById(R.id.total_time);
		play = this.findViewById(R.id.play_btn); 
		skbProgress = this.findViewById(R.id.seekbar);
		topLayout = this.findViewById(R.id.top_layout);
		bottomLayout = this.findViewById(R.id.bottom_layout); 
		
		TextView title = this.findViewById(R.id.video_title);
    	TextView left_tv = this.findViewById(R.id.left_tv);
		
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

		screenWidth = this.getResources().getDisplayMetrics().widthPixels;				//获取屏幕宽度
		screenHeight = this.getResources().getDisplayMetrics().heightPixels;				//获取屏幕高度 
		touchSlop = ScreenUtils.dpToPx(this, 18);					//最小滑动距离,18dp

		originalBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);

		play.setOnClickListener(this);
		skbProgress.setOnSeekBarChangeListener(seekBarListener);
		
		Intent intent = getIntent();
    	if(intent != null){
    		Bundle bundle = intent.getExtras();
    		if(bundle != null){
    			String path = bundle.getString("url");
    			String mTitle = bundle.getString("title");
    			int time = bundle.getInt("time", 0);
    			// Zero or negative times leave startTime at its default of 0.
    			if(time > 0){
    				startTime = time;
    			}
    			
    			// Without a non-empty url nothing is loaded and no prepared, completion or touch
    			// listener is attached, so gestures on the video do nothing.
    			if(path != null && !path.equals("")){
    				title.setText(mTitle);
    				
    				videoView.setVideoPath(path);
        			videoView.requestFocus(); 
					videoView.setOnPreparedListener(new PlayerPreparedListener(this));
			    	videoView.setOnCompletionListener(new PlayerCompletionListener(this));
					videoView.setOnTouchListener(touchListener);
    			}
    		}
    	}
		
		left_tv.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) { 
				// Returns the current position in milliseconds both as the "result" extra and as
				// the result code, then closes.
				Intent result = new Intent();
				int time = videoView.getCurrentPosition();
				result.putExtra("result", time);
				FilmPlayOnActivity.this.setResult(time, result);
				FilmPlayOnActivity.this.finish();
			}
		}); 
	}
	
	 /**
     * 切换顶部和底部显示控制层
     * 
     */ 
	public static void toggleControls(FilmPlayOnActivity activity) {

		if (activity.topLayout.getVisibility() == View.VISIBLE) {
			
			// Cancels the pending hide so it cannot fire after this manual hide and toggle the
			// panels back on.
			activity.progressHandler.removeCallbacks(activity.hideControlsTask);
			// clearAnimation stops any half-run slide before the new one starts.
			activity.topLayout.clearAnimation();
			Animation topAmin = AnimationUtils.loadAnimation(activity, R.anim.option_leave_from_top);
			topAmin.setAnimationListener(new HideTopPanelOnAnimEnd(activity));
			activity.topLayout.startAnimation(topAmin);
			
			activity.bottomLayout.clearAnimation();
			Animation bottomAmin = AnimationUtils.loadAnimation(activity, R.anim.option_leave_from_bottom);
			bottomAmin.setAnimationListener(new HideViewOnAnimEnd(activity));
			activity.bottomLayout.startAnimation(bottomAmin); 
		} else {

			// 显示出来播放控件,并延时几秒影藏
			activity.topLayout.setVisibility(View.VISIBLE);
			activity.topLayout.clearAnimation();
			Animation topAmin = AnimationUtils.loadAnimation(activity, R.anim.option_entry_from_top);
			activity.topLayout.startAnimation(topAmin); 

			activity.bottomLayout.setVisibility(View.VISIBLE);
			activity.bottomLayout.clearAnimation();
			Animation bottomAmin = AnimationUtils.loadAnimation(activity, R.anim.option_entry_from_bottom);
			activity.bottomLayout.startAnimation(bottomAmin); 
			
			// Removing first keeps a single pending hide, so repeated shows restart the
			// five-second countdown instead of stacking.
			activity.progressHandler.removeCallbacks(activity.hideControlsTask);
			activity.progressHandler.postDelayed(activity.hideControlsTask, HIDE_CONTROL_DELAY);
		}
	}

	/**
	 * Toggles playback and swaps the button image to match the new state.
	 */
	@Override
	public void onClick(View v) {

		if(v.getId() == R.id.play_btn){
			if (videoView.isPlaying()) {
				videoView.pause();
				play.setImageResource(R.drawable.video_btn_down);
			} else {
				videoView.start();
				play.setImageResource(R.drawable.video_btn_on);
			}
		}
	}

	@Override
	public void onDestroy() { 
		super.onDestroy();
		progressHandler.removeMessages(0);
		// Dropping all callbacks and messages keeps hideControlsTask and queued updates from
		// reaching views after destruction.
		progressHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onPause() {
		super.onPause();
		// 还原当前屏幕初始亮度
		ScreenUtils.setBrightness(this, originalBrightness);

		startTime = videoView.getCurrentPosition();
	}
	
	/**
	 * Empty start and repeat callbacks, leaving subclasses to implement only onAnimationEnd.
	 */
	public static abstract class NoOpAnimationListener implements Animation.AnimationListener {
	    
		@Override  
		public void onAnimationStart(Animation paramAnimation) {
		} 
		
		@Override  
		public void onAnimationRepeat(Animation paramAnimation) {
		} 
	}
	
	/**
	 * Returns true for every event so the video view receives the whole gesture; state between
	 * events lives in downX/downY, lastTouchX/lastTouchY and isTap.
	 */
	public final View.OnTouchListener touchListener = new View.OnTouchListener() { 

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			float x = event.getX();
            float y = event.getY();

			switch (event.getAction()) { 
			case MotionEvent.ACTION_UP:						// Action_UP时，判断是否为点击事件
				// A release more than touchSlop from the down point on either axis is a swipe, not
				// a tap.
				float xEnd = Math.abs(x - downX); 
                float yEnd = Math.abs(y - downY);
                if( (xEnd > touchSlop || yEnd > touchSlop) ){ 
                	isTap = false;
                }
				lastTouchX = 0;
				lastTouchY = 0;
				downX = 0;
				if(isTap) {
					toggleControls(FilmPlayOnActivity.this);
				}

				// Reset for the next gesture.
				isTap = true;
				break;

			case MotionEvent.ACTION_DOWN:
				lastTouchX = x;							//记录点击坐标
				lastTouchY = y;
				downX = (int) x;
				downY = (int) y;
				
				break;
				
			case MotionEvent.ACTION_MOVE:
				
				float xChange = x - lastTouchX;			//与上次点的坐标差
				float yChange = y - lastTouchY;
				
				float xDistance = Math.abs(xChange);	//上次点和现在点的距离
				float yDistance = Math.abs(yChange);
								
				boolean isAdjustAudio;					//是否需要调节音量为true,调节进度为false
				
				// Picks the gesture axis: vertical (brightness/volume) when only y passes
				// touchSlop, horizontal (seek) when only x does, the larger distance when both do.
				if (xDistance < touchSlop && yDistance > touchSlop) {
					isAdjustAudio = true;
				} else if (xDistance > touchSlop && yDistance < touchSlop) {
					isAdjustAudio = false;
				} else if (xDistance > touchSlop && yDistance > touchSlop) {
					if (xDistance < yDistance) {
						isAdjustAudio = true;
					} else {
						isAdjustAudio = false;
					}
				} else {
					// Neither axis past touchSlop: lastTouchX/lastTouchY are not updated, so
					// movement builds up across events until one axis crosses the threshold.
					return true;
				}
				
				if (isAdjustAudio) {
					if (x < screenWidth / 2.0) {			//左边调节亮度,右边调节声音
						if(yChange > 0)						//从上往下滑动,降低亮度
						{
							// A full screen-height swipe equals three times the 0–255 range: 64 px
							// on a 1920 px tall screen gives 64/1920*765 = 25 steps, applied to
							// the system value read on each move.
							int screenChange = (int) (yDistance / screenHeight * 255.0F * 3.0F); 
							int brightness = Settings.System.getInt(getContentResolver(), 
							        Settings.System.SCREEN_BRIGHTNESS, -1) - screenChange;
							ScreenUtils.setBrightness(FilmPlayOnActivity.this, brightness);

						} else if (yChange < 0) {
							int screenChange = (int) (yDistance / screenHeight * 255.0F * 3.0F); 
							int brightness = Settings.System.getInt(getContentResolver(), 
							        Settings.System.SCREEN_BRIGHTNESS, -1) + screenChange;
							ScreenUtils.setBrightness(FilmPlayOnActivity.this, brightness);
						} 
					} else {
			            if (yChange > 0) {						//降低音量
			                // 从上往下滑动
			            	int maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC); 
			            	int nowVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC); 
			            	// Same scaling for volume: with maxVol 15, 128 px of 1920 gives
			            	// 128/1920*45 = 3 steps; the result is held at 0 here and at maxVol
			            	// below.
			            	int changeVolume = (int) (yDistance / screenHeight * maxVol * 3);
			            	int newVolume = Math.max(nowVol - changeVolume, 0);
			            	audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);
			            	
			            	// Shown as a percentage: 12 of 15 gives 80.
			            	int volumePercent = (100 * newVolume) / maxVol; 
			            	volumeIndicator.show(volumePercent);
			            	
			            } else if (yChange < 0) {
			            	int maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC); 
			            	int nowVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC); 
			            	int changeVolume = (int) (yDistance / screenHeight * maxVol * 3);
			            	int newVolume = Math.min(nowVol + changeVolume, maxVol);
			            	audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);
			            
			            	int volumePercent = (100 * newVolume) / maxVol; 
			            	volumeIndicator.show(volumePercent);
			            }
					}
				} else {	//调节播放进度
					if (xChange > 0) {
		            	// A full screen-width swipe moves by the whole duration: 54 px on a 1080
		            	// px wide screen of a 600000 ms video seeks 30000 ms ahead.
		            	int time = videoView.getCurrentPosition() + (int) (xDistance / screenWidth * videoView.getDuration());
		            	videoView.seekTo(time); 
		            	
		        		int progress = time * 100 / videoView.getDuration(); 
		        		skbProgress.setProgress(progress); 
		        		
						playtime.setText(formatTime(time));
		                // 从左往右滑动
		            } else if (xChange < 0) {
		            	// Backward seeks stop at 0.
		            	int time = Math.max(0, videoView.getCurrentPosition() - (int) (xDistance / screenWidth * videoView.getDuration())); 
		            	videoView.seekTo(time); 
		            	
		        		int progress = time * 100 / videoView.getDuration(); 
		        		skbProgress.setProgress(progress); 
		        		
						playtime.setText(formatTime(time));
		            }
				}
				// The next move measures from here, so each handled step applies only new motion.
				lastTouchX = x;
				lastTouchY = y;
				break;
			}

			return true;
		}
	};
}
