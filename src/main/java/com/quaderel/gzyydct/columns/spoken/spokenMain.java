/*
 * Shows one spoken-lesson item, picked from the shared GlobalState.drafts list by
 * GlobalState.currentIndex, with its two text lines and a video player. onViewCreated binds the
 * views, saves a "studied" note to shared preferences, and sets which of the previous and next
 * buttons are visible. It then sizes the video and plays a local file under the book's spoken
 * folder, or starts a download when the file is missing. The buttons and the popup menu change
 * GlobalState.currentIndex and navigate back to this same destination to rebuild the page. The
 * playback position is kept in savedPosition across pause, resume and the full-screen player.
 */
package com.quaderel.gzyydct.columns.spoken;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.columns.video.FilmPlayOnActivity;
import com.quaderel.gzyydct.utilitis.CustomVideoView;

import java.util.ArrayList;

import app.common.util.ui.ScreenUtils;
import app.ui.dialog.base.AudioDownloadTask;
import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.base.RequestTask;
import app.ui.dialog.model.Draft;
import app.ui.dialog.model.GlobalState;
import app.ui.dialog.exercise.spoken.DownloadResultListener;

/**
 * 口语指导各课主界面,调入页面传递一个GlobalState.currentIndex,指向当前课
 */
public class spokenMain extends BaseFragment {
    public ProgressBar progressBar;
    public Button nextButton;
    public ProgressBar loadingBar;
    public CustomVideoView videoView;
    /**
     * Playback position to restore in onResume; zero means there is nothing to restore. It is
     * written by onPause and by the full-screen player's result.
     */
    public int savedPosition;
    public Button prevButton;

    public spokenMain() {}

    /**
     * Points at the shared list itself, so GlobalState.currentIndex must already be a valid index
     * into it when the view is built, because the lesson lookup in onViewCreated has no bounds
     * check.
     */
    public ArrayList<Draft> lessons = GlobalState.drafts;

