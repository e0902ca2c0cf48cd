/*
 * A VideoView that measures itself to the largest box matching the video's aspect ratio, using the
 * size given through its setters; until both dimensions are positive it keeps the default size
 * from the measure specs.
 */
package com.quaderel.gzyydct.columns.video;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class FullScreenVideoView extends VideoView {

	/**
	 * Video size in pixels, set by callers; 0 turns aspect fitting off.
	 */
	public int videoWidth;
	public int videoHeight;

	public FullScreenVideoView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
 	public FullScreenVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public FullScreenVideoView(Context context) {
		super(context);
	}
	public int getVideoHeight() {
		return videoHeight;
	}
	public int getVideoWidth() {
		return videoWidth;
	}
	                      
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(videoWidth, widthMeasureSpec);
		int height = getDefaultSize(videoHeight, heightMeasureSpec);
		if (videoWidth > 0 && videoHeight > 0) { 
			// Cross-multiplied ratio test: a 1920×1080 video in a 1080×1920 space gives 1920*1920
			// > 1080*1080, so height becomes 1080*1080/1920 = 607 and width stays 1080.
			if ( videoWidth * height  > width * videoHeight ) { 
				height = width * videoHeight / videoWidth;
			} else if ( videoWidth * height  < width * videoHeight ) {  
				width = height * videoWidth / videoHeight;
			} 
		}
		setMeasuredDimension(width, height);
	} 
	public void setVideoHeight(int videoHeight) {
		this.videoHeight = videoHeight;
	}
	public void setVideoWidth(int videoWidth) {
		this.videoWidth = videoWidth;
	}
}
