/*
 * Builds the start screen of a listening exercise for the current unit. On view creation it shows
 * a non-touchable progress popup, makes sure the book's image and audio folders exist, and sends
 * up to two requests: one for the unit's item list and, when no items are held yet, one for the
 * user's last attempt. onResponse turns each reply into LessonInfo objects and queues downloads
 * for audio and pictures not already in the local folders, with downloadFile counting queued and
 * finished files. The controls unlock in enableControls only when both reply flags are set and the
 * finished count has reached the queued count, whichever event comes last. The buttons then pass
 * the chosen list and a mode value through GlobalState before navigating.
 */
package com.quaderel.gzyydct.columns.listening;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

import app.common.util.ui.ScreenUtils;
import app.ui.dialog.base.AudioDownloadTask;
import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.base.RequestTask;
import app.ui.dialog.model.GlobalState;
import app.ui.dialog.model.LessonInfo;

public class listeningStart extends BaseFragment {
    // region [ 成员变量 ]
    //整体结构
    public Button startButton; //开始
    public Button tryAgainButton;  //再试一次
    public Button checkButton; //查看结果
    public boolean examMode;   //是否考试模式
    /**
     * Filled from the unit list reply; the start button adopts it as itemList, so both names then
     * refer to the same list object.
     */
    public ArrayList<LessonInfo> newItems;
    /**
     * Holds the last attempt's items with the user's answers, or the list that was last started; a
     * non-null value on view creation skips the last-result request and counts that data as
     * already loaded.
     */
    public ArrayList<LessonInfo> itemList; //项目集合
    public String imageDir;    //图片文件目录
    public String audioDir;    //录音文件目录
    /**
     * File names found in the folders at start-up, with names appended as downloads are queued, so
     * a name listed twice in the replies is fetched only once.
     */
    public List<String> loadedImages;  //已下载的图片
    public List<String> loadedIds;     //已下载的声音文件
    /**
     * totalCount grows in downloadFile before each task is queued and loadedCount grows in each
     * completion callback; the controls unlock only when loadedCount catches up.
     */
    public int totalCount, loadedCount;    //需要下载的资源总数量，已下载的总数
    public boolean listLoaded, dataLoaded; //项目列表和历史记录已从服务器获取？
    public ProgressBar progressBar;    //进度弹出窗口中的进度条
    // endregion [ 成员变量 ]