    @Override
    public void onPause() {
        super.onPause();
        // Pausing first makes the stored position match the frame where playback actually stopped.
        videoView.pause();
        savedPosition = videoView.getCurrentPosition();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 绑定视图
        TextView tvTitle = rootView.findViewById(R.id.tvTitle);
        videoView = rootView.findViewById(R.id.vvSpoken);
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        Button film = rootView.findViewById(R.id.qp_bt);
        // Cleared when the view is built, so onResume does not seek unless a later pause or result
        // sets a position.
        savedPosition = 0;

        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.playClickSound();
                activity.navController.navigate(R.id.id_spokenlist, null, null);
            }
        });
        rootView.findViewById(R.id.ivMenu).setOnClickListener(new LessonMenuListener());

        // 设置页面
        Draft draft = lessons.get(GlobalState.currentIndex);
        tvTitle.setText(draft.last);
        activity.setTitles("口语指导", draft.first);

        // Records a "studied" message for this lesson under a key ending in activity.mode, so each
        // mode keeps its own last-studied entry.
        SharedPreferences.Editor edit = ScreenUtils.getEditor(activity, "YSGZYYDCTFiles", 0);
        edit.putString(ScreenUtils.builderOf("ItemStudied").append(activity.mode).toString(), ScreenUtils.builderOf("您学习了口语课“").append(draft.first).append("”").toString());
        edit.apply();

        PrevNextListener prevNextListener = new PrevNextListener();
        prevButton.setOnClickListener(prevNextListener);
        nextButton.setOnClickListener(prevNextListener);
        // The first lesson hides the previous button and the last hides the next one; with 5
        // lessons, index 4 hides next. INVISIBLE keeps each button's layout space.
        if (0 == GlobalState.currentIndex) {
            prevButton.setVisibility(View.INVISIBLE);
        } else {
            prevButton.setVisibility(View.VISIBLE);
        }
        if (GlobalState.currentIndex == lessons.size() - 1) {
            nextButton.setVisibility(View.INVISIBLE);
        } else {
            nextButton.setVisibility(View.VISIBLE);
        }
        prevButton.setText("上一个");
        nextButton.setText("下一个");

        loadingBar = rootView.findViewById(R.id.pbLoading);
        // Shown until the player reports it is prepared.
        loadingBar.setVisibility(View.VISIBLE);
        progressBar = rootView.findViewById(R.id.pbProgress);

        videoView.attachController();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoView.getLayoutParams();
        // The height follows the screen width. For example, a width of 1080 gives 723.6, which the
        // cast truncates to 723.
        params.height = (int) (MainApp.screenWidth * 0.67);
        videoView.setLayoutParams(params);
        videoView.fixedWidth = params.width;
        videoView.fixedHeight = params.height;
        videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                // Buffering shows the spinner. At buffering end it is hidden only if playback is
                // running, so a paused player keeps it on screen.
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    loadingBar.setVisibility(View.VISIBLE);
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    if (mp.isPlaying()) {
                        loadingBar.setVisibility(View.GONE);
                    }
                }
                return true;
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                loadingBar.setVisibility(View.GONE);
            }
        });


        // 播放本地音频，如果存在
        String body = draft.body;
        // The body is the lesson's media file name and must be longer than 2 characters. Names
        // with a ".." segment are rejected, so the path built below cannot climb out of the spoken
        // folder.
        if (null != body && body.length() > 2 && !hasParentSegment(body)) {
            // The path is built from filesDir, "/book", the current book id, "/spoken/" and the
            // body name, and is used both for local playback and as the download target.
            String localName = ScreenUtils.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.currentBook.bookId, "/spoken/", body);
            if (ScreenUtils.fileExists(localName)) {
                videoView.setVideoPath(localName);
                videoView.requestFocus();
                videoView.start();
            } else {  // 如果不存在，从地址下载
                String recipient = draft.recipient;
                // A download starts only when the lesson has a source address longer than 2
                // characters.
                if (null != recipient && recipient.length() > 2) {
                    progressBar.setVisibility(View.VISIBLE);
                    AudioDownloadTask vtask = new AudioDownloadTask(new DownloadResultListener(this, localName));
                    // The task gets the source address first and the local target path second, and
                    // it runs on the shared RequestTask executor.
                    vtask.executeOnExecutor(RequestTask.executor, new String[]{recipient, localName});
                }
            }
        }

        // 显示课程内容
        String first = draft.first;
        // A null title falls back to an empty string so setText never gets null.
        if (null == first)
            first = "";
        TextView mTextEn = rootView.findViewById(R.id.tvEn);
        mTextEn.setText(first);

        String last = draft.last;
        if (null == last)
            last = "";
        TextView mTextCn = rootView.findViewById(R.id.tvCn);
        mTextCn.setText(last);

        film.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pauses the inline player and passes the title, the path and the current position
                // to the full-screen activity. Request code 11 matches the check in
                // onActivityResult.
                videoView.pause();
                Intent intent = new Intent(activity, FilmPlayOnActivity.class);
                intent.putExtra("title", draft.last);
                intent.putExtra("url", videoView.videoPath);
                intent.putExtra("time", videoView.getCurrentPosition());
                spokenMain.this.startActivityForResult(intent, 11);
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes from a stored position only; a fresh page with savedPosition 0 is left to the
        // autostart in onViewCreated.
        if (0 != savedPosition) {
            videoView.seekTo(savedPosition);
            videoView.start();
        }
    }

    /**
     * Backslashes are turned into slashes and the name is split into segments. "a/../b.mp4" gives
     * ["a", "..", "b.mp4"] and returns true, while "a..b.mp4" returns false because a whole
     * segment must equal "..".
     */
    private static boolean hasParentSegment(String name) {
        for (String part : name.replace('\\', '/').split("/")) {
            if ("..".equals(part)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tag = "SpokenMain";
        // The layout is inflated without attaching it to the container, because the fragment
        // framework attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_spokenmain, container, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 11) {
            // The full-screen player returns its playback position as the result code, and
            // onResume then seeks to it. Other request codes are ignored.
            savedPosition = resultCode;
        }
    }

    public class PrevNextListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (view == prevButton) {
                // Moves back only from a valid index above 0. A neighbouring lesson whose version
                // is nonzero and below 100, such as 50, is blocked with a toast; versions 0 or 120
                // pass.
                if (GlobalState.currentIndex > 0 && GlobalState.currentIndex < lessons.size()) {
                    // check validity
                    if (lessons.get(GlobalState.currentIndex - 1).version < 100 && lessons.get(GlobalState.currentIndex - 1).version != 0) {
                        Toast.makeText(activity, "无法读取前一课信息，请检查您是否已购买本书。", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    activity.playClickSound();
                    // The index is decremented before navigating so the rebuilt page reads the new
                    // lesson.
                    GlobalState.currentIndex--;
                    // Navigating to this same destination rebuilds the page for the new
                    // GlobalState.currentIndex.
                    activity.navController.navigate(R.id.id_spokenmain, null, null);
                }
            } else if (view == nextButton) {
                // Moves forward only for indexes 0 to size-2, so there is always a next lesson.
                // The same version rule as for previous applies to the next lesson.
                if (GlobalState.currentIndex < lessons.size() - 1 && GlobalState.currentIndex >= 0) {
                    // check validity
                    if (lessons.get(GlobalState.currentIndex + 1).version < 100 && lessons.get(GlobalState.currentIndex + 1).version != 0) {
                        Toast.makeText(activity, "无法读取后一课信息，请检查您是否已购买本书。", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    activity.playClickSound();
                    GlobalState.currentIndex++;
                    activity.navController.navigate(R.id.id_spokenmain, null, null);
                }
            }
        }
    }

    public class LessonMenuListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // With no lesson list there is nothing to choose, so no menu opens.
            if (null == lessons) {
                return;
            }
            activity.playClickSound();
            PopupMenu popup = new PopupMenu(activity, view);
            Menu pmenu = popup.getMenu();
            String title;
            int count = lessons.size();
            for (int ind = 0; ind < count; ++ind) {
                Draft draft = lessons.get(ind);
                title = draft.last;
                // Item ids are the list index plus one and the order is the index, so the menu
                // lists the lessons in list order.
                pmenu.add(0, ind + 1, ind, title);
            }
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    activity.playClickSound();
                    // Undoes the plus-one id offset; for example, item id 3 selects index 2. The
                    // page is then rebuilt for that lesson.
                    GlobalState.currentIndex = menuItem.getItemId() - 1;
                    activity.navController.navigate(R.id.id_spokenmain, null, null);
                    return true;
                }
            });
            popup.show();
        }
    }
}
