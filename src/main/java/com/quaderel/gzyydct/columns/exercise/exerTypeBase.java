package com.quaderel.gzyydct.columns.exercise;

import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.userdata.BookInfo;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONArray;

import app.common.util.ui.ScreenUtils;
import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.base.RequestTask;
import app.ui.dialog.model.LessonRecord;

/**
 * What the question pages of types 3, 14, 15 and 16 share with the other type pages: the title
 * "同步测验（…） i/n", 上一题/继续/结束, the question menu, 加入/移出错题本 (132), 返回 to the results in
 * check mode, and the first answer of a question kept in score and parentId and sent with 130. Each
 * type shows its question, reads the answer given and marks an answer right or wrong.
 */
public abstract class exerTypeBase extends BaseFragment {
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;
    public LessonRecord currentItem;
    public ImageView resultIcon;
    public TextView tipView;
    public Button prevButton, nextButton;
    public String requestTag;
    public MediaPlayer mediaPlayer;

    /** The page name MainActivity's up-switch reads, e.g. "ExerType3". */
    public abstract String pageName();

    /** The type's name in the titles, e.g. "排序题". */
    public abstract String typeName();

    /** Builds the question into the page. */
    public abstract void showQuestion();

    /** The answer given, its parts joined by "^", or null while nothing is answered. */
    public abstract String givenAnswer();

    /** Shows the answer (given or kept) marked right or wrong, with the key; returns how many parts are right. */
    public abstract int markAnswer(String answer);

    /** The number of parts the answer has. */
    public abstract int partCount();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tag = pageName();
        return inflater.inflate(R.layout.fragment_exertypebase, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles(unitInfo._id == -400 ? "错题本" : "同步练习", typeName());
        if (unitInfo.m_exerlist == null || unitInfo.StudyingIndex >= unitInfo.m_exerlist.size()
                || (currentItem = unitInfo.m_exerlist.get(unitInfo.StudyingIndex)) == null) {
            activity.navController.navigate(unitInfo._id == -400 ? R.id.id_exerbook : R.id.id_exerstart, null, null);
            return;
        }
        int count = unitInfo.m_exerlist.size();
        ((TextView) rootView.findViewById(R.id.tvTitle)).setText(String.format(Locale.CHINESE, "同步测验（%s） %d/%d", typeName(), unitInfo.StudyingIndex + 1, count));
        resultIcon = rootView.findViewById(R.id.ivIfdo);
        tipView = rootView.findViewById(R.id.tvTips);
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        prevButton.setVisibility(unitInfo.StudyingIndex == 0 ? View.INVISIBLE : View.VISIBLE);
        // The next button's label decides what it does.
        nextButton.setText(unitInfo.StudyingIndex == count - 1 ? "结束" : "继续");
        Button goBack = rootView.findViewById(R.id.btGoback);
        int checkMode = unitInfo.m_Exerstate == 0 ? View.GONE : View.VISIBLE;
        goBack.setVisibility(checkMode);
        rootView.findViewById(R.id.spGoback).setVisibility(checkMode);
        goBack.setOnClickListener(v -> activity.navController.navigate(R.id.id_exerfinish, null, null));
        rootView.findViewById(R.id.ivBack).setOnClickListener(v -> {
            activity.playClickSound();
            if (unitInfo.m_Exerstate != 0) activity.navController.navigate(R.id.id_exerfinish, null, null);
            else activity.navController.navigate(unitInfo._id == -400 ? R.id.id_exerbook : R.id.id_exerstart, null, null);
        });
        rootView.findViewById(R.id.ivMenu).setOnClickListener(this::showMenu);

        Button addButton = rootView.findViewById(R.id.btAddexercise);
        addButton.setText(unitInfo._id == -400 ? "移出错题本" : "加入错题本");
        Drawable drawable = getResources().getDrawable(unitInfo._id == -400 ? R.drawable.ic_remove_word : R.drawable.ic_add_word);
        int size = getResources().getDimensionPixelSize(R.dimen.App_size_dp24);
        drawable.setBounds(0, 0, size, size);
        addButton.setCompoundDrawables(null, drawable, null, null);
        final int sortOrder = currentItem.sortOrder;
        addButton.setOnClickListener(v -> {
            if (sortOrder > 0) {
                MainApp.currentBook.needRefresh = true;
                requestTag = new RequestTask(activity).request(String.valueOf(132), String.valueOf(sortOrder), String.valueOf(unitInfo._id));
            }
        });

        tipView.setVisibility(View.GONE);
        rootView.findViewById(R.id.ivExercise).setVisibility(View.GONE);
        rootView.findViewById(R.id.ivAudio).setVisibility(View.GONE);
        showQuestion();
        // A kept answer (score 0 or more) is shown marked; 3 or more counts as right.
        if (currentItem.score >= 0) {
            markAnswer(currentItem.parentId);
            resultIcon.setImageLevel(currentItem.score >= 3 ? 1 : 0);
        } else resultIcon.setImageLevel(2);

        rootView.findViewById(R.id.btOK).setOnClickListener(v -> {
            String answer = givenAnswer();
            if (answer == null) return;
            boolean right = ScreenUtils.toStars(100.0 * markAnswer(answer) / partCount()) >= 3;
            resultIcon.setImageLevel(right ? 1 : 0);
            if (right) activity.playRightSound();
            else activity.playWrongSound();
        });
        prevButton.setOnClickListener(v -> {
            activity.playClickSound();
            if (unitInfo.StudyingIndex > 0) unitInfo.StudyingIndex--;
            navigateToItem(unitInfo.StudyingIndex);
        });
        nextButton.setOnClickListener(v -> {
            activity.playClickSound();
            // Only the first answer of a question is kept; nothing answered keeps -1.
            if (currentItem.score < 0) {
                String answer = givenAnswer();
                currentItem.score = answer == null ? -1 : ScreenUtils.toStars(100.0 * markAnswer(answer) / partCount());
                currentItem.parentId = answer == null ? "" : answer;
                if (unitInfo._id > 0) {
                    unitInfo.dataupdated = true;
                    new RequestTask(activity).request(String.valueOf(130), String.valueOf(currentItem.duration),
                            String.valueOf(currentItem.sortOrder), String.valueOf(currentItem.score), "0", currentItem.parentId);
                }
                currentItem.finished = true;
            }
            if (nextButton.getText().equals("继续")) navigateToItem(++unitInfo.StudyingIndex);
            else activity.navController.navigate(R.id.id_exerfinish, null, null);
        });
    }

