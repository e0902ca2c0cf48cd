/*
 * Extends the platform video view with a fixed-size override, a shortcut for very small seeks, an
 * optional loading spinner driven by buffering events, and flags that track preparing and seeking.
 * Every constructor calls initListeners, which installs the prepared, info and error callbacks.
 * The prepared callback records the player and its duration and sets seek completion to restart
 * playback. A caller's own prepared listener must be registered through setMyPreparedListener,
 * because the installed callback forwards to it.
 */
package com.quaderel.gzyydct.utilitis;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.util.AttributeSet;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

public class CustomVideoView extends VideoView{
    public static class MyMediaController extends MediaController{
        public MyMediaController(Context context,AttributeSet attributeSet){
            super(context, attributeSet);
        }
        public MyMediaController(Context context,boolean c){
            super(context,c);
        }
        public MyMediaController(Context context){
            super(context);
        }
    }
    public final Context context;
    public MediaPlayer mediaPlayer;
    public OnPreparedListener preparedListener;
    public String videoPath;
    public MyMediaController mediaController;
    public boolean seeking,preparing,seekPending;
    public int fixedWidth,fixedHeight,duration;
    /**
     * A width or height of 0 or less leaves that dimension to the measure spec, as onMeasure
     * checks.
     */
    public void setFixedSize(int width,int height){
        fixedWidth=width;
        fixedHeight=height;
    }
    public void attachController(){
        // The controller is created once and reused on later calls, with its minimum height set to
        // 0.
        if (mediaController==null){
            mediaController=new MyMediaController(context);
            mediaController.setMinimumHeight(0);
        }
        setMediaController(mediaController);
    }
    public CustomVideoView(Context context){
        super(context);
        this.context=context;
        initListeners();
    }
    public CustomVideoView(Context context, AttributeSet attributeSet){
        super(context,attributeSet);
        this.context=context;
        initListeners();
    }
    public CustomVideoView(Context context,AttributeSet attributeSet,int defStyleAttr){
        super(context,attributeSet,defStyleAttr);
        this.context=context;
        initListeners();
    }
    public CustomVideoView(Context context,AttributeSet attributeSet,int defStyleAttr,int defStyleRes){
        super(context,attributeSet,defStyleAttr,defStyleRes);
        this.context=context;
        initListeners();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Super runs first so the base measuring still happens, and then its result is replaced.
        // Example: with a fixed width of 640 and a spec width of 1080, the measured width is 640,
        // while the height follows the spec size if no fixed height is set.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int
                widthRequest=MeasureSpec.getSize(widthMeasureSpec),
                heightRequest=MeasureSpec.getSize(heightMeasureSpec);
        if (fixedWidth>0)
            widthRequest=fixedWidth;
        if (fixedHeight>0)
            heightRequest=fixedHeight;
        setMeasuredDimension(widthRequest,heightRequest);
    }

    @Override
    public void seekTo(final int msec) {
        //close enough to the current position, just resume playback
        if (!seekPending&&Math.abs(msec-getCurrentPosition())<100) {
            // Example: at position 5000, a request for 5050 differs by 50, under the 100 ms
            // threshold, so playback resumes without a seek; a request for 5200 goes on to a real
            // seek.
            start();
            return;
        }
        seekPending=false;
        // seeking stays true until the seek-complete listener set at prepare time restarts
        // playback and clears it, or until an error clears it.
        seeking=true;
        super.seekTo(msec);
    }

    public void setMyPreparedListener(OnPreparedListener preparedListener){
        this.preparedListener=preparedListener;
    }
    /** Set by the page when playback has run to the end; cleared when playback starts again. */
    public boolean completed;

    @Override
    public void start() {
        completed = false;
        super.start();
    }

    @Override
    public void setVideoPath(String path) {
        // preparing is raised before the path reaches the base class; the prepared or error
        // callback clears it.
        preparing=true;
        videoPath=path;
        super.setVideoPath(path);
    }
    public final void initListeners(){
        seeking=false;
        preparing=true;
        setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The spinner is hidden as soon as the player is prepared.
                if (loadingBar!=null)
                    loadingBar.setVisibility(GONE);
                mediaPlayer=mp;
                duration=mediaPlayer.getDuration();
                preparing=false;
                // Each newly prepared player gets this listener, so every seek that completes on
                // it resumes playback.
                mp.setOnSeekCompleteListener(new OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mp) {
                        start();
                        seeking=false;
                    }
                });
                // The caller's listener runs last, after the duration and flags are updated.
                if (preparedListener!=null)
                preparedListener.onPrepared(mediaPlayer);
            }
        });
        setOnInfoListener(new OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp,int what, int extra) {
                if (what==MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    if (loadingBar == null)
                        return true;
                    loadingBar.setVisibility(VISIBLE);
                }
                else if (what==MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    // When buffering ends, the spinner is hidden only if the player is playing;
                    // otherwise it stays as it was.
                    if (!mp.isPlaying())
                        return true;
                    if (loadingBar == null)
                        return true;
                    loadingBar.setVisibility(GONE);
                }
                // Returning true marks every info event as handled.
                return true;
            }
        });
        setOnErrorListener(new OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Both flags are cleared so the view does not stay marked busy after a failure;
                // returning false reports that this listener did not handle the error.
                seeking=false;
                preparing=false;
                return false;
            }
        });
    }
    public ProgressBar loadingBar;
    public void setLoadingBar(ProgressBar bar,int visibility){
        // A null bar keeps the spinner set earlier, and the visibility is still applied to it.
        if (bar!=null)
            loadingBar=bar;
        if (loadingBar!=null)
            loadingBar.setVisibility(visibility);
    }
}
