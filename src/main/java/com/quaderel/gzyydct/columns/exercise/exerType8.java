/*
 * Shows one speech-evaluation exercise from the current unit: it plays a reference clip, records
 * the learner within a time limit, shows the returned score as five shields, and moves between
 * exercises. The current exercise is the entry of unitInfo.m_exerlist at StudyingIndex, and each
 * move to another exercise writes StudyingIndex first and then calls navigateToExercise. The
 * MediaPlayer, the recorder and RecordCountdown share recordState, which is 0 when idle, 1 while
 * recording and 3 while playing, so a click acts only in the state it expects. onDestroyView
 * releases all three, and callbacks that can arrive later check the destroyed flag before touching
 * views.
 */
package com.quaderel.gzyydct.columns.exercise;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.navigation.NavController;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.userdata.BookInfo;
import com.quaderel.gzyydct.utilitis.BaseActivity;

import app.common.util.ui.ScreenUtils;
import app.ui.dialog.model.LessonRecord;
import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.record.RecordCallbacks;
import app.ui.dialog.base.RequestTask;
import app.ui.dialog.record.PcmEncodeTask;
import app.ui.selector.role.callback.ExerciseRecordDoneListener;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.json.JSONArray;

public class exerType8 extends BaseFragment {

    /**
     * Captured once when the fragment is created, so later changes to
     * MainApp.currentBook.currentUnit do not reach this instance; StudyingIndex and m_Exerstate
     * are read and written through this reference.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;
    public LessonRecord currentExercise;
    public MediaPlayer mediaPlayer;
    public TextView wordEnText;
    public ImageView audioImage;
    public Button prevButton;
    public Button nextButton;
    public ImageView playRecordImage;
    public TextView recordText;
    public ImageView recordImage;
    public TextView scoreText;
    public TextView commentText;
    public ProgressBar scoreProgress;
    /**
     * Id of the last add/remove request sent from the add button; onResponse ignores task 132
     * answers that carry a different id.
     */
    public String requestId;
    /**
     * 0 is idle, 1 recording and 3 playing; every click listener and the timer read it. A value of
     * 2 makes record clicks do nothing.
     */
    public int recordState;
    /**
     * View id of the control that last started playback, so onCompletion knows which icon to
     * reset.
     */
    public int lastClickedId;
    /**
     * Number of scored attempts on this page; onScore raises it and record clicks are ignored from
     * 3 on.
     */
    public int recordCount;
    /**
     * Set when playback completes; onScore refreshes the record prompt only once this is true.
     */
    public boolean recordFinished;
    /**
     * Set by onScore; makes onCompletion refresh the record prompt.
     */
    public boolean answered;
    /**
     * Recording limit in seconds, derived in onViewCreated from the length of the text.
     */
    public int recordSeconds;
    public LinearLayout shieldLayout;
    public ImageView shieldImage1;
    public ImageView shieldImage2;
    public ImageView shieldImage3;
    public ImageView shieldImage4;
    public ImageView shieldImage5;
    public ImageView resultImage;
    public RecordCallbacks recorder;
    /**
     * Countdown for the current recording; a new one is made for each permitted recording and it
     * is cancelled in onDestroyView.
     */
    public RecordCountdown recordTimer;
    public LinearLayout scoreLayout;

    /**
     * Maps the chapterIndex of the exercise at index to a navigation action; 11 and 13 share one
     * destination, and a value with no case returns without navigating. Callers set
     * unitInfo.StudyingIndex beforehand so the target page reads it as its current exercise. index
     * must lie inside m_exerlist or get throws.
     */
    public static void navigateToExercise(exerType8 fragment, int index) {
        NavController navController = null;
        int actionId = 0;

        switch (fragment.unitInfo.m_exerlist.get(index).chapterIndex) {
            default:
                return;
            case 1:
                navController = fragment.activity.navController;
                actionId = R.id.id_exertype1;
                break;
            case 2:
                navController = fragment.activity.navController;
                actionId = R.id.id_exertype2;
                break;
            case 3:
                navController = fragment.activity.navController;
                actionId = R.id.id_exertype3;
                break;
            case 4:
                navController = fragment.activity.navController;
                actionId = R.id.id_exertype4;
                break;
            case 5:
                navController = fragment.activity.navController;
                actionId = R.id.id_exertype5;
                break;
            case 6:
                navController = fragment.activity.navController;
                actionId = R.id.id_exertype6;
                break;
            case 7:
                navController = fragment.activity.navController;
                actionId = R.id.id_exertype7;
                break;
            case 8:
                navController = fragment.activity.navController;
                actionId = R.id.id_exertype8;
                break;
            case 9:
                navController = fragment.activity.navController;
                actionId = R.id.id_exertype9;
                break;
            case 11:
            case 13:
                navController = fragment.activity.navController;
                actionId = R.id.id_exertype11;
                break;
            case 14:
                navController = fragment.activity.navController;
                actionId = R.id.id_exertype14;
                break;
            case 15:
                navController = fragment.activity.navController;
                actionId = R.id.id_exertype15;
                break;
            case 16:
                navController = fragment.activity.navController;
                actionId = R.id.id_exertype16;
                break;
        }
        // Reached only after a case has set both navController and actionId.
        navController.navigate(actionId, null, null);
    }

