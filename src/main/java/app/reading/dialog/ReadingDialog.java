/*
 * Builds and runs a modal dialog that shows a text item with up to two reference audio clips, lets
 * the user record their own reading and play it back, and displays a score and comment. The
 * constructor inflates the layout, fills in the texts, checks which audio files exist on disk and
 * wires the click listeners. PlayClickListener plays a file through the single shared MediaPlayer.
 * RecordClickListener requests the microphone permission, then starts recording along with a
 * RecordTimer that stops it after recordSeconds, and ScoreCallback writes the result. These parts
 * coordinate through recordState, playbackFinished, scored and dismissed, and the dismiss listener
 * releases the player, recorder callbacks and timer.
 */
package app.reading.dialog;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaderel.gzyydct.MainActivity;
import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.utilitis.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import app.common.util.ui.ScreenUtils;
import app.ui.dialog.model.ServerConfig;
import app.ui.dialog.reading.practice.ReadingRecordDoneListener;
import app.ui.dialog.record.PcmEncodeTask;
import app.ui.dialog.record.RecordCallbacks;

/**
 * 通用跟读发音对话框
 */
public class ReadingDialog implements View.OnClickListener {
    /**
     * Root of the inflated layout; every widget below is looked up from it.
     */
    public final View view;
    public final Dialog dialog;
    public MainActivity activity;

    /**
     * 当前被点击的播放控件的id
     */
    public int clickedId;
    //声明一个MediaPlayer实例
    public MediaPlayer mediaPlayer;
    /**
     * 录音播放的状态，0：停止，1：录音，3：正在播放
     */
    public int recordState;
    /**
     * Recorder access, taken from RecordCallbacks.Holder.INSTANCE when a granted recording starts.
     * It is set to null when the timer finishes or the dialog is dismissed, and RecordTimer.onTick
     * treats null as recording having ended.
     */
    public RecordCallbacks callbacks;
    public final ServerConfig config;
    /**
     * Recording length in seconds, fixed per dialog and estimated from the length of
     * config.region.
     */
    public final int recordSeconds;
    public RecordTimer countDownTimer;
    public final TextView wordText;
    public final ImageView audio1;
    public final ImageView audio0;
    public final ImageView playRecord;
    public final ImageView recordButton;
    public final TextView recordText;
    public final TextView scoreText;
    public final TextView commentText;
    /**
     * 音频回放是否已结束
     */
    public boolean playbackFinished;
    /**
     * Set once the dialog is dismissed; the asynchronous score and timer callbacks check it so
     * they do not touch released resources or a closed dialog.
     */
    public boolean dismissed;
    /**
     * Becomes true after the first score arrives and is never cleared, so from then on every
     * playback completion also resets the recording hint text.
     */
    public boolean scored;

