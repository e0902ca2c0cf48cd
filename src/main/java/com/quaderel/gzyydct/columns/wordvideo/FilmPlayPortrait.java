/*
 * Plays a video named by the launching intent and overlays auto-hiding top and bottom control
 * bars, a seek bar and gesture controls. onCreate reads the "url", "title" and "time" extras and,
 * only when the url is non-empty, loads the video and attaches the touch listener. On the video,
 * horizontal drags seek, vertical drags on the left half change screen brightness and on the right
 * half change music volume, and a tap toggles the bars. progressHandler is shared by the seek bar,
 * the touch listener and toggleControls, and carries the five-second auto-hide runnable. The back
 * button returns the current position to the caller, and onPause restores the brightness read at
 * start.
 */
package com.quaderel.gzyydct.columns.wordvideo;

import android.annotation.SuppressLint;
import android.content.Context;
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

import app.common.util.ui.ScreenUtils;
import app.video.player.VolumeToast;
import app.video.player2.HideControlsOnAnimationEnd;
import app.video.player2.HideOverlayOnAnimationEnd;
import app.video.player2.PlaybackCompletionListener;
import app.video.player2.PlayerPreparedListener;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.columns.video.FullScreenVideoView;
import com.quaderel.gzyydct.utilitis.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * The activity is registered as the click listener only for the play button; other clicks go
 * through their own listeners.
 */
public class FilmPlayPortrait extends BaseActivity implements View.OnClickListener
{

    public VolumeToast volumeBrightnessDisplay;
    public FullScreenVideoView videoView;
    public TextView playTime;
    public TextView totalTime;
    public ImageView playButton;
    public SeekBar seekBar;
    public View topLayout, bottomLayout;
    public AudioManager audioManager;
    public int originalBrightness;
	public float screenWidth;
    public float screenHeight;
	/**
	 * Position of the ACTION_DOWN event, truncated to int, used on ACTION_UP to tell a tap from a
	 * drag.
	 */
	public int downTouchX, downTouchY;
	/**
	 * Reference point for the next ACTION_MOVE; it only advances once a move passes the slop.
	 */
	public float lastTouchX, lastTouchY;
    /**
     * Minimum movement in pixels (18 dp) on an axis before a move counts as a drag.
     */
    public int touchSlop;

    public int savedTime; // 记录上一次播放的时间