    /**
     * Frees the player, the recorder and the timer when the view goes away.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Playback is stopped before release, and the field is nulled so the play and completion
        // listeners find no player.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Nulling the recorder makes RecordCountdown.onTick return early and lets the next
        // recording fetch the shared instance again.
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        // Cancelled so onTick and onFinish stop firing for a view that no longer exists.
        if (recordTimer != null) {
            recordTimer.cancel();
            recordTimer = null;
        }
    }

    /**
     * Loads the exercise at StudyingIndex, or navigates away when there is none, then wires every
     * control and fills the page from currentExercise.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Update app bar texts.
        if (unitInfo._id == -400) this.activity.setTitles("错题本", "语音测评题");
        else this.activity.setTitles("同步练习", "语音测评题");

        // Stays true when StudyingIndex is past the end of the list or the entry there is null.
        boolean dataNeeded = true;

        if (unitInfo.StudyingIndex < unitInfo.m_exerlist.size()) {
            currentExercise = unitInfo.m_exerlist.get(unitInfo.StudyingIndex);
            if (currentExercise != null) dataNeeded = false;
        }

        if (dataNeeded) {
            // No exercise to show: go back to the start page.
            if (unitInfo._id == -400) this.activity.navController.navigate(R.id.id_exerbook, null, null);
            else this.activity.navController.navigate(R.id.id_exerstart, null, null);
            // Returns before the player is created; onDestroyView handles the null fields.
            return;
        }

        // One player serves both the reference clip and the learner's recording; it is reset
        // before each new source.
        mediaPlayer = new MediaPlayer();

        RelativeLayout recordLayout;
        RelativeLayout playRecordLayout;
        TextView playRecordText;

        // Get UI component objects from the main view
        final TextView titleText = (TextView) rootView.findViewById(R.id.tvTitle);
        wordEnText = (TextView) rootView.findViewById(R.id.tvWorden);
        TextView wordCnText = (TextView) rootView.findViewById(R.id.tvWordcn);
        audioImage = (ImageView) rootView.findViewById(R.id.ivAudio0);
        prevButton = (Button) rootView.findViewById(R.id.btPre);
        nextButton = (Button) rootView.findViewById(R.id.btNxt);
        final Button gobackButton = (Button) rootView.findViewById(R.id.btGoback);
        shieldLayout = (LinearLayout) rootView.findViewById(R.id.llShield);
        scoreLayout = (LinearLayout) rootView.findViewById(R.id.llScore);
        playRecordLayout = (RelativeLayout) rootView.findViewById(R.id.rlPlayRecord);
        recordLayout = (RelativeLayout) rootView.findViewById(R.id.rlRecord);
        playRecordText = (TextView) rootView.findViewById(R.id.tvPlayrecordText);
        recordText = (TextView) rootView.findViewById(R.id.tvRecordText);
        playRecordImage = (ImageView) rootView.findViewById(R.id.ivPlayrecord);
        recordImage = (ImageView) rootView.findViewById(R.id.ivRecord);
        scoreText = (TextView) rootView.findViewById(R.id.tvScore);
        commentText = (TextView) rootView.findViewById(R.id.tvComment);
        shieldImage1 = (ImageView) rootView.findViewById(R.id.ivShield1);
        shieldImage2 = (ImageView) rootView.findViewById(R.id.ivShield2);
        shieldImage3 = (ImageView) rootView.findViewById(R.id.ivShield3);
        shieldImage4 = (ImageView) rootView.findViewById(R.id.ivShield4);
        shieldImage5 = (ImageView) rootView.findViewById(R.id.ivShield5);
        resultImage = (ImageView) rootView.findViewById(R.id.ivIfdo);
        scoreProgress = (ProgressBar) rootView.findViewById(R.id.pbGetscore);

        // Create reusable listener objects.
        final AudioPlayClickListener audioPlayListener = new AudioPlayClickListener();
        final PageNavListener pageNavigator = new PageNavListener();

        // Set up listeners.
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();

                // Go to the next destination.
                int actionId;

                // With m_Exerstate 0 the back arrow opens id_exerbook when unitInfo._id is -400
                // and id_exerstart otherwise; any other state opens id_exerfinish.
                if (unitInfo.m_Exerstate == 0) {
                    if (unitInfo._id == -400) actionId = R.id.id_exerbook;
                    else actionId = R.id.id_exerstart;
                } else actionId = R.id.id_exerfinish;

                activity.navController.navigate(actionId, null, null);
            }
        });
        rootView.findViewById(R.id.ivMenu).setOnClickListener(new MenuClickListener());

        // Customize the UI for current exercise.
        int totalExercises = unitInfo.m_exerlist.size();

        // StudyingIndex is zero-based, so the title shows it plus one: index 0 of 5 exercises
        // reads 1/5.
        titleText.setText(String.format(Locale.CHINESE, "同步测验（语音测评） %d/%d",
                unitInfo.StudyingIndex + 1, totalExercises));
        prevButton.setText("上一题");
        // The first exercise hides the previous button; INVISIBLE keeps its place in the layout.
        if (unitInfo.StudyingIndex == 0) prevButton.setVisibility(View.INVISIBLE);
        else prevButton.setVisibility(View.VISIBLE);
        // PageNavListener compares the label chosen here to decide between the next exercise and
        // the finish page.
        if (unitInfo.StudyingIndex == totalExercises - 1) nextButton.setText("结束");
        else nextButton.setText("继续");

        Space defaultSpace = (Space) rootView.findViewById(R.id.spGoback);
        // The go-back button and its spacer appear only when m_Exerstate is non-zero.
        if (unitInfo.m_Exerstate == 0) {
            gobackButton.setVisibility(View.GONE);
            defaultSpace.setVisibility(View.GONE);
        }
        else {
            gobackButton.setVisibility(View.VISIBLE);
            defaultSpace.setVisibility(View.VISIBLE);
            gobackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Go to exercise result page.
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            });
        }

        // Copied into a final local so the anonymous listener below can read it.
        final int sortOrder = currentExercise.sortOrder;
        Button addExercise = (Button) rootView.findViewById(R.id.btAddexercise);

        // When unitInfo._id is -400 the button is set up for removal, otherwise for adding; each
        // drawable gets explicit 24dp bounds because setCompoundDrawables uses the bounds as they
        // are set.
        if (unitInfo._id == -400) {
            addExercise.setText("移出错题本");
            Drawable imageResource = getResources().getDrawable(R.drawable.ic_remove_word);
            imageResource.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            addExercise.setCompoundDrawables(null, imageResource, null, null);
        }
        else {
            addExercise.setText("加入错题本");
            Drawable imageResource = getResources().getDrawable(R.drawable.ic_add_word);
            imageResource.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            addExercise.setCompoundDrawables(null, imageResource, null, null);
        }

        addExercise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Exercises with sortOrder 0 or less send nothing.
                if (sortOrder > 0) {
                    // Add the exercise to, or remove it from, the wrong-answer book.
                    MainApp.currentBook.needRefresh = true;

                    // The returned id is kept so onResponse can match the answer to this request.
                    requestId = new RequestTask(activity).request(
                            String.valueOf(132),
                            String.valueOf(sortOrder),
                            String.valueOf(unitInfo._id));
                }
            }
        });
        prevButton.setOnClickListener(pageNavigator);
        nextButton.setOnClickListener(pageNavigator);

        // Without text the page keeps no content, no record listener and no completion listener.
        if (currentExercise.chapterName != null) {
            // Populate the form with data.
            wordEnText.setText(currentExercise.chapterName);
            wordCnText.setText(currentExercise.endTime);
            recordState = 0;
            String audioUrl = currentExercise.audioUrl;
            // The reference clip path is built from the files dir, the book id and the audio url;
            // the speaker icon is enabled only when that file exists and is non-empty.
            String audioLocalPath = ScreenUtils.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"),
                    MainApp.currentBook.bookId, "/audio/", audioUrl);
            File audioFile = new File(audioLocalPath);
            // Check the existence of the audio file.
            if (audioFile.exists() && audioFile.isFile() && audioFile.length() > 0) {
                audioImage.setTag(audioLocalPath);
                audioImage.setImageLevel(1);
                audioImage.setOnClickListener(audioPlayListener);
                audioImage.setEnabled(true);
            } else {
                audioImage.setImageLevel(0);
                audioImage.setEnabled(false);
            }
            // The learner's recording is userId_sortOrder.wav in the book's audio folder; all
            // three play controls carry this path as tag because AudioPlayClickListener reads the
            // path from the clicked view.
            int index = currentExercise.sortOrder;
            String recordLocalPath = MainApp.filesDir + "/book" + MainApp.currentBook.bookId +
                    "/audio/" + MainApp.settings.userId + "_" + index + ".wav";
            playRecordLayout.setTag(recordLocalPath);
            playRecordLayout.setOnClickListener(audioPlayListener);
            playRecordText.setTag(recordLocalPath);
            playRecordText.setOnClickListener(audioPlayListener);
            playRecordImage.setOnClickListener(audioPlayListener);
            playRecordImage.setTag(recordLocalPath);
            resetAudioIcon(playRecordImage);
            recordCount = 0;
            int score = currentExercise.score;
            // A score of 0 or more means an earlier attempt is shown again; a negative score hides
            // the shields and score and plays the reference clip at once.
            if (score >= 0) {
                // Here score is the star count; 3 or more picks result image level 1, fewer picks
                // level 0.
                if (score >= 3) resultImage.setImageLevel(1);
                else resultImage.setImageLevel(0);
                // lessonId holds the numeric score times ten (see AudioScoreListener.onScore), so
                // 76 becomes 7.6 and prints as "7.6"; Locale.ROOT keeps a dot as the decimal
                // separator so Double.parseDouble can read it back.
                DecimalFormat decimalFormat = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.ROOT));
                double decNumber = currentExercise.lessonId / 10.0f;
                String dec = decimalFormat.format(decNumber);
                String comment = ScreenUtils.getScoreComment(Double.parseDouble(dec));
                commentText.setVisibility(View.VISIBLE);
                scoreProgress.setVisibility(View.INVISIBLE);
                String requestDetail = String.format(Locale.CHINESE, "得分：%s", dec);
                scoreText.setText(requestDetail);
                commentText.setText(comment);
                // Shield k is filled when score is at least k, so 3 stars fill shields 1 to 3 and
                // leave 4 and 5 empty.
                if (currentExercise.score >= 1) shieldImage1.setImageResource(R.drawable.ic_shield_full_d);
                else shieldImage1.setImageResource(R.drawable.ic_shield_full_u);
                if (currentExercise.score >= 2) shieldImage2.setImageResource(R.drawable.ic_shield_full_d);
                else shieldImage2.setImageResource(R.drawable.ic_shield_full_u);
                if (currentExercise.score >= 3) shieldImage3.setImageResource(R.drawable.ic_shield_full_d);
                else shieldImage3.setImageResource(R.drawable.ic_shield_full_u);
                if (currentExercise.score >= 4) shieldImage4.setImageResource(R.drawable.ic_shield_full_d);
                else shieldImage4.setImageResource(R.drawable.ic_shield_full_u);
                if (currentExercise.score >= 5) shieldImage5.setImageResource(R.drawable.ic_shield_full_d);
                else shieldImage5.setImageResource(R.drawable.ic_shield_full_u);
                shieldLayout.setVisibility(View.VISIBLE);
            }
            else {
                resultImage.setImageLevel(2);
                shieldLayout.setVisibility(View.INVISIBLE);
                scoreLayout.setVisibility(View.INVISIBLE);
                // Play the demo audio.
                audioPlayListener.onClick(audioImage);
            }

            // One listener serves both the record area and its text.
            RecordClickListener recordClickListener = new RecordClickListener();
            recordLayout.setOnClickListener(recordClickListener);
            recordText.setOnClickListener(recordClickListener);

            // Two seconds plus one second for every twelve characters of text.
            recordSeconds = 2 + currentExercise.chapterName.length() / 12;
            if (recordCount >= 3) recordText.setText("您的录音机会已用完。");
            else {
                String comment = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", recordSeconds);
                recordText.setText(comment);
            }
            // Fires when either clip finishes and returns the page to idle.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Playback can end after the view is gone; the guard keeps destroyed views
                    // untouched.
                    if (activity.isFinishing() || destroyed) return;
                    if (mediaPlayer != null) {
                        // reset lets the next play call setDataSource again on the same player.
                        mediaPlayer.reset();
                        recordState = 0;
                        recordImage.setImageResource(R.drawable.ic_record);
                        if (lastClickedId == R.id.ivAudio0) resetAudioIcon(audioImage);
                        else if (lastClickedId == R.id.ivPlayrecord ||
                                lastClickedId == R.id.rlPlayRecord ||
                                lastClickedId == R.id.tvPlayrecordText) {
                            resetAudioIcon(playRecordImage);
                        }
                        // onScore refreshes the prompt if playback has completed, and this block
                        // refreshes it if scoring has arrived, so whichever happens second updates
                        // the record controls.
                        recordFinished = true;
                        if (answered) {
                            if (recordCount >= 3) recordText.setText("您的录音机会已用完。");
                            else {
                                String comment = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", recordSeconds);
                                recordText.setText(comment);
                            }
                            recordImage.setImageResource(R.drawable.ic_record);
                            resetAudioIcon(playRecordImage);
                        }
                    }
                }
            });
        }
    }

    /**
     * Views are looked up later, in onViewCreated, through rootView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tag = "ExerType8";

        return inflater.inflate(R.layout.fragment_exertype8, container, false);
    }

    /**
     * Only task 132 is handled; answers to other tasks, such as the 130 submission, are ignored
     * here.
     */
    @Override
    public void onResponse(int task, String requestId, JSONArray m_Items, String status, byte[] blob) {
        String requestDetail;
        String info;

        if (task == 132) {
            // Handle request for adjusting wrong book.
            if (!requestId.equals(this.requestId)) return;

            if (unitInfo._id == -400) info = "移出";
            else info = "添加";

            // Any status other than "OK" shows the retry message.
            if (status.equals("OK")) requestDetail = ScreenUtils.builderOf(info) + "错题本成功。";
            else requestDetail = ScreenUtils.concat("未能正确", info) + "错题本，请稍后再试。";

            Toast.makeText(activity, requestDetail, Toast.LENGTH_SHORT).show();
        }
    }