    /**
     * 构造函数
     *
     * @param context     上下文
     * @param config 用于显示的数据
     */
    public ReadingDialog(Context context,
                         ServerConfig config) {
        // The context must be a MainActivity, otherwise this cast throws ClassCastException; the
        // activity is needed for the permission request and toasts.
        this.activity = (MainActivity)context;
        this.config = config;
        view = View.inflate(context, R.layout.dialog_abdcread, null);
        dialog = new Dialog(context, R.style.DialogTools);
        dismissed = false;
        // On dismiss, playback is stopped, the native player is released, and the recorder and
        // timer are stopped; nulling each reference lets the null checks in the other callbacks
        // skip work after the dialog closes.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dismissed = true;
                if (null != mediaPlayer) {
                    //停止播放的音频资源
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                    //释放相关的资源与占用
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                if (null != callbacks) {
                    callbacks.release();
                    callbacks = null;
                }
                if (null != countDownTimer) {
                    countDownTimer.cancel();
                    countDownTimer = null;
                }
            }
        });
        Button button = view.findViewById(R.id.btBack);
        final ScrollView scrollView = view.findViewById(R.id.svContent);
        button.setOnClickListener(this);
        // The content height is only known after layout, so this listener runs once, removes
        // itself, and caps the scroll area at 60% of the screen height; for example, on a 2000 px
        // screen a 1500 px content is cut to 1200 px while 1000 px is left as is.
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        int viewHight = scrollView.getMeasuredHeight();
                        int maxHeight = (int) (MainApp.screenHeight * 0.6);
                        if (viewHight > maxHeight) {
                            ViewGroup.LayoutParams param = scrollView.getLayoutParams();
                            param.height = maxHeight;//重新设置高度
                            param.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            scrollView.setLayoutParams(param);
                        }

                    }
                });
        mediaPlayer = new MediaPlayer();
        PlayClickListener playListener = new PlayClickListener();
        //显示基础信息
        wordText = view.findViewById(R.id.tvWorden);
        TextView tvWordcn = view.findViewById(R.id.tvWordcn);
        TextView tvPhonetic = view.findViewById(R.id.tvPhonetic);
        /*通用录音*/
        audio0 = view.findViewById(R.id.ivAudio0);
        audio1 = view.findViewById(R.id.ivAudio1);
        RelativeLayout rlPlayrecord = view.findViewById(R.id.rlPlayRecord);
        RelativeLayout rlRecord = view.findViewById(R.id.rlRecord);
        TextView tvPlayrecordText = view.findViewById(R.id.tvPlayrecordText);
        recordText = view.findViewById(R.id.tvRecordText);
        playRecord = view.findViewById(R.id.ivPlayrecord);
        recordButton = view.findViewById(R.id.ivRecord);
        //显示评分结果
        scoreText = view.findViewById(R.id.tvScore);
        commentText = view.findViewById(R.id.tvComment);
        //显示初始内容
        wordText.setText(config.region);
        // The '|' separators become HTML line breaks, so "a|b" is shown on two lines.
        String html=config.key.replace("|", "<br>");
        tvWordcn.setText(Html.fromHtml(html));
        tvPhonetic.setText(config.path);
        //初始化，录音时长按单词长度估算（秒）
        recordSeconds = config.region.length() / 12 + 2;
        final String countdownText = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", recordSeconds);
        recordText.setText(countdownText);
        recordState = 0;
        // A reference clip counts as playable only if it exists, is a regular file and is
        // non-empty. In that case its path is stored as the view's tag, which PlayClickListener
        // reads, and image level 1 shows it as playable. Otherwise the view is disabled, so
        // refreshAudioState leaves it alone.
        String url= MainApp.filesDir+"/book"+ MainApp.currentBook.bookId+"/audio/"+config.host;
        File file=new File(url);
        if(file.exists()&&file.isFile()&&file.length()>0){
            audio0.setTag(url);
            audio0.setImageLevel(1);
            audio0.setOnClickListener(playListener);
            audio0.setEnabled(true);
        }else{
            audio0.setImageLevel(0);
            audio0.setEnabled(false);
        }
        url= MainApp.filesDir+"/book"+ MainApp.currentBook.bookId+"/audio/"+config.password;
        file=new File(url);
        if(file.exists()&&file.isFile()&&file.length()>0){
            audio1.setTag(url);
            audio1.setImageLevel(1);
            audio1.setOnClickListener(playListener);
            audio1.setEnabled(true);
        }else{
            audio1.setImageLevel(0);
            audio1.setEnabled(false);
        }
        // Path of the user's own recording. Its image level reflects whether the file exists now,
        // but all three playback views are wired regardless; clicks made while the file is missing
        // are dropped by PlayClickListener's file check.
        url= ScreenUtils.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book").append(MainApp.currentBook.bookId)
                        .append("/audio/").append(MainApp.settings.userId).append("_"),
                config.headers,".wav");
        file=new File(url);
        if(file.exists()&&file.isFile()&&file.length()>0){
            playRecord.setImageLevel(1);
        }else{
            playRecord.setImageLevel(0);
        }
        rlPlayrecord.setTag(url);
        rlPlayrecord.setOnClickListener(playListener);
        tvPlayrecordText.setTag(url);
        tvPlayrecordText.setOnClickListener(playListener);
        playRecord.setOnClickListener(playListener);
        playRecord.setTag(url);
        rlRecord.setOnClickListener(new RecordClickListener());
        // When a clip ends, the player is reset for reuse and the state returns to stopped. The
        // icon of the view that started playback, chosen by clickedId, is restored to level 1 if
        // its file is still valid.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (null != mediaPlayer) {
                    mediaPlayer.reset();
                    recordState = 0;
                    recordButton.setImageResource(R.drawable.ic_record);
                    if (clickedId == R.id.ivAudio0) {
                        refreshAudioState(audio0);
                    } else if(clickedId==R.id.ivAudio1){
                        refreshAudioState(audio1);
                    }else if(clickedId==R.id.ivPlayrecord || clickedId==R.id.rlPlayRecord ||clickedId==R.id.tvPlayrecordText){
                        refreshAudioState(playRecord);
                    }
                    // ScoreCallback reads this to decide whether it may reset the record controls
                    // itself.
                    playbackFinished = true;
                    if (scored){
                        recordText.setText(countdownText);
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the back button is handled here; the audio and record views have their own
        // listeners.
        if (v.getId() == R.id.btBack) {
            dialog.dismiss();
        }
    }
    /**
     * 确定某个音频文件的状态
     *
     * @param imageView 图片控件
     */
    public void refreshAudioState(ImageView imageView) {
        // Restores level 1 only when the view is enabled and its tagged path names an existing,
        // non-empty file. Any failed check leaves the current level unchanged, so a view dimmed to
        // 0 stays dimmed. Paths shorter than 3 characters count as missing.
        if (null == imageView) {
            return;
        }
        if (!imageView.isEnabled()) {
            return;
        }
        String filePath = (String) imageView.getTag();
        if (null == filePath || filePath.length() < 3) {
            return;
        }
        File file = new File(filePath);
        if (!file.exists() || !file.isFile() || file.length() <= 0) {
            return;
        }
        imageView.setImageLevel(1);
    }
    public class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Clicks are ignored while recording (1) or playing (3), so only one audio source runs
            // at a time.
            if (recordState != 0) {//忽略，当不处于停止状态//对于不能播放的东西，忽略响应
                return;
            }
            String filePath = (String) v.getTag();
            if (null == filePath) {
                return;
            }
            if (!ScreenUtils.fileExists(filePath)) {
                return;
            }
            if (null == mediaPlayer) {
                return;
            }
            // The state is set to playing before preparing; if an IOException occurs, the catch
            // block sets it back to 0 and restores the icons and the hint.
            recordState = 3;
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            try {
                mediaPlayer.reset();
                mediaPlayer.setDataSource(filePath);
                mediaPlayer.prepare();
            } catch (IOException e) {
                recordButton.setImageResource(R.drawable.ic_record);
                // clickedId still holds the previous click's id here, because it is only updated
                // after a successful prepare.
                if (clickedId == R.id.ivAudio0) {
                    refreshAudioState(audio0);
                } else if(clickedId==R.id.ivAudio1){
                    refreshAudioState(audio1);
                }else if(clickedId==R.id.ivPlayrecord
                        || clickedId==R.id.rlPlayRecord ||clickedId==R.id.tvPlayrecordText){
                    refreshAudioState(playRecord);
                }
                playbackFinished = true;
                recordState = 0;
                String countdownText = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", recordSeconds);
                recordText.setText(countdownText);
                return;
            }
            if (!mediaPlayer.isPlaying()) {
                // The clicked view's icon drops to level 0 while it plays and the other two are
                // restored. The three recording views share one branch, so tapping the text label,
                // for example, dims ivPlayrecord.
                clickedId = v.getId();
                if (clickedId == R.id.ivAudio0) {
                    audio0.setImageLevel(0);
                    refreshAudioState(audio1);
                    refreshAudioState(playRecord);
                } else if(clickedId==R.id.ivAudio1){
                    audio1.setImageLevel(0);
                    refreshAudioState(audio0);
                    refreshAudioState(playRecord);
                }else if(clickedId==R.id.ivPlayrecord
                        || clickedId==R.id.rlPlayRecord ||clickedId==R.id.tvPlayrecordText){
                    playRecord.setImageLevel(0);
                    refreshAudioState(audio1);
                    refreshAudioState(audio0);
                }
                mediaPlayer.start();
            }
        }
    }

    public class RecordClickListener implements View.OnClickListener {
        public final ReadingDialog outer = ReadingDialog.this;
        /**
         * 录音权限处理
         */
        public class RecordPermissionCallback implements BaseActivity.PermissionCallback {
            @Override
            public void onResult(int requestCode, int[] grantResults) {
                // 录音权限请求码
                if (requestCode == 9) {

                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // On grant, the playback icon is dimmed and the record icon switched, and
                        // the target path is built from the user id and config.headers. Recording
                        // then starts with a ReadingRecordDoneListener, and a RecordTimer of
                        // recordSeconds seconds, ticking every second, is started before
                        // callbacks.begin.
                        playRecord.setImageLevel(0);
                        recordButton.setImageResource(R.drawable.ic_record_u);
                        String key = MainApp.settings.userId + "_" + config.headers;
                        final String wavRecord = ScreenUtils.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"),
                                MainApp.currentBook.bookId, "/audio/", key);
                        if (null == callbacks) {
                            callbacks = RecordCallbacks.Holder.INSTANCE;
                        }
                        callbacks.startRecording(wavRecord, new ReadingRecordDoneListener(RecordClickListener.this, wavRecord, key));
                        countDownTimer = new RecordTimer(recordSeconds * 1000, 1000);
                        countDownTimer.start();
                        callbacks.begin(null);
                    } else {
                        // On denial the state goes back to stopped, so playback or a new recording
                        // attempt is accepted again.
                        recordState = 0;
                        Toast.makeText(activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

        @Override
        public void onClick(View v) {
            if (recordState != 0) {//忽略，当不处于停止状态
                return;
            }
            // Recording is marked before the asynchronous permission request, so further taps on
            // any control are ignored until the result arrives.
            recordState = 1;
            activity.requestPermissionsWithRationale(9, new RecordPermissionCallback(), Manifest.permission.RECORD_AUDIO);
        }
    }

    public class ScoreCallback implements PcmEncodeTask.ScoreListener {
        @Override
        public void onScore(int code, String score, int stars, String comment) {
            // Results that arrive after the activity finishes or the dialog closes are dropped, so
            // no views are updated.
            if (activity.isFinishing() || dismissed) {//中止检查
                return;
            }
            String s = String.format(Locale.CHINESE, "得分：%s", score);
            scoreText.setText(s);
            commentText.setText(comment);
            scored = true;
            //如果音频回放完毕，再进行响应
            if (playbackFinished) {
                String hint = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", recordSeconds);
                recordText.setText(hint);
                recordButton.setImageResource(R.drawable.ic_record);
                refreshAudioState(playRecord);
            }
        }
    }

    public class RecordTimer extends CountDownTimer {

        public final int totalSeconds;

        public RecordTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            // Whole seconds of the countdown (4000 ms gives 4), used as the upper bound for the
            // values shown.
            totalSeconds = (int) (millisInFuture / 1000);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (activity.isFinishing() || dismissed) {//中止检查
                return;
            }
            if (null == callbacks) {//录音已结束时忽略
                return;
            }
            // Ticks only update the text while recording; playback or stopped states leave it
            // alone.
            if (recordState != 1) {
                return;
            }
            // Truncated to whole seconds, so 3999 ms left is shown as 3.
            int aftTime = (int) (millisUntilFinished / 1000);
            if (aftTime >= 0 && aftTime <= totalSeconds) {
                String s = String.format(Locale.CHINESE, "%d秒后结束", aftTime);
                recordText.setText(s);
            }
        }

        @Override
        public void onFinish() {

            if (activity.isFinishing() || dismissed) {//中止检查
                return;
            }
            // Stops the recorder once; an IllegalStateException from stop is only logged. Nulling
            // callbacks makes later ticks skip, and the next granted recording fetches the
            // instance again.
            if (null != callbacks) {
                try {
                    callbacks.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                callbacks = null;
            }
        }
    }
}