    /**
     * The seek bar is treated as a percentage, e.g. progress 25 of a 200000 ms video seeks to
     * 50000 ms.
     */
    public final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
            // Re-arms the five-second auto-hide once the user lets go of the thumb.
            progressHandler.postDelayed(hideControlsRunnable, 5000L);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
            // Cancels any pending auto-hide so the bars stay up while the thumb is dragged.
            progressHandler.removeCallbacks(hideControlsRunnable);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser)
        {
            // Progress set in code by the handler or touch listener arrives with fromUser false,
            // so it never triggers a seek back into the video.
            if (fromUser) // When set the VideoView's time
            {
                int seekBarToVideoOffset = (videoView.getDuration() * progress)
                        / 100;
                videoView.seekTo(seekBarToVideoOffset);
            }
        }
    };
	
	/**
	 * These two fields are the divisors for gesture scaling; in landscape the display width goes
	 * into screenHeight and its height into screenWidth, in portrait they map directly.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
	    	screenHeight = getResources().getDisplayMetrics().widthPixels; 
	    	screenWidth = getResources().getDisplayMetrics().heightPixels;
	    } else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
	    	screenWidth = getResources().getDisplayMetrics().widthPixels; 
	    	screenHeight = getResources().getDisplayMetrics().heightPixels;
	    }
	    super.onConfigurationChanged(newConfig);
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vedio_portrait);

        volumeBrightnessDisplay = new VolumeToast(this);
        videoView = findViewById(R.id.videoview);
        playTime = findViewById(R.id.play_time);
        totalTime = findViewById(R.id.total_time);
        playButton = findViewById(R.id.play_btn);
        seekBar = findViewById(R.id.seekbar);
        topLayout = findViewById(R.id.top_layout);
        bottomLayout = findViewById(R.id.bottom_layout);
        TextView videoTitleTextView = findViewById(R.id.video_title);
        // 返回
        TextView back = findViewById(R.id.left_tv);
        // 声音
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		
		screenWidth = getResources().getDisplayMetrics().widthPixels; 
		screenHeight = getResources().getDisplayMetrics().heightPixels;
		touchSlop = ScreenUtils.dpToPx(this, 18.0F);
        // The system brightness setting read here, or -1 if it has none, is what onPause writes
        // back.
        originalBrightness = Settings.System.getInt(getContentResolver(), "screen_brightness", -1);

        playButton.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(seekBarListener);
        // 进度传值
        Intent getIntent = getIntent();
        if (getIntent != null) {
        	Bundle bundle  =getIntent.getExtras();
        	if (bundle!=null) {
        		String videoUrl = bundle.getString("url");
        		String videoTitle = bundle.getString("title");
        		int videoTime = bundle.getInt("time",0);
                //当前播放进度大于0才有值传过来
                if (videoTime>0) {
                	savedTime = videoTime;
        		}
                // Without a non-empty url no title, source or touch listener is set, so gestures
                // on the video do nothing.
                if (videoUrl != null && !videoUrl.equals("")) {
                    videoTitleTextView.setText(videoTitle);
                    videoView.setVideoPath(videoUrl);
                    videoView.requestFocus();

                    videoView.setOnPreparedListener(new PlayerPreparedListener(this));
                    videoView.setOnCompletionListener(new PlaybackCompletionListener(this));

                    videoView.setOnTouchListener(videoTouchListener);

                }
			}
		}
        // 返回当前播放位置给上一页面
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                // The position is in milliseconds and goes back under result code 11.
                result.putExtra("result", videoView.getCurrentPosition());
                setResult(11, result);
                finish();
            }
        });

    }
    
    /**
     * Because this calls toggleControls, it hides the bars only if they are visible when it runs.
     */
    public final Runnable hideControlsRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            toggleControls(FilmPlayPortrait.this);
        }
    };

    @SuppressLint("HandlerLeak")
    public final Handler progressHandler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(final Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
                // Message 1 refreshes the time label and seek bar, e.g. position 30000 of 120000
                // ms gives progress 25.
                case 1:
                    if (videoView.getCurrentPosition() > 0)
                    {
                        playTime.setText(formatTime(videoView
                                .getCurrentPosition()));
                        int progress = videoView.getCurrentPosition()
                                * 100
                                / videoView.getDuration();
                        seekBar.setProgress(progress);

                        // Within the last 100 ms the display is reset to 00:00 and zero progress.
                        if (videoView.getCurrentPosition() > videoView
                                .getDuration() - 100)
                        {
                            playTime.setText("00:00");
                            seekBar.setProgress(0);
                        }
                        // The secondary track shows how much of the video is buffered, as a
                        // percentage.
                        seekBar.setSecondaryProgress(videoView
                                .getBufferPercentage());
                    } else
                    {
                        playTime.setText("00:00");
                        seekBar.setProgress(0);
                    }
                    break;

                case 2:
                    toggleControls(FilmPlayPortrait.this);
                    break;
            }

        }
    };

    @SuppressLint("SimpleDateFormat")
    public final String formatTime(long time)
    {
        // UTC makes the millisecond count read as elapsed time rather than local clock time; "mm"
        // shows only minutes within the hour, so 3725000 ms prints "02:05".
        SimpleDateFormat format = new SimpleDateFormat("mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }
    
    @Override
    public void onClick(View v)
    {
        switch (v.getId()) {
            case R.id.play_btn:
                // Pausing and resuming also swaps the button icon to match the new state.
                if (videoView.isPlaying()) {
                    videoView.pause();
                    playButton.setImageResource(R.drawable.video_btn_down);
                } else {
                    videoView.start();
                    playButton.setImageResource(R.drawable.video_btn_on);
                }
                break;
        }
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        progressHandler.removeMessages(0);
        // Clears every pending runnable and message so no auto-hide runs against the destroyed
        // activity.
        progressHandler.removeCallbacksAndMessages(null);
    }

    public final View.OnTouchListener videoTouchListener = new View.OnTouchListener() {
    	
    	@Override
    	public boolean onTouch(View v, MotionEvent event) {
    		float currentX = event.getX();
    		float currentY = event.getY();
    		switch (event.getAction()) {
    		case MotionEvent.ACTION_DOWN:
    			lastTouchX = currentX;
    			lastTouchY = currentY;
    			downTouchX = (int) currentX;
    			downTouchY = (int) currentY;
    		    break;
    		// Deltas are measured from the last accepted point, so several small moves add up
    		// until one axis passes the slop.
    		case MotionEvent.ACTION_MOVE:
    			float deltaX = currentX - lastTouchX;
    			float deltaY = currentY - lastTouchY;
    			float absDeltaX = Math.abs(deltaX);
    			float absDeltaY = Math.abs(deltaY);
    			float parentDeltaX = touchSlop;
    			float parentDeltaY = touchSlop;
    			boolean horizontal = true;
    			// When both axes pass the slop the larger one wins, and a tie counts as
    			// horizontal; a delta exactly equal to the slop counts as not passing.
    			if(absDeltaX > parentDeltaX && absDeltaY > parentDeltaY ){
    				if(absDeltaX < absDeltaY){
    					horizontal = false;
    				}else{
    					horizontal = true;
    				}
    			} else if(absDeltaX < parentDeltaX && absDeltaY > parentDeltaY ){
    				horizontal = false;
    			} else if(absDeltaX > parentDeltaX && absDeltaY < parentDeltaY ){
    				horizontal = true;
    			} else {
    				// The event is consumed without advancing the last point, so the movement
    				// keeps accumulating.
    				return true;
    			}
    			if(horizontal){
    				// 更新进度条
    				if(deltaX > 0){
    					// A full screen-width drag seeks by the whole duration, e.g. 108 px on a
    					// 1080 px width of a 600000 ms video moves 60000 ms forward.
    					int offset = videoView.getCurrentPosition() + (int)((absDeltaX / screenWidth) * videoView.getDuration());
    					videoView.seekTo(offset);
    					seekBar.setProgress(offset * 100 / videoView.getDuration());
    					playTime.setText(formatTime(offset));
    				}else if(deltaX < 0){
    					// Backward seeks stop at position zero.
    					int offset = Math.max(0, videoView.getCurrentPosition() - (int)((absDeltaX / screenWidth) * videoView.getDuration()));
    					videoView.seekTo(offset);
    					seekBar.setProgress(offset * 100 / videoView.getDuration());
    					playTime.setText(formatTime(offset));
    				}
    			}else{
    				if(currentX < screenWidth / 2){
    					// 更新亮度
    					if(deltaY > 0){
    						// A full screen-height drag changes brightness by 3 × 255 steps from
    						// the current system value, e.g. 64 px of 1920 px gives 25.
    						int brightness = Settings.System.getInt(getContentResolver(), "screen_brightness", -1) - (int)((absDeltaY / screenHeight) * 255 * 3);
    						ScreenUtils.setBrightness(FilmPlayPortrait.this, brightness);
    					}else if(deltaY < 0){
    						int brightness = Settings.System.getInt(getContentResolver(), "screen_brightness", -1) + (int)((absDeltaY / screenHeight) * 255 * 3);
    						ScreenUtils.setBrightness(FilmPlayPortrait.this, brightness);
    					}
    				}else{
    					// 更新音量
    					if(deltaY > 0){
    						// A full screen-height drag changes volume by three times the maximum,
    						// kept between zero and the maximum.
    						int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    						int currentVolume = Math.max(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) - (int)((absDeltaY / screenHeight) * maxVolume * 3), 0);
    						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
							// The overlay shows volume as a percentage, e.g. 9 of a maximum of 15
							// shows 60.
							volumeBrightnessDisplay.show(currentVolume * 100 / maxVolume);
    					}else if(deltaY < 0){
    						int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    						int currentVolume = Math.min(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + (int)((absDeltaY / screenHeight) * maxVolume * 3), maxVolume);
    						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
							volumeBrightnessDisplay.show(currentVolume * 100 / maxVolume);
    					}
    				}
    			}
    			// Only reached once a drag is accepted, which makes the next move's delta relative
    			// to this event.
    			lastTouchX = currentX;
    			lastTouchY = currentY;
    			break;
    		case MotionEvent.ACTION_UP:
    			// Movement past the slop from the down point on either axis marks the gesture as a
    			// drag, so it will not toggle the bars.
    			if(Math.abs(currentX - downTouchX) > touchSlop || Math.abs(currentY - downTouchY) > touchSlop){
    				controlsClickable = false;
    			}
    			lastTouchX = lastTouchY = 0;
    			downTouchX = 0;
    			if(controlsClickable)
    				toggleControls(FilmPlayPortrait.this);
    			// Reset so the next gesture starts out as a possible tap.
    			controlsClickable = true;
    			break;
    		}
    		// Every event is consumed, so the video view receives the whole gesture sequence.
    		return true;
    	}
    	
    };
    
    /**
     * Set false only inside ACTION_UP for the gesture being finished and reset to true right
     * after.
     */
    public boolean controlsClickable = true;
    /**
     * Each callback is empty and the constructor keeps no reference, so attaching this listener
     * has no effect.
     */
    public static class OptionAnimationListener implements Animation.AnimationListener{
    	public OptionAnimationListener(FilmPlayPortrait activity){ }
		@Override
		public void onAnimationEnd(Animation animation) { }
		@Override
		public void onAnimationRepeat(Animation animation) { }
		@Override
		public void onAnimationStart(Animation animation) { }
    }
    // 显示或隐藏顶部和底部控制栏，显示后5秒自动隐藏
    public static void toggleControls(FilmPlayPortrait activity){
    	// The top bar's visibility alone decides whether both bars are shown or hidden.
    	if(activity.topLayout.getVisibility() == View.VISIBLE){
    		// Cancels a pending auto-hide, which would otherwise run later and show the bars
    		// again.
    		activity.progressHandler.removeCallbacks(activity.hideControlsRunnable);
    		// Stops any running animation on the bar before the new one starts.
    		activity.topLayout.clearAnimation();
    		Animation topLeaveAnimation = AnimationUtils.loadAnimation(activity, R.anim.option_leave_from_top);
    		// Hiding does not change visibility here; it starts leave animations with listeners
    		// attached to their ends.
    		topLeaveAnimation.setAnimationListener(new HideControlsOnAnimationEnd(activity));
    		activity.topLayout.startAnimation(topLeaveAnimation);
    		activity.bottomLayout.clearAnimation();
    		Animation bottomLeaveAnimation = AnimationUtils.loadAnimation(activity,R.anim.option_leave_from_bottom);
    		bottomLeaveAnimation.setAnimationListener(new HideOverlayOnAnimationEnd(activity));
    		activity.bottomLayout.startAnimation(bottomLeaveAnimation);
    	}else{
    		// The bar is made visible first so the entry animation is drawn.
    		activity.topLayout.setVisibility(View.VISIBLE);
    		activity.topLayout.clearAnimation();
    		Animation topEntryAnimation = AnimationUtils.loadAnimation(activity, R.anim.option_entry_from_top);
    		activity.topLayout.startAnimation(topEntryAnimation);
    		activity.bottomLayout.setVisibility(View.VISIBLE);
    		activity.bottomLayout.clearAnimation();
    		Animation bottomEntryAnimation = AnimationUtils.loadAnimation(activity, R.anim.option_entry_from_bottom);
    		activity.bottomLayout.startAnimation(bottomEntryAnimation);
    		// Removing before posting keeps a single pending timer and restarts the five seconds.
    		activity.progressHandler.removeCallbacks(activity.hideControlsRunnable);
    		activity.progressHandler.postDelayed(activity.hideControlsRunnable, 5000L);
    	}
    }
    @Override
	public void onPause() {
    	super.onPause();
        // Writes back the value read in onCreate, which is -1 if the setting was missing.
        ScreenUtils.setBrightness(FilmPlayPortrait.this, originalBrightness);
        savedTime = videoView.getCurrentPosition(); // 记下当前播放位置
	}
    
}
