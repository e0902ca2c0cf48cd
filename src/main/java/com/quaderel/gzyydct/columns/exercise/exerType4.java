/*
 * Shows one listening multiple-choice exercise from the current unit's exercise list, chosen by
 * the unit's StudyingIndex, and grades taps on its options. onViewCreated builds the screen: it
 * plays the local audio file at once if the file exists, renders the HTML question, turns the
 * CRLF-separated option text into tappable rows, and redraws a saved answer when the exercise
 * already has a score. OptionTouchListener and HintClickListener count attempts and wrong tries in
 * shared fields. NavClickListener turns those counts into a score, saves it once and uploads it
 * before moving on. Moving to another exercise goes through navigateToExercise, which picks the
 * fragment for the target exercise's type, and onResponse reports the result of adding to or
 * removing from the mistake book.
 */
package com.quaderel.gzyydct.columns.exercise;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.userdata.BookInfo;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.json.JSONArray;

import app.common.util.ui.ScreenUtils;
import app.ui.dialog.model.LessonRecord;
import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.base.RequestTask;

public class exerType4 extends BaseFragment {

    /**
     * The exercise being shown, taken from m_exerlist at StudyingIndex in onViewCreated; its
     * option lines, answer index, hint text and saved selection are all read from its fields.
     */
    public LessonRecord currentExer;
    /**
     * Index of the chosen option row, matching that row's tag; it is -1 until a tap or a restored
     * answer sets it, and NavClickListener skips scoring while it stays negative.
     */
    public int selectedIndex;
    /**
     * attemptCount and wrongCount start at zero each time the view is built and rise with option
     * taps and hint reveals; NavClickListener derives the score from them.
     */
    public int attemptCount;
    public MediaPlayer mediaPlayer;
    public Button prevButton;
    public Button nextButton;
    /**
     * Read once when the fragment is constructed, so this instance does not see later changes to
     * MainApp.currentBook.currentUnit.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;
    public ImageView resultIcon;
    public LinearLayout optionsLayout;
    public TextView tipsView;
    public int wrongCount;
    /**
     * Created only when the exercise has hint text; when it runs out, it puts the tap prompt back
     * on the tips label.
     */
    public HintTimer hintTimer;
    /**
     * Tag returned by the last add/remove request, kept so onResponse can drop replies that belong
     * to other requests.
     */
    public String addRequestTag;

    /**
     * Routes to the fragment for the exercise at index i according to its chapterIndex. Types 11
     * and 13 share one screen, and any other value, such as 10 or 12, navigates nowhere and leaves
     * the current screen in place. Type 4 navigates back to this same destination, which rebuilds
     * the screen for the new StudyingIndex.
     */
    public static void navigateToExercise(exerType4 c, int i) {
        switch (c.unitInfo.m_exerlist.get(i).chapterIndex) {
            case 1:
                c.activity.navController.navigate(R.id.id_exertype1, null, null);
                break;
            case 2:
                c.activity.navController.navigate(R.id.id_exertype2, null, null);
                break;
            case 3:
                c.activity.navController.navigate(R.id.id_exertype3, null, null);
                break;
            case 4:
                c.activity.navController.navigate(R.id.id_exertype4, null, null);
                break;
            case 5:
                c.activity.navController.navigate(R.id.id_exertype5, null, null);
                break;
            case 6:
                c.activity.navController.navigate(R.id.id_exertype6, null, null);
                break;
            case 7:
                c.activity.navController.navigate(R.id.id_exertype7, null, null);
                break;
            case 8:
                c.activity.navController.navigate(R.id.id_exertype8, null, null);
                break;
            case 9:
                c.activity.navController.navigate(R.id.id_exertype9, null, null);
                break;
            case 11:
            case 13:
                c.activity.navController.navigate(R.id.id_exertype11, null, null);
                break;
            case 14:
                c.activity.navController.navigate(R.id.id_exertype14, null, null);
                break;
            case 15:
                c.activity.navController.navigate(R.id.id_exertype15, null, null);
                break;
            case 16:
                c.activity.navController.navigate(R.id.id_exertype16, null, null);
                break;
        }
    }