    /** Shows the hint on a tap for 3 s, then the prompt again. */
    public void offerTip(final String tip) {
        if (tip == null || tip.trim().isEmpty()) return;
        tipView.setVisibility(View.VISIBLE);
        tipView.setText("点击提示");
        tipView.setOnClickListener(v -> {
            if (!tipView.getText().equals("点击提示")) return;
            tipView.setText(tip);
            tipView.postDelayed(() -> {
                if (!destroyed && tipView.getText().equals(tip)) tipView.setText("点击提示");
            }, 3000);
        });
    }

    /** Offers the audio file of the question (audio/<audioUrl>) on the audio icon. */
    public void offerAudio() {
        final String path = MainApp.filesDir + "/book" + MainApp.currentBook.bookId + "/audio/" + currentItem.audioUrl;
        if (currentItem.audioUrl == null || currentItem.audioUrl.length() <= 2 || !ScreenUtils.fileExists(path)) return;
        ImageView audio = rootView.findViewById(R.id.ivAudio);
        audio.setVisibility(View.VISIBLE);
        audio.setImageLevel(1);
        audio.setOnClickListener(v -> {
            try {
                if (mediaPlayer == null) mediaPlayer = new MediaPlayer();
                mediaPlayer.reset();
                mediaPlayer.setDataSource(path);
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void releaseResources() {
        super.releaseResources();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onResponse(int funcId, String id, JSONArray data, String message, byte[] bytes) {
        // Only the reply to this page's latest 132 is shown.
        if (funcId != 132 || !id.equals(requestTag)) return;
        String state = unitInfo._id == -400 ? "移出" : "添加";
        Toast.makeText(activity, message.equals("OK") ? state + "错题本成功。" : "未能正确" + state + "错题本，请稍后再试。", Toast.LENGTH_SHORT).show();
    }

    /** The question menu: 第n题 jumps there. */
    public void showMenu(View anchor) {
        activity.playClickSound();
        PopupMenu popupMenu = new PopupMenu(activity, anchor);
        Menu menu = popupMenu.getMenu();
        for (int i = 0; i < unitInfo.m_exerlist.size(); i++) menu.add(0, i + 1, i, unitInfo.m_exerlist.get(i).localPath);
        popupMenu.setOnMenuItemClickListener(item -> {
            activity.playClickSound();
            unitInfo.StudyingIndex = item.getItemId() - 1;
            navigateToItem(unitInfo.StudyingIndex);
            return true;
        });
        popupMenu.show();
    }

    /** Opens the page of the question's type; 11 and 13 share one page. */
    public void navigateToItem(int index) {
        int[] pages = {0, R.id.id_exertype1, R.id.id_exertype2, R.id.id_exertype3, R.id.id_exertype4, R.id.id_exertype5,
                R.id.id_exertype6, R.id.id_exertype7, R.id.id_exertype8, R.id.id_exertype9, 0, R.id.id_exertype11, 0,
                R.id.id_exertype11, R.id.id_exertype14, R.id.id_exertype15, R.id.id_exertype16};
        int type = unitInfo.m_exerlist.get(index).chapterIndex;
        if (type > 0 && type < pages.length && pages[type] != 0) activity.navController.navigate(pages[type], null, null);
    }
}
