/*
 * Plays an animated image decoded as a Movie from a raw resource, scaling it to the view's width
 * while keeping its aspect ratio. onMeasure derives the scale and height, onLayout centres the
 * frame, and onDraw picks the frame from the time elapsed since playback began. While the view is
 * visible and not paused, onDraw then asks for another frame. Visibility and screen callbacks
 * update the visible flag that gates those redraw requests, and setPaused shifts the start time so
 * playback resumes from the frame where it stopped.
 */
package com.quaderel.gzyydct.utilitis;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

import com.quaderel.gzyydct.R;

import app.ui.dialog.AttrIds;

public class GifView extends View{
    public Movie movie;
    /**
     * Uptime in milliseconds at which playback began; 0 means not yet started, so the first
     * unpaused draw sets it.
     */
    public long movieStart;
    public int movieTime=0;
    public float offsetX,offsetY,scale;
    public int movieResId;
    public boolean visible=true;
    public volatile boolean paused=false;
    public int viewWidth,viewHeight;
    public Movie getMovie(){
        return movie;
    }
    public GifView(Context context){
        this(context,null);
    }
    public GifView(Context context,AttributeSet attributeSet){
        this(context, attributeSet,0);
    }
    public GifView(Context context,AttributeSet attributeSet,int defStyleAttr){
        super(context, attributeSet, defStyleAttr);
        // This view draws through a software layer.
        setLayerType(LAYER_TYPE_SOFTWARE,null);
        TypedArray array=context.obtainStyledAttributes(attributeSet,
                AttrIds.sizeAttrs,defStyleAttr, R.style.Widget_GifView);
        // A missing resource attribute yields -1; then no movie is decoded here, and the view
        // measures to its suggested minimum until a movie is set.
        movieResId=array.getResourceId(0,-1);
        paused=array.getBoolean(1,false);
        array.recycle();
        if (movieResId!=-1)
            movie=decodeMovie(movieResId);
    }
    @Override
    public void onDraw(Canvas canvas) {
        if (movie!=null){
            if (!paused){
                long now=SystemClock.uptimeMillis();
                if(movieStart==0){
                    movieStart=now;
                }
                // A zero duration is replaced with 1000 so the modulo below never divides by zero.
                int dur=movie.duration();
                if(dur==0){
                    dur=1000;
                }
                // Example: started at 10000 and now 12500, with duration 1000, the frame time is
                // 500, so the animation loops.
                movieTime=(int)((now-movieStart)%dur);
                drawFrame(canvas);
                scheduleRedraw();
            } else
                drawFrame(canvas);
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The offsets centre the scaled frame in whatever size the parent finally gave.
        offsetX=(getWidth()-viewWidth)/2f;
        offsetY=(getHeight()-viewHeight)/2f;
        visible=getVisibility()==View.VISIBLE;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int
        measuredWidth = getSuggestedMinimumWidth(),
        measuredHeight = getSuggestedMinimumHeight();
        if (movie!=null){
            int movieWidth=movie.width();
            int movieHeight=movie.height();
            measuredWidth=MeasureSpec.getSize(widthMeasureSpec);
            // Example: a 200 by 100 movie with a spec width of 400 gives scale 2 and a measured
            // height of 200; only the size of the width spec is used.
            scale=1f/((float)movieWidth/(float)measuredWidth);
            viewWidth=measuredWidth;
            measuredHeight=(int)(movieHeight*scale);
            viewHeight=measuredHeight;
        }
        setMeasuredDimension(measuredWidth,measuredHeight);
    }
    @SuppressLint("NewApi")
    @Override
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);
        visible = screenState== View.SCREEN_STATE_ON;
        scheduleRedraw();
    }

    @SuppressLint("NewApi")
    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        visible =visibility==View.VISIBLE;
        scheduleRedraw();
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        visible=visibility==View.VISIBLE;
        scheduleRedraw();
    }
    public void setMovie(Movie m){
        movie=m;
        requestLayout();
    }
    public void setMovieResource(int resId){
        this.movieResId=resId;
        movie=decodeMovie(movieResId);
        requestLayout();
    }
    private Movie decodeMovie(int resId){
        InputStream in=getResources().openRawResource(resId);
        try{
            return Movie.decodeStream(in);
        }finally{
            // Close failures are ignored so the decoded movie is still returned.
            try{
                in.close();
            }catch(IOException ignored){
            }
        }
    }
    /**
     * While playing, onDraw recomputes the frame time from the clock, so a time set here shows
     * only while paused.
     */
    public void setMovieTime(int time){
        movieTime=time;
        invalidate();
    }
    public void setPaused(boolean paused){
        this.paused=paused;
        // Resuming moves the start back by the current frame time, so the elapsed time equals that
        // frame and playback continues from it.
        if (!paused)
            movieStart=SystemClock.uptimeMillis()-movieTime;
        invalidate();
    }
    public final void drawFrame(Canvas canvas){
        movie.setTime(movieTime);
        canvas.save();
        canvas.scale(scale,scale);
        // The canvas is already scaled, so the offsets are divided by the scale to keep them in
        // view pixels.
        movie.draw(canvas,offsetX/scale,offsetY/scale);
        canvas.restore();
    }
    @SuppressLint("NewApi")
    public final void scheduleRedraw(){
        // When the view is not visible no frame is requested, so the animation stops until a
        // visibility change schedules it again.
        if (visible){
            postInvalidateOnAnimation();
        }
    }
}