    /**
     * Cancels the hint timer so that its onFinish does not run against a torn-down fragment, and
     * releases the player if onDestroyView has not already done so.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (hintTimer != null)
            hintTimer.cancel();
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Frees the player along with the view; setting the field to null lets onDestroy and the
     * play-button handler skip it afterwards.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Builds the screen in a fixed order: titles, bounds check, header and navigation buttons,
     * audio, question, hint, option rows, restored answer, mistake-book button and navigation
     * listeners. The early return must come before any view work, because currentExer is not valid
     * when the index is out of range.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // _id 为 -400 时表示错题本
        if (unitInfo._id == -400)
            activity.setTitles("错题本", "听力选择题");
        else
            activity.setTitles("同步练习", "听力选择题");
        int len, i;
        // A StudyingIndex past the end of the list, or a null entry, leaves the screen. Short-circuit
        // evaluation means currentExer is assigned only after the bounds check passes.
        if (!(unitInfo.StudyingIndex < unitInfo.m_exerlist.size() && (currentExer = unitInfo.m_exerlist.get(unitInfo.StudyingIndex)) != null)) {
            if (unitInfo._id == -400)
                activity.navController.navigate(R.id.id_exerbook, null, null);
            else
                activity.navController.navigate(R.id.id_exerstart, null, null);
            return;
        }
        TextView exerTitle = rootView.findViewById(R.id.tvTitle);
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        Button bt = rootView.findViewById(R.id.btGoback);
        resultIcon = rootView.findViewById(R.id.ivIfdo);
        // Because the counters are reset here, a revisited exercise is scored only from the taps
        // made on this visit.
        attemptCount = 0;
        wrongCount = 0;
        selectedIndex = -1;
        // While m_Exerstate is 0, back returns to the start screen or the mistake-book list;
        // otherwise it opens the finish screen.
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                if (unitInfo.m_Exerstate == 0) {
                    if (unitInfo._id == -400)
                        activity.navController.navigate(R.id.id_exerbook, null, null);
                    else
                        activity.navController.navigate(R.id.id_exerstart, null, null);
                } else
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
            }
        });
        rootView.findViewById(R.id.ivMenu).setOnClickListener(new ExerciseMenuClickListener());
        // len holds the exercise count here and is later reused for the option count.
        len = unitInfo.m_exerlist.size();
        String exerTypeString = "同步测验（听力选择题）";
        // The header shows a one-based position; for example, StudyingIndex 2 out of 10 exercises
        // gives "3/10".
        exerTitle.setText(String.format(Locale.CHINESE, "%s %d/%d", exerTypeString, unitInfo.StudyingIndex + 1, len));
        prevButton.setText("上一题");
        if (unitInfo.StudyingIndex == 0)
            prevButton.setVisibility(View.INVISIBLE);
        else
            prevButton.setVisibility(View.VISIBLE);
        // On the last exercise the next button reads "结束". NavClickListener checks that text to
        // open the finish screen instead of advancing.
        if (unitInfo.StudyingIndex == len - 1)
            nextButton.setText("结束");
        else
            nextButton.setText("继续");
        Space space = rootView.findViewById(R.id.spGoback);
        // The extra finish button and its spacer appear only when m_Exerstate is nonzero.
        if (unitInfo.m_Exerstate == 0) {
            bt.setVisibility(View.GONE);
            space.setVisibility(View.GONE);
        } else {
            bt.setVisibility(View.VISIBLE);
            space.setVisibility(View.VISIBLE);
            bt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            });
        }
        final ImageView exerImage = rootView.findViewById(R.id.ivExercise);
        // The image tag holds the play state: 0 means idle and 1 means playing. It is null when no
        // audio file exists; in that case no click listener is set, so the Integer cast never sees
        // null.
        exerImage.setTag(0);
        mediaPlayer = new MediaPlayer();
        // When playback ends, the icon and tag return to idle so the next tap restarts the audio.
        // onError does the same and returns false, which lets MediaPlayer also call the completion
        // listener.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (destroyed) return;
                exerImage.setTag(0);
                exerImage.setImageResource(R.drawable.ic_playdd);
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                exerImage.setTag(0);
                exerImage.setImageResource(R.drawable.ic_playdd);
                return false;
            }
        });
        String localPath, checkPath, audioUrl;
        TextView exerInfo = rootView.findViewById(R.id.tvExerciseInfo);
        audioUrl = currentExer.audioUrl;
        // Only an audioUrl longer than two characters counts as audio; a null or shorter value
        // hides the play image and switches the instruction text.
        if (audioUrl != null && audioUrl.length() > 2) {
            exerInfo.setText("听语音，选答案。");
            // The local path is built from filesDir plus "/book", the book id, "/audio/" and the
            // audioUrl. Only a non-empty regular file at that path is played.
            localPath = ScreenUtils.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.currentBook.bookId, "/audio/", audioUrl);
            final String audioPath = localPath;
            // 检查音频是否已准备好
            checkPath = audioPath;
            File f = new File(checkPath);
            // If the file exists, it starts playing right away and the icon shows pause; a failure
            // in setDataSource or prepare is only logged.
            if (f.exists() && f.isFile() && f.length() > 0) {
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying())
                        mediaPlayer.stop();
                    mediaPlayer.reset();
                    try {
                        mediaPlayer.setDataSource(audioPath);
                        mediaPlayer.prepare();
                        // 开始播放
                        mediaPlayer.start();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                exerImage.setTag(1);
                exerImage.setImageResource(R.drawable.ic_pausedd);
                // 为显示图片的控件设置点击事件，用于播放，暂停音频
                exerImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int tag = (Integer) v.getTag();
                        if (tag == 0) {
                            if (mediaPlayer == null) return;
                            if (mediaPlayer.isPlaying()) {
                                mediaPlayer.stop();
                            }
                            mediaPlayer.reset();
                            try {
                                mediaPlayer.setDataSource(audioPath);
                                mediaPlayer.prepare();// 准备
                                mediaPlayer.start();// 播放
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            exerImage.setTag(1);
                            exerImage.setImageResource(R.drawable.ic_pausedd);
                        } else {
                            if (mediaPlayer == null) return;
                            if (mediaPlayer.isPlaying()) {
                                mediaPlayer.stop();
                            }
                            exerImage.setTag(0);
                            exerImage.setImageResource(R.drawable.ic_playdd);
                        }
                    }
                });
            } else {
                // Without the file, the icon shows play but gets no click handler, so tapping it
                // does nothing.
                exerImage.setTag(null);
                exerImage.setImageResource(R.drawable.ic_playdd);
            }
        } else {
            exerInfo.setText("请根据题干，选出正确的选项。");
            exerImage.setVisibility(View.GONE);
        }
        TextView exerQuestion = rootView.findViewById(R.id.tvQuestion);
        String question = currentExer.chapterName;
        if (!TextUtils.isEmpty(question)) {
            // chapterName holds the question as HTML, which Html.fromHtml renders into styled
            // text.
            Spanned spanned = Html.fromHtml(question);
            exerQuestion.setText(spanned);
        } else {
            exerQuestion.setText("");
        }
        tipsView = rootView.findViewById(R.id.tvTips);
        // The hint label appears only when videoUrl, used here as the hint text, is non-empty. The
        // timer's single 3000 ms tick equals its total length, so only onFinish has an effect.
        if (!TextUtils.isEmpty(currentExer.videoUrl)) {
            tipsView.setVisibility(View.VISIBLE);
            tipsView.setOnClickListener(new HintClickListener());
            hintTimer = new HintTimer(3000, 3000);
        } else
            tipsView.setVisibility(View.GONE);
        // One listener instance serves every option row and tells the rows apart by the index
        // stored in each row's tag.
        OptionTouchListener optionTouchListener = new OptionTouchListener();
        optionsLayout = rootView.findViewById(R.id.llItems);
        // startTime holds all options in one string, one per CRLF-separated line. Each line
        // becomes a row labelled A, B, C and so on, and the row index is the value compared with
        // the answer.
        String itemsText = currentExer.startTime;
        if (itemsText != null && itemsText.trim().length() > 0) {
            String[] lines = itemsText.split("\r\n");
            len = lines.length;
            char c;
            String label;
            LinearLayout.LayoutParams layoutParams;
            Drawable drawable;
            for (i = 0; i < len; i++) {
                c = (char) ('A' + i);
                label = c + ". " + lines[i];
                TextView t = new TextView(activity);
                t.setGravity(Gravity.START);
                t.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0);
                layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.START;
                layoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp1), getResources().getDimensionPixelSize(R.dimen.App_size_dp4), getResources().getDimensionPixelSize(R.dimen.App_size_dp1), getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                t.setLayoutParams(layoutParams);
                t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                t.setPadding(0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                t.setText(label);
                t.setTextColor(this.getResources().getColor(R.color.colorAndroidText));
                t.setBackgroundResource(R.drawable.gradual_blue);
                // 选项上的小圆形图片
                drawable = activity.getDrawable(R.drawable.shape_none);
                if (drawable != null)
                    drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                t.setCompoundDrawablePadding(0);
                t.setCompoundDrawables(drawable, null, null, null);
                t.setOnTouchListener(optionTouchListener);
                t.setTag(i);
                optionsLayout.addView(t);
            }
        }
        // A non-negative score means the exercise was answered before. A score of 3 or more shows
        // the right icon (level 1), a lower one shows wrong (level 0), and a negative score shows
        // level 2. The saved selection is parsed from parentId, so it must be a decimal integer
        // string.
        int score1 = currentExer.score;
        if (score1 >= 0) {
            if (score1 >= 3)
                resultIcon.setImageLevel(1);
            else
                resultIcon.setImageLevel(0);
            selectedIndex = Integer.parseInt(currentExer.parentId);
            i = 0;
            int n = optionsLayout.getChildCount();
            while (i < n) {
                TextView tv;
                // endTime holds the correct option index as text; a null answer becomes "-1",
                // which matches no row.
                String answer = currentExer.endTime;
                if (answer != null) answer = answer.trim();
                else answer = "-1";
                // The saved choice gets a right or wrong mark and the light-blue background; if it
                // was wrong, the correct row also gets the key icon. For example, with answer "2"
                // and saved choice 0, row 0 is marked wrong and row 2 gets the key.
                if (i == selectedIndex) {
                    tv = (TextView) optionsLayout.getChildAt(i);
                    Drawable drawable = null;
                    if (answer.equals(String.valueOf(selectedIndex)))
                        drawable = activity.getDrawable(R.drawable.ic_right);
                    else
                        drawable = activity.getDrawable(R.drawable.ic_wrong);
                    if (drawable != null) {
                        int left = getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
                        int right = left + getResources().getDimensionPixelSize(R.dimen.App_size_dp16);
                        int bottom = getResources().getDimensionPixelSize(R.dimen.App_size_dp16);
                        // The mark is a 16dp square placed 4dp in from the left edge of its
                        // bounds, with 8dp of padding before the text.
                        drawable.setBounds(left, 0, right, bottom);
                    }
                    tv.setCompoundDrawables(drawable, null, null, null);
                    tv.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                    tv.setBackgroundResource(R.drawable.gradual_lblue);
                } else if (answer.equals(String.valueOf(i))) {
                    tv = (TextView) optionsLayout.getChildAt(i);
                    Drawable drawable = activity.getDrawable(R.drawable.ic_key_answer);
                    if (drawable != null)
                        drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                    tv.setCompoundDrawablePadding(0);
                    tv.setCompoundDrawables(drawable, null, null, null);
                }
                i++;
            }
        }
        else
            resultIcon.setImageLevel(2);
        // sortOrder is the exercise id sent with both requests; the add/remove button does nothing
        // when the id is zero or less.
        int id = currentExer.sortOrder;
        Button bt1 = rootView.findViewById(R.id.btAddexercise);
        String desc;
        Drawable drawable;
        // In the mistake book the button removes the exercise; everywhere else it adds it. Request
        // 132 sends the exercise id and the unit id, and needRefresh is set before any reply
        // arrives.
        if (unitInfo._id == -400) {
            desc = "移出错题本";
            bt1.setText(desc);
            drawable = this.getResources().getDrawable(R.drawable.ic_remove_word);
        } else {
            desc = "加入错题本";
            bt1.setText(desc);
            drawable = this.getResources().getDrawable(R.drawable.ic_add_word);
        }
        drawable.setBounds(0, 0, this.getResources().getDimensionPixelSize(R.dimen.App_size_dp24), this.getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
        bt1.setCompoundDrawables(null, drawable, null, null);
        bt1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (id > 0) {
                    MainApp.currentBook.needRefresh = true;
                    addRequestTag = new RequestTask(activity).request(String.valueOf(132), String.valueOf(id), String.valueOf(unitInfo._id));
                }
            }
        });
        NavClickListener navClickListener=new NavClickListener();
        prevButton.setOnClickListener(navClickListener);
        nextButton.setOnClickListener(navClickListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tag = "ExerType4";
        return inflater.inflate(R.layout.fragment_exertype4, container, false);
    }

    /**
     * Handles only replies to request 132 whose tag matches the last add/remove request. A reply
     * body of exactly "OK" counts as success, and anything else shows the retry message. The verb
     * in the toast follows the same -400 check as the button label.
     */
    @Override
    public void onResponse(int requestId, String tag, JSONArray responseArray, String responseString, byte[] responseBytes) {
        String desc = null;
        if (requestId == 132) {
            if (!tag.equals(addRequestTag)) return;
            String action;
            if (unitInfo._id == -400)
                action = "移出";
            else
                action = "添加";
            if (responseString.equals("OK")) {
                desc = ScreenUtils.builderOf(action) + "错题本成功。";
            } else {
                desc = ScreenUtils.concat("未能正确", action) + "错题本，请稍后再试。";
            }
            Toast.makeText(activity, desc, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles option rows through raw touch events and returns true for every event, so the rows
     * never receive click events and ACTION_MOVE changes nothing.
     */
    public class OptionTouchListener implements View.OnTouchListener {

        public OptionTouchListener() {
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Pressing shows the pressed background; a cancel restores light blue only on the
            // selected row and the default blue on the others.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                ((TextView) v).setBackgroundResource(R.drawable.gradual_blue_d);
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                ((TextView) v).setBackgroundResource(selectedIndex == (int) v.getTag() ? R.drawable.gradual_lblue : R.drawable.gradual_blue);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // ACTION_UP ends a tap; a cancelled touch only restores the option's look.
                // Options stay tappable after answering. Every tap adds an attempt,
                // and every wrong one adds to wrongCount and lowers the score.
                attemptCount++;
                TextView tv;
                int i = 0, len = 0;
                tv = (TextView) v;
                Drawable drawable;
                int left = 0, right = 0, bottom = 0;
                // The row's tag gives the chosen index. Every other row is reset to the default
                // background, and the correct row, if it was not chosen, gets the key icon, so any
                // tap reveals the answer.
                selectedIndex = (int) v.getTag();
                String answer = currentExer.endTime;
                len = optionsLayout.getChildCount();
                for (i = 0; i < len; i++) {
                    if (i != selectedIndex) {
                        TextView item = (TextView) optionsLayout.getChildAt(i);
                        item.setBackgroundResource(R.drawable.gradual_blue);
                        drawable = null;
                        if (!TextUtils.isEmpty(answer) && answer.equals(String.valueOf(i))) {
                            drawable = activity.getDrawable(R.drawable.ic_key_answer);
                        } else {
                            drawable = activity.getDrawable(R.drawable.shape_none);
                        }
                        if (drawable != null) {
                            drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                        }
                        item.setCompoundDrawables(drawable, null, null, null);
                        item.setCompoundDrawablePadding(0);
                    }
                }
                drawable = null;
                // The answer is compared as a string; for example, endTime "1" matches the second
                // row (B). A right tap plays the right sound and sets level 1. A wrong tap plays
                // the wrong sound, sets level 0 and adds to wrongCount.
                if (!TextUtils.isEmpty(answer) && answer.equals(String.valueOf(selectedIndex))) {
                    resultIcon.setImageLevel(1);
                    activity.playRightSound();
                    drawable = activity.getDrawable(R.drawable.ic_right);
                } else {
                    resultIcon.setImageLevel(0);
                    activity.playWrongSound();
                    drawable = activity.getDrawable(R.drawable.ic_wrong);
                    wrongCount++;
                }
                if (drawable != null) {
                    left = getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
                    right = left + getResources().getDimensionPixelSize(R.dimen.App_size_dp16);
                    bottom = getResources().getDimensionPixelSize(R.dimen.App_size_dp16);
                    drawable.setBounds(left, 0, right, bottom);
                }
                tv.setCompoundDrawables(drawable, null, null, null);
                tv.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                tv.setBackgroundResource(R.drawable.gradual_lblue);
                // After any tap the hint text is shown. Unlike the hint click, this neither counts
                // a wrong try nor starts the timer.
                answer = currentExer.videoUrl;
                if (!TextUtils.isEmpty(answer)) {
                    tipsView.setText(answer);
                }
            }
            return true;
        }
    }

    /**
     * Acts only while the label shows its prompt text, so repeated taps during the 3 s window are
     * ignored. Each reveal counts as one attempt and one wrong try, which lowers the score, and
     * restarts the timer that puts the prompt back.
     */
    public class HintClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            String desc;
            if (tipsView.getText().equals("点击提示")) {
                attemptCount++;
                wrongCount++;
                desc = currentExer.videoUrl;
                if (!TextUtils.isEmpty(desc)) {
                    tipsView.setText(desc);
                }
                // Cancelling first makes start run the full 3 s countdown again, even if a
                // countdown was already running.
                hintTimer.cancel();
                hintTimer.start();
            }
        }
    }

