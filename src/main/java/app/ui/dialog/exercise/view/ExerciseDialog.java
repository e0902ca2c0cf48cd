/*
 * Builds one exercise dialog from a LessonRecord and grades the learner's answer, choosing a
 * layout by chapterIndex: text choices for 1 and 4, image choices with audio for 2, and
 * drag-into-a-blank exercises for 3, 5 and 6. The constructor creates and wires all views, and
 * show() then installs the inflated view in the dialog window. Choice types grade on the tap
 * itself. Drag types move hidden twin views over dragLayer through DragTouchListener and are
 * graded by markAnswers from the check button. Listeners share selectedIndex, draggedView, touch
 * coordinates, layer size, textSize, mediaPlayer and hintTimer, and dismissal cancels the timer,
 * releases the player and reports 0.
 */
package app.ui.dialog.exercise.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.utilitis.BaseActivity;
import com.quaderel.gzyydct.utilitis.WordWrapView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.common.util.ui.ScreenUtils;
import app.ui.dialog.model.LessonRecord;
import androidx.core.content.ContextCompat;

/**
 * Each instance is built around one LessonRecord, because every view is created in the constructor
 * for that record. The public fields are read and written directly by the inner listener classes
 * and by the static markAnswers and fitAllText, which take the instance as a parameter instead of
 * using this.
 */
public class ExerciseDialog {

    //#公共字段
    public final Context context;
    public final Resources resources;
    /**
     * The constructor casts its Context to BaseActivity, so any other Context throws
     * ClassCastException before the layout is inflated. The activity is then only used to play the
     * click, right and wrong sounds.
     */
    public final BaseActivity activity;

    public final Dialog dialog;
    /**
     * Inflated with no parent during construction and placed into the dialog window only by
     * show(), so every findViewById in the constructor searches a tree that is not yet attached.
     */
    public final View dialogView;
    /**
     * May be null. The dismiss handler checks it and, when present, calls it with 0 whatever the
     * learner did.
     */
    public final ResultListener listener;

    /**
     * The record's fields are read by role here: chapterIndex picks the exercise type, chapterName
     * holds the title and hint, audioUrl a media file name, startTime the options, endTime the
     * correct answers, and videoUrl the type-4 explanation.
     */
    public final LessonRecord exerciseData;
    /**
     * Built once from the app files directory, the current book id and "/lesson/". File names from
     * the record are appended to it by plain concatenation, both here and in the listeners.
     */
    public final String resourcePath;
    /**
     * A value of 0 sizes the content from the screen width and gives a full-width window. Any
     * other value sizes it from the screen height and gives a full-height window. show() and the
     * image sizing for types 1 and 6 branch on it.
     */
    public final int mode;
    /**
     * Example with screenWidth 1080 and screenHeight 1920: mode 0 gives 1080 × 1689, because 0.88
     * × 1920 = 1689.6 is truncated. Any other mode gives 1440 × 1080, with the width taken as 0.75
     * of the screen height and the height taken from the screen width.
     */
    public final int contentWidth;
    public final int contentHeight;

    /**
     * Created only where a hint click is wired (types 1, 2, 3 and 4) and null otherwise.
     * HintClickListener cancels and restarts it, and the dismiss handler cancels it so that
     * onFinish cannot write to the tips label after the dialog has closed.
     */
    public HintTimer hintTimer;
    /**
     * Created for types 2, 3 and 4 only. The dismiss handler releases it and sets it to null,
     * which is why each play path checks for null before using it.
     */
    public MediaPlayer mediaPlayer;
    /**
     * Pixel size that shrinkTextToFit starts from on every call. fitAllText sets it from the first
     * type-6 blank, and only type 6 uses it.
     */
    public float textSize;

    //#1,2,4
    public int selectedIndex;

    /**
     * Points at a different label for the choice types than for type 3. Besides showing text, its
     * exact text "点击提示" acts as the flag HintClickListener tests before it reveals a hint.
     */
    public TextView tipsView;
    public ImageView audioIcon;
    /**
     * For types 1 and 4 its children are the option TextViews in index order. For type 2 its
     * children are horizontal rows of up to two ImageViews. OptionTouchListener and
     * ImageOptionTouchListener each cast the children to the shape their own type builds.
     */
    public LinearLayout itemLayout;

    /**
     * Set only for type 2; ImageOptionTouchListener indexes it with the image's tag.
     */
    public String[] optionPaths;

    //#3,5,6
    public TextView draggedView;
    /**
     * Overlay holding one invisible twin per draggable word. During a drag the twin, not the
     * visible chip, is what moves, so twin positions are set in this layer's coordinates.
     */
    public RelativeLayout dragLayer;
    /**
     * Type-3 blanks, one per answer word and in answer order. markAnswers compares its i-th child
     * with the i-th answer, and DragTouchListener uses its children as drop targets.
     */
    public WordWrapView wordContainer;
    public LinearLayout questionLayout;
    /**
     * Visible, shuffled word chips for types 3, 5 and 6. Each chip's tag is its twin in dragLayer
     * and the twin's tag points back, which is how a drag finds its partner view.
     */
    public WordWrapView answerWordWrap;
    /**
     * Blanks for types 5 and 6 in the order the questions or images were listed. markAnswers pairs
     * index i with the i-th "^"-separated answer. A blank's tag is the twin it currently holds, or
     * null when the blank is empty.
     */
    public ArrayList<TextView> optionViews;

    /**
     * Raw screen coordinates of the previous drag event. Each ACTION_MOVE shifts the twin by the
     * difference from these values and then overwrites them.
     */
    public float lastRawX, lastRawY;
    /**
     * Measured size of dragLayer, filled by a posted Runnable once layout has run and refreshed
     * after each type-6 check. ACTION_MOVE clamps the dragged twin to it.
     */
    public int layerWidth, layerHeight;

