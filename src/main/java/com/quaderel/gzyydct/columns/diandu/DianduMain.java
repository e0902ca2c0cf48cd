/*
 * Shows one textbook section's dialogue as a chat-style list and plays the audio clip of each
 * line, moving on by itself according to a chosen repeat mode. onViewCreated records a study note
 * in preferences, lists the local mp3, analysis and role folders, reads the playback settings,
 * shows a loading popup, wires the controls and requests the dialogue with code 113. onResponse
 * turns each returned row into a BookParams in items and queues downloads of files not yet on
 * disk; whichever of onResponse or the last download's onComplete sees downloadedCount reach
 * totalCount closes the popup and plays item 0. playItem converts rows into DialogItem entries of
 * section.dialogdatalist as playback reaches them, picks the file and clip range, drives the
 * shared MediaPlayer and arms a PlaybackTimer whose onFinish picks the next item from playMode.
 * The play button's text doubles as the play/pause state, and currentItem, currentPath and
 * playbackTimer are shared by all these paths.
 */
package com.quaderel.gzyydct.columns.diandu;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.userdata.BookInfo;
import com.quaderel.gzyydct.userdata.SectionData;
import com.quaderel.gzyydct.utilitis.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import app.common.util.ui.ScreenUtils;
import app.ui.dialog.base.AudioDownloadTask;
import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.base.ImageLoadTask;
import app.ui.dialog.base.RequestTask;
import app.ui.dialog.model.BookParams;
import app.ui.dialog.exercise.dialog.RepeatDialog;
import app.ui.dialog.exercise.dialog.MainHolder;
import app.ui.dialog.exercise.dialog.RepeatDialogDismissListener;
import app.ui.dialog.exercise.dialog.RoleSelectDialog;
import app.ui.dialog.exercise.dialog.SettingDialog;

/**
 * 点读机
 */
public class DianduMain extends BaseFragment {
    public static final int DEFAULT_POSITION = 0;

    /**
     * Both are captured once in the constructor from MainApp.currentBook; when either is null,
     * onViewCreated returns at once and sets up no player, list or listeners.
     */
    public final BookInfo.UnitInfo unitInfo;  //当前册次的信息
    public final SectionData section;  //当前课次信息

    // 播放音频
    public MediaPlayer mediaPlayer;
    // 当前播放的音频路径
    public String currentPath;
    /**
     * Rows parsed from the latest code-113 response, in response order, so an index here is the
     * list position used by playItem; null until a non-null response arrives.
     */
    public ArrayList<BookParams> items;

    // 是否播放原音
    public boolean originalSound;
    // 播放速度，10为原速
    public int playbackSpeed;

    public ListView listView;
    public DialogItemAdapter adapter;
    /**
     * At most one timer is live: every path that starts a new one or stops playback first cancels
     * the old one and nulls this field, and onFinish treats null as cancelled.
     */
    public PlaybackTimer playbackTimer;

    /**
     * Names are appended as soon as a download is queued in onResponse, so a file named by several
     * rows is fetched only once and is not fetched again on a later response.
     */
    public List<String> mp3Files;    //存放拓展路径所有音频文件名
    public List<String> analysisFiles;// 存放拓展路径所有解析文件名
    /**
     * Avatar image names in roleDir; getView decodes roleDir plus DialogItem.avatarFile for each
     * row.
     */
    public List<String> roleFiles;
    public String mp3Dir, analysisDir, roleDir; // 拓展路径上音频、解析、角色文件的路径
    public Button playButton, recordButton;

    /**
     * The item playing or last played; the play button resumes from its position, PlaybackTimer
     * advances from it, and getView compares against it to highlight a row.
     */
    public DialogItem currentItem;
    /**
     * Starts as ""; playItem gives layoutMode 1 to a new item when this is "All" or "ALL" or
     * equals the item's roleName exactly, otherwise layoutMode 0.
     */
    public String roleFilter;
    /**
     * 0 stops after one item, 1 plays on to the end, 2 repeats the current item, 3 repeats the
     * whole list; it is set from the rgOnComplete radio buttons and read in playItem and
     * PlaybackTimer.onFinish.
     */
    public int playMode;


    public TextView roleText;

    public ImageView sectionImage;
    public ImageView hiddenToggle;
    /**
     * Distinct "roleName/roleCnName" keys in the order first seen, rebuilt on each response; the
     * role label and RoleSelectDialog are both built from it.
     */
    public ArrayList<String> roles;

    /**
     * 暂停播放
     */
    public static void stopPlayback(DianduMain player) {
        // Does nothing once the activity is finishing, the fragment is destroyed, or the player
        // has been released or was never created.
        if (player.activity.isFinishing() || player.destroyed) return;
        if (player.mediaPlayer == null) return;
        if (player.playbackTimer != null) {
            // Cancelling before pausing keeps the timer from firing onFinish and starting the next
            // item after the user has paused.
            player.playbackTimer.cancel();
            player.playbackTimer = null;
        }
        if (player.currentItem != null) {
            player.setSpeaking(false);
        }
        // The player is paused rather than stopped, so it stays prepared and currentPath still
        // matches; the next playItem on the same file only seeks instead of reloading it.
        if (player.mediaPlayer.isPlaying()) {
            player.mediaPlayer.pause();
        }
        // setCompoundDrawables draws with the drawable's own bounds, so they are set to the
        // App_size_dp32 dimension in both directions before the icon is swapped.
        Drawable drawable = player.getResources().getDrawable(R.drawable.ic_playdd);
        drawable.setBounds(0, 0, player.getResources().getDimensionPixelSize(R.dimen.App_size_dp32), player.getResources()
                .getDimensionPixelSize(R.dimen.App_size_dp32));
        player.playButton.setCompoundDrawables(null, drawable, null, null);
        // The play button's click handler branches on this exact text, so "播放" here is what makes
        // the next click start playback.
        player.playButton.setText("播放");
    }

    public DianduMain() {
        // MainApp.currentBook is read at construction, so the fragment has to be created after a
        // book and unit are selected; a null currentUnit leaves both fields null.
        this.unitInfo = MainApp.currentBook.currentUnit;
        this.section = this.unitInfo == null ? null : this.unitInfo.m_cursection;
    }