    public class HintTimer extends CountDownTimer {
        // 参数millisInFuture表示总计时时长，countDownInterval表示时间间隔(参数单位都是毫秒）
        public HintTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        //计时过程中，按照参数中的间隔时间定时回调该方法
        @Override
        public void onTick(long millisUntilFinished) {
        }

        //计时结束时调用的方法
        @Override
        public void onFinish() {
            // onFinish can fire after the fragment is gone, so it checks destroyed, the attached
            // activity and the label before restoring the prompt.
            if (destroyed) return;
            if (getActivity() != null)
                if (tipsView != null)
                    tipsView.setText("点击提示");
        }
    }

    /**
     * Lists every exercise, using its localPath as the item title. Item ids are the index plus
     * one, and the click handler subtracts one again, so choosing the third item sets
     * StudyingIndex to 2 before navigating.
     */
    public class ExerciseMenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (unitInfo.m_exerlist == null) return;
            activity.playClickSound();
            // 弹出下拉菜单
            PopupMenu popupMenu = new PopupMenu(activity, v);
            Menu menu = popupMenu.getMenu();
            int length = unitInfo.m_exerlist.size();
            for (int i = 0; i < length; i++) {
                LessonRecord r = unitInfo.m_exerlist.get(i);
                menu.add(Menu.NONE, i + 1, i, r.localPath);
            }
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    activity.playClickSound();
                    int index = item.getItemId() - 1;
                    unitInfo.StudyingIndex = index;
                    // 重新调用，装载到试题页面。
                    navigateToExercise(exerType4.this, index);
                    return true;
                }
            });
            popupMenu.show();
        }
    }

    /**
     * Previous steps back one index but never below 0, and it reloads through navigateToExercise
     * even when the index did not change.
     */
    public class NavClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v == prevButton) {
                activity.playClickSound();
                if (unitInfo.StudyingIndex > 0)
                    unitInfo.StudyingIndex--;
                navigateToExercise(exerType4.this, unitInfo.StudyingIndex);
            } else if (v == nextButton) {
                // The score passed to ScreenUtils.toStars is (attempts - wrong) * 40 / attempts,
                // plus 60 if the final selection is right. For example, 2 attempts with 1 wrong
                // and a right final pick give 1*40/2 + 60 = 80, and a single right tap gives 100.
                // With no selection the score stays -1.
                int score = -1;
                if (selectedIndex >= 0) {
                    String answer = currentExer.endTime;
                    score = ScreenUtils.toStars((attemptCount - wrongCount) * 40.0 / attemptCount + (!TextUtils.isEmpty(answer) && answer.equals(String.valueOf(selectedIndex)) ? 60 : 0));
                }
                activity.playClickSound();
                // 保存成绩
                if (currentExer.score < 0) {
                    currentExer.score = score;
                    currentExer.parentId = String.valueOf(selectedIndex);
                    if (unitInfo._id > 0) {
                        unitInfo.dataupdated = true;  // 修改过本单元的试题数据
                        String durationString = String.valueOf(currentExer.duration);
                        String idString = String.valueOf(currentExer.sortOrder);
                        String scoreString = String.valueOf(currentExer.score);
                        String boolResultString = "0";
                        String userSelectedIndex = currentExer.parentId;
                        new RequestTask(activity).request(String.valueOf(130), durationString, idString, scoreString, boolResultString, userSelectedIndex);
                    }
                    currentExer.finished = true;
                }
                // 下一题
                if (nextButton.getText().equals("继续")) {
                    navigateToExercise(exerType4.this, ++unitInfo.StudyingIndex);
                }
                // 结束
                else if (nextButton.getText().equals("结束")) {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            }
        }
    }
}