    // Nested classes.
    public class RecordClickListener implements View.OnClickListener {
        public final exerType8 owner = exerType8.this;

        @Override
        public void onClick(View v) {
            // Record clicks are ignored once three attempts have been scored.
            if (recordCount >= 3) return;
            // In state 3 playback is stopped and recording starts in its place; state 2 ignores
            // the click.
            switch (recordState) {
                case 2:
                    return;
                case 3: // Playing
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) mediaPlayer.stop();
                    break;
            }
            // A click while recording stops it early, and the recorder is dropped so the next
            // recording fetches the shared instance; IllegalStateException from stop is printed
            // and ignored.
            if (recordState == 1) {
                // Stop the recording in progress.
                if (recorder != null) {
                    try {
                        recorder.stop();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    recorder = null;
                }
                return;
            }
            else recordState = 1;

            // Request RECORD_AUDIO permission before recording.
            activity.requestPermissionsWithRationale(9, new RecordPermissionCallback(), Manifest.permission.RECORD_AUDIO);
        }

        /**
         * Runs after the permission request with code 9; recordState is already 1, so on denial it
         * goes back to 0.
         */
        public class RecordPermissionCallback implements BaseActivity.PermissionCallback {

            @Override
            public void onResult(int requestCode, int[] grantResults) {
                if (requestCode == 9) {
                    // An empty grantResults array counts as denied.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        playRecordImage.setImageLevel(0);
                        recordImage.setImageResource(R.drawable.ic_record_u);
                        int index = currentExercise.sortOrder;
                        String audioName = MainApp.settings.userId + "_" + index;
                        String localAudioPath = ScreenUtils.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"),
                                MainApp.currentBook.bookId, "/audio/", audioName);

                        // RecordCallbacks.Holder.INSTANCE is taken again whenever the field has
                        // been cleared.
                        if (recorder == null) recorder = RecordCallbacks.Holder.INSTANCE;
                        // The done listener receives this click listener, the path and the file
                        // name, so it can act on this page when the recording ends.
                        recorder.startRecording(localAudioPath, new ExerciseRecordDoneListener(RecordClickListener.this, localAudioPath, audioName));
                        // The timer runs recordSeconds * 1000 ms with 1000 ms ticks, so a 4 second
                        // limit shows about 3, 2, 1 before onFinish stops the recorder.
                        recordTimer = new RecordCountdown(recordSeconds * 1000, 1000);
                        recordTimer.start();
                        recorder.begin(null);
                    } else {
                        recordState = 0;
                        Toast.makeText(activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * Opens a popup that lists every exercise of the unit by its localPath and jumps to the one
     * chosen.
     */
    public class MenuClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (unitInfo.m_exerlist == null) return;
            activity.playClickSound();

            PopupMenu popupMenu = new PopupMenu(activity, v);
            //在java代码中直接对菜单进行填充到popmeu中
            Menu m = popupMenu.getMenu();
            int index = 0;
            for (LessonRecord item : unitInfo.m_exerlist) {
                index++;
                // Item ids run 1 to n and the order 0 to n-1, so item id 3 stands for list index
                // 2.
                m.add(Menu.NONE, index, index-1, item.localPath);
            }
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    activity.playClickSound();

                    // Subtracting one turns the item id back into the list index.
                    int position = item.getItemId() - 1;

                    // Stored before navigating because the target page reads StudyingIndex as its
                    // current exercise.
                    unitInfo.StudyingIndex = position;
                    navigateToExercise(exerType8.this, position);
                    return true;
                }
            });
            popupMenu.show();
        }
    }

    /**
     * Plays the file whose path is the clicked view's tag, either the reference clip or the
     * learner's recording.
     */
    public class AudioPlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Ignored while recording or already playing, so a tap on the other control during
            // playback does nothing.
            if (recordState != 0) return;

            // Check the audio file for demo or the record.
            String audioPath = (String) v.getTag();
            if (audioPath == null) return;
            if (!ScreenUtils.fileExists(audioPath)) return;

            if (mediaPlayer == null) return;
            // Set before prepare so another tap cannot start a second playback; a failure to load
            // puts it back to 0.
            recordState = 3;
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            mediaPlayer.reset();
            try {
                mediaPlayer.setDataSource(audioPath);
                // prepare is synchronous, so start can follow directly below.
                mediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                mediaPlayer.reset();
                recordState = 0;
                return;
            }

            if (!mediaPlayer.isPlaying()) {
                // Remembered for onCompletion; the clicked control's icon gets level 0 and the
                // other control's icon is reset.
                lastClickedId = v.getId();
                if (lastClickedId == R.id.ivAudio0) {
                    audioImage.setImageLevel(0);
                    resetAudioIcon(playRecordImage);
                }
                else if (lastClickedId == R.id.ivPlayrecord ||
                        lastClickedId == R.id.rlPlayRecord ||
                        lastClickedId == R.id.tvPlayrecordText) {
                    playRecordImage.setImageLevel(0);
                    resetAudioIcon(audioImage);
                }
                mediaPlayer.start();
            }
        }
    }

    /**
     * Handles both previous and next buttons, telling them apart by identity.
     */
    public class PageNavListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            if (v == prevButton) {
                // Go to the previous exercise.
                activity.playClickSound();

                // Clamped at 0, although the button is hidden on the first exercise.
                if (unitInfo.StudyingIndex > 0)
                    unitInfo.StudyingIndex = unitInfo.StudyingIndex - 1;
                navigateToExercise(exerType8.this, unitInfo.StudyingIndex);
            }
            else if (v == nextButton) {
                activity.playClickSound();

                // The first tap on next marks the exercise finished, so it is submitted at most
                // once while loaded; request 130 goes out only when unitInfo._id is positive and
                // carries duration, sortOrder, star count, score times ten and parentId.
                if (recordCount <= 3 && !currentExercise.finished) {
                    if (unitInfo._id > 0) {
                        // Submit the completed exercise to server.
                        unitInfo.dataupdated = true;

                        new RequestTask(activity).request(
                            String.valueOf(130),
                            String.valueOf(currentExercise.duration),
                            String.valueOf(currentExercise.sortOrder),
                            String.valueOf(currentExercise.score),
                            String.valueOf(currentExercise.lessonId),
                                currentExercise.parentId);
                    }

                    currentExercise.finished = true;
                }

                // Go to the next exercise.
                if (nextButton.getText().equals("继续")) {
                    // The label set in onViewCreated decides the target: the last exercise shows
                    // the finish label and opens id_exerfinish instead.
                    unitInfo.StudyingIndex += 1;
                    navigateToExercise(exerType8.this, unitInfo.StudyingIndex);
                }
                else if (nextButton.getText().equals("结束")) {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            }
        }
    }

    /**
     * Receives the evaluation result; status 0 means success, and any other status hides the
     * shields but still shows the score and comment and still uses up an attempt.
     */
    public class AudioScoreListener implements PcmEncodeTask.ScoreListener {

        public AudioScoreListener() { }

        @Override
        public void onScore(int status, String score, int starCount, String comment) {
            // The result can arrive after the page is gone, so nothing is touched then.
            if (activity.isFinishing() || destroyed) return;

            if (status == 0) {
                // Stored times ten and truncated: "7.68" gives 76.8 and then 76, which
                // onViewCreated shows as 7.6.
                currentExercise.lessonId = (int) (Double.parseDouble(score) * 10);
                currentExercise.score = starCount;
                if (starCount >= 1) shieldImage1.setImageResource(R.drawable.ic_shield_full_d);
                else shieldImage1.setImageResource(R.drawable.ic_shield_full_u);
                if (starCount >= 2) shieldImage2.setImageResource(R.drawable.ic_shield_full_d);
                else shieldImage2.setImageResource(R.drawable.ic_shield_full_u);
                if (starCount >= 3) shieldImage3.setImageResource(R.drawable.ic_shield_full_d);
                else shieldImage3.setImageResource(R.drawable.ic_shield_full_u);
                if (starCount >= 4) shieldImage4.setImageResource(R.drawable.ic_shield_full_d);
                else shieldImage4.setImageResource(R.drawable.ic_shield_full_u);
                if (starCount >= 5) shieldImage5.setImageResource(R.drawable.ic_shield_full_d);
                else shieldImage5.setImageResource(R.drawable.ic_shield_full_u);
                shieldLayout.setVisibility(View.VISIBLE);
                if (starCount >= 3) resultImage.setImageLevel(1);
                else resultImage.setImageLevel(0);
            }
            else shieldLayout.setVisibility(View.INVISIBLE);

            // Counted for every result whatever the status; three results disable recording.
            answered = true;
            recordCount ++;

            commentText.setVisibility(View.VISIBLE);
            scoreProgress.setVisibility(View.INVISIBLE);
            String info = String.format(Locale.CHINESE, "得分：%s", score);
            scoreText.setText(info);
            commentText.setText(comment);

            // Refresh page.
            if (recordFinished && currentExercise.chapterName != null) {
                if (recordCount >= 3) recordText.setText("您的录音机会已用完。");
                else {
                    String detail = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", recordSeconds);
                    recordText.setText(detail);
                }
                recordImage.setImageResource(R.drawable.ic_record);
                resetAudioIcon(playRecordImage);
            }
        }

    }

    /**
     * Limits a recording to recordSeconds and shows the remaining time while recording.
     */
    public class RecordCountdown extends CountDownTimer {
        public final int totalSeconds;

        /**
         * @param millisTotal The number of millis in the future from the call
         *   to {@link #start()} until the countdown is done and {@link #onFinish()}
         *   is called.
         * @param countDownInterval The interval along the way to receive
         *   {@link #onTick(long)} callbacks.
         */
        public RecordCountdown(long millisTotal, long countDownInterval) {
            super(millisTotal, countDownInterval);
            // Whole seconds of the limit, e.g. 4000 ms gives 4; onTick shows only values within 0
            // to totalSeconds.
            totalSeconds = (int) (millisTotal / 1000);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Ticks can still arrive after the view is gone.
            if (activity.isFinishing() || destroyed) return;

            if (recorder == null) return;
            if (recordState == 1) {
                // Truncated, so 2999 ms left shows 2.
                int seconds = (int) (millisUntilFinished / 1000);
                if (seconds >= 0 && seconds <= totalSeconds) {
                    String comment = String.format(Locale.CHINESE, "点击停止或%d秒后结束", seconds);
                    recordText.setText(comment);
                }
            }
        }

        @Override
        public void onFinish() {
            if (activity.isFinishing() || destroyed) return;

            // Stops a recording that is still running when time is up; if the user already stopped
            // it the recorder is null and nothing happens, and IllegalStateException from stop is
            // printed and ignored.
            if (recorder != null) {
                // Stop recording if it is in progress.
                try {
                    recorder.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                recorder = null;
            }
        }
    }
}