    /**
     * 释放弹窗、倒计时和播放器
     */
    @Override
    public void releaseResources() {
        // The popup, timer and player are released in that order, and each is nulled so that
        // later callbacks skip it.
        super.releaseResources();
        if (this.loadingPopup != null) {
            this.loadingPopup.dismiss();
            this.loadingPopup = null;
        }
        if (this.playbackTimer != null) {
            this.playbackTimer.cancel();
            this.playbackTimer = null;
        }
        if (this.mediaPlayer != null) {
            if (this.mediaPlayer.isPlaying()) {
                this.mediaPlayer.stop();
            }
            // After release the field is nulled, so stopPlayback and PlaybackTimer.onFinish skip
            // the player from then on.
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
    }

    /**
     * 设置tag并加载布局
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // tag is assigned before inflation, on every view creation.
        tag = "DianduMain";
        return inflater.inflate(R.layout.fragment_diandumain, container, false);
    }

    /**
     * 设置页面跟标题，创建相关文件
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without a unit and section, no title, request, player or listeners are set up, so every
        // button on the inflated layout stays inert.
        if (this.unitInfo == null || this.section == null) return;
        activity.setTitles(this.unitInfo.unitname, this.section.sectionname);
        // The "ItemStudied" key is suffixed with activity.mode, so each mode keeps its own latest
        // entry, overwritten on every visit.
        SharedPreferences.Editor editor = ScreenUtils.getEditor(activity, "YSGZYYDCTFiles", Context.MODE_PRIVATE);
        String key2 = ScreenUtils.builderOf("ItemStudied").append(activity.mode).toString();
        String value = ScreenUtils.builderOf("您点读了").append(this.unitInfo.unitname).append("的").append(this.section.sectionname).toString();
        editor.putString(key2, value);
        editor.apply();

        boolean success;
        // 音频文件夹
        this.mp3Dir = ScreenUtils.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.currentBook.bookId, "/mp3/");
        // Each folder is listed once here; the three name lists then serve onResponse as its
        // record of files already on disk.
        this.mp3Files = ScreenUtils.list(this.mp3Dir);
        // 解析文件夹
        this.analysisDir = ScreenUtils.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.currentBook.bookId, "/analysis/");
        this.analysisFiles = ScreenUtils.list(this.analysisDir);
        // 角色文件夹
        this.roleDir = ScreenUtils.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.currentBook.bookId, "/role/");
        this.roleFiles = ScreenUtils.list(this.roleDir);
        // 创建section文件夹
        String sectionThumb = ScreenUtils.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.currentBook.bookId, "/section/");
        File f = new File(sectionThumb);
        // If the section folder neither exists nor can be created, the method stops before the
        // settings, request and views are set up.
        success = (f.exists() || f.mkdirs());
        if (!success) {
            return;
        }
        // 获取YSGZYYDCTFiles数据存储文件
        SharedPreferences spref = activity.getApplicationContext().getSharedPreferences("YSGZYYDCTFiles", Context.MODE_PRIVATE);
        // 获取播放速度
        this.playbackSpeed = spref.getInt("Diandu2Speed", 10);
        // 获取是否播放原音
        this.originalSound = spref.getBoolean("Diandu2OriginalSound", false);
        // 获取是否显示中文
        this.showMode = spref.getInt("Diandu2ShowCN", 0);

        // 弹出加载窗
        loadingPopup = new PopupWindow();
        // The popup wraps its content and is centred over the decor view; it stays up until
        // downloadedCount reaches totalCount.
        loadingPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        loadingPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        loadingPopup.setFocusable(true);
        View poploadingContent = View.inflate(getContext(), R.layout.popwindow_loading, null);

        progressBar = poploadingContent.findViewById(R.id.pbLoading);
        // The maximum is set once onResponse knows how many files to download.
        progressBar.setProgress(0);
        loadingPopup.setContentView(poploadingContent);
        loadingPopup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

        RequestTask loader = new RequestTask(activity);
        // This funcid is the code that onResponse checks for.
        ScreenUtils.addParams("funcid", String.valueOf(113), "sectionid", String.valueOf(this.section._id), loader);
        loader.method = 1;
        loader.url = "https://app.service.example/v3/diandu2/getdialog";
        // The request runs on RequestTask.executor; its result comes back through onResponse,
        // which is also where the popup first closes and playback first starts.
        loader.executeOnExecutor(RequestTask.executor);

        // 初始化各个组件
        this.listView = this.rootView.findViewById(R.id.lvContent);
        RadioGroup rgOnComplete = this.rootView.findViewById(R.id.rgOnComplete);
        this.sectionImage = this.rootView.findViewById(R.id.ivSectionface);
        this.hiddenToggle = this.rootView.findViewById(R.id.ivHidden);
        LinearLayout sectionInfoContainer = this.rootView.findViewById(R.id.llSectioninfo);
        TextView title = this.rootView.findViewById(R.id.tvTitle);
        TextView text1 = this.rootView.findViewById(R.id.tvSectionCn);
        this.roleText = this.rootView.findViewById(R.id.tvSectionRole);
        this.playButton = this.rootView.findViewById(R.id.btPalyAudio);
        Button btnSetting = this.rootView.findViewById(R.id.btSetting);
        Button btnComments = this.rootView.findViewById(R.id.btAnalysis);
        Space space = this.rootView.findViewById(R.id.spAnalysis);
        RadioButton rbStopAll = this.rootView.findViewById(R.id.rbStopAll);

        this.recordButton = this.rootView.findViewById(R.id.btRecord);

        title.setText(this.section.sectionname);
        // The page suffix stays empty unless both page numbers are positive; a reversed range is
        // printed low to high, e.g. start 14, end 12 gives "（第12-14页）", and start 5, end 5 gives
        // "（第5页）".
        String page = "";
        if (this.section.page_start > 0 && this.section.page_end > 0) {
            if (this.section.page_start == this.section.page_end) {
                page = ScreenUtils.builderOf("（第").append(this.section.page_start).append("页）").toString();
            } else if (this.section.page_start < this.section.page_end) {
                page = ScreenUtils.builderOf("（第").append(this.section.page_start).append("-").append(this.section.page_end).append("页）").toString();
            } else {
                page = ScreenUtils.builderOf("（第").append(this.section.page_end).append("-").append(this.section.page_start).append("页）").toString();
            }
        }
        text1.setText(this.section.sectioncn + page);
        // The section picture is taken from the section folder when that file exists and is
        // non-empty; otherwise ImageLoadTask fetches photourl to that path and shows it in the
        // callback; with no photo name or URL the launcher icon is shown.
        boolean downloadNeeded = true;
        if (!TextUtils.isEmpty(this.section.photo) && !TextUtils.isEmpty(this.section.photourl)) {
            String sectionPicturePath = ScreenUtils.builderOf(sectionThumb).append(this.section.photo).toString();
            File sectionPictureFile = new File(sectionPicturePath);
            if (sectionPictureFile.exists() && sectionPictureFile.isFile() && sectionPictureFile.length() > 0) {
                downloadNeeded = false;
            }
            if (downloadNeeded) {
                ImageLoadTask loader2 = new ImageLoadTask(new ImageLoadTask.ImageLoadCallback() {
                    @Override
                    public void onLoaded(Bitmap image) {
                        DianduMain.this.sectionImage.setImageBitmap(image);
                    }
                }, true);
                loader2.executeOnExecutor(RequestTask.executor, this.section.photourl, sectionPicturePath);
            } else {
                this.sectionImage.setImageBitmap(BitmapFactory.decodeFile(sectionPicturePath));
            }
        } else {
            this.sectionImage.setImageResource(R.drawable.ic_launcher_playstore);
        }

        // rbStopAll is checked before rgOnComplete gets its listener, so that listener doesn't
        // fire here; playMode is therefore set to 1 by hand to match the checked button.
        this.roleFilter = "";
        rbStopAll.setChecked(true);
        this.playMode = 1;

        // 展开、收起课次信息
        this.hiddenToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle icon shows ic_less while the section info is visible and ic_more
                // while it is hidden.
                if (sectionInfoContainer.getVisibility() == View.VISIBLE) {
                    sectionInfoContainer.setVisibility(View.GONE);
                    hiddenToggle.setImageResource(R.drawable.ic_more);
                } else {
                    sectionInfoContainer.setVisibility(View.VISIBLE);
                    hiddenToggle.setImageResource(R.drawable.ic_less);
                }

            }
        });

        //MediaPlayer
        this.mediaPlayer = new MediaPlayer();
        // Completion only stops the speaking animation; moving on is left to PlaybackTimer,
        // because a clip is a range inside a file and the file's end is not the clip's end.
        this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                if (DianduMain.this.destroyed) {
                    return;
                }
                if (DianduMain.this.currentItem != null) DianduMain.this.setSpeaking(false);
            }
        });
        this.mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (DianduMain.this.currentItem != null) DianduMain.this.setSpeaking(false);
                // Returning false tells MediaPlayer the error was not handled, so the
                // OnCompletionListener above is also called.
                return false;
            }
        });
        // 音频播放完毕后行为
        rgOnComplete.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rbStopAll) {
                    playMode = 1;
                } else if (checkedId == R.id.rbRecycleOne) {
                    playMode = 2;
                } else if (checkedId == R.id.rbRecycleAll) {
                    playMode = 3;
                } else if (checkedId == R.id.rbStopOne) {
                    playMode = 0;
                }
            }
        });
        // 暂停、播放
        this.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 暂停播放
                if (DianduMain.this.playButton.getText().toString().equals("暂停")) {
                    // The label is the only play/pause state: "暂停" means playing, "播放" means
                    // paused or stopped, and any other text makes the click do nothing.
                    stopPlayback(DianduMain.this);
                }
                // 播放当前音频
                else if (DianduMain.this.playButton.getText().toString().equals("播放")) {
                    // Resumes at the current item, or at position 0 when nothing has played yet;
                    // fromStart true makes playItem seek and start whatever the playMode.
                    int position = 0;
                    if (DianduMain.this.currentItem != null) position = DianduMain.this.currentItem.position;
                    DianduMain.this.playItem(position, true);
                }
            }
        });
        this.recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 9 is the one RecordPermissionCallback.onResult accepts; the role
                // dialog opens only after the permission is granted.
                activity.requestPermissionsWithRationale(9, new RecordPermissionCallback(), Manifest.permission.RECORD_AUDIO);
            }
        });
        // 设置
        btnSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingDialog settingDialog = new SettingDialog(activity, new SettingDialog.Callback() {
                    @Override
                    public void onSettingsChanged(int saveChanges, int playbackSpeed, int showMode, boolean originalSound) {
                        // saveChanges 0 discards the dialog's values; any other value applies
                        // them.
                        if (saveChanges == 0) {
                            return;
                        }
                        DianduMain.this.originalSound = originalSound;
                        // Speed changes rely on PlaybackParams from Android 6.0 (API 23), so on
                        // older systems the speed is forced back to 10, the normal rate; a new
                        // speed reaches the player on the next playItem call.
                        if (playbackSpeed != DianduMain.this.playbackSpeed) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                DianduMain.this.playbackSpeed = playbackSpeed;
                            } else {
                                DianduMain.this.playbackSpeed = 10;
                                Toast.makeText(activity, "您的安卓版本过低，无法设置语速。", Toast.LENGTH_SHORT).show();
                            }
                        }
                        if (showMode != DianduMain.this.showMode) {
                            DianduMain.this.showMode = showMode;
                        }
                        // Re-binding all rows makes a showMode change show or hide the Chinese
                        // lines at once.
                        DianduMain.this.adapter.notifyDataSetChanged();
                    }
                }, DianduMain.this.playbackSpeed, DianduMain.this.showMode, DianduMain.this.originalSound);
                // The dialog is shown only when it and its window exist; its width is 88% of
                // MainApp.screenWidth.
                if (settingDialog.dialog != null && settingDialog.dialog.getWindow() != null) {
                    settingDialog.dialog.getWindow().setContentView(settingDialog.view);
                    settingDialog.dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.88), ViewGroup.LayoutParams.WRAP_CONTENT);
                    settingDialog.dialog.setCancelable(false);
                    settingDialog.dialog.show();
                }
            }
        });

        // 答案
        btnComments.setVisibility(View.GONE);
        space.setVisibility(View.GONE);


        // 展示对话列表
        this.currentItem = null;
        // An existing dialogdatalist on the section object is kept, so items built on an earlier
        // visit are reused by playItem instead of being rebuilt from items.
        if (this.section.dialogdatalist == null) this.section.dialogdatalist = new ArrayList<>();

        // The adapter shares this list object with the section, so items that playItem appends
        // appear after notifyDataSetChanged; the list grows as playback reaches each line.
        this.adapter = new DialogItemAdapter(activity, this.section.dialogdatalist);
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(new ItemClickHandler());
    }

    /**
     * 切换当前条目的说话动画
     *
     * @param speaking 是否为正在说的显示
     */
    public final void setSpeaking(boolean speaking) {
        if (this.currentItem == null) {
            return;
        }
        // listView is null until onViewCreated has run.
        if (DianduMain.this.listView == null) {
            return;
        }
        // The flag is stored on the item first, so a later getView of this row draws the right
        // state even when the row isn't on screen now.
        this.currentItem.speaking = speaking;
        // getViewAt returns the attached row only when it is visible; for an off-screen position
        // it builds a detached view, so the animation change has no visible effect there.
        View base = this.adapter.getViewAt(currentItem.position);
        if (base == null) {
            return;
        }
        // Side 0 rows animate the right-hand indicator and all others the left one, matching the
        // side branches in getView.
        ImageView imageView = base.findViewById(this.currentItem.side == 0 ? R.id.ivSpeakRight : R.id.ivSpeakLeft);
        if (imageView == null) {
            return;
        }
        AnimationDrawable animationDrawable = (AnimationDrawable) imageView.getDrawable();
        if (animationDrawable == null) {
            return;
        }
        if (speaking) {
            animationDrawable.start();
        } else {
            // Selecting frame 0 before stopping leaves the indicator on its first frame instead of
            // wherever the animation happened to be.
            animationDrawable.selectDrawable(0);
            animationDrawable.stop();
        }
    }


    /**
     * 请求结果，113为对话数据
     *
     * @param d        接口功能码
     * @param response 数据
     */
    @Override
    public void onResponse(int d, String code, JSONArray response, String err, byte[] asset) {
        // Only code 113 is handled; other codes are ignored.
        if (d == 113) {
            // The counters are reset before any download is queued, so totalCount ends up as the
            // number of downloads this response started.
            this.totalCount = 0;
            this.downloadedCount = 0;
            this.progressBar.setProgress(0);
            if (response != null) {
                //将每一条数据解码存进items
                int count = response.length();
                this.items = new ArrayList<>();
                this.roles = new ArrayList<>();
                for (int index = 0; index < count; index++) {
                    // Columns are read by index; 2 and 8 to 13 are read but not kept, and 5, 15,
                    // 17 and 22 are download URLs whose target file names are in 4, 14, 16 and 21.
                    JSONArray data = response.optJSONArray(index);
                    int itemNo = data.optInt(0, 0);
                    String text = data.optString(1, "");
                    data.optString(2, "");
                    String cnText = data.optString(3, "");
                    String mp3 = data.optString(4, "");
                    String audio = data.optString(5, "");
                    String startText = data.optString(6, "");
                    String endText = data.optString(7, "");
                    data.optInt(8, 0);
                    data.optInt(9, 0);
                    data.optInt(10, 0);
                    data.optString(11, "");
                    data.optString(12, "");
                    data.optString(13, "");
                    String analysis = data.optString(14, "");
                    String analysisurl = data.optString(15, "");
                    String analysis1 = data.optString(16, "");
                    String analysis1url = data.optString(17, "");
                    int score = data.optInt(18, 0);
                    String roleName = data.optString(19, "");
                    String roleCnName = data.optString(20, "");
                    String photo = data.optString(21, "");
                    String photoURL = data.optString(22, "");

                    BookParams item = new BookParams();
                    item.itemNo = itemNo;
                    item.text = text;
                    item.cnText = cnText;
                    item.audioName = mp3;
                    item.startTime = startText;
                    item.endTime = endText;
                    item.score = score;
                    item.roleName = roleName;
                    item.photo = photo;
                    this.items.add(item);
                    // The role key pairs the English and Chinese names; contains() keeps each pair
                    // once.
                    String role = roleName + "/" + roleCnName;
                    if (!this.roles.contains(role)) this.roles.add(role);
                    //文件名长度大于2位且本地没有该文件时下载
                    if (audio.length() > 2 && !this.mp3Files.contains(mp3) && isInsideDir(this.mp3Dir, mp3)) {
                        //下载过程
                        this.downloadFile(audio, this.mp3Dir + mp3);
                        // The name is recorded right away, before the download finishes, so a
                        // later row naming the same file does not queue it again.
                        this.mp3Files.add(mp3);
                    }
                    // Each download follows the same test: a URL longer than two characters, a
                    // name not already listed for the folder, and a name that isInsideDir confirms
                    // resolves inside that folder.
                    if (analysisurl.length() > 2 && !this.analysisFiles.contains(analysis) && isInsideDir(this.analysisDir, analysis)) {
                        this.downloadFile(analysisurl, this.analysisDir + analysis);
                        this.analysisFiles.add(analysis);
                    }
                    if (analysis1url.length() > 2 && !this.analysisFiles.contains(analysis1) && isInsideDir(this.analysisDir, analysis1)) {
                        this.downloadFile(analysis1url, this.analysisDir + analysis1);
                        this.analysisFiles.add(analysis1);
                    }
                    // Avatars go to roleDir, where getView later decodes them by
                    // DialogItem.avatarFile.
                    if (photoURL.length() > 2 && !this.roleFiles.contains(photo) && isInsideDir(this.roleDir, photo)) {
                        this.downloadFile(photoURL, this.roleDir + photo);
                        this.roleFiles.add(photo);
                    }
                }
                StringBuilder builder = new StringBuilder();
                builder.append("角色：");
                String role;
                for (int index = 0; index < this.roles.size(); index++) {
                    role = this.roles.get(index);
                    // Narration and student roles, in either capitalization, are left out, and
                    // only the part before "/" is shown; e.g. roles Tom/汤姆, narration/旁白 and
                    // Amy/艾米 give "角色：Tom; Amy; ".
                    if (role.equals("narration/旁白") || role.equals("Narration/旁白") || role.equals("student/学生") || role.equals("Student/学生")) {
                        continue;
                    }
                    builder.append(role.substring(0, role.indexOf("/")));
                    builder.append("; ");
                }
                this.roleText.setText(builder.toString());
            }
            // The maximum equals the downloads this response queued; with none queued it is 0 and
            // the popup closes right below.
            this.progressBar.setMax(this.totalCount);
            // The popup can close here or in onComplete, whichever sees every download done.
            // Nulling loadingPopup makes sure the first item autoplays only once.
            if (this.downloadedCount >= this.totalCount) {
                //如果文件下载完成且popupwindow不为空，隐藏弹窗
                if (this.loadingPopup != null) {
                    this.loadingPopup.dismiss();
                    this.loadingPopup = null;
                    // With a null response items may still be null here, so playback only starts
                    // when rows were parsed.
                    if (this.items != null && this.items.size() > 0) {
                        this.playItem(0, true);
                    }
                }
            }
        }
    }

    /**
     * 播放音频
     *
     * @param position  加载位置
     * @param fromStart 是否强制开始播放
     */
    public final void playItem(int position, boolean fromStart) {
        // Does nothing until a response has filled items with at least one row.
        if (this.items != null && this.items.size() > 0) {
            // 清理倒计时
            if (this.playbackTimer != null) {
                // Cancelling first keeps the old clip's onFinish from advancing past the item
                // chosen here.
                this.playbackTimer.cancel();
                this.playbackTimer = null;
            }

            // 获取资源、播放的条目
            DialogItem item;
            // A DialogItem is built only for a position past the end of dialogdatalist; it is
            // appended to the end and the adapter refreshed, and a position past the end of items
            // returns without playing.
            if (position > this.section.dialogdatalist.size() - 1) {
                if (position > this.items.size() - 1) return;
                BookParams i = this.items.get(position);
                item = new DialogItem();
                item.itemNo = i.itemNo;
                item.position = position;
                item.text = i.text;
                // Items built here get side 1, so they render on the left, system side of the
                // list.
                item.side = 1;
                item.cnText = i.cnText;
                item.audioName = i.audioName;
                item.avatarFile = i.photo;
                // startTime and endTime arrive as strings. An empty value counts as 0; a
                // non-numeric value throws NumberFormatException here.
                item.startTime = TextUtils.isEmpty(i.startTime) ? 0.0 : Double.parseDouble(i.startTime);
                item.endTime = TextUtils.isEmpty(i.endTime) ? 0.0 : Double.parseDouble(i.endTime);
                item.roleName = i.roleName;
                // Stars show only for rows with a positive score.
                item.hasStars = (i.score > 0);
                if (TextUtils.equals(this.roleFilter, "All") || TextUtils.equals(this.roleFilter, "ALL") || item.roleName.equals(this.roleFilter)) {
                    // layoutMode 1 shows the row's user-record container in getView, while 0 hides
                    // both record containers.
                    item.layoutMode = 1;//选中的角色
                } else {
                    item.layoutMode = 0;//其他角色
                }
                this.section.dialogdatalist.add(item);
                this.adapter.notifyDataSetChanged();
            } else {
                item = this.section.dialogdatalist.get(position);
            }

            // 初始化播放
            String fullPath = "";
            // playOk stays true when the file doesn't change, because the player is already
            // prepared; needPrepare marks a file switch, which the start rules below take into
            // account.
            boolean playOk = true;
            boolean needPrepare = false;
            if (this.mediaPlayer != null) {
                // 非原音模式下优先播放本地wav文件
                if (!this.originalSound && item.side == 0) {
                    // In non-original mode a side-0 item prefers a .wav path built from mp3Dir,
                    // the user id and itemNo; a non-empty file there is played whole (range 0 to
                    // 0), otherwise the item falls back to its clip in the shared mp3.
                    fullPath = ScreenUtils.buildPath(new StringBuilder().append(this.mp3Dir).append(MainApp.settings.userId).append("_"), item.itemNo, ".wav");
                    File file = new File(fullPath);
                    if (file.exists() && file.isFile() && file.length() > 0) {
                        item.playStart = 0.0;
                        item.playEnd = 0.0;
                    } else {
                        item.playStart = item.startTime;
                        item.playEnd = item.endTime;
                        fullPath = this.mp3Dir + item.audioName;
                    }
                } else {
                    // 播放原音片段
                    item.playStart = item.startTime;
                    // Original sound always plays the clip between startTime and endTime, in
                    // seconds, within audioName.
                    item.playEnd = item.endTime;
                    fullPath = this.mp3Dir + item.audioName;
                }
                // 音频文件发生变化时重新加载
                if (!fullPath.equals(this.currentPath)) {
                    // Consecutive items cut from the same mp3 share fullPath, so the player is
                    // reloaded only when the file changes and otherwise just seeks.
                    boolean audioExists = ScreenUtils.fileExists(fullPath);  //播放的音频存在
                    playOk = false;
                    if (audioExists) {
                        // reset is needed before a used MediaPlayer accepts a new data source;
                        // prepare runs synchronously on this thread.
                        this.mediaPlayer.reset();
                        try {
                            this.currentPath = fullPath;
                            this.mediaPlayer.setDataSource(fullPath);
                            this.mediaPlayer.prepare();
                            playOk = true;  //音频加载成功
                        } catch (IOException e) {
                            // currentPath is cleared on failure so the next call tries the file
                            // again; a missing file leaves playOk false, so nothing starts but the
                            // timer, highlight and button still update.
                            this.currentPath = null;
                            e.printStackTrace();
                        }
                    }
                    needPrepare = true;
                }

                // 中断当前播放音频的处理过程，声纹图和列表背景
                if (this.currentItem != null) {
                    // The old item is switched off before currentItem is replaced, because
                    // setSpeaking and highlightCard act only on currentItem.
                    setSpeaking(false);
                    highlightCard(false);
                }
                // 设置新的当前播放，启动声纹图和列表背景
                this.currentItem = item;
                setSpeaking(true);
                highlightCard(true);

                // 开始播放，Android 6.0以上允许设置语速
                if (playOk) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Speed is applied only when it differs by more than 0.01 from the current
                        // one; playbackSpeed 8 gives 0.8f and 15 gives 1.5f.
                        if (Math.abs(this.mediaPlayer.getPlaybackParams().getSpeed() - this.playbackSpeed / 10.0f) > 0.01) {
                            this.mediaPlayer.setPlaybackParams(this.mediaPlayer.getPlaybackParams().setSpeed(this.playbackSpeed / 10.0f));
                        }
                    }

                    // 根据播放模式、位置和音频是否变化决定是否开始播放
                    if ((this.playMode == 1 && (position == 0 || needPrepare))
                            || this.playMode == 2
                            || ((this.playMode == 3 && (position == 0 || needPrepare))) || fromStart) {
                        // fromStart always seeks and starts, mode 2 always does, modes 1 and 3 do
                        // at position 0 or after a file switch, and mode 0 only when forced; when
                        // none holds, e.g. mode 1 moving from item 2 to 3 in the same file, the
                        // player is left running from where it is. The seek turns seconds into
                        // milliseconds, 3.2 becoming 3200.
                        this.mediaPlayer.seekTo((int) (item.playStart * 1000));
                        this.mediaPlayer.start();
                    }
                }
            }

            // 按片段时长倒计时
            int duration;
            // With an end time the timer covers the clip, otherwise the rest of the file after
            // playStart.
            if (item.playEnd > 0.001) {
                duration = (int) ((item.playEnd - item.playStart) * 1000);
            } else {
                duration = this.mediaPlayer.getDuration() - (int) (item.playStart * 1000);
            }
            // The delay is scaled by speed: a clip from 3.2 s to 7.7 s lasts 4500 ms, and at
            // playbackSpeed 15 the delay is 4500 * 10 / 15 = 3000 ms.
            long delay = duration * 10L / this.playbackSpeed;
            // Ticks come every 17 ms but onTick is empty; only onFinish matters.
            this.playbackTimer = new PlaybackTimer(delay, 17);
            this.playbackTimer.start();

            // The list scrolls only when the current item lies outside the visible range; focus is
            // taken first, then the list jumps to the item.
            if (this.currentItem.position < this.listView.getFirstVisiblePosition() || this.currentItem.position > this.listView.getLastVisiblePosition()) {
                this.listView.requestFocusFromTouch();
                this.listView.setSelection(this.currentItem.position);
            }

            // 切换播放、暂停按钮
            Drawable drawable = this.getResources().getDrawable(R.drawable.ic_pausedd);
            // "暂停" tells the play button that its next click pauses.
            drawable.setBounds(0, 0, this.getResources().getDimensionPixelSize(R.dimen.App_size_dp32), this.getResources().getDimensionPixelSize(R.dimen.App_size_dp32));
            this.playButton.setCompoundDrawables(null, drawable, null, null);
            this.playButton.setText("暂停");
        }
    }

    /**
     * 暂停播放并弹出该条的复读对话框
     */
    public class PlayItemClickListener implements View.OnClickListener {
        /**
         * The position is captured when the row was bound and indexes section.dialogdatalist.
         */
        public final int position;

        public PlayItemClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // Playback is paused first so the main player is not heard under the repeat dialog.
            DianduMain.stopPlayback(DianduMain.this);
            DialogItem item = section.dialogdatalist.get(position);
            // The dialog receives the item and the current speed; the listener passed here
            // overrides nothing.
            RepeatDialog repeat = new RepeatDialog(activity, item, playbackSpeed, new RepeatDialog.RepeatListener() {
            });
            if (repeat.dialog != null && repeat.dialog.getWindow() != null) {
                Window dialogWindow = repeat.dialog.getWindow();
                dialogWindow.setContentView(repeat.dialogView);
                // The window is 90% of the screen width, with a transparent background and 0.6
                // dimming, and it closes on back or a touch outside.
                dialogWindow.setLayout((int) (MainApp.screenWidth * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
                dialogWindow.setBackgroundDrawableResource(android.R.color.transparent); // 设置background为透明色
                dialogWindow.setDimAmount(0.6f); // 设置dim值，范围0~1 (Dialog样式下)
                repeat.dialog.setCancelable(true); // 是否可以返回取消
                repeat.dialog.setCanceledOnTouchOutside(true);//点击对话框外部时关闭
                repeat.dialog.show();
                // The dismiss listener is attached after show and receives the dialog wrapper.
                repeat.dialog.setOnDismissListener(new RepeatDialogDismissListener(repeat));
            }
        }
    }

    /**
     * 片段播放结束的倒计时
     */
    public class PlaybackTimer extends CountDownTimer {
        public PlaybackTimer(long totalTimeMillis, long intervalTimeMillis) {
            super(totalTimeMillis, intervalTimeMillis);
        }

        @Override
        public void onTick(long mills) {
        }

        @Override
        public void onFinish() {
            // These guards mirror stopPlayback; a released player or destroyed fragment ends the
            // chain.
            if (activity.isFinishing() || destroyed) return;
            if (mediaPlayer == null) return;
            // stopPlayback and releaseResources null this field after cancelling. A tick that arrives
            // late from a cancelled timer does nothing.
            if (playbackTimer == null) return;
            if (currentItem != null) DianduMain.this.setSpeaking(false);
            // 单条循环，重新播放当前条
            if (currentItem != null && playMode == 2) {
                // Mode 2 replays the same item with fromStart true, so it seeks back to playStart
                // every time.
                playItem(currentItem.position, true);
            }
            // 列表重复，如果为结尾，从开头播放；非结尾，从下一个开始播放
            else if (currentItem != null && playMode == 3) {
                // items.size() counts parsed rows, not built DialogItems; with 4 rows, mode 3 at
                // position 3 wraps to playItem(0, true), and at position 1 it goes on to 2 with
                // fromStart false.
                if (currentItem.position >= items.size() - 1) {
                    playItem(0, true);
                } else {
                    playItem(currentItem.position + 1, false);
                }
            }
            // 顺序播放，非结尾则播放下一条
            else if (currentItem != null && playMode == 1 && currentItem.position < items.size() - 1) {
                // Mode 1 stops after the last row, and mode 0 always lands in the else branch
                // below.
                playItem(currentItem.position + 1, false);
            }
            // 停止播放，恢复播放按钮
            else {
                // Ending here pauses without clearing currentPath or currentItem, so the play
                // button resumes from the same item.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
                Drawable drawable = DianduMain.this.getResources().getDrawable(R.drawable.ic_playdd);
                drawable.setBounds(0, 0, DianduMain.this.getResources().getDimensionPixelSize(R.dimen.App_size_dp32), DianduMain.this.getResources()
                        .getDimensionPixelSize(R.dimen.App_size_dp32));
                playButton.setCompoundDrawables(null, drawable, null, null);
                playButton.setText("播放");
            }
        }
    }

    /**
     * 对话Item类
     */
    public static class DialogItem {
        /**
         * A file name within roleDir.
         */
        public String avatarFile;
        /**
         * Clip bounds in seconds within audioName, parsed from the response strings; 0 means
         * unset.
         */
        public double startTime = 0.0;
        public double endTime = 0.0;
        /**
         * The range playItem actually uses; playEnd 0 means play to the end of the file, as with
         * the .wav recording.
         */
        public double playStart = 0.0;
        public double playEnd = 0.0;
        public int itemNo = 0;
        /**
         * Stays -1 until playItem sets it to the row's index.
         */
        public int position = -1;
        /**
         * 0 puts the row on the right with the user card and right speaking indicator; any other
         * value puts it on the left.
         */
        public int side = 1;
        public String startText = "";
        public String text = "";
        public String cnText = "";
        public String audioName = "";
        public boolean speaking = false;
        /**
         * 0 hides both record containers, 1 shows the user-record one, 2 the record-again one;
         * other values keep what the side branch set.
         */
        public int layoutMode = 0;
        public String roleName = "";
        /**
         * The default is true, but playItem sets it from score; starCount n lights the first n of
         * three stars.
         */
        public boolean hasStars = true;
        public int starCount = 0;
    }

    /**
     * 点击列表项时播放该条
     */
    public class ItemClickHandler implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            // pos indexes section.dialogdatalist, which only holds items already built, so a click
            // reuses an existing item and never creates one.
            playItem(pos, true);
        }
    }

    /**
     * 列表适配器
     */
    public class DialogItemAdapter extends BaseAdapter {
        /**
         * The same list object as section.dialogdatalist.
         */
        public final ArrayList<DialogItem> items;
        public LayoutInflater inflater;
        /**
         * Captured from getView's parent; null before the first row is bound, so getViewAt returns
         * null until then.
         */
        public ListView listView;

        public DialogItemAdapter(Context context, ArrayList<DialogItem> items) {
            this.items = items;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows are read from items directly; getItem always returns null.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public View getViewAt(int position) {
            if (this.listView == null) return null;
            // For a visible position the attached child is found by offset, e.g. first visible 5
            // and position 7 give child 2; otherwise a new view is inflated and bound but not
            // attached to the list.
            int firstPosition = this.listView.getFirstVisiblePosition();
            int lastPosition = this.listView.getLastVisiblePosition();
            // 如果position在当前可视区域内，直接返回对应的view
            if (position >= firstPosition && position <= lastPosition) {
                return this.listView.getChildAt(position - firstPosition);
            } else {// 否则，重新获取
                return this.getView(position, null, this.listView);
            }
        }

        @SuppressLint("RtlHardcoded")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // parent is taken to be the ListView this adapter is set on.
            this.listView = (ListView) parent;
            DialogItem item = this.items.get(position);
            ViewHolder viewHolder;
            // New rows cache their views in a ViewHolder tag and recycled rows reuse it; some
            // lookups are kept only as locals and are not cached.
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.item_diandu, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.systemCard = convertView.findViewById(R.id.cvSystem);
                viewHolder.systemAvatar = convertView.findViewById(R.id.ivSystem);
                viewHolder.speakLeftView = convertView.findViewById(R.id.ivSpeakLeft);
                Space sSystem = convertView.findViewById(R.id.spSystem);
                viewHolder.roleNameView = convertView.findViewById(R.id.tvItemRolename);
                viewHolder.recordAgainContainer = convertView.findViewById(R.id.llRecordAgain);
                viewHolder.starsContainer = convertView.findViewById(R.id.llUserStar);

                ImageView ivReRecord = convertView.findViewById(R.id.ivRecordAgain);
                viewHolder.star1View = convertView.findViewById(R.id.ivStarA_1);
                viewHolder.star2View = convertView.findViewById(R.id.ivStarA_2);
                viewHolder.star3View = convertView.findViewById(R.id.ivStarA_3);
                viewHolder.itemBase = convertView.findViewById(R.id.llItemBase);
                viewHolder.inputContainer = convertView.findViewById(R.id.llInput);
                viewHolder.inputView = convertView.findViewById(R.id.tvInput);
                viewHolder.cnView = convertView.findViewById(R.id.tvCn);
                viewHolder.userRecordContainer = convertView.findViewById(R.id.llUserRecord);
                ImageView ivUserRecord = convertView.findViewById(R.id.ivUserRecord);
                ImageView ivUserStarB1 = convertView.findViewById(R.id.ivStar_1);
                ImageView ivUserStarB2 = convertView.findViewById(R.id.ivStar_2);
                ImageView ivUserStarB3 = convertView.findViewById(R.id.ivStar_3);
                viewHolder.userCard = convertView.findViewById(R.id.cvUser);
                viewHolder.speakRightView = convertView.findViewById(R.id.ivSpeakRight);
                viewHolder.userAvatar = convertView.findViewById(R.id.ivUser);
                Space sUser = convertView.findViewById(R.id.spUser);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // 左右文本
            if (item.side == 0) {
                // Both side branches set every shared view's visibility, since a recycled row may
                // last have shown the other side.
                viewHolder.systemAvatar.setVisibility(View.INVISIBLE);
                viewHolder.systemCard.setVisibility(View.INVISIBLE);
                viewHolder.userCard.setVisibility(View.VISIBLE);
                viewHolder.userAvatar.setVisibility(View.VISIBLE);
                viewHolder.speakLeftView.setVisibility(View.GONE);
                viewHolder.speakRightView.setVisibility(View.VISIBLE);
                viewHolder.recordAgainContainer.setVisibility(View.VISIBLE);
                viewHolder.userRecordContainer.setVisibility(View.GONE);
                viewHolder.itemBase.setGravity(Gravity.RIGHT);
                viewHolder.inputContainer.setBackgroundResource(R.drawable.shape_useritem);
                // The avatar is decoded from roleDir on every bind.
                viewHolder.userAvatar.setImageBitmap(BitmapFactory.decodeFile(DianduMain.this.roleDir + item.avatarFile));
                AnimationDrawable animationDrawable = (AnimationDrawable) viewHolder.speakRightView.getDrawable();
                if (animationDrawable != null) {
                    if (item.speaking) {
                        animationDrawable.start();
                    } else {
                        animationDrawable.selectDrawable(0);
                        animationDrawable.stop();
                    }
                }
                // 显示高亮
                if (DianduMain.this.currentItem != null && item.position == DianduMain.this.currentItem.position) {
                    viewHolder.userCard.setCardBackgroundColor(DianduMain.this.getResources().getColor(R.color.colorAccentBK));
                } else {
                    viewHolder.userCard.setCardBackgroundColor(Color.WHITE);
                }
                //点击弹出复读对话框
                viewHolder.recordAgainContainer.setOnClickListener(new PlayItemClickListener(position));
                // 星级标记
                if (item.hasStars) {
                    // starCount n lights the first n stars: 2 gives on, on, off.
                    viewHolder.starsContainer.setVisibility(View.VISIBLE);
                    if (item.starCount > 0) {
                        viewHolder.star1View.setImageResource(R.drawable.ic_star_on);
                    } else {
                        viewHolder.star1View.setImageResource(R.drawable.ic_star_off);
                    }
                    if (item.starCount > 1) {
                        viewHolder.star2View.setImageResource(R.drawable.ic_star_on);
                    } else {
                        viewHolder.star2View.setImageResource(R.drawable.ic_star_off);
                    }
                    if (item.starCount > 2) {
                        viewHolder.star3View.setImageResource(R.drawable.ic_star_on);
                    } else {
                        viewHolder.star3View.setImageResource(R.drawable.ic_star_off);
                    }
                } else {
                    viewHolder.starsContainer.setVisibility(View.INVISIBLE);
                }
            } else {
                viewHolder.systemAvatar.setVisibility(View.VISIBLE);
                viewHolder.systemCard.setVisibility(View.VISIBLE);
                viewHolder.userAvatar.setVisibility(View.INVISIBLE);
                viewHolder.userCard.setVisibility(View.INVISIBLE);
                viewHolder.speakLeftView.setVisibility(View.VISIBLE);
                viewHolder.speakRightView.setVisibility(View.GONE);
                viewHolder.recordAgainContainer.setVisibility(View.GONE);
                viewHolder.userRecordContainer.setVisibility(View.VISIBLE);
                viewHolder.itemBase.setGravity(Gravity.LEFT);
                viewHolder.inputContainer.setBackgroundResource(R.drawable.shape_systemitem);
                viewHolder.systemAvatar.setImageBitmap(BitmapFactory.decodeFile(DianduMain.this.roleDir + item.avatarFile));
                AnimationDrawable animationDrawable = (AnimationDrawable) viewHolder.speakLeftView.getDrawable();
                if (animationDrawable != null) {
                    if (item.speaking) {
                        animationDrawable.start();
                    } else {
                        animationDrawable.selectDrawable(0);
                        animationDrawable.stop();
                    }
                }
                // 显示高亮
                if (DianduMain.this.currentItem != null && item.position == DianduMain.this.currentItem.position) {
                    viewHolder.systemCard.setCardBackgroundColor(DianduMain.this.getResources().getColor(R.color.colorAccentBK));
                } else {
                    viewHolder.systemCard.setCardBackgroundColor(Color.WHITE);
                }
                //点击弹出复读对话框
                viewHolder.userRecordContainer.setOnClickListener(new PlayItemClickListener(position));
            }

            // 角色名称
            viewHolder.roleNameView.setText(item.roleName);
            // 取决于条的规则
            switch (item.layoutMode) {
                // layoutMode is applied after the side branch and overrides the two record
                // containers it set.
                case 0:
                    viewHolder.userRecordContainer.setVisibility(View.GONE);
                    viewHolder.recordAgainContainer.setVisibility(View.GONE);
                    break;
                case 1:
                    viewHolder.userRecordContainer.setVisibility(View.VISIBLE);
                    viewHolder.recordAgainContainer.setVisibility(View.GONE);
                    break;
                case 2:
                    viewHolder.userRecordContainer.setVisibility(View.GONE);
                    viewHolder.recordAgainContainer.setVisibility(View.VISIBLE);
                    break;
            }
            // 原文
            viewHolder.inputView.setTextColor(DianduMain.this.getResources().getColor(R.color.colorLightBlack));
            viewHolder.inputView.setText(item.text);

            LinearLayout.LayoutParams linearLayoutParams;
            float wb = viewHolder.inputView.getPaint().measureText(item.text);
            // Text narrower than the screen minus 168 dp wraps its bubble; wider text gets width 0
            // with weight 1, so the bubble fills the remaining space and wraps lines. For example
            // on a 1080 px screen at density 3, 168 dp is 504 px and the threshold is 576 px.
            if (wb < MainApp.screenWidth - ScreenUtils.dpToPx(DianduMain.this.activity, 168.0F)) {
                linearLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                linearLayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            }
            viewHolder.inputContainer.setLayoutParams(linearLayoutParams);
            viewHolder.inputView.setLayoutParams(linearLayoutParams);

            // 中文
            if (DianduMain.this.showMode == 0 || DianduMain.this.showMode == 2) {
                // showMode 0 or 2 shows the Chinese line; any other value hides it.
                viewHolder.cnView.setVisibility(View.VISIBLE);
                viewHolder.cnView.setText(item.cnText);
            } else {
                viewHolder.cnView.setVisibility(View.GONE);
            }
            return convertView;
        }

        public class ViewHolder {
            public CardView systemCard;
            public ImageView systemAvatar;
            public ImageView speakLeftView;
            public TextView roleNameView;
            public LinearLayout recordAgainContainer;
            public LinearLayout starsContainer;
            public ImageView star1View;
            public ImageView star2View;
            public ImageView star3View;
            public LinearLayout itemBase;
            public LinearLayout inputContainer;
            public TextView inputView;
            public TextView cnView;
            public LinearLayout userRecordContainer;
            public CardView userCard;
            public ImageView speakRightView;
            public ImageView userAvatar;
        }
    }

    /**
     * 高亮背景切换
     *
     * @param highlight 是否需要高亮
     */
    public final void highlightCard(boolean highlight) {
        // Uses the same lookup as setSpeaking: the row for currentItem, then the card on its side,
        // painted with the accent colour when highlighted and white otherwise.
        if (this.currentItem == null) {
            return;
        }
        if (DianduMain.this.listView == null) {
            return;
        }
        CardView cardView;
        View base = this.adapter.getViewAt(currentItem.position);
        if (base == null) {
            return;
        }
        cardView = base.findViewById(this.currentItem.side == 0 ? R.id.cvUser : R.id.cvSystem);
        if (cardView != null) {
            cardView.setCardBackgroundColor(highlight ? DianduMain.this.getResources().getColor(R.color.colorAccentBK) : Color.WHITE);
        }
    }

    /**
     * 判断文件名是否位于指定文件夹内
     */
    private static boolean isInsideDir(String dir, String name) {
        try {
            // Both paths are canonicalized, so ".." segments and symbolic links are resolved
            // before comparing.
            File base = new File(dir).getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            // The separator is appended so a sibling folder sharing the prefix fails: base
            // /data/mp3 and name ../mp3x/a.mp3 resolve to /data/mp3x/a.mp3, which does not start
            // with /data/mp3/. An empty name resolves to the folder itself and fails too.
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            // Any resolution error counts as outside the folder.
            return false;
        }
    }

    /**
     * 异步下载文件
     *
     * @param source 网址
     * @param target 路径
     */
    public final void downloadFile(String source, String target) {
        // The count rises before the task is queued, so onResponse's final check sees every
        // download this response started.
        this.totalCount += 1;
        AudioDownloadTask loader = new AudioDownloadTask(new AudioDownloadTask.DownloadCallback() {
            @Override
            public void onProgress(Integer... values) {

            }

            /**
             * 单个文件下载完成
             */
            @Override
            public void onComplete(String val) {
                // Each completion callback counts one file, and the progress bar follows the
                // count.
                DianduMain.this.downloadedCount++;  //下载完成量增加
                DianduMain.this.progressBar.setProgress(downloadedCount);
                // This is the same completion check as the one in onResponse. Only the call
                // that still finds the popup open starts playback.
                if (DianduMain.this.downloadedCount >= DianduMain.this.totalCount) {  //下载量等于总量时关闭加载框
                    if (DianduMain.this.loadingPopup != null) {
                        DianduMain.this.loadingPopup.dismiss();
                        DianduMain.this.loadingPopup = null;
                        if (DianduMain.this.items.size() > 0) {  //有数据时开始播放
                            DianduMain.this.playItem(0, true);
                        }
                    }
                }
            }
        });
        // Runs on the same executor as the request; source is the URL and target the local path.
        loader.executeOnExecutor(RequestTask.executor, source, target);
    }

    /**
     * 录音权限申请结果，获得权限后选择跟读角色
     */
    public class RecordPermissionCallback implements BaseActivity.PermissionCallback {
        @Override
        public void onResult(int requestCode, int[] result) {
            // Only request code 9, the one the record button uses, is handled.
            if (requestCode == 9) {
                if (result.length > 0 && result[0] == PackageManager.PERMISSION_GRANTED) {
                    // The role dialog needs roles from a response; before one arrives, a granted
                    // permission opens nothing.
                    if (DianduMain.this.roles != null && DianduMain.this.roles.size() > 0) {
                        RoleSelectDialog dialog = new RoleSelectDialog(DianduMain.this.activity, DianduMain.this.roleFilter, DianduMain.this.roles, new MainHolder(DianduMain.this));
                        if (dialog.dialog != null && dialog.dialog.getWindow() != null) {
                            dialog.dialog.getWindow().setContentView(dialog.dialogView);
                            Window dialogWindow = dialog.dialog.getWindow();
                            // The dialog is 88% of the screen width wide and 90% of that width
                            // tall.
                            dialogWindow.setLayout((int) (MainApp.screenWidth * 0.88), (int) (MainApp.screenWidth * 0.88 * 0.9));
                            dialog.dialog.setCancelable(false);
                            dialog.dialog.show();
                        }
                    }
                } else {
                    Toast.makeText(DianduMain.this.activity, "没有录音权限，无法跟读。", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    // 列表可显示内容
    public int showMode;

    // 进度条
    public ProgressBar progressBar;
    // 下载总数与已下载数
    public int totalCount;
    /**
     * Counts finished downloads since the last code-113 response; both completion checks compare
     * it with totalCount.
     */
    public int downloadedCount;
}
