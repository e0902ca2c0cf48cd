/*
 * Shows a dialog for one sentence item of the current book. It plays that sentence's slice of an
 * mp3 at a chosen speed, records the user repeating it, converts the recording to WAV and plays it
 * back, and for items with stars sends it for scoring and shows the points and up to three stars.
 * All listeners and timers share the int field state: 0 idle, 1 recording, 2 converting, 3 playing
 * the user's recording and 4 playing the sentence. Most click handlers act only from state 0, and
 * the completion, stop and timer paths bring it back there. Audio lives in one per-book folder,
 * and recordings are named from the user id and item number.
 */
package app.ui.dialog.exercise.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.columns.diandu.DianduMain;
import com.quaderel.gzyydct.userdata.BookInfo;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import app.common.util.ui.ScreenUtils;
import app.media.audio.util.WavUtils;
import app.ui.dialog.record.PcmEncodeTask;
import app.ui.dialog.record.PcmEncodeTask.ScoreListener;
import app.ui.dialog.record.RecordCallbacks;

public class RepeatDialog
{

    public interface RepeatListener { }

    public final Activity         activity;
    /**
     * Supplies the sentence text, translation, audio file name, time slice, item number and
     * whether the sentence is scored.
     */
    public final DianduMain.DialogItem item;
    /**
     * Playback rate in tenths, so 10 plays at normal speed and 15 at 1.5x.
     */
    public final int              speed;
    public final RepeatListener listener;
    /**
     * Slice bounds in seconds within the sentence audio. An endTime near zero is replaced by the
     * whole file's duration.
     */
    public double startTime;
    public double endTime;
    public       Dialog           dialog;
    /**
     * Plays the sentence audio. recordPlayer plays back the user's WAV recording.
     */
    public       MediaPlayer      sentencePlayer;
    public       MediaPlayer      recordPlayer;
    public       RecordCallbacks  recordCallbacks;
    public       RecordTimer      recordTimer;
    public       PlaybackTimer    playbackTimer;
    /**
     * Recording limit in seconds, derived from the slice length and capped at 59.
     */
    public       int              maxSeconds;

    public final TextView  hintText;
    public final TextView  textView;
    public final ImageView playButton;
    public final ImageView playRecordButton;
    public final ImageView recordButton;
    public final ProgressBar scoreProgress;
    public final TextView    scoreText;
    public final ImageView   star1;
    public final ImageView   star2;
    public final ImageView   star3;
    public final String        audioDir;

    /**
     * Shared mode flag: 0 idle, 1 recording, 2 converting, 3 playing the recording, 4 playing the
     * sentence.
     */
    public int state;
    public final ImageView stopButton;
    public final View              dialogView;
    /**
     * Set to -1.0 when a recording starts, and to the parsed points when a score arrives.
     */
    public       double            score;

    /**
     * Captured once at construction. Its _id is sent with every scoring request, even if the
     * current unit changes later.
     */
    public final BookInfo.UnitInfo unit = MainApp.currentBook.currentUnit;

    public RepeatDialog (Activity activity, DianduMain.DialogItem item, int speed,
                               RepeatListener listener)
    {
        sentencePlayer = new MediaPlayer();
        recordPlayer = new MediaPlayer();
        this.activity = activity;
        this.item = item;
        this.speed = speed;
        this.listener = listener;
        // Builds the folder from the files directory, "/book", the book id and "/mp3/". Both the
        // sentence mp3 and the user recordings are stored there.
        audioDir = ScreenUtils.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.currentBook.bookId, "/mp3/");
        // create dir if needed
        File f = new File(audioDir);
        // Creates the folder up front so the recorder and the WAV conversion have somewhere to
        // write.
        if (!f.exists()) f.mkdirs();

        // Inflate the dialog layout
        dialogView = View.inflate(activity, R.layout.dialog_recordtext, null);

        // Create dialog with the tools style
        dialog = new Dialog(activity, R.style.DialogTools);


