/*
 * Prepares an exercise session for the current unit. While a loading popup is shown, it asks the
 * server for a fresh set of exercises (cmd 128). When the unit holds no list yet, it also asks for
 * the previous attempt (cmd 127). It then downloads missing images and audio into the book's
 * folders. onResponse turns each reply row into a LessonRecord and queues downloads, and
 * queueDownload counts them in loadTotal and loadedCount. The exerListLoaded and hasExercises
 * flags and those counters decide when updateButtonStates removes the popup and enables start,
 * retry and check, which happens only after both replies and every queued download.
 */
package com.quaderel.gzyydct.columns.exercise;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.navigation.NavController;

import app.common.util.ui.ScreenUtils;
import app.ui.dialog.model.LessonRecord;
import app.ui.dialog.base.AudioDownloadTask;
import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.base.RequestTask;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.userdata.BookInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class exerStart extends BaseFragment {
    /**
     * Captured once when the fragment is constructed, so choosing another unit only takes effect
     * in a new instance, which is why the unit menu navigates to this screen again.
     */
    public final BookInfo.UnitInfo unitInfo=MainApp.currentBook.currentUnit;

    public Button startButton;
    public Button tryAgainButton;
    public Button checkButton;

    /**
     * Stays false until the 128 reply has been parsed; with hasExercises and the download counters
     * it gates updateButtonStates.
     */
    public boolean exerListLoaded;
    /**
     * True when the unit already held a list at start, or once the 127 reply arrives; retry and
     * check do nothing while it is false.
     */
    public boolean hasExercises;
    /**
     * Freshly received exercises from the 128 reply; they become the unit's list only when start
     * is pressed.
     */
    public ArrayList<LessonRecord> pendingExercises;

    public String imageBasePath;
    public String audioBasePath;
    /**
     * Names checked before queueing a file into the image folder; each name is added as soon as
     * its download is queued, so a file named by several rows is fetched once.
     */
    public List<String> imageKeys;
    /**
     * Same role as imageKeys, for the audio folder.
     */
    public List<String> studiedKeys;

    public ProgressBar loadingProgress;
    /**
     * Downloads queued and finished. Loading counts as done when loadedCount reaches loadTotal,
     * e.g. with three queued files the third completion makes 3 of 3.
     */
    public int loadTotal=0;
    public int loadedCount=0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.tag = "ExerStart";
        return inflater.inflate(R.layout.fragment_exerstart,container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if(unitInfo._id==-400)  // 错题本的ID
            activity.setTitles("错题本","开始练习");
        else
            activity.setTitles("同步练习","开始练习");


        // The popup is neither focusable nor touchable, so touches still reach the views below;
        // the back and menu handlers therefore check loadingPopup themselves and return while it
        // exists.
        loadingPopup = new PopupWindow();
        loadingPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        loadingPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        loadingPopup.setFocusable(false);
        loadingPopup.setOutsideTouchable(false);
        loadingPopup.setTouchable(false);
        View loadingView = View.inflate(getContext(), R.layout.popwindow_loading, null);
        loadingProgress =loadingView.findViewById(R.id.pbLoading);
        loadingProgress.setProgress(0);
        loadingPopup.setContentView(loadingView);
        loadingPopup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

        pendingExercises = new ArrayList<>();
        // Image and audio folders of the current book under the app's files directory;
        // queueDownload accepts only targets inside these two.
        imageBasePath = ScreenUtils.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.currentBook.bookId, "/img/");
        audioBasePath = ScreenUtils.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.currentBook.bookId, "/audio/");
        // Starting name lists from the two folders, extended by onResponse as downloads are
        // queued.
        imageKeys = ScreenUtils.list(imageBasePath);
        studiedKeys = ScreenUtils.list(audioBasePath);
        // Counters restart with each view creation so the bar reflects only this load.
        loadTotal=0;loadedCount=0;

        // A unit that already holds a list can be retried or checked at once; otherwise the last
        // attempt is requested and hasExercises stays false until the 127 reply is handled.
        if (unitInfo.m_exerlist != null && unitInfo.m_exerlist.size() != 0) {
            hasExercises = true;
        } else {
            hasExercises = false;
            RequestTask request = new RequestTask(activity);
            HashMap<String, String> params = ScreenUtils.paramsOf("funcid", String.valueOf(127));
            ScreenUtils.putIdAndAttach(unitInfo._id,params,"unitid",request,params);
            request.method = 1;
            request.url = "https://app.studyserver.example/v3/exerdata/getlastexer";
            request.executeOnExecutor(RequestTask.executor, new String[0]);
        }

        // The fresh list is requested every time; its reply is handled in the 128 case of
        // onResponse.
        exerListLoaded = false;
        RequestTask request1 = new RequestTask(activity);
        HashMap<String, String> params1 = ScreenUtils.buildParams("funcid", String.valueOf(128), "marketid", "C");
        params1.put("bookid", String.valueOf(MainApp.currentBook.bookId));
        ScreenUtils.putIdAndEntry(unitInfo._id,params1,"unitid","type","0");
        // Only these exercise types are requested; onResponse filters types again, and
        // navigateToExerType has a screen for each of them.
        params1.put("typelist", "(1,2,3,4,5,6,7,8,9,11,14,15,16)");
        params1.put("count", "20");
        params1.put("random", "1");
        request1.setParams(params1);
        request1.method = 1;
        request1.url = "https://app.studyserver.example/v3/exerdata/exerlist";
        request1.executeOnExecutor(RequestTask.executor, new String[0]);

        TextView titleText = rootView.findViewById(R.id.tvTitle);
        startButton = rootView.findViewById(R.id.btStart);
        checkButton = rootView.findViewById(R.id.btCheck);
        titleText.setText(unitInfo.fullName);

        // Stores a line naming this unit's practice in the private preferences file, under
        // ItemStudied plus the activity mode, so each mode keeps its own latest entry.
        SharedPreferences.Editor editor = ScreenUtils.getEditor(activity,"YSGZYYDCTFiles",Context.MODE_PRIVATE);
        editor.putString(ScreenUtils.builderOf("ItemStudied").append(activity.mode).toString(), ScreenUtils.builderOf("您做了 ").append(unitInfo.fullName).append(" 的练习。").toString());
        editor.apply();

        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back navigation is ignored while loading. The popup is cleared in
                // updateButtonStates or releaseResources.
                if (loadingPopup != null)
                    return;
                activity.playClickSound();
                activity.navController.navigate(R.id.id_exerciseunit, null, null);
            }
        });

        rootView.findViewById(R.id.ivMenu).setOnClickListener(new BookMenuListener());

        // Disabled until updateButtonStates runs, so start cannot take a partly built
        // pendingExercises.
        startButton.setEnabled(false);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.playClickSound();
                // The fresh list replaces whatever list the unit held, including one rebuilt from
                // the 127 reply.
                unitInfo.m_exerlist = pendingExercises;
                //发送做练习信息
                RequestTask request = new RequestTask(activity);
                HashMap<String, String> params = new HashMap<>();
                params.put("unitid", String.valueOf(unitInfo._id));
                int exerCount = pendingExercises.size();
                // The server gets the count under size and each exercise's sortOrder, which holds
                // the row's first column, under keys made by indexedKey from item and the
                // position.
                params.put("size", String.valueOf(exerCount));
                for (int i = 0; i < exerCount; i++) {
                    LessonRecord record = pendingExercises.get(i);
                    params.put(ScreenUtils.indexedKey("item",i), String.valueOf(record.sortOrder));
                }

                ScreenUtils.putIdAndAttach(129,params,"funcid",request,params);
                request.method = 1;
                request.url = "https://app.studyserver.example/v3/exerdata/exerinit";
                request.executeOnExecutor(RequestTask.executor, new String[0]);

                // An empty list still sends the init request but stays on this screen, since
                // navigateToExerType reads element 0.
                if (unitInfo.m_exerlist.size() > 0) {
                    unitInfo.StudyingIndex = 0;
                    unitInfo.m_Exerstate = 0;
                    unitInfo.m_ExerStarttime = new Date();
                    navigateToExerType(exerStart.this);
                }
            }
        });

        tryAgainButton = rootView.findViewById(R.id.btTryagain);
        tryAgainButton.setEnabled(false);
        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry works on the unit's stored list, not on pendingExercises.
                if(hasExercises==false)
                    return;
                activity.playClickSound();
                int exerCount = unitInfo.m_exerlist.size();

                if (exerCount <= 0)
                    return;

                // Resets each record's result fields to the unanswered values, with score -1,
                // parentId empty and lessonId -1; the 127 reply fills these same fields from its
                // extra columns.
                for (int i = 0; i < exerCount; i++) {
                    LessonRecord record = unitInfo.m_exerlist.get(i);
                    record.score = -1;
                    record.parentId = "";
                    record.lessonId = -1;
                }
                unitInfo.StudyingIndex = 0;
                unitInfo.m_Exerstate = 0;
                unitInfo.m_ExerStarttime = new Date();
                navigateToExerType(exerStart.this);
            }
        });

        checkButton.setEnabled(false);
        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(hasExercises==false)
                    return;
                activity.playClickSound();
                activity.navController.navigate(R.id.id_exerfinish, null, null);
                // Marks the unit as being checked (1), where starting or retrying sets 0.
                unitInfo.m_Exerstate = 1;
            }
        });



    }


    /**
     * Ends loading by removing the popup, so back and menu respond again, and enables start. Retry
     * and check need a non-empty stored list, so after an empty 127 reply only start becomes
     * usable.
     */
    public final void updateButtonStates() {
        if (loadingPopup != null) {
            loadingPopup.dismiss();
            loadingPopup = null;
        }

        startButton.setEnabled(true);
        if (unitInfo.m_exerlist != null && unitInfo.m_exerlist.size() > 0)
        {
            tryAgainButton.setEnabled(true);
            checkButton.setEnabled(true);
        }
    }

    /**
     * Opens the screen matching the first record's chapterIndex. Types 11 and 13 share one screen,
     * and a value with no case, such as 0 or 10, leaves the current screen unchanged. The list
     * must be non-empty, which both callers check first.
     */
    public static void navigateToExerType( exerStart fragment) {
        NavController navController = fragment.activity.navController;
        LessonRecord record = fragment.unitInfo.m_exerlist.get(0);
        switch (record.chapterIndex) {
            case 1:
                navController.navigate(R.id.id_exertype1, null, null);
                break;
            case 2:
                navController.navigate(R.id.id_exertype2, null, null);
                break;
            case 3:
                navController.navigate(R.id.id_exertype3, null, null);
                break;
            case 4:
                navController.navigate(R.id.id_exertype4, null, null);
                break;
            case 5:
                navController.navigate(R.id.id_exertype5, null, null);
                break;
            case 6:
                navController.navigate(R.id.id_exertype6, null, null);
                break;
            case 7:
                navController.navigate(R.id.id_exertype7, null, null);
                break;
            case 8:
                navController.navigate(R.id.id_exertype8, null, null);
                break;
            case 9:
                navController.navigate(R.id.id_exertype9, null, null);
                break;
            case 11:
            case 13:
                navController.navigate(R.id.id_exertype11, null, null);
                break;
            case 14:
                navController.navigate(R.id.id_exertype14, null, null);
                break;
            case 15:
                navController.navigate(R.id.id_exertype15, null, null);
                break;
            case 16:
                navController.navigate(R.id.id_exertype16, null, null);
                break;
        }
    }

    @Override
    public void releaseResources() {
        // Besides the base cleanup, removes a popup still showing if the fragment goes away before
        // loading ends.
        super.releaseResources();
        if (loadingPopup != null) {
            loadingPopup.dismiss();
            loadingPopup = null;
        }
    }

    /**
     * Counts a download and starts it; a target outside the image and audio folders is dropped
     * before loadTotal changes, so it never holds up loading.
     */
    public final void queueDownload(String url, String path) {
        if (!isInsideBookFolder(path))
            return;
        loadTotal++;
        AudioDownloadTask downloadTask = new AudioDownloadTask(new AudioDownloadTask.DownloadCallback() {
            @Override
            public void onComplete(String result) {
                // result is not examined, so every onComplete call counts toward loadedCount.
                loadedCount++;
                loadingProgress.setProgress(loadedCount);
                // Only the completion that finishes the count after both replies enables the
                // buttons. Example: with loadTotal 4 and the list parsed, completions 1 to 3
                // return here and the fourth reaches updateButtonStates.
                if (loadedCount < loadTotal || !exerListLoaded)
                    return;
                if(hasExercises==false)
                    return;
                updateButtonStates();
            }
            @Override
            public void onProgress(Integer... values) {}
        });
        downloadTask.executeOnExecutor(RequestTask.executor, url, path);
    }

    /**
     * Compares canonical paths, so a path such as img/../x is judged by where it really points.
     * The appended separator keeps a sibling folder like img2 from passing as img.
     */
    private boolean isInsideBookFolder(String path) {
        if (path == null)
            return false;
        try {
            String target = new File(path).getCanonicalPath();
            for (String base : new String[]{imageBasePath, audioBasePath}) {
                // An unset folder path matches nothing.
                if (base == null)
                    continue;
                String dir = new File(base).getCanonicalPath() + File.separator;
                if (target.startsWith(dir))
                    return true;
            }
        } catch (IOException e) {
            // A path that cannot be resolved is refused.
            return false;
        }
        return false;
    }

    @Override
    public void onResponse(int cmd, String result,JSONArray ja, String errMsg,byte[] binData) {
        int itemCount;JSONArray item;
        switch (cmd) {
            case 128:
                // The bar restarts at zero; its max is set after the loop, once this reply's
                // downloads are all counted.
                loadingProgress.setProgress(0);
                int exerCount =0;
                if(ja != null) {
                    int index;
                    for (int i = 0; i < ja.length(); ++i) {
                        item = ja.optJSONArray(i);
                        int lessonId = item.optInt(0,0);
                        int chapterIndex = item.optInt(1,0);

                        // Rows of other types are dropped and take no number, so question labels
                        // stay consecutive.
                        if(chapterIndex <= 9 || chapterIndex == 11 || chapterIndex == 13 || chapterIndex == 14 || chapterIndex == 15 || chapterIndex == 16) {
                            String title = item.optString(2, "");
                            String lrcPosSrc = item.optString(3, "");
                            String lrcPosDest = item.optString(4, "");
                            String lrcTextSrc = item.optString(5, "");
                            String lrcTextDest = item.optString(6, "");
                            String audioPlusUrl = item.optString(7, "");
                            String musicUrl = item.optString(8, "");
                            String videoUrl = item.optString(9, "");
                            String pdfUrl = item.optString(10, "");

                            // Numbers kept rows from 1; formatCount builds the label stored in
                            // localPath from 第, that number and 题.
                            exerCount++;
                            LessonRecord exerRecord = new LessonRecord();
                            exerRecord.sortOrder = lessonId;
                            exerRecord.chapterIndex = chapterIndex;
                            exerRecord.chapterName = title;
                            // Columns map to fields by position: 3 to startTime, 5 to endTime, 6
                            // to audioUrl, which is also the local file name for media, and 8 to
                            // note. Columns 4 and 7 are not stored and serve only as download
                            // sources.
                            exerRecord.startTime = lrcPosSrc;
                            exerRecord.endTime = lrcTextSrc;
                            exerRecord.audioUrl = lrcTextDest;
                            exerRecord.localPath = ScreenUtils.formatCount("第", exerCount, "题");
                            exerRecord.note = musicUrl;
                            exerRecord.videoUrl = videoUrl;
                            exerRecord.pdfUrl = pdfUrl;
                            // Holds the record's position before it is added, so positions count
                            // from 0.
                            exerRecord.duration= pendingExercises.size();

                            pendingExercises.add(exerRecord);

                            // Types 1 and 15 fetch one image from column 7, saved under column 6's
                            // name; a URL of two characters or fewer counts as absent.
                            if (chapterIndex == 1 || chapterIndex == 15) {
                                if (audioPlusUrl != null && audioPlusUrl.length() > 2) {
                                    if (!imageKeys.contains(lrcTextDest)) {
                                        queueDownload(audioPlusUrl, imageBasePath + lrcTextDest);
                                        imageKeys.add(lrcTextDest);
                                    }
                                }
                            } else if(chapterIndex == 2) {
                                // Type 2 pairs entry i of column 3, a file name, with entry i of
                                // column 4, a URL, splitting both on CRLF and stopping at the
                                // shorter list. Example: names a.png and b.png with two URLs
                                // longer than two characters queue two image downloads.
                                if (!TextUtils.isEmpty(lrcPosSrc) && !TextUtils.isEmpty(lrcPosDest)) {
                                    String[] posSrc = lrcPosSrc.split("\r\n");
                                    String[] posDest = lrcPosDest.split("\r\n");
                                    for (index = 0, itemCount = posDest.length; index < itemCount && index < posSrc.length; index++) {
                                        if (posDest[index].length() <= 2 || imageKeys.contains(posSrc[index])) {
                                            continue;
                                        }
                                        queueDownload(posDest[index],imageBasePath + posSrc[index]);
                                        imageKeys.add(posSrc[index]);
                                    }
                                }
                                // Type 2 also fetches audio; continue here only ends this row, as
                                // nothing follows in the loop body.
                                if (audioPlusUrl == null || audioPlusUrl.length() <= 2 || studiedKeys.contains(lrcTextDest)) {
                                    continue;
                                }
                                queueDownload(audioPlusUrl,ScreenUtils.buildPath(new StringBuilder(), audioBasePath, lrcTextDest));
                                studiedKeys.add(lrcTextDest);
                            } else if(chapterIndex == 3 ||chapterIndex == 4 ||chapterIndex == 7 ||chapterIndex == 8 | chapterIndex == 11){
                                if (audioPlusUrl == null || audioPlusUrl.length() <= 2 || studiedKeys.contains(lrcTextDest)) {
                                    continue;
                                }
                                queueDownload(audioPlusUrl,ScreenUtils.buildPath(new StringBuilder(), audioBasePath, lrcTextDest));
                                studiedKeys.add(lrcTextDest);
                            } else if(chapterIndex == 6) {
                                // Type 6 fetches paired images like type 2 but no audio; its test
                                // trims, so whitespace-only columns count as empty.
                                if (lrcPosSrc != null && lrcPosSrc.trim().length() > 0 && lrcPosDest != null && lrcPosDest.trim().length() > 0) {
                                    String[] posSrc = lrcPosSrc.split("\r\n");
                                    String[] posDest = lrcPosDest.split("\r\n");
                                    for (index = 0, itemCount = posDest.length; index < itemCount && index < posSrc.length; index++) {
                                        if(posDest[index].length()<=2 || imageKeys.contains(posSrc[index]))
                                            continue;
                                        queueDownload(posDest[index],imageBasePath + posSrc[index]);
                                        imageKeys.add(posSrc[index]);
                                    }
                                }
                            }
                        }
                    }
                }
                // The list is marked loaded only after the loop, so a download finishing during
                // parsing cannot enable the buttons before every file of this reply is counted.
                exerListLoaded = true;
                loadingProgress.setMax(loadTotal);
                TextView exerCountText = rootView.findViewById(R.id.tvExerCount);
                // Shows the number of kept rows, not the length of the reply.
                exerCountText.setText(String.format(Locale.CHINESE,"    本次测验共%d题。",exerCount));
                unitInfo.m_exerCount = exerCount;
                // If downloads are still running, the last onComplete enables the buttons; if the
                // 127 reply is still pending, its handler does.
                if (loadedCount < loadTotal || !hasExercises) {
                    return;
                }
                break;
            case 127://上次习题号
                if(ja != null) {
                    itemCount = ja.length();
                    if (itemCount > 0) {
                        // A non-empty reply replaces the unit's list outright; a null or empty one
                        // leaves it as it was.
                        unitInfo.m_exerlist = new ArrayList<>();
                        exerCount =0;
                        for (int i = 0; i < itemCount; i++) {
                            item = ja.optJSONArray(i);
                            int lessonId = item.optInt(0, 0);
                            int chapterIndex = item.optInt(1, 0);

                            if(chapterIndex <= 9 || chapterIndex == 11 || chapterIndex == 13 || chapterIndex == 14 || chapterIndex == 15 || chapterIndex == 16) {
                                String title = item.optString(2, "");
                                String lrcPosSrc = item.optString(3, "");
                                String lrcPosDest = item.optString(4, "");
                                String lrcTextSrc = item.optString(5, "");
                                String lrcTextDest = item.optString(6, "");
                                String audioPlusUrl = item.optString(7, "");
                                String musicUrl = item.optString(8, "");
                                String videoUrl = item.optString(9, "");
                                String pdfUrl = item.optString(10, "");

                                // Columns 11 to 13 carry the earlier result: a score defaulting to
                                // -1, an int stored in lessonId and a string stored in parentId.
                                int score = item.optInt(11, -1);
                                int parentId = item.optInt(12, 0);
                                String ErrorId = item.optString(13, "-1");

                                exerCount++;
                                LessonRecord exerRecord = new LessonRecord();
                                exerRecord.sortOrder = lessonId;
                                exerRecord.chapterIndex = chapterIndex;
                                exerRecord.chapterName = title;
                                exerRecord.startTime = lrcPosSrc;
                                exerRecord.endTime = lrcTextSrc;
                                exerRecord.audioUrl = lrcTextDest;
                                exerRecord.localPath = ScreenUtils.formatCount("第", exerCount, "题");
                                exerRecord.note = musicUrl;
                                exerRecord.videoUrl = videoUrl;
                                exerRecord.pdfUrl = pdfUrl;
                                exerRecord.duration = pendingExercises.size();
                                exerRecord.score = score;
                                exerRecord.lessonId = parentId;
                                exerRecord.parentId = ErrorId;

                                // The final duration is the position in the unit's list, which
                                // keeps the order of the earlier attempt.
                                exerRecord.duration = unitInfo.m_exerlist.size();       //记录练习顺序
                                unitInfo.m_exerlist.add(exerRecord);

                                if (chapterIndex == 1 || chapterIndex == 15) {
                                    if (audioPlusUrl != null && audioPlusUrl.length() > 2) {
                                        if (!imageKeys.contains(lrcTextDest)) {
                                            queueDownload(audioPlusUrl,imageBasePath + lrcTextDest);
                                            imageKeys.add(lrcTextDest);
                                        }
                                    }
                                } else if (chapterIndex == 2) {
                                    if (!TextUtils.isEmpty(lrcPosSrc) && !TextUtils.isEmpty(lrcPosDest)) {
                                        String[] posSrc = lrcPosSrc.split("\r\n");
                                        String[] posDest = lrcPosDest.split("\r\n");
                                        for (int index = 0, count = posDest.length; index < count && index < posSrc.length; index++) {
                                            if(posDest[index].length()<=2 || imageKeys.contains(posSrc[index]))
                                                continue;
                                            queueDownload(posDest[index], imageBasePath + posSrc[index]);
                                            imageKeys.add(posSrc[index]);
                                        }
                                    }
                                    if (audioPlusUrl != null && audioPlusUrl.length() > 2) {
                                        if (!studiedKeys.contains(lrcTextDest)) {
                                            // Here the audio path is joined by plain concatenation
                                            // with audioBasePath.
                                            queueDownload(audioPlusUrl, audioBasePath + lrcTextDest);
                                            studiedKeys.add(lrcTextDest);
                                        }
                                    }
                                } else if (chapterIndex == 3 || chapterIndex == 4 || chapterIndex == 7 || chapterIndex == 8 | chapterIndex == 11) {
                                    if (audioPlusUrl != null && audioPlusUrl.length() > 2) {
                                        if (!studiedKeys.contains(lrcTextDest)) {
                                            queueDownload(audioPlusUrl, audioBasePath + lrcTextDest);
                                            studiedKeys.add(lrcTextDest);
                                        }
                                    }
                                } else if (chapterIndex == 6) {
                                    if (lrcPosSrc != null && lrcPosSrc.trim().length() > 0 && lrcPosDest != null && lrcPosDest.trim().length() > 0) {
                                        String[] posSrc = lrcPosSrc.split("\r\n");
                                        String[] posDest = lrcPosDest.split("\r\n");
                                        for (int index = 0, count = posDest.length; index < count && index < posSrc.length; index++) {
                                            if(posDest[index].length()<=2 || imageKeys.contains(posSrc[index]))
                                                continue;
                                            queueDownload(posDest[index], imageBasePath + posSrc[index]);
                                            imageKeys.add(posSrc[index]);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Set even for a null or empty reply, so the reply always counts as arrived; retry
                // and check still stay off for an empty list, because updateButtonStates tests the
                // list itself.
                hasExercises = true;
                loadingProgress.setMax(loadTotal);
                // Waits for the 128 reply and all downloads; whichever finishes last calls
                // updateButtonStates.
                if (loadedCount < loadTotal || !exerListLoaded) {
                    return;
                }
                break;
            default:
                return;
        }

        updateButtonStates();
    }

    /**
     * Popup menu for switching units, blocked while loading like the back button.
     */
    public class BookMenuListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (loadingPopup != null)
                return;

            ArrayList<BookInfo.UnitInfo> unitArr = MainApp.currentBook.units;
            if (unitArr == null)
                return;

            activity.playClickSound();
            PopupMenu pu = new PopupMenu(activity, view);
            Menu menu = pu.getMenu();

            int maxLen = unitArr.size();
            for (int i = 0; i < maxLen; i++) {
                BookInfo.UnitInfo curUnit = unitArr.get(i);
                // Item ids are the list index plus 1, undone in the click handler; units with
                // userType 0 or below are shown but cannot be chosen.
                MenuItem item = menu.add(0, i + 1, i, curUnit.fullName);
                if (curUnit.userType <= 0)
                    item.setEnabled(false);
            }

            pu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    if (loadingPopup != null)
                        return false;

                    activity.playClickSound();

                    // Recovers the list index from the item id.
                    int unitId = menuItem.getItemId() - 1;
                    BookInfo currentBook = MainApp.currentBook;
                    // Changes the current unit globally, then reopens this screen so a new
                    // fragment captures that unit in unitInfo.
                    currentBook.currentUnit = currentBook.units.get(unitId);
                    MainApp.currentBook.unitIndex = unitId;

                    activity.navController.navigate(R.id.id_exerstart, null, null);
                    return true;
                }
            });
            pu.show();
        }
    }
}