    /**
     * Constructor order: create the dialog and inflate its layout, fix the content size from mode,
     * install the dismiss cleanup, and resolve the lesson folder. It then builds the views,
     * listeners and media player for the record's chapterIndex. A type outside 1–6 gets only the
     * empty drag area, and the back button wiring at the end is shared by all types.
     */
    @SuppressLint({"InflateParams", "ClickableViewAccessibility", "SetTextI18n"})
    public ExerciseDialog(Context mContext, LessonRecord record, ResultListener listener, int mode) {
        // 初始化
        dialog = new Dialog(mContext, R.style.DialogTools);
        activity = (BaseActivity) mContext;
        resources = mContext.getResources();
        // Inflating with a null root drops the root layout params from the XML, so show() sets the
        // window size explicitly instead.
        dialogView = LayoutInflater.from(mContext).inflate(R.layout.dialog_test, null);
        // Every view the constructor creates in code is built with this context.
        context = dialogView.getContext();

        exerciseData = record;
        this.listener = listener;
        this.mode = mode;
        if (mode == 0) {
            contentWidth = MainApp.screenWidth;
            contentHeight = (int) (MainApp.screenHeight * 0.88);
        } else {
            contentWidth = (int) (MainApp.screenHeight * 0.75);
            contentHeight = MainApp.screenWidth;
        }

        // 关闭时取消计时并回调
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Cancelling first stops a pending onFinish from touching the tips label after the
                // dialog is gone. Releasing the player and nulling it frees its audio resources,
                // and the null checks in the play paths then skip playback.
                if (hintTimer != null){
                    hintTimer.cancel();
                }
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                // The score is fixed at 0 here, and nothing else in this class passes another
                // value.
                if(listener != null){
                    listener.onResult(0);
                }
            }
        });

        // 获得资源路径
        resourcePath = ScreenUtils.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"),
                MainApp.currentBook.bookId, "/lesson/");


        // 初始化控件
        final TextView tvExerciseInfo = dialogView.findViewById(R.id.tvExerciseInfo);
        // The audioUrl value is used as a file name under resourcePath: the question image for
        // type 1, and the prompt audio for types 2, 3 and 4.
        final String resourceName = exerciseData.audioUrl;
        // The startTime value carries the option list: CRLF-separated texts for types 1 and 4,
        // CRLF-separated image file names for types 2 and 6, and "##"-separated questions for type
        // 5.
        final String exerciseItems = exerciseData.startTime;

        ScrollView forType_1_2_4 = dialogView.findViewById(R.id.svtype1_2_4);   // 题型1，2，4视图
        ScrollView forType_3_5_6 = dialogView.findViewById(R.id.svtype3_5_6);   // 题型3，5，6视图

        // Types 1, 2 and 4 share the scrolling choice layout. The inner branches decide which of
        // the image, the audio icon and the hint label appear.
        if (exerciseData.chapterIndex == 1
                || exerciseData.chapterIndex == 2
                || exerciseData.chapterIndex == 4
        ) {

            //#题型1，2，4: prepare for type 1、2、4
            tipsView = dialogView.findViewById(R.id.tvTips_1_2_4);
            audioIcon = dialogView.findViewById(R.id.ivAudio);      // 听力图标
            itemLayout = dialogView.findViewById(R.id.llItems);
            final ImageView ivExerciseImg = dialogView.findViewById(R.id.ivExercise);
            final TextView tvQuestion = dialogView.findViewById(R.id.tvQuestion);
            final String exerciseTitle = exerciseData.chapterName;

            // 初始显隐
            forType_1_2_4.setVisibility(View.VISIBLE);
            forType_3_5_6.setVisibility(View.GONE);

            if (exerciseData.chapterIndex == 1) {

                //#题型1：文字选项，可带图片

                audioIcon.setVisibility(View.GONE);
                // A name of two characters or fewer counts as no image: the image view is hidden
                // and a different instruction is shown.
                if (resourceName != null && resourceName.length() > 2) {
                    tvExerciseInfo.setText("请根据题干和图片，选出正确的选项。");

                    // 1、显示图片
                    int imgWidth, imgHeight;
                    // Example for mode 0 with contentWidth 1080 and density 3: 152·3 + 0.5 rounds
                    // down to 456, giving 624 × 468. Other modes with contentHeight 1080 give 640
                    // × 360.
                    if (mode == 0) {
                        imgWidth = contentWidth - (int) (152 * MainApp.density + 0.5f);
                        imgHeight = (int) (imgWidth * 0.75d);
                    } else {
                        imgHeight = contentHeight / 3;
                        imgWidth = imgHeight * 16 / 9;
                    }

                    // 设定布局
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(imgWidth, imgHeight);
                    ivExerciseImg.setLayoutParams(lp);
                    String absoluteImgPath = ScreenUtils.concatText(resourcePath, resourceName);
                    File f = new File(absoluteImgPath);
                    // A missing file falls back to the failure drawable, loaded at the same box
                    // size that was computed above.
                    if (f.exists()) {
                        ivExerciseImg.setImageURI(Uri.fromFile(f));
                    } else {
                        ivExerciseImg.setImageBitmap(ScreenUtils.loadBitmap(context, R.drawable.img_load_failure, imgWidth, imgHeight, false));
                    }

                } else {
                    tvExerciseInfo.setText("请根据题干，选出正确的选项。");

                    // 2、不显示图片
                    ivExerciseImg.setVisibility(View.GONE);
                }

                //设置题干
                boolean hasHint;
                if (!TextUtils.isEmpty(exerciseTitle)) {
                    // The title holds the question and the hint separated by "^". Text before the
                    // "^" becomes the question, with each "___" widened to a highlighted
                    // five-underscore blank through HTML. Text after it, trimmed, is the hint.
                    // Example: "I ___ a boy.^Use be" shows "I _____ a boy." and enables the hint
                    // label because "Use be" is not empty.
                    String highLight = exerciseTitle.substring(0, exerciseTitle.indexOf("^"))
                            .replace("___", "<span style=\"background-color: #BDFD60;\">_____</span>");
                    tvQuestion.setText(Html.fromHtml(highLight));

                    String hint = exerciseTitle.substring(1 + exerciseTitle.indexOf("^")).trim();
                    hasHint = !TextUtils.isEmpty(hint);
                } else {
                    hasHint = false;
                    tvQuestion.setText("");
                }

                // 显示提示
                if (hasHint) {
                    tipsView.setVisibility(View.VISIBLE);
                    // The 3000 ms timer created next has a 3000 ms interval, so onTick does no
                    // work and onFinish restores the label three seconds after each start.
                    tipsView.setOnClickListener(new HintClickListener());

                    // 创建提示计时器，3秒后恢复提示文字
                    hintTimer = new HintTimer(3000, 3000);
                } else {
                    tipsView.setVisibility(View.GONE);
                }


                // 显示选项和结果
                final OptionTouchListener optionTouchListener = new OptionTouchListener();

                if (exerciseItems != null && exerciseItems.trim().length() > 0) {
                    // Each CRLF-separated line becomes one option, and its index i both labels the
                    // option and becomes its tag.
                    String[] options = exerciseItems.split("\r\n");

                    for (int i = 0; i < options.length; i++) {

                        // (char)(i + 65) maps 0 to 'A' and 1 to 'B', so the third line is shown as
                        // "C. " followed by its text.
                        String s = (char) (i + 65) + ". " + options[i];// A-Z
                        TextView tv = new TextView(context);
                        tv.setGravity(Gravity.START);
                        tv.setPadding(resources.getDimensionPixelSize(R.dimen.App_size_dp4), 0
                                , resources.getDimensionPixelSize(R.dimen.App_size_dp4), 0);

                        LinearLayout.LayoutParams layoutParams;
                        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        layoutParams.gravity = Gravity.START;
                        layoutParams.setMargins(resources.getDimensionPixelSize(R.dimen.App_size_dp1),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp4),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp1),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp4));

                        tv.setLayoutParams(layoutParams);
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                        // Replaces the padding set a few lines above, leaving zero horizontal
                        // padding and dp4 vertical padding.
                        tv.setPadding(0, resources.getDimensionPixelSize(R.dimen.App_size_dp4), 0, resources.getDimensionPixelSize(R.dimen.App_size_dp4));
                        tv.setText(s);
                        tv.setTextColor(resources.getColor(R.color.colorAndroidText));
                        tv.setBackgroundResource(R.drawable.gradual_blue);//###背景颜色为蓝色

                        // A dp24 square drawable on the left reserves the icon slot that
                        // OptionTouchListener later fills with the key, right or wrong icon.
                        Drawable drawable = ContextCompat.getDrawable(context, R.drawable.shape_none);
                        if (drawable != null) {
                            drawable.setBounds(0, 0, resources.getDimensionPixelSize(R.dimen.App_size_dp24),
                                    resources.getDimensionPixelSize(R.dimen.App_size_dp24));
                        }
                        tv.setCompoundDrawablePadding(0);
                        tv.setCompoundDrawables(drawable, null, null, null);
                        tv.setOnTouchListener(optionTouchListener);
                        // OptionTouchListener turns this tag into a decimal string and compares it
                        // with the record's endTime to grade the option.
                        tv.setTag(i);// 设置位置

                        // 显示选项及结果, 存入视图容器
                        itemLayout.addView(tv);
                    }

                }

            } else if (exerciseData.chapterIndex == 2) {

                //#题型2：图片选项，点击题干或图标播放音频

                ivExerciseImg.setVisibility(View.GONE);

                // 显示听力图标
                audioIcon.setVisibility(View.VISIBLE);

                // The type-2 player is prepared only when the audio icon or the question text is
                // tapped, through AudioClickListener.
                mediaPlayer = new MediaPlayer();

                // 1、播放器回调
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Level 0 is also the level for a missing audio file, so once the player
                        // is prepared the icon stays at that level until playback completes.
                        audioIcon.setImageLevel(0);//加载完毕，停止动画
                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        ImageView ivSayfast = audioIcon;
                        // On completion the icon returns to level 1 only if it is enabled and its
                        // tag still names a non-empty file. This repeats the check that set level
                        // 1 during construction.
                        if (ivSayfast != null && ivSayfast.isEnabled()) {
                            String path = (String) ivSayfast.getTag();
                            if (path != null && path.length() >= 3) {
                                File f = new File(path);
                                if (f.exists() && f.isFile() && f.length() > 0) {
                                    ivSayfast.setImageLevel(1);
                                }
                            }
                        }
                    }
                });

                // 2、音频点击播放
                final AudioClickListener audioClickListener = new AudioClickListener();

                boolean hasHint;
                final String path = ScreenUtils.concatText(resourcePath, resourceName);
                File f = new File(path);

                // When the file exists, both views get the path as their tag, and
                // AudioClickListener reads it back from whichever view was tapped. Otherwise
                // neither view has a tag, so a tap on the question text stops at the listener's
                // null check.
                if (f.exists() && f.isFile() && f.length() > 0) {
                    audioIcon.setTag(path);
                    tvQuestion.setTag(path);
                    audioIcon.setImageLevel(1);
                    audioIcon.setOnClickListener(audioClickListener);//设置听力图片点击事件
                } else {
                    audioIcon.setImageLevel(0);
                }

                // set question text
                if (!TextUtils.isEmpty(exerciseTitle)) {
                    // A "^" at position 0 is treated like no "^" at all: the whole title is shown
                    // and no hint is offered.
                    int index = exerciseTitle.indexOf("^");
                    if (index > 0) {
                        tvQuestion.setText(exerciseTitle.substring(0, exerciseTitle.indexOf("^")));
                        hasHint = !TextUtils.isEmpty(exerciseTitle.substring(1 + index).trim());
                    } else {
                        tvQuestion.setText(exerciseTitle);
                        hasHint = false;
                    }
                    tvQuestion.setOnClickListener(audioClickListener);//题干也可播放
                } else {
                    tvQuestion.setText("");
                    hasHint = false;
                }

                tvExerciseInfo.setText("请根据题干，选出正确的图片。");

                //设置选项图片路径
                if (exerciseItems != null && exerciseItems.trim().length() > 0) {

                    // Kept in a field because ImageOptionTouchListener reloads option images by index.
                    optionPaths = exerciseItems.split("\r\n");

                    // Every option image gets a fixed dp128 × dp96 box with dp8 margins, and
                    // FIT_XY stretches the image to that box regardless of its own aspect ratio.
                    int imgWidth = resources.getDimensionPixelSize(R.dimen.App_size_dp128);   // 图片布局宽度
                    int imgHeight = resources.getDimensionPixelSize(R.dimen.App_size_dp96);

                    //动态创建图片，2张一行
                    LinearLayout horizontalLayout = null;
                    // A single listener serves every option image and tells them apart by tag.
                    ImageOptionTouchListener imageOptionListener = new ImageOptionTouchListener();

                    // Two images per row; ImageOptionTouchListener relies on this when it maps row and column
                    // back to an index.
                    for (int i = 0; i < optionPaths.length; i++) {

                        // 每2张创建一行
                        if (i % 2 == 0) {

                            // 创建一个线性布局，包含两个图片
                            horizontalLayout = new LinearLayout(context);
                            // A new row opens at each even index, so options 0 and 1 share the
                            // first row and 2 and 3 the second. With an odd count, the last row
                            // holds one image.
                            LinearLayout.LayoutParams layoutParams = ScreenUtils.createLayoutParams(horizontalLayout, 0, Gravity.CENTER, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            layoutParams.gravity = Gravity.CENTER;
                            horizontalLayout.setLayoutParams(layoutParams);
                            itemLayout.addView(horizontalLayout);//添加到线性布局中
                        }

                        // 创建ImageView
                        ImageView iv = new ImageView(context);

                        // 设置布局
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(imgWidth, imgHeight);
                        layoutParams.gravity = Gravity.CENTER;
                        layoutParams.setMargins(resources.getDimensionPixelSize(R.dimen.App_size_dp8),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp8),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp8),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp8));
                        iv.setLayoutParams(layoutParams);
                        iv.setBackgroundResource(R.drawable.gradual_bluefull);// 背景为蓝色

                        // 设置图片
                        File imgPath = new File(resourcePath + optionPaths[i]);
                        // A missing file shows the failure bitmap instead. Tapping that image then
                        // finds nothing to decode, and ImageOptionTouchListener returns without
                        // grading.
                        if (imgPath.exists()) {
                            iv.setImageURI(Uri.fromFile(imgPath));
                        } else {
                            iv.setImageBitmap(ScreenUtils.loadBitmap(context, R.drawable.img_load_failure, resources.getDimensionPixelSize(R.dimen.App_size_dp128), resources.getDimensionPixelSize(R.dimen.App_size_dp96), false));
                        }

                        iv.setScaleType(ImageView.ScaleType.FIT_XY);
                        // The tag set below is the option index ImageOptionTouchListener grades.
                        iv.setOnTouchListener(imageOptionListener);
                        iv.setTag(i);

                        // 存入布局
                        horizontalLayout.addView(iv);//添加到linear layout

                    }

                }

                // 显示提示
                if (hasHint) {
                    tipsView.setVisibility(View.VISIBLE);
                    tipsView.setOnClickListener(new HintClickListener());

                    // 创建提示计时器，3秒后恢复提示文字
                    hintTimer = new HintTimer(3000, 3000);
                } else {
                    tipsView.setVisibility(View.GONE);
                }

            } else if (exerciseData.chapterIndex == 4) {

                //#题型4：听音频或读题干，选择文字选项

                audioIcon.setVisibility(View.GONE);

                // For type 4 the question image becomes a dp32 play/pause button. Its tag is 0
                // when stopped, 1 when playing, and null when there is no audio file.
                ivExerciseImg.setLayoutParams(new LinearLayout.LayoutParams(resources.getDimensionPixelSize(R.dimen.App_size_dp32), resources.getDimensionPixelSize(R.dimen.App_size_dp32)));
                ivExerciseImg.setVisibility(View.VISIBLE);
                ivExerciseImg.setTag(0);

                // 初始化播放器，设置回调
                mediaPlayer = new MediaPlayer();
                // Completion and error both return the button to the stopped state. Because
                // onError returns false, MediaPlayer also calls the completion listener after an
                // error.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        ivExerciseImg.setTag(0);
                        ivExerciseImg.setImageResource(R.drawable.ic_playdd);
                    }
                });
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        ivExerciseImg.setTag(0);
                        ivExerciseImg.setImageResource(R.drawable.ic_playdd);
                        return false;
                    }
                });

                // Same two-character threshold as type 1. Below it the button is hidden and the
                // instruction changes.
                if (resourceName != null && resourceName.length() > 2) {
                    tvExerciseInfo.setText("听语音，选答案。");

                    // 加载资源并设置播放监听
                    String absoluteAudioPath = resourcePath + resourceName;
                    File f = new File(absoluteAudioPath);
                    // The audio starts as soon as the dialog is built, with a synchronous prepare
                    // on the calling thread. Stop runs only while playing, but reset always runs,
                    // returning the player to idle before setDataSource.
                    if (f.exists() && f.isFile() && f.length() > 0) {
                        if (mediaPlayer != null) {
                            if (mediaPlayer.isPlaying()) {
                                mediaPlayer.stop();
                            }
                            mediaPlayer.reset();
                            try {
                                mediaPlayer.setDataSource(absoluteAudioPath);
                                mediaPlayer.prepare();
                                mediaPlayer.start();
                                ivExerciseImg.setTag(1);
                                ivExerciseImg.setImageResource(R.drawable.ic_pausedd);
                            } catch (IOException e) {
                                // When preparing fails, the tag stays 0, so a later tap on the
                                // button tries again.
                                e.printStackTrace();
                                ivExerciseImg.setImageResource(R.drawable.ic_playdd);
                            }
                        }

                        // The click toggles on the tag: 0 resets the player and plays from the
                        // start, and any other value stops it. This listener is attached only when
                        // the file exists, so the tag is not null here.
                        ivExerciseImg.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // 播放
                                if ((Integer) v.getTag() == 0) {

                                    if (mediaPlayer == null) return;

                                    if (mediaPlayer.isPlaying()) {
                                        mediaPlayer.stop();
                                    }
                                    mediaPlayer.reset();
                                    try {
                                        mediaPlayer.setDataSource(absoluteAudioPath);
                                        mediaPlayer.prepare();
                                        mediaPlayer.start();
                                        ivExerciseImg.setTag(1);
                                        ivExerciseImg.setImageResource(R.drawable.ic_pausedd);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // 停止播放
                                else {

                                    if (mediaPlayer == null) {
                                        return;
                                    }

                                    // Stopping leaves the player stopped without a reset. The play
                                    // branch resets before setting the source again.
                                    if (mediaPlayer.isPlaying()) {
                                        mediaPlayer.stop();
                                    }
                                    ivExerciseImg.setTag(0);
                                    ivExerciseImg.setImageResource(R.drawable.ic_playdd);
                                }
                            }
                        });

                    } else {
                        // 音频不存在
                        ivExerciseImg.setTag(null);
                        // Without a file the tag is null and no click listener is attached, so the
                        // unavailable icon does nothing when tapped.
                        ivExerciseImg.setImageResource(R.drawable.ic_playdd_u);
                    }
                } else {
                    tvExerciseInfo.setText("请根据题干，选出正确的选项。");

                    ivExerciseImg.setVisibility(View.GONE);
                }

                // 设置问题
                if (!TextUtils.isEmpty(exerciseTitle)) {
                    // Unlike type 1, the type-4 title is not split on "^" and is rendered whole as
                    // HTML.
                    tvQuestion.setText(Html.fromHtml(exerciseTitle));
                } else {
                    tvQuestion.setText("");
                }

                // 提示
                if (!TextUtils.isEmpty(exerciseData.videoUrl)) {
                    // For type 4 the hint is the record's videoUrl value. OptionTouchListener also
                    // shows this text right after any answer.
                    tipsView.setVisibility(View.VISIBLE);
                    tipsView.setOnClickListener(new HintClickListener());
                    hintTimer = new HintTimer(3000, 3000);
                } else {
                    tipsView.setVisibility(View.GONE);
                }

                // 显示选项和结果
                OptionTouchListener optionTouchListener = new OptionTouchListener();

                // Options are built exactly as for type 1 and are graded by the same listener
                // class.
                if (exerciseItems != null && exerciseItems.trim().length() > 0) {
                    String[] options = exerciseItems.split("\r\n");

                    for (int i = 0; i < options.length; i++) {

                        String s = (char) (i + 65) + ". " + options[i];// A-Z
                        TextView tv = new TextView(context);
                        tv.setGravity(Gravity.START);
                        tv.setPadding(resources.getDimensionPixelSize(R.dimen.App_size_dp4), 0
                                , resources.getDimensionPixelSize(R.dimen.App_size_dp4), 0);

                        LinearLayout.LayoutParams layoutParams;
                        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        layoutParams.gravity = Gravity.START;
                        layoutParams.setMargins(resources.getDimensionPixelSize(R.dimen.App_size_dp1),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp4),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp1),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp4));

                        tv.setLayoutParams(layoutParams);
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                        tv.setPadding(0, resources.getDimensionPixelSize(R.dimen.App_size_dp4), 0, resources.getDimensionPixelSize(R.dimen.App_size_dp4));
                        tv.setText(s);
                        tv.setTextColor(resources.getColor(R.color.colorAndroidText));
                        tv.setBackgroundResource(R.drawable.gradual_blue);//###背景颜色为蓝色

                        Drawable drawable = ContextCompat.getDrawable(context, R.drawable.shape_none);
                        if (drawable != null) {
                            drawable.setBounds(0, 0, resources.getDimensionPixelSize(R.dimen.App_size_dp24),
                                    resources.getDimensionPixelSize(R.dimen.App_size_dp24));
                        }
                        tv.setCompoundDrawablePadding(0);
                        tv.setCompoundDrawables(drawable, null, null, null);
                        tv.setOnTouchListener(optionTouchListener);
                        tv.setTag(i);// 设置位置

                        // 显示选项及结果, 存入视图容器
                        itemLayout.addView(tv);
                    }

                }

            }

        } else if (exerciseData.chapterIndex == 3
                    || exerciseData.chapterIndex == 5
                    || exerciseData.chapterIndex == 6)
        {

            // prepare for type 3、5、6
            forType_1_2_4.setVisibility(View.GONE);
            forType_3_5_6.setVisibility(View.VISIBLE);

            tipsView = dialogView.findViewById(R.id.tvTips_3);
            final View vSplit = dialogView.findViewById(R.id.vsplit);
            wordContainer = dialogView.findViewById(R.id.wwQuestion);    // 顺序排列的空格区域
            questionLayout = dialogView.findViewById(R.id.llQuestions);  // 放题干
            answerWordWrap = dialogView.findViewById(R.id.wwAnswer_3_5_6);// 自动排列可拖动的选项词汇
            dragLayer = dialogView.findViewById(R.id.rlDrag);            // 拖动层
            // Posting defers the read until after layout, when the layer has its real size.
            dragLayer.post(new Runnable() {
                @Override
                public void run() {
                    layerHeight = dragLayer.getHeight();
                    layerWidth = dragLayer.getWidth();
                }
            });
            // All drag input enters through this layer. It hit-tests chips and blanks by screen
            // position, so the chips carry no listeners of their own.
            dragLayer.setOnTouchListener(new DragTouchListener());
            String[] questions;
            // The endTime value holds the correct answers, "^"-separated, in blank order.
            final String exerciseAnswer = exerciseData.endTime;

            final Button btCheck = dialogView.findViewById(R.id.btOK);

            // 显示视图
            if(exerciseData.chapterIndex == 3) {

                //#题型3：拖动单词到空格排序

                questionLayout.setVisibility(View.GONE);
                vSplit.setVisibility(View.GONE);
                tipsView.setVisibility(View.VISIBLE);   // 提示
                wordContainer.setVisibility(View.VISIBLE); // 填写区域
                // This player has no listeners. It is prepared and started only when the check
                // button is released.
                mediaPlayer = new MediaPlayer();

                tvExerciseInfo.setText("拖动单词到空格排序，放错重新拖放。");

                //设置选项
                if (exerciseAnswer != null && exerciseAnswer.trim().length() > 0) {

                    // 按正确答案创建空格
                    questions = exerciseAnswer.split("\\^");

                    // One blank per answer word, in answer order, so blanks and answers line up by
                    // index in markAnswers.
                    for (String question : questions) {

                        question = question.trim();
                        TextView tv = new TextView(context);
                        tv.setGravity(Gravity.CENTER);
                        tv.setPadding(resources.getDimensionPixelSize(R.dimen.App_size_dp12),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp2),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp12),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp2));

                        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                        tv.setLayoutParams(layoutParams);
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

                        // 1、显示后缀标点
                        String strLastChar = question.substring(question.length() - 1);
                        // A trailing ASCII or full-width . ? ! or , stays visible after the blank,
                        // so "boy." gives "_____." while "boy" gives "_____". DragTouchListener
                        // reads this last character back when a word is dropped into the blank or
                        // removed from it.
                        if (strLastChar.equals(".") || strLastChar.equals("?")
                                || strLastChar.equals("!") || strLastChar.equals(",")
                                || strLastChar.equals("。") || strLastChar.equals("？")
                                || strLastChar.equals("！") || strLastChar.equals("，")
                        ) {
                            question = ScreenUtils.concatText("_____", strLastChar);
                        } else {
                            question = "_____";
                        }

                        tv.setText(question);
                        tv.setTextColor(resources.getColor(R.color.colorAndroidText));
                        tv.setBackgroundResource(R.drawable.shape_wordquestion);

                        wordContainer.addView(tv);
                    }

                    // 2、设置提示
                    tipsView.setText("点击提示");
                    // The label was set to "点击提示" just before this, because HintClickListener
                    // reveals a hint only while the label shows exactly that text.
                    tipsView.setOnClickListener(new HintClickListener());

                    hintTimer = new HintTimer(3000, 3000);

                    // 打乱答案，创建可拖动的选项
                    List<String> optionLists = Arrays.asList(questions);
                    // Arrays.asList is backed by the questions array, so the shuffle reorders that
                    // array in place. The blank order was already fixed by the loop above.
                    Collections.shuffle(optionLists);
                    int size = optionLists.size();

                    for (int i = 0; i < size; i++) {

                        String s = optionLists.get(i);
                        s = s.trim();
                        TextView tv = new TextView(context);
                        tv.setGravity(Gravity.CENTER);
                        tv.setPadding(resources.getDimensionPixelSize(R.dimen.App_size_dp12),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp2),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp12),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp2));

                        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                        tv.setLayoutParams(layoutParams);
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

                        String strLastChar = s.substring(s.length() - 1);
                        if (strLastChar.equals(".") || strLastChar.equals("?")
                                || strLastChar.equals("!") || strLastChar.equals(",")
                                || strLastChar.equals("。") || strLastChar.equals("？")
                                || strLastChar.equals("！") || strLastChar.equals("，")
                        ) {
                            // The chip shows the word without its trailing punctuation, so "boy."
                            // becomes "boy". The blank adds the mark back when the word is
                            // dropped.
                            s = s.substring(0, s.length() - 1);
                        }

                        tv.setText(s);
                        tv.setTextColor(resources.getColor(R.color.colorAndroidText));
                        tv.setBackgroundResource(R.drawable.shape_clicktext);

                        // The chip goes into the visible word area. An identical, invisible twin
                        // is created next and added to dragLayer, and it shares this chip's
                        // layoutParams object.
                        answerWordWrap.addView(tv);
                        //####创建一个一模一样的拖动块，不显示
                        TextView tvDrag = new TextView(context);
                        tvDrag.setGravity(Gravity.CENTER);
                        tvDrag.setPadding(resources.getDimensionPixelSize(R.dimen.App_size_dp12),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp2),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp12),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp2));
                        tvDrag.setLayoutParams(layoutParams);
                        tvDrag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        tvDrag.setText(s);
                        tvDrag.setTextColor(resources.getColor(R.color.colorAndroidText));
                        tvDrag.setBackgroundResource(R.drawable.shape_clicktext);
                        tvDrag.setVisibility(View.INVISIBLE);

                        dragLayer.addView(tvDrag);
                        //####创建一个对应拖动块，以互相指定
                        tv.setTag(tvDrag);
                        // Chip and twin hold each other as tags. DragTouchListener hides one and
                        // shows the other so that the word appears to lift out and move.
                        tvDrag.setTag(tv);
                    }

                }

                // 检查按钮：播放音频并判定答案
                btCheck.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // The button background follows the press state by hand, and release plays
                        // the audio and then grades. Returning false leaves the event to the
                        // button's normal handling.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            // 按下

                            v.setBackgroundResource(R.drawable.gradual_yellow_d);
                        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                            v.setBackgroundResource(R.drawable.gradual_yellow);
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            // 松开,播放听力，判断块内容
                            v.setBackgroundResource(R.drawable.gradual_yellow);

                            // 1、播放听力
                            if (resourceName != null && resourceName.length() > 3) {
                                //有资源
                                if (mediaPlayer != null) {
                                    // Playback here needs a name longer than three characters.
                                    // When there is none, a click sound plays instead.
                                    if (mediaPlayer.isPlaying()) {
                                        mediaPlayer.stop();
                                    }
                                    // Reset puts the player in idle whatever state the last play
                                    // left it in, so setDataSource is allowed. prepare is
                                    // synchronous.
                                    mediaPlayer.reset();

                                    try {
                                        mediaPlayer.setDataSource((resourcePath + resourceName));
                                        mediaPlayer.prepare();
                                        mediaPlayer.start();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }

                            } else {
                                //无资源
                                activity.playClickSound();
                            }

                            // 2、判定拖动块
                            markAnswers(ExerciseDialog.this);
                        }
                        return false;
                    }
                });

            } else if (exerciseData.chapterIndex == 5) {
                //#题型5：单句选词填空

                questionLayout.setVisibility(View.VISIBLE);
                vSplit.setVisibility(View.VISIBLE);//分割线
                tipsView.setVisibility(View.GONE);
                wordContainer.setVisibility(View.GONE);

                tvExerciseInfo.setText("拖动选项到空格，放错重新拖放。");

                //设置问题
                optionViews = new ArrayList<>();

                // Each "##"-separated question becomes one row in questionLayout, holding a
                // number, the text before the blank, the blank, and any text after it.
                if (exerciseItems != null && exerciseItems.trim().length() > 0) {

                    //####分割题目
                    String[] options = exerciseItems.split("##");

                    // 处理问题，设置下划线
                    for (int index = 0; index < options.length; index++) {
                        LinearLayout horizontalLayout = new LinearLayout(context);
                        LinearLayout.LayoutParams layoutParams = ScreenUtils.createLayoutParams(horizontalLayout, 0, Gravity.START, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        layoutParams.setMargins(resources.getDimensionPixelSize(R.dimen.App_size_dp2),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp2),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp2),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp2));
                        layoutParams.gravity = Gravity.START;
                        horizontalLayout.setLayoutParams(layoutParams);
                        horizontalLayout.setPadding(resources.getDimensionPixelSize(R.dimen.App_size_dp4),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp4),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp4),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp4));
                        horizontalLayout.setBackgroundResource(R.drawable.shape_item_view);
                        questionLayout.addView(horizontalLayout);

                        // 显示题目
                        String s = options[index].trim().replace("^", " ");

                        // 将空白替换为下划线
                        if (!s.contains("___")) {
                            // A question without "___" gets a blank appended after two spaces.
                            // Otherwise its "___" is widened to "_____".
                            s = ScreenUtils.concatText(s, "  _____");
                        } else {
                            s = s.replace("___", "_____");
                        }

                        // 分割题干
                        int pos = s.indexOf("_____");
                        String s1 = s.substring(0, Math.max(0, pos - 1)); // 截取标题所在空格前
                        String s2 = s.substring(pos + 5);    // 截取下划线后

                        // 对序号显示
                        TextView tv = new TextView(context);
                        tv.setPadding(resources.getDimensionPixelSize(R.dimen.App_size_dp4),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp2),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp2),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp2));
                        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        tv.setLayoutParams(layoutParams1);
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        // index + 1 is evaluated as an integer before the string is appended, so
                        // row 0 shows "1. ".
                        tv.setText(index + 1 + ". ");
                        tv.setTextColor(resources.getColor(R.color.colorAndroidText));
                        horizontalLayout.addView(tv);

                        // 对题干显示，在标题所在空格前
                        TextView tvStem = new TextView(context);
                        tvStem.setPadding(resources.getDimensionPixelSize(R.dimen.App_size_dp2),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp2),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp2),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp2));
                        // The number, stem, blank and tail views share layoutParams1, so changing
                        // a margin on one moves all of them. shrinkLayoutToFit reads these
                        // margins.
                        tvStem.setLayoutParams(layoutParams1);
                        tvStem.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        tvStem.setText(s1);
                        tvStem.setTextColor(resources.getColor(R.color.colorAndroidText));
                        horizontalLayout.addView(tvStem);

                        // 下划线
                        tv = new TextView(context);
                        tv.setPadding(resources.getDimensionPixelSize(R.dimen.App_size_dp8),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp2),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp8),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp2));
                        tv.setLayoutParams(layoutParams1);
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        tv.setText("_____");
                        tv.setTextColor(resources.getColor(R.color.colorAndroidText));
                        tv.setBackgroundResource(R.drawable.shape_wordquestion);
                        horizontalLayout.addView(tv);
                        // Only the blank goes into optionViews, one per row. Its index equals the
                        // question's position, and its parent is the row that fitAllText shrinks.
                        optionViews.add(tv);

                        // 若有后半截题干为补充部分，显示
                        if (s2.length() > 0) {
                            TextView tvEnd = new TextView(context);
                            tvEnd.setPadding(0, resources.getDimensionPixelSize(R.dimen.App_size_dp2), 0
                                    , resources.getDimensionPixelSize(R.dimen.App_size_dp2));
                            tvEnd.setLayoutParams(layoutParams1);
                            tvEnd.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            tvEnd.setText(s2);
                            tvEnd.setTextColor(resources.getColor(R.color.colorAndroidText));

                            horizontalLayout.addView(tvEnd);
                        }
                    }


                    //设置选项
                    if (exerciseAnswer != null && exerciseAnswer.trim().length() > 0) {
                        //分割选项
                        options = exerciseAnswer.split("\\^");

                        // The options are the "^"-separated answers, shuffled. Each gets a visible
                        // chip and an invisible twin linked by tags, as in type 3.
                        List<String> optionLists = Arrays.asList(options);
                        Collections.shuffle(optionLists);  //打乱了的选项

                        for (int i = 0; i < optionLists.size(); i++) {

                            String s = optionLists.get(i);
                            s = s.trim();
                            TextView tv = new TextView(context);
                            tv.setGravity(Gravity.CENTER);
                            tv.setPadding(resources.getDimensionPixelSize(R.dimen.App_size_dp12),
                                    resources.getDimensionPixelSize(R.dimen.App_size_dp2),
                                    resources.getDimensionPixelSize(R.dimen.App_size_dp12),
                                    resources.getDimensionPixelSize(R.dimen.App_size_dp2));

                            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                            tv.setLayoutParams(layoutParams);
                            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

                            tv.setText(s);
                            tv.setTextColor(resources.getColor(R.color.colorAndroidText));
                            tv.setBackgroundResource(R.drawable.shape_clicktext);

                            answerWordWrap.addView(tv);

                            // 创建拖动选择块
                            TextView tvDrag = new TextView(context);
                            tvDrag.setGravity(Gravity.CENTER);
                            tvDrag.setPadding(resources.getDimensionPixelSize(R.dimen.App_size_dp12),
                                    resources.getDimensionPixelSize(R.dimen.App_size_dp2),
                                    resources.getDimensionPixelSize(R.dimen.App_size_dp12),
                                    resources.getDimensionPixelSize(R.dimen.App_size_dp2));
                            tvDrag.setLayoutParams(layoutParams);
                            tvDrag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                            tvDrag.setText(s);
                            tvDrag.setTextColor(resources.getColor(R.color.colorAndroidText));
                            tvDrag.setBackgroundResource(R.drawable.shape_clicktext);
                            tvDrag.setVisibility(View.INVISIBLE);

                            dragLayer.addView(tvDrag);
                            //为一对选择块挂标签，方便查询
                            tv.setTag(tvDrag);
                            tvDrag.setTag(tv);
                        }

                    }

                }

                // Type 5 plays only the click sound before grading, because this branch sets up no
                // audio.
                btCheck.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            v.setBackgroundResource(R.drawable.gradual_yellow_d);
                        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                            v.setBackgroundResource(R.drawable.gradual_yellow);
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            v.setBackgroundResource(R.drawable.gradual_yellow);

                            activity.playClickSound();
                            markAnswers(ExerciseDialog.this);

                        }
                        return false;
                    }
                });

                // 异步初始化，设定字体大小
                final Runnable waitTask = new Runnable() {
                    public void run() {
                        fitAllText(ExerciseDialog.this);
                    }
                };
                // Posted so that fitAllText runs after layout, when the rows have a width. Before
                // layout getWidth returns 0, and shrinkLayoutToFit's loop would not run.
                questionLayout.post(waitTask);

            } else if (exerciseData.chapterIndex == 6) {
                //#题型6：图片选词，把选项拖到图片下方

                questionLayout.setVisibility(View.VISIBLE);
                tipsView.setVisibility(View.GONE);       //取消提示
                vSplit.setVisibility(View.VISIBLE);      //显示分割线
                wordContainer.setVisibility(View.GONE);  //隐藏排序区域

                tvExerciseInfo.setText("请将选项拖拽到正确图片的下方空格处，放错可重新拖放，确认之后不能修改。");

                // 设置问题
                optionViews = new ArrayList<>();
                ImageView imageView;

                if (exerciseItems != null && exerciseItems.trim().length() > 0) {
                    // Each CRLF-separated line is an image file name. Every image gets a vertical
                    // unit with the image above its blank.
                    String[] imagePaths = exerciseItems.split("\r\n");
                    int imgWidth, imgHeight;
                    int countPerLine;

                    if (mode == 0) {
                        // In mode 0, up to four images use fixed dp128 × dp88 tiles, two per row.
                        // With more images, suppose dp16 is 48 px, dp8 is 24 px and contentWidth
                        // is 1080: the width is (1080 − 96) / 3 − 48 = 280 and the height is 280 ×
                        // 2 / 3 = 186, three per row.
                        if (imagePaths.length <= 4) {
                            // 不超过4张：每行2张
                            imgWidth = resources.getDimensionPixelSize(R.dimen.App_size_dp128);
                            imgHeight = resources.getDimensionPixelSize(R.dimen.App_size_dp88);
                            countPerLine = 2;
                        } else {
                            // 多于4张：每行3张
                            imgWidth = ((contentWidth - resources.getDimensionPixelSize(R.dimen.App_size_dp16) * 2) / 3)
                                    - (resources.getDimensionPixelSize(R.dimen.App_size_dp8) * 2);
                            imgHeight = imgWidth * 2 / 3;
                            countPerLine = 3;
                        }
                    } else {
                        // 按可用宽度计算每行个数
                        int lineWidth = contentWidth - resources.getDimensionPixelSize(R.dimen.App_size_dp16) * 2;
                        int unitWidth = resources.getDimensionPixelSize(R.dimen.App_size_dp96);
                        countPerLine = lineWidth / (resources.getDimensionPixelSize(R.dimen.App_size_dp8) * 2
                                + unitWidth + 2);
                        imgWidth = resources.getDimensionPixelSize(R.dimen.App_size_dp96);
                        imgHeight = resources.getDimensionPixelSize(R.dimen.App_size_dp72);
                    }

                    // 创建视图
                    LinearLayout horizontalLayout = null;

                    for (int i = 0; i < imagePaths.length; i++) {

                        // A new row starts every countPerLine images. With five images at three
                        // per row, indexes 0–2 share the first row and 3–4 the second.
                        if (i % countPerLine == 0) {
                            horizontalLayout = new LinearLayout(context);
                            LinearLayout.LayoutParams layoutParams = ScreenUtils.createLayoutParams(horizontalLayout, 0, Gravity.CENTER, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            layoutParams.gravity = Gravity.CENTER;
                            horizontalLayout.setLayoutParams(layoutParams);
                            questionLayout.addView(horizontalLayout);
                        }

                        LinearLayout verticalLyUint = new LinearLayout(context);
                        verticalLyUint.setOrientation(LinearLayout.VERTICAL);
                        verticalLyUint.setGravity(Gravity.CENTER);

                        // 平分行宽
                        LinearLayout.LayoutParams hyphoparams = new LinearLayout.LayoutParams(
                                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                        // Zero width with weight 1 splits each row evenly among its units, so the
                        // units in a shorter last row each get a wider share.
                        hyphoparams.gravity = Gravity.CENTER;
                        verticalLyUint.setLayoutParams(hyphoparams);
                        horizontalLayout.addView(verticalLyUint);

                        // 创建图片视图
                        imageView = new ImageView(context);

                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(imgWidth, imgHeight);
                        layoutParams.gravity = Gravity.CENTER;
                        layoutParams.setMargins(resources.getDimensionPixelSize(R.dimen.App_size_dp8),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp4),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp8),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp1));
                        imageView.setLayoutParams(layoutParams);
                        imageView.setBackgroundResource(R.drawable.gradual_bluefull);

                        File f = new File(resourcePath + imagePaths[i]);
                        if (f.exists()) {
                            imageView.setImageURI(Uri.fromFile(f));
                        } else {
                            imageView.setImageBitmap(ScreenUtils.loadBitmap(context, R.drawable.img_load_failure, imgWidth, imgHeight, false));
                        }

                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        verticalLyUint.addView(imageView);

                        // 留出的填词空格
                        TextView tv = new TextView(context);
                        tv.setGravity(Gravity.CENTER);
                        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        tv.setPadding(resources.getDimensionPixelSize(R.dimen.App_size_dp12),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp2),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp12),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp2));
                        tv.setLayoutParams(layoutParams);
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        tv.setText("_____");
                        tv.setTextColor(resources.getColor(R.color.colorAndroidText));
                        tv.setBackgroundResource(R.drawable.shape_wordquestion);

                        verticalLyUint.addView(tv);
                        // The blank's parent is this vertical unit. markAnswers attaches its
                        // correction label there, and shrinkTextToFit measures the unit's width.
                        optionViews.add(tv);
                    }

                }

                //设置选项
                if (exerciseAnswer != null && exerciseAnswer.trim().length() > 0) {
                    //分割选项
                    String[] options = exerciseAnswer.split("\\^");

                    List<String> optionLists = Arrays.asList(options);
                    Collections.shuffle(optionLists);

                    for (int i = 0; i < optionLists.size(); i++) {

                        String s = optionLists.get(i);
                        s = s.trim();
                        TextView tv = new TextView(context);
                        tv.setGravity(Gravity.CENTER);
                        tv.setPadding(resources.getDimensionPixelSize(R.dimen.App_size_dp12),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp2),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp12),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp2));

                        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                        tv.setLayoutParams(layoutParams);
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

                        tv.setText(s);
                        tv.setTextColor(resources.getColor(R.color.colorAndroidText));
                        tv.setBackgroundResource(R.drawable.shape_clicktext);

                        answerWordWrap.addView(tv);
                        TextView tvDrag = new TextView(context);
                        tvDrag.setGravity(Gravity.CENTER);
                        tvDrag.setPadding(resources.getDimensionPixelSize(R.dimen.App_size_dp12),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp2),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp12),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp2));
                        tvDrag.setLayoutParams(layoutParams);
                        tvDrag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        tvDrag.setText(s);
                        tvDrag.setTextColor(resources.getColor(R.color.colorAndroidText));
                        tvDrag.setBackgroundResource(R.drawable.shape_clicktext);
                        tvDrag.setVisibility(View.INVISIBLE);

                        dragLayer.addView(tvDrag);

                        tv.setTag(tvDrag);
                        tvDrag.setTag(tv);
                    }

                    // The check button is wired only when answers exist. After grading, a post
                    // re-reads dragLayer's size, since grading can add correction labels below the
                    // images.
                    btCheck.setOnTouchListener(new View.OnTouchListener() {

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                v.setBackgroundResource(R.drawable.gradual_yellow_d);
                            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                                v.setBackgroundResource(R.drawable.gradual_yellow);
                            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                                v.setBackgroundResource(R.drawable.gradual_yellow);

                                activity.playClickSound();
                                markAnswers(ExerciseDialog.this);
                                final Runnable waitTask = new Runnable() {
                                    public void run() {
                                        layerHeight = dragLayer.getHeight();
                                        layerWidth = dragLayer.getWidth();
                                    }
                                };
                                dragLayer.post(waitTask);
                            }
                            return false;
                        }
                    });

                }

                // 异步初始化，设定字体大小
                final Runnable waitTask = new Runnable() {
                    public void run() {
                        fitAllText(ExerciseDialog.this);
                    }
                };
                questionLayout.post(waitTask);
            }

        } else {

            // 其他题型
            forType_1_2_4.setVisibility(View.GONE);
            // Any other chapterIndex shows the drag area without building content for it.
            forType_3_5_6.setVisibility(View.VISIBLE);
        }

        // #公共
        //设定返回按钮
        Button btBack = dialogView.findViewById(R.id.btBack);
        // Back dismisses the dialog, which runs the dismiss cleanup and reports 0.
        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });


    }

    // 提示计时器：计时结束后恢复提示文字
    public class HintTimer extends CountDownTimer {

        /**
         * Both values are in milliseconds, and every construction site passes 3000 for both.
         */
        public HintTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {

            // Restoring "点击提示" reopens the gate that HintClickListener checks, so the next tap on
            // the label can show the hint again.
            if (activity != null && tipsView != null){

                // 恢复提示文字
                tipsView.setText("点击提示");
            }
        }
    }

    // 点击显示提示并开始计时
    public class HintClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The tips text doubles as state. While a hint is shown the text differs and clicks do
            // nothing, until HintTimer puts "点击提示" back.
            if (tipsView.getText().equals("点击提示")) {
                // For types 1 and 2 the hint is everything after the first "^" of chapterName,
                // untrimmed. Type 4 uses videoUrl and type 3 uses the whole chapterName. Any other
                // type leaves the hint null.
                String hint = null;
                final LessonRecord record = exerciseData;

                // 处理不同题型
                if (record.chapterIndex == 4) {
                    // 题型4：解析提示
                    hint = exerciseData.videoUrl;
                } else if (record.chapterIndex == 1 || record.chapterIndex == 2) {
                    // 题型1，2：截取"^"之后的提示
                    String strImgOptionText = exerciseData.chapterName;
                    if (!TextUtils.isEmpty(strImgOptionText)) {
                        int pos = strImgOptionText.indexOf("^");
                        if (pos > 0) {
                            hint = strImgOptionText.substring(pos + 1);
                        }
                    }
                } else if (record.chapterIndex == 3) {
                    // 题型3：题干作为提示
                    hint = exerciseData.chapterName;
                }

                // 设置提示
                if (!TextUtils.isEmpty(hint)) {
                    // An empty hint leaves the label unchanged, but the timer below still
                    // restarts.
                    tipsView.setText(hint);
                }

                // 启动倒计时
                hintTimer.cancel();
                // Cancelling first makes start begin a fresh three-second countdown. hintTimer is
                // not null here, because every place that attaches this listener also creates the
                // timer beside it.
                hintTimer.start();
            }
        }

    }

    // 题型1，4：文字选项点击
    public class OptionTouchListener implements View.OnTouchListener {

        /**
         * Returns true for every event so that the view keeps receiving the gesture through
         * ACTION_UP. DOWN darkens the option, CANCEL restores it, and UP grades it.
         */
        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {

                // 变色为深蓝
                v.setBackgroundResource(R.drawable.gradual_blue_d);
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setBackgroundResource(R.drawable.gradual_blue);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {

                TextView tv = (TextView) v;
                // The tag is the option's index, which equals its child position in itemLayout
                // because the options were added in index order.
                selectedIndex = (int) v.getTag();

                // 点击结果
                String answer = exerciseData.endTime;

                // 未选中的选项恢复蓝色背景
                for(int i = 0; i<itemLayout.getChildCount(); i++) {

                    // Every other option is reset to blue and gets the key icon if it is the
                    // correct one, so a wrong tap also reveals the answer. Example: with endTime
                    // "2" and a tap on A, option C shows the key icon and A shows the wrong icon.
                    if(i != selectedIndex) {
                        TextView otherTv = (TextView) itemLayout.getChildAt(i);
                        otherTv.setBackgroundResource(R.drawable.gradual_blue);// #变色回初始化-蓝
                        Drawable drawable;

                        // 正确答案显示答案图标
                        if (!TextUtils.isEmpty(answer) && answer.equals(String.valueOf(i))) {
                            drawable = context.getDrawable(R.drawable.ic_key_answer);
                        } else {
                            drawable = context.getDrawable(R.drawable.shape_none);
                        }

                        if (drawable != null) {
                            drawable.setBounds(0, 0, resources.getDimensionPixelSize(R.dimen.App_size_dp24), resources.getDimensionPixelSize(R.dimen.App_size_dp24));
                        }

                        otherTv.setCompoundDrawables(drawable, null, null, null);
                        otherTv.setCompoundDrawablePadding(0);
                    }
                }

                // 设置选中效果
                Drawable drawable;
                // The answer is the zero-based index written as a decimal string, so an empty
                // endTime makes every tap wrong.
                if (!TextUtils.isEmpty(answer) && answer.equals(String.valueOf(selectedIndex))) {

                    // 播放声音
                    activity.playRightSound();
                    drawable = context.getDrawable(R.drawable.ic_right);
                } else {

                    // 播放声音
                    activity.playWrongSound();
                    drawable = context.getDrawable(R.drawable.ic_wrong);
                }

                if (drawable != null) {
                    // Example at density 3, where dp4 is 12 px and dp16 is 48 px: the bounds span
                    // 12 to 60 horizontally and 0 to 48 vertically, a 48 px square shifted 12 px
                    // right, with dp8 padding after it.
                    int drawableLeft = resources.getDimensionPixelSize(R.dimen.App_size_dp4);
                    int drawableOffset = resources.getDimensionPixelSize(R.dimen.App_size_dp4);
                    int drawableRight = resources.getDimensionPixelSize(R.dimen.App_size_dp16) + drawableOffset;
                    int drawableBottom = resources.getDimensionPixelSize(R.dimen.App_size_dp16);
                    drawable.setBounds(drawableLeft, 0, drawableRight, drawableBottom);
                }
                tv.setCompoundDrawables(drawable, null, null, null);
                tv.setCompoundDrawablePadding(resources.getDimensionPixelSize(R.dimen.App_size_dp8));
                tv.setBackgroundResource(R.drawable.gradual_lblue);// 选中项变为浅蓝

                // 题型4：显示解析提示
                if (exerciseData.chapterIndex == 4) {
                    // Type 4 shows its explanation in the tips label right after any answer. While
                    // the label shows that text, HintClickListener ignores taps.
                    String strImgOptionText = exerciseData.videoUrl;
                    if (!TextUtils.isEmpty(strImgOptionText)) {
                        tipsView.setText(strImgOptionText);
                    }
                }
            }
            return true;
        }
    }

    // 题型2：图片选项点击
    public class ImageOptionTouchListener implements View.OnTouchListener{
        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // 按下
                v.setBackgroundResource(R.drawable.gradual_bluefull_d);
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setBackgroundResource(R.drawable.gradual_bluefull);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {

                // Grading reads the option index from the tag. The same tag is read again below to
                // pick the file to decode.
                selectedIndex = (int) v.getTag();
                // 设置选中图片
                v.setBackgroundResource(R.drawable.gradual_bluefull);
                ImageView iv = (ImageView) v;
                int index = (int) iv.getTag();

                Bitmap bitmap;
                if (index >= 0 && index < optionPaths.length) {
                    // The tapped image is decoded fresh from its file, so marks from earlier taps
                    // are not drawn twice. If decoding fails, the method returns with no sound and
                    // no change to the other images.
                    bitmap = BitmapFactory.decodeFile(resourcePath + optionPaths[index]);
                } else {
                    bitmap = null;
                }

                if (bitmap == null) {
                    return true;
                }

                int w = bitmap.getWidth();
                int h = bitmap.getHeight();
                // 图片布局宽度
                int bw = resources.getDimensionPixelSize(R.dimen.App_size_dp120);
                int bh = resources.getDimensionPixelSize(R.dimen.App_size_dp88);
                double bp = bw / 6.0;
                // The mark is about a sixth of the decoded width: w2 = w / bw × bw / 6 = w / 6,
                // and h2 = h × bw / (6 × bh). Example: a 600 × 450 bitmap with bw 360 and bh 264
                // gives bp 60, w2 100 and h2 102.
                int w2 = (int) (w * 1.0 / bw * bp);
                int h2 = (int) (h * 1.0 / bh * bp);
                Bitmap bitmapKey;
                String result = exerciseData.endTime;
                String rightIndex;
                if (result != null) {
                    // The correct index is the part of endTime before its first "^", parsed as an
                    // integer, so "1^" followed by more text means the second image. A null
                    // endTime gives -1, which matches no tag, so every tap is graded wrong.
                    rightIndex = result.substring(0, result.indexOf("^"));
                } else {
                    rightIndex = "-1";
                }
                int right = Integer.parseInt(rightIndex);
                if (right == selectedIndex) {
                    activity.playRightSound();
                    bitmapKey = ScreenUtils.loadBitmap(context, R.drawable.ic_right, w2, h2, false);
                } else {
                    activity.playWrongSound();
                    bitmapKey = ScreenUtils.loadBitmap(context, R.drawable.ic_wrong, w2, h2, false);
                }
                if (bitmapKey != null) {
                    // Decoded bitmaps are usually immutable and Canvas requires a mutable one, so
                    // an ARGB_8888 mutable copy is made before drawing.
                    if (!bitmap.isMutable()) {
                        bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                    }
                    Canvas canvas = new Canvas(bitmap);
                    canvas.save();
                    // The right or wrong mark is drawn 4 px in from the bitmap's top-left corner,
                    // in bitmap pixels, before FIT_XY scales the result.
                    canvas.drawBitmap(bitmapKey, 4, 4, new Paint());
                }
                iv.setImageBitmap(bitmap);

                // 对照选项
                int lineCount = itemLayout.getChildCount();
                for (int i = 0; i < lineCount; i++) {
                    LinearLayout lineLayout = (LinearLayout) itemLayout.getChildAt(i);
                    for (int j = 0; j < lineLayout.getChildCount(); j++) {
                        // Row i, column j maps back to option i × 2 + j, so row 1, column 0 is
                        // option 2.
                        int correctId = i * 2 + j;// 选项序号
                        if (correctId != selectedIndex) {
                            ImageView ivCorrect = (ImageView) lineLayout.getChildAt(j);

                            // If the correct image is not the one tapped, it gets the key mark at
                            // a quarter of its width, drawn at the origin. Every other untapped
                            // image is reloaded from its file, which clears marks left by earlier
                            // taps.
                            if (correctId == Integer.parseInt(rightIndex)) {
                                index = (int) ivCorrect.getTag();
                                if (index >= 0 && index < optionPaths.length) {
                                    bitmap = BitmapFactory.decodeFile(resourcePath + optionPaths[index]);
                                } else {
                                    bitmap = null;
                                }

                                if (bitmap != null) {
                                    w = bitmap.getWidth();
                                    h = bitmap.getHeight();
                                    bw = resources.getDimensionPixelSize(R.dimen.App_size_dp120);
                                    bh = resources.getDimensionPixelSize(R.dimen.App_size_dp88);
                                    bp = bw / 4.0;
                                    w2 = (int) (w * 1.0 / bw * bp);
                                    h2 = (int) (h * 1.0 / bh * bp);
                                    bitmapKey = ScreenUtils.loadBitmap(context, R.drawable.ic_key_answer, w2, h2, false);
                                    if (bitmapKey != null) {
                                        if (!bitmap.isMutable()) {
                                            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                                        }
                                        Canvas canvas = new Canvas(bitmap);
                                        canvas.save();
                                        canvas.drawBitmap(bitmapKey, 0, 0, new Paint()); // 标记正确答案
                                    }
                                    ivCorrect.setImageBitmap(bitmap);
                                }
                            } else {
                                File imgPath = new File(resourcePath + optionPaths[correctId]);
                                if (imgPath.exists()) {
                                    ivCorrect.setImageURI(Uri.fromFile(imgPath));
                                } else {
                                    ivCorrect.setImageBitmap(ScreenUtils.loadBitmap(context, R.drawable.img_load_failure, resources.getDimensionPixelSize(R.dimen.App_size_dp120), resources.getDimensionPixelSize(R.dimen.App_size_dp88), false));
                                }
                            }
                        }
                    }
                }
            }
            return true;
        }
    }

    // 题型2：点击播放音频
    public class AudioClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            // 播放音频
            String audioPath = (String)v.getTag();
            // The path is the tag set by the constructor, and it is present only when the audio
            // file existed at that time.
            if (audioPath == null) return; // 音频未找到，不播放

            if(!ScreenUtils.fileExists(audioPath)) { // 音频未找到，不播放
                return;
            }

            if(mediaPlayer != null) {

                // 正在播放时不处理
                if(mediaPlayer.isPlaying()){
                    // A tap while audio is playing is ignored rather than restarting playback.
                    return;
                }

                // Reset returns the player to idle so a new source can be set, and prepare then
                // runs synchronously before start.
                mediaPlayer.reset();
                try {
                    mediaPlayer.setDataSource(audioPath);
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    // 题型3，5，6：检查填写的内容
    public static void markAnswers(ExerciseDialog handler) {
        // Static and handed the dialog. It splits endTime on "^" and compares each trimmed answer
        // with the trimmed text of the blank at the same index: wordContainer's children for type
        // 3, optionViews otherwise. A blank still showing underscores counts as wrong, and blanks
        // beyond the number of answers are not checked.
        String correctAnswers = handler.exerciseData.endTime;

        if (correctAnswers == null || correctAnswers.trim().length() <= 0){
            return;
        }

        String[] answers = correctAnswers.split("\\^");

        int answerSize = answers.length;
        for (int i = 0; i < answerSize; i++) {
            String correctAnswer = answers[i].trim();
            String customAnswer;
            TextView optionView;

            if (handler.exerciseData.chapterIndex == 3) {
                // 题型3：排序区域的空格

                optionView = (TextView) handler.wordContainer.getChildAt(i);
                customAnswer = optionView.getText().toString().trim();
            } else {
                //#其他题型：各选项值
                optionView = handler.optionViews.get(i);
                customAnswer = optionView.getText().toString().trim();
            }

            // For type 3 the answer "boy." matches a blank that received "boy" and kept its "."
            // mark.
            if (customAnswer.equals(correctAnswer)) {
                optionView.setBackgroundResource(R.drawable.shape_wordquestionright);
            } else {
                optionView.setBackgroundResource(R.drawable.shape_wordquestionwrong);

                // 题型5，6：答错时在旁边显示正确答案
                if (handler.exerciseData.chapterIndex == 5 || handler.exerciseData.chapterIndex == 6) {
                    // For type 5 the parent is the question row, and for type 6 it is the image
                    // unit. Its tag caches the correction label, so repeated checks add the label
                    // only once; a later correct answer does not remove it.
                    LinearLayout horizontalLayout = (LinearLayout) optionView.getParent();
                    TextView tvCorrect = (TextView) horizontalLayout.getTag();
                    if (tvCorrect == null) {
                        tvCorrect = new TextView(handler.context);

                        LinearLayout.LayoutParams layoutParams;
                        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                        if (handler.exerciseData.chapterIndex == 5) {
                            layoutParams.setMargins(handler.resources.getDimensionPixelSize(R.dimen.App_size_dp8), 0, 0, handler.resources.getDimensionPixelSize(R.dimen.App_size_dp4));
                            tvCorrect.setLayoutParams(layoutParams);
                            tvCorrect.setPadding(handler.resources.getDimensionPixelSize(R.dimen.App_size_dp4),
                                    handler.resources.getDimensionPixelSize(R.dimen.App_size_dp1),
                                    handler.resources.getDimensionPixelSize(R.dimen.App_size_dp4),
                                    handler.resources.getDimensionPixelSize(R.dimen.App_size_dp1));
                            tvCorrect.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                        } else {
                            layoutParams.setMargins(0, handler.resources.getDimensionPixelSize(R.dimen.App_size_dp2), 0, 0);
                            tvCorrect.setLayoutParams(layoutParams);
                            tvCorrect.setGravity(Gravity.CENTER);
                            tvCorrect.setPadding(handler.resources.getDimensionPixelSize(R.dimen.App_size_dp2),
                                    handler.resources.getDimensionPixelSize(R.dimen.App_size_dp1),
                                    handler.resources.getDimensionPixelSize(R.dimen.App_size_dp2),
                                    handler.resources.getDimensionPixelSize(R.dimen.App_size_dp1));
                        }

                        tvCorrect.setText(correctAnswer);
                        tvCorrect.setTextColor(handler.resources.getColor(R.color.colorAndroidText));
                        tvCorrect.setBackgroundColor(handler.resources.getColor(R.color.colorLightText));
                        horizontalLayout.addView(tvCorrect);
                        horizontalLayout.setTag(tvCorrect);
                    }

                    // Type-5 rows are shrunk again, because the added label widens the row.
                    if (handler.exerciseData.chapterIndex == 5) {
                        handler.shrinkLayoutToFit(horizontalLayout);
                    }
                }
            }
        }

        if (handler.exerciseData.chapterIndex == 3) {
            // 题型3：在提示处显示正确答案
            StringBuilder strBuilder = ScreenUtils.builderOf("正确答案：");
            correctAnswers = correctAnswers.replace("^", " ");
            strBuilder.append(correctAnswers);
            correctAnswers = strBuilder.toString();

            handler.tipsView.setText(correctAnswers);
        }
    }

    // 题型5，6：调整字体大小
    public static void fitAllText(ExerciseDialog handler) {

        // Runs from a post after layout, so the blanks and their parents already have widths.
        int count = handler.optionViews.size();

        // 题型6：逐个缩小空格文字
        if (handler.exerciseData.chapterIndex == 6){
            // The first blank's pixel size becomes the start size for every later shrinkTextToFit
            // call, so a blank grows back to that size when a shorter word is dropped into it.
            // With no blanks, textSize is left unset.
            if (count > 0){

                // 记录最大字体大小
                handler.textSize = handler.optionViews.get(0).getTextSize();
            }

            for (int i = 0; i < count; i++) {

                TextView tv = handler.optionViews.get(i);
                handler.shrinkTextToFit(tv);
            }
        } else {
            //#题型5
            for (int i = 0; i < count; i++) {

                // Each type-5 blank sits in its own question row, so this shrinks every row once.
                LinearLayout ll = (LinearLayout) handler.optionViews.get(i).getParent();
                handler.shrinkLayoutToFit(ll);
            }
        }

    }


    // 拖动事件监听器
    public class DragTouchListener implements View.OnTouchListener {

        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View v, MotionEvent event) {
            // DOWN finds a chip, or a filled blank, under the finger and shows its twin there.
            // MOVE drags the twin, UP drops it into the blank with the most overlap or sends it
            // back, and CANCEL sends it back.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN://开始拖动

                    //获取当前坐标值
                    float x = event.getRawX();
                    // Raw coordinates are screen-based, which matches getLocationOnScreen below,
                    // so the hit tests do not depend on dragLayer's own offset.
                    float y = event.getRawY();

                    //获取所有选项词汇的矩形框
                    int[] location = new int[2];
                    TextView dragTextView = null;
                    int childWidth;
                    int childHeight;
                    int childCount = answerWordWrap.getChildCount();
                    // Chips are searched first. dragTextView is reset to null after each miss, so
                    // it is non-null after the loop only on a hit. The bounds are strict, so a
                    // touch exactly on an edge misses.
                    for (int i = 0; i < childCount; i++) {

                        dragTextView = (TextView) answerWordWrap.getChildAt(i);
                        dragTextView.getLocationOnScreen(location);
                        float left = location[0];             //左
                        float top = location[1];

                        childWidth = dragTextView.getWidth(); //长度
                        childHeight = dragTextView.getHeight();

                        float right = left + childWidth;    //右
                        float bottom = top + childHeight;   //下

                        //判断是否点中某一个选项组件

                        if (x > left && x < right && y > top && y < bottom) {
                            break;
                        }
                        dragTextView = null;
                    }

                    TextView tagTextView;
                    // No chip was hit, so the blanks are searched, letting a word that was already
                    // placed be dragged back out.
                    if (dragTextView == null) {
                        // 检测空格中已放入的选项词汇，可以重新拖出
                        childCount = exerciseData.chapterIndex == 3 ? wordContainer.getChildCount() : optionViews.size();

                        for (int i = 0; i < childCount; i++) {
                            dragTextView = (TextView) (exerciseData.chapterIndex == 3 ? wordContainer.getChildAt(i) : optionViews.get(i));
                            dragTextView.getLocationOnScreen(location);

                            float left = location[0];
                            float top = location[1];
                            childWidth = dragTextView.getWidth(); //长度
                            childHeight = dragTextView.getHeight();

                            float right = left + childWidth;    //右
                            float bottom = top + childHeight;   //下

                            //判断是否点中某一个选项组件

                            if (x > left && x < right && y > top && y < bottom) {
                                break;
                            }
                            dragTextView = null;
                        }
                        if (dragTextView == null)
                            return true;//无选中便不继续
                        // An empty blank has a null tag, so touching it starts no drag.
                        if (!(dragTextView.getTag() instanceof TextView)) return true;
                        if (dragTextView.getVisibility() == View.INVISIBLE) return true;

                        // A filled blank's tag is the twin it holds, and that twin's tag is the
                        // original chip. The twin becomes visible over the blank to be dragged,
                        // the chip stays invisible, and the blank goes back to underscores with
                        // its tag cleared.
                        tagTextView = (TextView) dragTextView.getTag();
                        TextView tagForDragTextView = (TextView) tagTextView.getTag();
                        float y0;
                        String question = "_____";
                        if (exerciseData.chapterIndex == 3) {
                            // 题型3：还原空格后的标点

                            String answer = dragTextView.getText().toString();
                            // A type-3 blank's text ends with the punctuation added on drop, so
                            // "boy." restores "_____.".
                            String strLastChar = answer.substring(answer.length() - 1);
                            if (strLastChar.equals(".") || strLastChar.equals("?")
                                    || strLastChar.equals("!") || strLastChar.equals(",")
                                    || strLastChar.equals("。") || strLastChar.equals("？")
                                    || strLastChar.equals("！") || strLastChar.equals("，")
                            ) {
                                question = ScreenUtils.concatText("_____", strLastChar);
                            }

                            //容器
                            float x0 = wordContainer.getX();
                            // The twin's position is the blank's position in its parent plus the
                            // parent container's position; for type 6 both the unit's and the
                            // row's offsets are added. This places the twin over the blank in
                            // dragLayer's coordinates.
                            tagTextView.setX(dragTextView.getX() + x0);
                            y0 = wordContainer.getY();
                        } else if(exerciseData.chapterIndex != 5) {
                            // 题型6：空格在图片单元内
                            ViewGroup verticalLayout = (ViewGroup) dragTextView.getParent();
                            ViewGroup horizontalLayout = (ViewGroup) verticalLayout.getParent();
                            float x0 = verticalLayout.getX() + horizontalLayout.getX();
                            tagTextView.setX(dragTextView.getX() + x0);
                            y0 = verticalLayout.getY() + horizontalLayout.getY();
                        } else {
                            // 题型5：空格在题目行内
                            ViewGroup horizontalLayout = (ViewGroup) dragTextView.getParent();
                            float x0 = horizontalLayout.getX();
                            tagTextView.setX(dragTextView.getX() + x0);
                            y0 = horizontalLayout.getY();
                        }

                        //选项随拖动
                        tagTextView.setY(dragTextView.getY() + y0);
                        dragTextView.setText(question);

                        if(exerciseData.chapterIndex == 6) {
                            shrinkTextToFit(dragTextView);
                        }

                        dragTextView.setTag(null);
                        tagTextView.setVisibility(View.VISIBLE);
                        tagForDragTextView.setVisibility(View.INVISIBLE);
                    } else {
                        if (!(dragTextView.getTag() instanceof TextView)) return true;
                        if (dragTextView.getVisibility() == View.INVISIBLE) return true;

                        tagTextView = (TextView) dragTextView.getTag();
                        // Dragging from the word area hides the chip and shows its twin at the
                        // chip's position, offset by answerWordWrap's position.
                        dragTextView.setVisibility(View.INVISIBLE);

                        //对选择块加以移动
                        float x0 = answerWordWrap.getX();
                        tagTextView.setX(dragTextView.getX() + x0);
                        float y0 = answerWordWrap.getY();
                        tagTextView.setY(dragTextView.getY() + y0);
                        tagTextView.setVisibility(View.VISIBLE);//显现

                    }
                    //为拖动视图赋值
                    draggedView = tagTextView;

                    // 获取最新坐标
                    lastRawX = event.getRawX();
                    // DOWN stores the starting point that the first MOVE measures its offset from.
                    lastRawY = event.getRawY();
                    break;

                case MotionEvent.ACTION_MOVE://拖动中
                    if (draggedView == null) return false;

                    // 计算偏移量
                    float offsetX = lastRawX - event.getRawX();
                    float offsetY = lastRawY - event.getRawY();

                    // 设置控件的新的View位置
                    float newY = draggedView.getY() - offsetY;
                    float newX = draggedView.getX() - offsetX;

                    // Clamp so the twin stays inside dragLayer. With layerHeight 800 and a 40 px
                    // tall twin, newY is capped at 760. Both bounds are 0 until the posted
                    // measurement has run.
                    if (newY < 0) {
                        newY = 0;
                    } else if (newY > layerHeight - draggedView.getHeight()) {
                        newY = layerHeight - draggedView.getHeight();
                    }
                    if (newX < 0) {
                        newX = 0;
                    } else if (newX > (layerWidth - draggedView.getWidth())) {
                        newX = layerWidth - draggedView.getWidth();
                    }

                    // 更新View的位置
                    draggedView.setX(newX);
                    draggedView.setY(newY);

                    // 更新新的坐标
                    lastRawX = event.getRawX();
                    lastRawY = event.getRawY();
                    break;

                case MotionEvent.ACTION_UP://拖动结束
                    if (draggedView == null) return false;

                    //拖动块与空格位置重叠判断
                    Rect rectDragged = new Rect();
                    // Both rectangles come from getGlobalVisibleRect, so they are in the same
                    // coordinate system and can be compared for overlap.
                    draggedView.getGlobalVisibleRect(rectDragged);

                    double areaDragged = rectDragged.width() * rectDragged.height();

                    childCount = exerciseData.chapterIndex == 3 ? wordContainer.getChildCount() : optionViews.size();

                    // The loop keeps the blank with the largest overlap, and areaOption is that
                    // blank's visible area. bestIndex starts at 0 but is used only if the overlap
                    // passes the test below.
                    double bestSmap = 0.0;
                    double areaOption = 0.0;
                    int bestIndex = 0;

                    // 找出重叠面积最大的空格
                    for (int i = 0; i < childCount; i++) {

                         TextView optionView = (TextView) (exerciseData.chapterIndex == 3 ? wordContainer.getChildAt(i) : optionViews.get(i));
                         Rect rectOption = new Rect();

                         optionView.getGlobalVisibleRect(rectOption);

                         double option = ScreenUtils.overlapArea(rectDragged, rectOption);

                         if (option > bestSmap) {
                             areaOption = rectOption.width() * rectOption.height();
                             bestIndex = i;
                             bestSmap = option;
                         }
                     }

                    //#重叠超过拖动块或空格的一半
                    TextView bestOptionView;
                    // A drop needs more than 1 px² of overlap and more than half of either area.
                    // Example: a 200 × 60 twin (12000) over a 180 × 60 blank (10800) is rejected
                    // at an overlap of 5000 and accepted at 6000, since 6000 exceeds 5400.
                    if (bestSmap > 1.0 && (bestSmap > areaDragged * 0.5 || bestSmap > areaOption * 0.5)) {

                        bestOptionView = (TextView) (exerciseData.chapterIndex == 3 ? wordContainer.getChildAt(bestIndex) : optionViews.get(bestIndex));
                    } else {
                        bestOptionView = null;
                    }

                    if (bestOptionView != null) {

                        //答案块
                        if (bestOptionView.getTag() != null) {//已有选项，放回原位
                            // If the blank already holds a word, that word's chip reappears in the
                            // word area and its twin is hidden, so each word occupies at most one
                            // blank.
                            TextView previousDrag = (TextView) bestOptionView.getTag();
                            ((TextView) previousDrag.getTag()).setVisibility(View.VISIBLE);
                            previousDrag.setVisibility(View.INVISIBLE);
                        }
                        bestOptionView.setTag(draggedView);
                        String text = draggedView.getText().toString();

                        if(exerciseData.chapterIndex == 3) {
                            // Type 3 keeps the blank's last punctuation mark: dropping "boy" on
                            // "_____." shows "boy.", and dropping it on a blank already holding
                            // "cat." also shows "boy.".
                            String strLastChar = bestOptionView.getText().toString();
                            strLastChar = strLastChar.substring(strLastChar.length() - 1);
                            if (strLastChar.equals(".") || strLastChar.equals("?")
                                    || strLastChar.equals("!") || strLastChar.equals(",")
                                    || strLastChar.equals("。") || strLastChar.equals("？")
                                    || strLastChar.equals("！") || strLastChar.equals("，")
                            ) {
                                text = ScreenUtils.concatText(text, strLastChar);
                            }
                        }
                        bestOptionView.setText(text);

                        // 调整字体
                        if (exerciseData.chapterIndex == 6){
                            TextView tv = bestOptionView;

                            shrinkTextToFit(tv);
                        }

                        ((TextView)draggedView.getTag()).setVisibility(View.INVISIBLE);
                        // After a drop both the twin and the chip are hidden, and the word appears
                        // only as the blank's text.
                        draggedView.setVisibility(View.INVISIBLE); // 拖动块隐藏

                        draggedView = null;

                        //更新界面
                        questionLayout.postInvalidate();

                     }else{
                        ((TextView)draggedView.getTag()).setVisibility(View.VISIBLE);
                        // On a miss the word goes back: the chip becomes visible and the twin is
                        // hidden.
                        draggedView.setVisibility(View.INVISIBLE);
                        draggedView  = null;
                     }
                    break;

                case MotionEvent.ACTION_CANCEL://没完成的拖动事件
                    if (draggedView == null) return false;
                    // A cancelled gesture returns the word to the word area, the same way as a
                    // miss.
                    TextView textView = (TextView)draggedView.getTag();
                    textView.setVisibility(View.VISIBLE);
                    draggedView.setVisibility(View.INVISIBLE);
                    draggedView = null;
                    break;
                default:
                    // Other actions are not consumed.
                    return false;
            }
            return true;
        }
    }


    // 缩小字号直到文字在父布局内放得下
    public final void shrinkTextToFit(TextView optionText) {

        // The parent must be a LinearLayout; for type 6 it is the image unit. The available width
        // is the parent's width minus both parents' and the text's horizontal padding.
        final LinearLayout parent = (LinearLayout)optionText.getParent();
        float maxWidth = parent.getWidth();
        maxWidth -= parent.getPaddingLeft();
        maxWidth -= parent.getPaddingRight();
        maxWidth -= optionText.getPaddingLeft();
        maxWidth -= optionText.getPaddingRight();

        float size = textSize;

        // Each call starts from textSize and steps down by 2 px while the text is wider than the
        // space. The width is measured at the size just set, so the loop stops at the first size
        // that fits, or once the next size would be 2 px or less. Example: starting at 54 it tries
        // 54, 52, 50 and so on.
        do {
            optionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            size -= 2.0f;
        } while (size > 2.0f && optionText.getPaint().measureText(optionText.getText().toString()) > maxWidth);
    }

    // 自适应在一行显示
    public final void shrinkLayoutToFit(LinearLayout strLnLayout) {

        // Every child must be a TextView with margin layout params, which holds for type-5 rows,
        // including the correction label markAnswers adds.
        int childCount = strLnLayout.getChildCount();
        float strWidth = 0.0f;// 总字符长度，像素宽度

        for (int i = 0; i < childCount; i++) {
            // 累加每个子视图的文字宽度、内边距和外边距
            TextView child = (TextView) strLnLayout.getChildAt(i);
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) child.getLayoutParams();

            strWidth += child.getPaint().measureText(child.getText().toString());
            strWidth += child.getPaddingLeft();
            strWidth += child.getPaddingRight();
            strWidth += layoutParams.leftMargin;
            strWidth += layoutParams.rightMargin;
        }

        float available = strLnLayout.getWidth();
        available -= strLnLayout.getPaddingLeft();
        available -= strLnLayout.getPaddingRight();

        // Each pass shrinks every child by 2 px together and measures again, so the row narrows
        // while keeping the sizes' proportions. Example: a row measuring 1100 px in 1000 px of
        // space keeps shrinking until the sum fits. The loop does not run when either width is 1
        // px or less, as before layout.
        while (strWidth > 1.0f && available > 1.0f && strWidth > available) {
            strWidth = 0.0f;

            for (int i = 0; i < childCount; i++) {

                TextView child = (TextView) strLnLayout.getChildAt(i);
                float textSize = child.getTextSize() - 2;
                child.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) child.getLayoutParams();

                strWidth += child.getPaint().measureText(child.getText().toString());
                strWidth += child.getPaddingLeft();
                strWidth += child.getPaddingRight();
                strWidth += lp.leftMargin;
                strWidth += lp.rightMargin;
            }
        }
    }

    // 显示对话框
    public void show() {
        // If the dialog has no window, nothing is shown.
        if(this.dialog != null && dialog.getWindow() != null) {
            this.dialog.getWindow().setContentView(dialogView);

            if (mode == 0){
                // Mode 0 opens at full width with height contentHeight, for example 1689 px. Other
                // modes open at width contentWidth with full height.
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, contentHeight);
            } else {
                dialog.getWindow().setLayout(contentWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            // Cancelling with the back key runs the same dismiss cleanup and reports 0.
            dialog.setCancelable(true);
            dialog.show();
        }
    }


    // 对话框关闭回调
    public interface ResultListener {
        /**
         * This class calls it only from the dismiss handler, and always with 0.
         */
        void onResult(int score);
    }
}