        textView = dialogView.findViewById(R.id.tvText);
        playButton = dialogView.findViewById(R.id.ivPlay);
        playRecordButton = dialogView.findViewById(R.id.ivPlayrecord);
        scoreText = dialogView.findViewById(R.id.tvScore);
        star1 = dialogView.findViewById(R.id.ivscorestar1);
        star2 = dialogView.findViewById(R.id.ivscorestar2);
        star3 = dialogView.findViewById(R.id.ivscorestar3);
        hintText = dialogView.findViewById(R.id.tvRecordText);
        recordButton = dialogView.findViewById(R.id.ivRecord);
        scoreProgress = dialogView.findViewById(R.id.pbGetscore);
        stopButton = dialogView.findViewById(R.id.ivStop);
        textView.setMovementMethod(android.text.method.ScrollingMovementMethod.getInstance());
        LinearLayout     llRecord = dialogView.findViewById(R.id.llRecord);
        // Starts idle, so only the play, record and play-record taps can begin anything.
        state = 0;
        scoreProgress.setVisibility(View.GONE);
        // The stop icon starts in its inactive look and switches to the active one while something
        // is running.
        stopButton.setImageResource(R.drawable.ic_stop_u);
        stopButton.setOnClickListener(new StopClickListener());

        startTime = item.startTime;
        endTime = item.endTime;

        // set text (simple Html formatting)
        String displayText = item.text;
        String cnText = item.cnText;
        // Bold sentence on the first line, translation on the next, rendered through
        // Html.fromHtml.
        textView.setText(Html.fromHtml( ScreenUtils.builderOf("<b>")
                .append(displayText).append("</b><br>").append(cnText).toString()));

        // load the sentence audio if present
        File f2 = new File(ScreenUtils.builderOf(audioDir).append(item.audioName).toString());
        boolean hasAudio = false;
        // Only an existing, non-empty regular file is loaded. Otherwise hasAudio stays false and
        // play taps are never wired.
        if (f2.exists() && f2.isFile() && f2.length() > 0) {
            try {
                sentencePlayer.reset();
                sentencePlayer.setDataSource(audioDir + item.audioName);
                sentencePlayer.prepare();
                hasAudio = true;
                // A missing end time means play to the end. For example, a 4200 ms file gives
                // endTime 4.2.
                if (endTime < 0.001) endTime = sentencePlayer.getDuration() / 1000.0;
                stopButton.setImageResource(R.drawable.ic_stop);
            } catch (IOException e) {
                e.printStackTrace();
                hasAudio = false;
            }
        }

        PlayClickListener pl = new PlayClickListener();
        // Without playable audio, tapping the text or the play button does nothing.
        if (hasAudio)
        {
            textView.setOnClickListener(pl);
            playButton.setOnClickListener(pl);
        }

        // prepare record UI and timers
        llRecord.setVisibility(LinearLayout.VISIBLE);
        // Slice length plus one second, rounded. For example, 2.0 to 5.4 gives round(4.4) = 4
        // seconds, and anything above 59 is clamped to 59.
        maxSeconds = (int) (Math.round(endTime - startTime + 1));
        if (maxSeconds > 59) maxSeconds = 59;
        String recordHint = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", maxSeconds);
        hintText.setText(recordHint);
        if (!item.hasStars) {
            scoreText.setText("本句不打分。");
        }

        hintText.setOnClickListener(new RecordClickListener());
        recordButton.setOnClickListener(new  RecordClickListener());
        // The icon reflects whether an earlier recording for this user and item is already on
        // disk.
        playRecordButton.setImageResource(ScreenUtils.fileExists(getPath(3))? R.drawable.ic_playrecord: R.drawable.ic_playrecord_u);
        playRecordButton.setOnClickListener(new PlayRecordClickListener());