    // region [ 重载函数 ]
    //隐藏画面
    @Override
    public void onStop() {
        // Dismissing and nulling the popup here means a later enableControls skips it, so a
        // download that finishes after the screen stops does not touch a dismissed window.
        super.onStop(); //标记当前画面已退出
        if (loadingPopup != null) {  //强制关闭进度画面
            loadingPopup.dismiss();
            loadingPopup = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //构造界面
        activity.setTitles("听力练习", GlobalState.unitName);   //显示标题
        //构造进度条
        loadingPopup = new PopupWindow();
        loadingPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        loadingPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        loadingPopup.setFocusable(false);    //不能获取焦点，防止外部触摸有效
        loadingPopup.setOutsideTouchable(false);   //设置弹窗外屏幕不可触摸
        loadingPopup.setTouchable(false);    //锁定touch消息，在窗口关闭前不接受触摸消息
        View mView = View.inflate(getContext(), R.layout.popwindow_loading, null);
        progressBar = (ProgressBar) mView.findViewById(R.id.pbLoading);    //进度条
        loadingPopup.setContentView(mView);
        loadingPopup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);   //显示进度条

        // A new list on every view creation means returning to this screen rebuilds it from the
        // fresh reply instead of appending to the old items.
        newItems = new ArrayList<>();  //预构造练习项目列表
        imageDir = ScreenUtils.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.currentBook.bookId, "/img/");  //图片目录
        audioDir = ScreenUtils.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.currentBook.bookId, "/audio/");  //录音目录
        File file = new File(imageDir);
        // If either folder cannot be created the method stops here: no request is sent, the
        // buttons keep their layout state and the progress popup stays shown until onStop.
        if (!file.exists() && !file.mkdirs()) {  //目录不存在就建目录
            return;
        }
        file = new File(audioDir);  //录音目录
        if (!file.exists() && !file.mkdirs()) {  //目录不存在就建目录
            return;
        }
        // The response parsing checks these lists before queuing a download, so a file already
        // present under that name is not fetched again.
        loadedImages = ScreenUtils.list(imageDir);   //取得已下载的图片列表
        loadedIds = ScreenUtils.list(audioDir);  //取得已下载的声音文件列表
        // The counters and the list flag are reset before any request goes out, because the
        // download callbacks and onResponse compare against them.
        totalCount = 0;
        loadedCount = 0;
        progressBar.setProgress(0);
        listLoaded = false;
        //取得听力列表
        RequestTask requestTask = new RequestTask(activity);
        // The funcid value 142 matches the reqId that onResponse treats as the list reply.
        String funcId = String.valueOf(142);
        String unitId = String.valueOf(GlobalState.unitId);
        HashMap<String, String> params = new HashMap<>();
        params.put("funcid", funcId);
        params.put("marketid", "C");
        params.put("unitid", unitId);
        requestTask.setParams(params);
        requestTask.method = 1;
        requestTask.url = "https://server.example/v3/bookdata/listeninglist";
        requestTask.executeOnExecutor(RequestTask.executor);
        // When itemList survives from an earlier visit, those results are reused and the
        // last-result request is not sent.
        if (itemList == null) { //当前未有读取内容，需要读取
            dataLoaded = false;
            //取得最近一次听力结果
            requestTask = new RequestTask(activity);
            ScreenUtils.addParams("funcid", String.valueOf(141), "unitid", String.valueOf(GlobalState.unitId), requestTask);
            requestTask.method = 1;
            requestTask.url = "https://server.example/v3/exerdata/getlastlistening";
            requestTask.executeOnExecutor(RequestTask.executor);
        } else {
            dataLoaded = true;
        }
        startButton = (Button) rootView.findViewById(R.id.btStart);
        checkButton = (Button) rootView.findViewById(R.id.btCheck);
        //记录用户曾进行过听力练习
        SharedPreferences.Editor editor = ScreenUtils.getEditor(activity, "YSGZYYDCTFiles", Context.MODE_PRIVATE);
        StringBuilder keyBuilder = ScreenUtils.builderOf("ItemStudied"); //学习记录的键
        keyBuilder.append(activity.mode);
        StringBuilder contentBuilder = ScreenUtils.builderOf("您练习了听力“"); //学习记录的内容
        contentBuilder.append(GlobalState.unitName).append("”");
        editor.putString(keyBuilder.toString(), contentBuilder.toString());
        editor.apply();

        // examMode is read from the radio button once here; after that only the group listener
        // below changes it.
        examMode = ((RadioButton) rootView.findViewById(R.id.rbExam)).isChecked();
        // Start stays disabled until enableControls runs, so the exercise cannot begin before the
        // list and the queued downloads are ready.
        startButton.setEnabled(false);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.prepareNavigation(); //取消所有正在请求数据的进程
                // The previous results list is emptied and dropped, and the list built from the
                // unit reply becomes itemList.
                if (itemList != null) { //清空当前列表
                    itemList.clear();
                    itemList.trimToSize();
                    itemList = null;
                }
                itemList = newItems;
                int itemCount;
                HashMap<String, String> params = new HashMap<>();
                params.put("unitid", String.valueOf(GlobalState.unitId));  //课本单元编号
                itemCount = newItems.size();
                params.put("size", String.valueOf(itemCount));
                String keyPrefix = "item";
                String keyString;
                LessonInfo lesson;
                // Each item id goes into its own parameter, keyed by indexedKey from the prefix
                // and the position, next to a size entry; for three items size is 3 and three
                // keyed id entries follow.
                for (int i = 0; i < itemCount; i++) {
                    lesson = newItems.get(i);
                    keyString = ScreenUtils.indexedKey(keyPrefix, i);
                    params.put(keyString, String.valueOf(lesson.id));
                }
                RequestTask requestTask = new RequestTask(activity);
                ScreenUtils.putIdAndAttach(143, params, "funcid", requestTask, params);
                requestTask.method = 1;
                requestTask.url = "https://server.example/v3/userdata/listeninit";
                // The reply to this request is not awaited; navigation below happens right away.
                requestTask.executeOnExecutor(RequestTask.executor);

                // With an empty unit list the request is still sent but no navigation happens.
                if (itemList.size() > 0) {
                    // The next screen receives index 0 and a mode of 0 for exam or 1 for practice
                    // through GlobalState.
                    GlobalState.currentIndex = 0; //显示第一项
                    if (examMode) { //考试模式
                        GlobalState.mode = 0;
                    } else { //练习模式
                        GlobalState.mode = 1;
                    }
                    GlobalState.lessonList = itemList; //传递听力项目列表到下一个页面
                    activity.navController.navigate(R.id.id_listeningmain, null, null);     //开始听力练习
                }
            }
        });
        //不能再次测试的情况下，再试一次不能用
        tryAgainButton = (Button) rootView.findViewById(R.id.btTryagain);
        tryAgainButton.setEnabled(false);
        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!dataLoaded) return;//正在读取数据
                activity.prepareNavigation();
                // Only reached after the last-result data is in, and the button is enabled only
                // when itemList held items at unlock time.
                int itemCount = itemList.size();
                if (itemCount > 0) {
                    LessonInfo item;
                    // Each item's status and type return to -1 and its answers to empty, so the
                    // same items are replayed with no earlier answers; the list object itself is
                    // kept.
                    for (int i = 0; i < itemCount; i++) {   //重置用户结果
                        item = itemList.get(i);
                        item.status = -1;
                        item.type = -1;
                        item.answers = "";
                    }
                    GlobalState.currentIndex = 0; //显示第一项
                    if (examMode) { //考试模式
                        GlobalState.mode = 0;
                    } else { //练习模式
                        GlobalState.mode = 1;
                    }
                    GlobalState.lessonList = itemList; //传递听力项目列表到下一个页面
                    activity.navController.navigate(R.id.id_listeningmain, null, null);     //开始听力练习
                }
            }
        });
        //不能再次测试的情况下，查看结果不能用
        checkButton.setEnabled(false);
        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!dataLoaded) return;//正在读取数据
                activity.prepareNavigation();
                // The result screen receives 10 for exam mode or 11 for practice, with itemList as
                // it came from the last-result reply or from the last start.
                if (examMode) {
                    GlobalState.mode = 10;
                } else {
                    GlobalState.mode = 11;
                }
                GlobalState.lessonList = itemList;
                activity.navController.navigate(R.id.id_listeningfinish, null, null);
            }
        });

        RadioGroup rgExerMode = (RadioGroup) rootView.findViewById(R.id.rgExerMode);
        // Switching the group flips examMode and replaces the tip text; any checked id other than
        // the practice button counts as exam mode.
        rgExerMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                TextView tips = (TextView) rootView.findViewById(R.id.tvTips);
                String tipsText;
                if (checkedId == R.id.rbExer) {
                    examMode = false;
                    tipsText = "练习模式：已确认的题可以反复修改。";
                } else {
                    examMode = true;
                    tipsText = "考试模式：已确认的题可返回查看，但不能再修改。";
                }
                tips.setText(tipsText);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The tag is set before the layout is inflated.
        tag = "ListeningStart";
        return inflater.inflate(R.layout.fragment_listeningstart, container, false);    //返回本画面的容器
    }

    /**
     * 网络请求返回时的处理
     *
     * @param reqId        请求编号
     * @param jsonArray    返回内容数据数组(格式取决于reqId)
     */
    @Override
    public void onResponse(int reqId, String msg, JSONArray jsonArray, String token, byte[] ReqInfoBytes) {
        // Each element of the list reply is an array read by position: 0 id, 1 name, 2 audio
        // address, 3 picture, 4 voice, 5 type, 6 text, 7 second text, 8 answer, 9 sub-item array;
        // the opt calls give defaults when a position is absent.
        if (reqId == 142) {    //听力列表返回
            String itemName, pathName, pic, voiceName, hanzi, pinyin, answer;
            String[] picArray;
            int lid, type, items, itemCount = 0, trackCount, tid;
            LessonInfo lesson;
            JSONArray itemArray, itemArray1;
            if (jsonArray != null) {
                itemCount = jsonArray.length();
                for (int i = 0; i < itemCount; i++) {
                    itemArray = jsonArray.optJSONArray(i);
                    lid = itemArray.optInt(0, 0);   //项目Id
                    itemName = itemArray.optString(1, "");  //项目名
                    pathName = itemArray.optString(2, "");  //录音文件地址
                    pic = itemArray.optString(3, "");
                    voiceName = itemArray.optString(4, "");
                    type = itemArray.optInt(5, 1);    //项目类型(5)
                    hanzi = itemArray.optString(6, "");
                    pinyin = itemArray.optString(7, "");
                    answer = itemArray.optString(8, "");
                    itemArray1 = itemArray.optJSONArray(9);     //子项内容
                    lesson = new LessonInfo();
                    lesson.id = lid;
                    lesson.name = itemName;
                    lesson.cover = pic;
                    lesson.audio = voiceName;
                    lesson.text = hanzi;
                    lesson.answer = answer;
                    // blankTotal is the number of sub-items in position 9.
                    items = itemArray1.length();
                    lesson.items = itemArray1;
                    lesson.status = -1;
                    lesson.type = 0;
                    lesson.answers = "";
                    lesson.blankTotal = items;     //项目下子项目有几项
                    trackCount = newItems.size();
                    // Adding at the current size appends, so newItems keeps the reply's order.
                    newItems.add(trackCount, lesson);
                    // Whole-item audio is queued only when its address is longer than two
                    // characters and no file with the item's name is known; it is saved as
                    // audioDir plus the item name, and the name is recorded at once so a repeat
                    // later in the reply is skipped.
                    if (pathName.length() > 2 && !loadedIds.contains(itemName)) {   //整项的录音可用
                        downloadFile(pathName, audioDir + itemName);
                        loadedIds.add(itemName);
                    }
                    //求子项中录音文件或图片未下载的，进行下载
                    for (int j = 0; j < items; j++) {
                        // Sub-items have the same positional layout, with the picture name list in
                        // position 6, the address list in 7 and a type in 9.
                        itemArray1 = itemArray.optJSONArray(9).optJSONArray(j);   //子项内容
                        itemName = itemArray1.optString(1, "");  //项目名
                        pathName = itemArray1.optString(2, "");  //录音文件地址
                        hanzi = itemArray1.optString(6, "");   //图片文件名列表
                        pinyin = itemArray1.optString(7, ""); //图片地址列表
                        tid = itemArray1.optInt(9, -1);     //类型(9)
                        if (pathName.length() > 2 && !loadedIds.contains(itemName)) {   //录音文件可获取，且未下载过
                            downloadFile(pathName, audioDir + itemName);
                            loadedIds.add(itemName);
                        }
                        // Pictures are handled only for sub-items of type 1 whose name and address
                        // lists are non-blank; the lists are split on CRLF and paired by index, so
                        // names A and B with addresses u1 and u2 save u1 as imageDir plus A and u2
                        // as imageDir plus B.
                        if (tid == 1 && hanzi != null && hanzi.trim().length() > 0 && pinyin != null && pinyin.trim().length() > 0) { //子项带图片
                            String[] wordArray2 = hanzi.split("\r\n");
                            picArray = pinyin.split("\r\n");    //图片数组
                            //下载图片到本地
                            for (int k = 0; k < picArray.length; k++) {
                                // An address of two characters or fewer, or a name already present
                                // locally, is skipped.
                                if (picArray[k].length() <= 2 || loadedImages.contains(wordArray2[k])) { //跳过已下载的
                                    continue;
                                }
                                downloadFile(picArray[k], imageDir + wordArray2[k]);
                                loadedImages.add(wordArray2[k]);
                            }
                        }
                    }
                }
            }
            listLoaded = true;
            TextView exerCount = (TextView) rootView.findViewById(R.id.tvExerCount);    //题目总数
            // The count shown is the number of reply elements, which stays 0 when the reply is
            // null.
            String countText = String.format(Locale.CHINESE, "        本次测验共%d题。", itemCount);    //题目总数
            exerCount.setText(countText);
            // The list flag is set even for a null reply; if the last-result data is in and every
            // queued file has finished, control falls through to enableControls.
            if (loadedCount < totalCount || !dataLoaded) return;    //数据未完全获取完成
        } else if (reqId == 141) {  //最近一次听力结果返回
            // Only a non-empty reply replaces itemList; with a null or empty reply itemList keeps
            // its earlier value, and try-again and result stay disabled when that value is null.
            if (jsonArray != null) {   //数据不为空
                int itemCount = jsonArray.length();
                if (itemCount > 0) {   //项目数量不为空
                    itemList = new ArrayList<>();  //预构造练习项目列表
                    String itemName, pathName, pic, voiceName, hanzi, pinyin, answer, record;
                    String[] picArray;
                    int lid, items, type, status, trackCount, tid;
                    LessonInfo lesson;
                    JSONArray itemArray, itemArray1;
                    for (int i = 0; i < itemCount; i++) {
                        itemArray = jsonArray.optJSONArray(i);
                        lid = itemArray.optInt(0, 0);   //项目Id
                        itemName = itemArray.optString(1, "");  //项目名
                        pathName = itemArray.optString(2, "");  //录音文件地址
                        pic = itemArray.optString(3, "");
                        voiceName = itemArray.optString(4, "");
                        type = itemArray.optInt(5, 1);    //项目类型(5)
                        hanzi = itemArray.optString(6, "");
                        pinyin = itemArray.optString(7, "");
                        answer = itemArray.optString(8, "");
                        // This layout extends the list layout: positions 10 to 12 carry the user's
                        // status, objective-result type and answer record, and the sub-items move
                        // to position 13.
                        status = itemArray.optInt(10, -1);      //用户的答题结果
                        type = itemArray.optInt(11, 0);      //用户客观题结果
                        record = itemArray.optString(12, "");   //用户作答记录
                        itemArray1 = itemArray.optJSONArray(13);     //子项内容
                        lesson = new LessonInfo();
                        lesson.id = lid;
                        lesson.name = itemName;
                        lesson.cover = pic;
                        lesson.audio = voiceName;
                        lesson.text = hanzi;
                        lesson.answer = answer;
                        lesson.items = itemArray1;
                        lesson.status = status;
                        lesson.type = type;
                        lesson.answers = record;
                        items = itemArray1.length();
                        lesson.blankTotal = items;     //项目下子项目有几项
                        trackCount = itemList.size();
                        itemList.add(trackCount, lesson);
                        if (pathName.length() > 2 && !loadedIds.contains(itemName)) {   //整项的录音可用
                            downloadFile(pathName, audioDir + itemName);
                            loadedIds.add(itemName);
                        }
                        //求子项中录音文件或图片未下载的，进行下载
                        for (int j = 0; j < items; j++) {
                            // Sub-items are read from position 13 here, with the same inner
                            // positions as in the list reply.
                            itemArray1 = itemArray.optJSONArray(13).optJSONArray(j);   //子项内容
                            itemName = itemArray1.optString(1, "");  //项目名
                            pathName = itemArray1.optString(2, "");  //录音文件地址
                            hanzi = itemArray1.optString(6, "");   //图片文件名列表
                            pinyin = itemArray1.optString(7, ""); //图片地址列表
                            tid = itemArray1.optInt(9, -1);     //类型(9)
                            if (pathName.length() > 2 && !loadedIds.contains(itemName)) {   //录音文件可获取，且未下载过
                                downloadFile(pathName, audioDir + itemName);
                                loadedIds.add(itemName);
                            }
                            if (tid == 1 && hanzi != null && hanzi.trim().length() > 0 && pinyin != null && pinyin.trim().length() > 0) { //子项带图片
                                String[] wordArray2 = hanzi.split("\r\n");
                                picArray = pinyin.split("\r\n");    //图片数组
                                //下载图片到本地
                                for (int k = 0; k < picArray.length; k++) {
                                    if (picArray[k].length() <= 2 || loadedImages.contains(wordArray2[k])) { //跳过已下载的
                                        continue;
                                    }
                                    downloadFile(picArray[k], imageDir + wordArray2[k]);
                                    loadedImages.add(wordArray2[k]);
                                }
                            }
                        }
                    }
                }
            }
            // Set even when the reply is empty, so an empty history does not keep the start button
            // locked.
            dataLoaded = true;
            if (loadedCount < totalCount || !listLoaded) return;    //列表数据未完全获取完成
        } else {
            // Replies with any other reqId are ignored and never unlock the controls.
            return;
        }
        // Reached only by falling through one of the two branches above once every condition
        // holds.
        enableControls();
    }
    // endregion [ 重载函数 ]

    // region [ 功能函数 ]
    // region [ enableControls - 初始化可用性 ]
    public final void enableControls() {
        // Dismissing and nulling makes a repeat call harmless for the popup; the method can run
        // from a reply or from a download callback.
        if (loadingPopup != null) {  //关闭进度窗口
            loadingPopup.dismiss();
            loadingPopup = null;
        }
        startButton.setEnabled(true);   //开始键始终可用
        // Try-again and result stay disabled when no last attempt was loaded.
        if (itemList != null && itemList.size() > 0) {  //有上次答题记录
            tryAgainButton.setEnabled(true);
            checkButton.setEnabled(true);
        }
    }
    // endregion [ enableControls - 初始化可用性 ]

    // region [ downloadFile - 下载文件并保存 ]

    /**
     * 下载一个文件到目标路径
     *
     * @param url        源路径
     * @param targetPath 目标路径
     */
    public final void downloadFile(String url, String targetPath) {
        // The target must resolve inside the audio or image folder; a name from the reply that
        // resolves elsewhere, for example through ../, is dropped before counting, so it never
        // adds to totalCount.
        if (!isInsideDir(targetPath, audioDir) && !isInsideDir(targetPath, imageDir)) { //目标不在资源目录内
            return;
        }
        // totalCount grows per queued file while responses are still being parsed, so the bar's
        // maximum keeps growing. If 142 queues 5 files and 141 queues 2 more, the maximum becomes
        // 7 and the controls open on the 7th onComplete.
        totalCount++;
        progressBar.setMax(totalCount);
        //下载文件
        AudioDownloadTask audioDownloadTask = new AudioDownloadTask(new AudioDownloadTask.DownloadCallback() {
            @Override
            public void onComplete(String result) {
                // The result string is not inspected; each callback advances the count and the bar
                // by one.
                loadedCount++;
                progressBar.setProgress(loadedCount);
                // Both reply flags are checked too, because a download can finish while a reply is
                // still unparsed.
                if (loadedCount >= totalCount && listLoaded && dataLoaded) { //都获取完毕了
                    enableControls();
                }
            }

            @Override
            public void onProgress(Integer... values) {

            }
        });
        // One task per file runs on the shared RequestTask executor, taking the address and the
        // target path as its two arguments.
        audioDownloadTask.executeOnExecutor(RequestTask.executor, url, targetPath);
    }

    /**
     * Both paths are made canonical, which resolves .. and symbolic links, and the base gets a
     * trailing separator before the prefix test; with base /files/book/audio, a target
     * /files/book/audio2/x fails while /files/book/audio/x passes.
     */
    private static boolean isInsideDir(String path, String baseDir) {
        if (path == null || baseDir == null) return false;
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            // Any I/O failure while resolving counts as outside, so that download is skipped.
            return false;
        }
    }
    // endregion [ downloadFile - 下载文件并保存 ]

    // endregion [ 功能函数 ]

}