        // Fires when the recording finishes playing. Only in state 3 does it reset the player and
        // restore the idle icons and hint.
        recordPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer p) {
                if (dialog == null || dialog.getWindow() == null ) return;
                if (state == 3) {
                    recordPlayer.reset();
                    state = 0;
                    recordButton.setImageResource(R.drawable.ic_record);
                    playButton.setImageResource(R.drawable.ic_icon_audio1);
                    playRecordButton.setImageResource(R.drawable.ic_playrecord);
                    stopButton.setImageResource(R.drawable.ic_stop_u);
                    String recordHint =  String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", maxSeconds);
                    hintText.setText(recordHint);
                }
            }
        });

        // limit the text height to 60% of the screen once it is laid out
        textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                // The listener removes itself first, so the height check runs only on the first
                // layout pass.
                textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int h = textView.getMeasuredHeight();
                int target = (int)(MainApp.screenHeight * 0.60);
                // Text taller than 60% of the screen is clipped to that height.
                // LinkMovementMethod, a scrolling movement method, keeps it scrollable.
                if (h > target) {
                    textView.setHeight(target);
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                }
            }
        });

    }

    /** path helper for the record file: 2 and 3 include the audio dir, 1 and 3 the .wav suffix */
    public String getPath(int type) {
        // Type 0 gives the bare name, 1 adds ".wav", 2 prefixes audioDir and 3 does both. Any
        // other type returns an empty string.
        switch (type)
        {
            case 0:
                return MainApp.settings.userId +"_"+ item.itemNo;
            case 1:
                return MainApp.settings.userId + "_" + item.itemNo + ".wav";
            case 2:
                return audioDir + MainApp.settings.userId + "_" + item.itemNo;
            case 3:
                return audioDir + MainApp.settings.userId + "_" + item.itemNo + ".wav";
        }
        return "";
    }


    /* ----------------- Recording countdown ----------------- */
    public class RecordTimer extends CountDownTimer {

        /**
         * Whole seconds of the countdown. A 4000 ms timer gives 4.
         */
        public final int totalSeconds;
        public RecordTimer (long ms, long t) {
            super(ms, t);
            totalSeconds = (int) (ms / 1000);
        }
        /**
         * While recording, the hint shows whole seconds left. With 4000 ms, a tick at about 3999
         * ms displays 3.
         */
        @Override public void onTick(long ms) {
            if (dialog == null || dialog.getWindow() == null ) return;
            if (recordCallbacks == null) return;
            if (state == 1) {
                int sec = (int) (ms / 1000);
                if (sec >= 0 && sec <= totalSeconds) {
                    String recordHint =  String.format(Locale.CHINESE, "录音中，点击停止或%d秒后结束", sec);
                    hintText.setText(recordHint);
                }
            }
        }
        /**
         * Time is up, so the recorder is stopped. Clearing recordCallbacks also makes the next
         * record tap fetch the holder's instance again.
         */
        @Override public void onFinish() {
            if (dialog == null || dialog.getWindow() == null ) return;
            // The stop button may already have stopped recording and cleared recordCallbacks. In
            // that case the timer's finish does nothing.
            if (recordCallbacks != null) {
                try {
                    recordCallbacks.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                recordCallbacks = null;
            }
        }
    }


    public class StopClickListener implements View.OnClickListener {

        @Override public void onClick(View v) {
            // Stopping sentence playback cancels the timer so it cannot later pause a player that
            // is already stopped.
            if (state==4 && sentencePlayer!=null) {
                playbackTimer.cancel();
                sentencePlayer.stop();
                state = 0;
                stopButton.setImageResource(R.drawable.ic_stop_u);
                playButton.setImageResource(R.drawable.ic_icon_audio1);
                return;
            }

            // Stopping playback of the recording resets recordPlayer so it can take a new data
            // source, then restores the idle UI directly.
            if (state==3 && recordPlayer!=null) {
                state = 0;
                recordPlayer.stop();
                recordPlayer.reset();
                recordButton.setImageResource(R.drawable.ic_record);
                playButton.setImageResource(R.drawable.ic_icon_audio1);
                playRecordButton.setImageResource(R.drawable.ic_playrecord);
                stopButton.setImageResource(R.drawable.ic_stop_u);
                String recordHint =  String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", maxSeconds);
                hintText.setText(recordHint);
                return;
            }
            // State stays 1 here. The recorder's done listener moves it to 2 and then 3 once the
            // file is written.
            if (state==1 && recordCallbacks!=null) {
                // stop recording
                try {
                    recordCallbacks.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                recordCallbacks = null;
                stopButton.setImageResource(R.drawable.ic_stop_u);
            }
        }
    }

    /* ----------------- Playback (sentence play button) ----------------- */
    public class PlayClickListener  implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Ignored unless idle, so sentence playback cannot overlap recording or the
            // recording's playback.
            if (state != 0) return;

            playButton.setImageResource(R.drawable.ic_icon_audio1_u);
            stopButton.setImageResource(R.drawable.ic_stop);
            state = 4;
            // The player is reset and prepared again on each tap, which returns it to a state
            // where setDataSource is allowed.
            sentencePlayer.pause();
            try {
                sentencePlayer.reset();
                sentencePlayer.setDataSource(audioDir+item.audioName);
                sentencePlayer.prepare();

                // set speed if available
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    float curSpeed = sentencePlayer.getPlaybackParams().getSpeed();
                    if (Math.abs(curSpeed - (speed / 10.0f)) > 0.01) {
                        sentencePlayer.setPlaybackParams(sentencePlayer.getPlaybackParams().setSpeed(speed / 10.0f));
                    }
                }


                // Playback starts at the slice start, converted to milliseconds.
                sentencePlayer.seekTo((int)(startTime * 1000));
                sentencePlayer.start();
                // timer to pause at end
                playbackTimer = new PlaybackTimer((int)((endTime - startTime) * 10000 / speed), 150);
                playbackTimer.start();
            }
            catch (IOException e) {
                e.printStackTrace();
                state = 0;
                stopButton.setImageResource(R.drawable.ic_stop_u);
                playButton.setImageResource(R.drawable.ic_icon_audio1);
            }
        }
    }

    public class PlaybackTimer extends CountDownTimer {
        public PlaybackTimer (long ms, long t) { super(ms, t); }
        @Override public void onTick(long ms) {
            if (dialog == null || dialog.getWindow() == null ) return;
            // Acts only while recording. During sentence playback, state is 4, so ticks change
            // nothing.
            if (state == 1) {
                long sec = ms / 1000;
                String recordHint =  String.format(Locale.CHINESE, "录音中，点击停止或%d秒后结束", sec);
                hintText.setText(recordHint);
                playRecordButton.setImageResource(R.drawable.ic_playrecord_u);
            }

        }
        @Override public void onFinish() {
            if (dialog == null || dialog.getWindow() == null || sentencePlayer== null) return;
            // At the end of the slice the sentence is paused, not stopped, and the UI returns to
            // idle.
            if (state==4){
                sentencePlayer.pause();
                state = 0;
                stopButton.setImageResource(R.drawable.ic_stop_u);
                playButton.setImageResource(R.drawable.ic_icon_audio1);
            }

        }
    }

    public class RecordClickListener implements View.OnClickListener {


        @Override public void onClick(View v) {
            // Ignored unless idle, so only one recording or playback runs at a time.
            if (state != 0) return;
            score = -1.0;
            state = 1;

            recordButton.setImageResource(R.drawable.ic_record_u);
            stopButton.setImageResource(R.drawable.ic_stop);
            playRecordButton.setImageResource(R.drawable.ic_playrecord_u);

            String asset = getPath(0);
            // Base path without extension in audioDir. The recorder's PCM output and the converted
            // WAV both derive from it.
            final String  path  = ScreenUtils.buildPath(new StringBuilder(), audioDir, asset);
            if (recordCallbacks == null) {
                recordCallbacks = RecordCallbacks.Holder.INSTANCE;
            }
            recordCallbacks.startRecording(  path, new RecordCallbacks.DoneListener() {
                @Override
                public void onDone() {
                    if (dialog == null || dialog.getWindow() == null ) return;
                    state = 2;
                    // The raw PCM is expected at the base path plus "_out.pcm" and is converted
                    // into the WAV that playback and scoring read.
                    final String pcmPath = ScreenUtils.buildPath(new StringBuilder(), path, "_out.pcm");
                    final String wavPath = path + ".wav";
                    WavUtils.pcmToWav(pcmPath,wavPath,true);

                    if (ScreenUtils.fileExists(wavPath)) {
                        if (item.hasStars) {
                            // Only starred items are scored. The result arrives in
                            // ScoreCallback.onScore.
                            new PcmEncodeTask(  item.text, asset,wavPath,unit._id,"pcm",new ScoreCallback());
                        }
                        // UI updates and the start of playback are posted to the UI thread through
                        // the activity.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (dialog == null || dialog.getWindow() == null ) return;
                                try {
                                    stopButton.setImageResource(R.drawable.ic_stop);

                                    if (item.hasStars) {
                                        scoreProgress.setVisibility(View.VISIBLE);
                                        scoreText.setText("正在评分，请稍候");
                                    }
                                    hintText.setText("正在播放您的录音。");
                                    // State 3 lets the completion listener and the stop button
                                    // return the dialog to idle after playback.
                                    state = 3;
                                    recordPlayer.reset();
                                    recordPlayer.setDataSource(wavPath);
                                    recordPlayer.prepare();
                                    recordPlayer.start();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // State is reset before the dialog check, so the dialog does not
                                // stay at 2 after a failed conversion.
                                state = 0;
                                if (dialog == null || dialog.getWindow() == null ) return;
                                recordButton.setImageResource(R.drawable.ic_record);
                                stopButton.setImageResource(R.drawable.ic_stop_u);
                                hintText.setText(String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", maxSeconds));
                            }
                        });
                    }
                }
            });
            // Any earlier countdown is cancelled so two timers never drive the same hint.
            if (recordTimer != null) recordTimer.cancel();
            // One tick per second for maxSeconds. For example, 4 seconds gives a 4000 ms timer.
            recordTimer = new RecordTimer(maxSeconds * 1000, 1000);
            recordTimer.start();
            // Recording is started last, after the path, done listener and countdown are set up.
            recordCallbacks.begin(null);
        }
    }

    public class PlayRecordClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Works only when idle and when a WAV for this user and item exists, the same file the
            // recorder writes.
            if (state != 0) return;
            String path = getPath(3);
            if (ScreenUtils.fileExists(path)) {
                playRecordButton.setImageResource(R.drawable.ic_playrecord_u);
                stopButton.setImageResource(R.drawable.ic_stop);
                try {

                    state = 3;
                    recordPlayer.reset();
                    recordPlayer.setDataSource(path);
                    recordPlayer.prepare();
                    recordPlayer.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** Shows the returned score and lights the stars above 30, 60 and 80 */
    public class ScoreCallback implements ScoreListener {

        @Override
        public void onScore(int code, String points, int stars, String comment) {
            // Only a dialog that exists and has a window is updated.
            if (dialog == null || dialog.getWindow() == null ) return;
            // The points string becomes the score. Double.parseDouble throws on text that is not
            // a number.
            score = Double.parseDouble(points);
            scoreProgress.setVisibility(View.GONE);
            recordButton.setImageResource(R.drawable.ic_record);
            scoreText.setText(Html.fromHtml("得分：<font color=\"blue\"><b>" + points + "</b></font>——" + comment));

            // The thresholds are strict, so a score of 60 lights one star, 61 lights two and 81
            // lights three.
            if (score > 30){
                star1.setImageResource(R.drawable.ic_star_on2); }
            else{star1.setImageResource(R.drawable.ic_star_off); }
            if (score > 60){
                star2.setImageResource(R.drawable.ic_star_on2); }
            else{star2.setImageResource(R.drawable.ic_star_off); }
            if (score > 80){
                star3.setImageResource(R.drawable.ic_star_on2); }
            else{star3.setImageResource(R.drawable.ic_star_off); }
        }
    }

}
