/*
 * Shows the user's wrong-answer book (错题本) for the current unit: a total count, a count per
 * exercise type, and buttons to start practising or review the questions. If no refresh is flagged
 * and the unit already holds a list, the counts come straight from that list. Otherwise request
 * 133 runs, and onResponse rebuilds the list and queues a download for each media file that is not
 * already on disk. totalCount and loadedCount track those downloads, and showContent runs once the
 * loaded count catches up, which dismisses the popup, enables the buttons and sets dataReady.
 */
package com.quaderel.gzyydct.columns.exercise;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.navigation.NavController;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.userdata.BookInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

import app.common.util.ui.ScreenUtils;
import app.ui.dialog.model.LessonRecord;
import app.ui.dialog.base.AudioDownloadTask;
import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.base.RequestTask;

public class exerBook extends BaseFragment {
	/**
	 * Captured once at construction, so if MainApp.currentBook.currentUnit is later reassigned,
	 * this fragment keeps reading and writing the unit it started with.
	 */
	public final BookInfo.UnitInfo bookUnit;
	/**
	 * Each per-type view is set VISIBLE only when its count is above zero, and nothing here hides
	 * it again; type9Count covers chapter indexes 9, 11 and 13 together.
	 */
	public TextView exerCountText, type1Count, type2Count, type3Count, type4Count, type5Count, type6Count, type7Count, type8Count, type9Count, type14Count, type15Count, type16Count;
	public String imageBaseUrl, audioBaseUrl;//音频存放文件夹路径。
	/**
	 * Names to skip when queuing downloads: processedAudioNames starts as the listing of
	 * imageBaseUrl and processedImageNames as the listing of audioBaseUrl, and onResponse adds
	 * each name it handles so a shared file is queued only once.
	 */
	public List<String> processedImageNames, processedAudioNames;
	public ProgressBar progressBar;
	public Button startButton;
	public Button checkButton;
	/**
	 * Downloads queued by addExercise in the current response; progressBar uses this as its max.
	 */
	public int totalCount;
	/**
	 * Downloads that have called onComplete; once it reaches totalCount, showContent runs.
	 */
	public int loadedCount;
	/**
	 * Gates both buttons and only becomes true in showContent, so an empty list or loading still
	 * in progress makes them do nothing.
	 */
	public boolean dataReady;

	public exerBook() {
		bookUnit = MainApp.currentBook.currentUnit;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Dropping the popup means a late request or download callback finds no popup to dismiss.
		if (loadingPopup != null) {
			loadingPopup.dismiss();
			loadingPopup = null;
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		activity.logEvent(MainApp.currentBook.bookId, "错题本");
		startButton = rootView.findViewById(R.id.btStart);
		checkButton = rootView.findViewById(R.id.btCheck);
		TextView titleView = rootView.findViewById(R.id.tvTitle);
		titleView.setText("错题本");
		exerCountText = rootView.findViewById(R.id.tvExerCount);
		type1Count = rootView.findViewById(R.id.tvType1Count);
		type2Count = rootView.findViewById(R.id.tvType2Count);
		type3Count = rootView.findViewById(R.id.tvType3Count);
		type4Count = rootView.findViewById(R.id.tvType4Count);
		type5Count = rootView.findViewById(R.id.tvType5Count);
		type6Count = rootView.findViewById(R.id.tvType6Count);
		type7Count = rootView.findViewById(R.id.tvType7Count);
		type8Count = rootView.findViewById(R.id.tvType8Count);
		type9Count = rootView.findViewById(R.id.tvType9Count);
		type14Count = rootView.findViewById(R.id.tvType14Count);
		type15Count = rootView.findViewById(R.id.tvType15Count);
		type16Count = rootView.findViewById(R.id.tvType16Count);
		imageBaseUrl = ScreenUtils.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.currentBook.bookId, "/img/");
		audioBaseUrl = ScreenUtils.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.currentBook.bookId, "/audio/");
		processedAudioNames = ScreenUtils.list(imageBaseUrl);
		processedImageNames = ScreenUtils.list(audioBaseUrl);
		// Cached path, with no request and no popup; it needs both a list left from an earlier
		// load and needRefresh cleared.
		if (!MainApp.currentBook.needRefresh && bookUnit.m_exerlist != null) {//如果不需要刷新且已有数据，直接显示。
			int length = bookUnit.m_exerlist.size();
			if (length > 0) {
				// Same tally as in onResponse: indexes 9, 11 and 13 all go into n9, and any other
				// value such as 0 or 10 is counted in the total only.
				int n1 = 0, n2 = 0, n3 = 0, n4 = 0, n5 = 0, n6 = 0, n7 = 0, n8 = 0, n9 = 0, n14 = 0, n15 = 0, n16 = 0;
				for (int i = 0; i < length; i++) {
					switch (bookUnit.m_exerlist.get(i).chapterIndex) {
						case 1:
							n1++;
							break;
						case 2:
							n2++;
							break;
						case 3:
							n3++;
							break;
						case 4:
							n4++;
							break;
						case 5:
							n5++;
							break;
						case 6:
							n6++;
							break;
						case 7:
							n7++;
							break;
						case 8:
							n8++;
							break;
						case 9:
						case 11:
						case 13:
							n9++;
							break;
						case 14:
							n14++;
							break;
						case 15:
							n15++;
							break;
						case 16:
							n16++;
							break;
					}
				}
				// A fixed locale keeps the %d digits the same whatever the device locale is.
				exerCountText.setText(String.format(Locale.CHINESE, "您的错题本共%d题。其中：", length));
				String typeText;
				if (n1 > 0) {
					typeText = ScreenUtils.formatCount("    选择题", n1, "题；");
					type1Count.setText(typeText);
					type1Count.setVisibility(View.VISIBLE);
				}
				if (n2 > 0) {
					typeText = ScreenUtils.formatCount("    选图题", n2, "题；");
					type2Count.setText(typeText);
					type2Count.setVisibility(View.VISIBLE);
				}
				if (n3 > 0) {
					typeText = ScreenUtils.formatCount("    排序题", n3, "题；");
					type3Count.setText(typeText);
					type3Count.setVisibility(View.VISIBLE);
				}
				if (n4 > 0) {
					typeText = ScreenUtils.formatCount("    听力选择题", n4, "题；");
					type4Count.setText(typeText);
					type4Count.setVisibility(View.VISIBLE);
				}
				if (n5 > 0) {
					typeText = ScreenUtils.formatCount("    匹配题", n5, "题；");
					type5Count.setText(typeText);
					type5Count.setVisibility(View.VISIBLE);
				}
				if (n6 > 0) {
					typeText = ScreenUtils.formatCount("    图片匹配题", n6, "题；");
					type6Count.setText(typeText);
					type6Count.setVisibility(View.VISIBLE);
				}
				if (n7 > 0) {
					typeText = ScreenUtils.formatCount("    填空题", n7, "题；");
					type7Count.setText(typeText);
					type7Count.setVisibility(View.VISIBLE);
				}
				if (n8 > 0) {
					typeText = ScreenUtils.formatCount("    语音测评题", n8, "题；");
					type8Count.setText(typeText);
					type8Count.setVisibility(View.VISIBLE);
				}
				if (n9 > 0) {
					typeText = ScreenUtils.formatCount("    提示填空题", n9, "题；");
					type9Count.setText(typeText);
					type9Count.setVisibility(View.VISIBLE);
				}
				if (n14 > 0) {
					typeText = ScreenUtils.formatCount("    单词填空题", n14, "题；");
					type14Count.setText(typeText);
					type14Count.setVisibility(View.VISIBLE);
				}
				if (n15 > 0) {
					typeText = ScreenUtils.formatCount("    阅读理解题", n15, "题；");
					type15Count.setText(typeText);
					type15Count.setVisibility(View.VISIBLE);
				}
				if (n16 > 0) {
					typeText = ScreenUtils.formatCount("    完形填空题", n16, "题；");
					type16Count.setText(typeText);
					type16Count.setVisibility(View.VISIBLE);
				}
				// No downloads are pending on this path, so the content can be shown at once.
				showContent();
			} else {
				// showContent is not called here, so dataReady stays false and both buttons return
				// early.
				exerCountText.setText("您的错题本中还没有记录。");
			}
		} else {
			// Cleared before the request runs, so a later visit takes the cached branch with
			// whatever list this response builds, even an empty one.
			MainApp.currentBook.needRefresh = false;
			startButton.setEnabled(false);
			checkButton.setEnabled(false);
			loadingPopup = new PopupWindow();
			loadingPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			loadingPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
			loadingPopup.setFocusable(false);
			loadingPopup.setOutsideTouchable(false);
			// Because the popup takes no touches, the back button stays clickable, so its listener
			// checks loadingPopup itself.
			loadingPopup.setTouchable(false);
			View popupView = View.inflate(getContext(), R.layout.popwindow_loading, null);
			progressBar = popupView.findViewById(R.id.pbLoading);
			progressBar.setProgress(0);
			loadingPopup.setContentView(popupView);
			loadingPopup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
			// A fresh empty list is needed because onResponse appends to it, and each
			// record's duration is its index in this list.
			bookUnit.m_exerlist = new ArrayList<>();
			dataReady = false;
			RequestTask task = new RequestTask(activity);
			// onResponse acts only on this id.
			int funcId = 133;
			String funcidStr = String.valueOf(funcId);
			HashMap<String, String> params = new HashMap<>();
			params.put("funcid", funcidStr);
			task.setParams(params);
			task.method = 1;
			task.url = "https://app.study.example/v3/exerdata/getexerbook";
			// The reply arrives in onResponse with funcId 133.
			task.executeOnExecutor(RequestTask.executor);
		}
		View backImage = rootView.findViewById(R.id.ivBack);
		backImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// loadingPopup is non-null only while loading; showContent or onDestroyView clears
				// it.
				if (loadingPopup != null) return;
				activity.prepareNavigation();
				activity.navController.navigate(R.id.id_home, null, null);
			}
		});
		startButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (!dataReady) return;
				// A click before data is ready, or with an empty list, does nothing.
				if (bookUnit.m_exerlist.size() <= 0) return;
				activity.prepareNavigation();
				// The exercise pages begin at the first record in practice mode (state 0);
				// checkButton uses state 1 instead.
				bookUnit.StudyingIndex = 0;
				bookUnit.m_Exerstate = 0;
				NavController page = activity.navController;
				// Routes by the first record only: 9 opens the type 9 page while 11 and 13 share
				// the type 11 page, even though the counts lump all three together; any other
				// value navigates nowhere, after the state has already been reset.
				switch (bookUnit.m_exerlist.get(0).chapterIndex) {
					case 1:
						page.navigate(R.id.id_exertype1, null, null);
						break;
					case 2:
						page.navigate(R.id.id_exertype2, null, null);
						break;
					case 3:
						page.navigate(R.id.id_exertype3, null, null);
						break;
					case 4:
						page.navigate(R.id.id_exertype4, null, null);
						break;
					case 5:
						page.navigate(R.id.id_exertype5, null, null);
						break;
					case 6:
						page.navigate(R.id.id_exertype6, null, null);
						break;
					case 7:
						page.navigate(R.id.id_exertype7, null, null);
						break;
					case 8:
						page.navigate(R.id.id_exertype8, null, null);
						break;
					case 9:
						page.navigate(R.id.id_exertype9, null, null);
						break;
					case 11:
					case 13:
						page.navigate(R.id.id_exertype11, null, null);
						break;
					case 14:
						page.navigate(R.id.id_exertype14, null, null);
						break;
					case 15:
						page.navigate(R.id.id_exertype15, null, null);
						break;
					case 16:
						page.navigate(R.id.id_exertype16, null, null);
						break;
				}
			}
		});
		checkButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (!dataReady) return;
				if (bookUnit.m_exerlist.size() <= 0) return;
				activity.prepareNavigation();
				activity.navController.navigate(R.id.id_exerfinish, null, null);
				// Set after navigate, unlike startButton, which resets its state before
				// navigating.
				bookUnit.m_Exerstate = 1;
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Set before inflation; the tag string is kept by BaseFragment, whose use of it is not
		// shown here.
		tag = "ExerBook";
		return inflater.inflate(R.layout.fragment_exerbook, container, false);
	}

	//通过接口获取数据后
	@Override
	public void onResponse(int funcId, String errMsg, JSONArray jarr, String json, byte[] binaryData) {
		if (funcId == 133) {
			// Counters restart on each response, so a repeated reply does not add to the previous
			// totals; the records, though, are appended to the list created before the request.
			totalCount = 0;
			loadedCount = 0;
			progressBar.setProgress(0);
			int sum = 0, n1 = 0, n2 = 0, n3 = 0, n4 = 0, n5 = 0, n6 = 0, n7 = 0, n8 = 0, n9 = 0, n14 = 0, n15 = 0, n16 = 0;
			// A null array leaves the list empty, sum at 0, and with no downloads loadedCount
			// equals totalCount, so the "no records" text and showContent both follow.
			if (jarr != null) {
				int jlength = jarr.length();
				for (int i = 0; i < jlength; i++) {
					JSONArray itemArray = jarr.optJSONArray(i);
					// Each item is a positional array: 0 sort order, 1 chapter index, 2 name, 3
					// and 4 newline-separated lists used by types 2 and 6, 5 end time, 6 file
					// name, 7 download source, 8 note, 9 video, 10 pdf, 11 score (-1 if absent),
					// 12 lesson id, 13 parent id ("-1" if absent).
					int chapterSortOrder = itemArray.optInt(0, 0);
					int chapterIndex = itemArray.optInt(1, 0);
					// Keeps every index up to 9, including 0 or negatives, plus 11, 13, 14, 15 and
					// 16; for example 10, 12 and 17 are skipped and do not count toward sum.
					if (chapterIndex > 9 && chapterIndex != 11 && chapterIndex != 13 && chapterIndex != 14 && chapterIndex != 15 && chapterIndex != 16) {
						continue;
					}
					String chapterName = itemArray.optString(2, "");
					String startTime = itemArray.optString(3, "");
					String endTime_content = itemArray.optString(4, "");
					String endTime = itemArray.optString(5, "");
					String audioUrl = itemArray.optString(6, "");
					String localPath = itemArray.optString(7, "");
					String note = itemArray.optString(8, "");
					String videoUrl = itemArray.optString(9, "");
					String pdfUrl = itemArray.optString(10, "");
					int score = itemArray.optInt(11, -1);
					int lessonId = itemArray.optInt(12, 0);
					String parentId = itemArray.optString(13, "-1");
					sum++;
					LessonRecord lesson = new LessonRecord();
					lesson.sortOrder = chapterSortOrder;
					lesson.chapterIndex = chapterIndex;
					lesson.chapterName = chapterName;
					lesson.startTime = startTime;
					lesson.endTime = endTime;
					lesson.audioUrl = audioUrl;
					// The stored localPath is a display label built from the running count sum
					// (the first kept record gets 1), not column 7, which serves only as a
					// download source below.
					lesson.localPath = ScreenUtils.formatCount("第", sum, "题");
					lesson.note = note;
					lesson.videoUrl = videoUrl;
					lesson.pdfUrl = pdfUrl;
					lesson.score = score;
					lesson.lessonId = lessonId;
					lesson.parentId = parentId;
					switch (chapterIndex) {
						case 1:
							n1++;
							break;
						case 2:
							n2++;
							break;
						case 3:
							n3++;
							break;
						case 4:
							n4++;
							break;
						case 5:
							n5++;
							break;
						case 6:
							n6++;
							break;
						case 7:
							n7++;
							break;
						case 8:
							n8++;
							break;
						case 9:
						case 11:
						case 13:
							n9++;
							break;
						case 14:
							n14++;
							break;
						case 15:
							n15++;
							break;
						case 16:
							n16++;
							break;
					}
					lesson.duration = bookUnit.m_exerlist.size();
					bookUnit.m_exerlist.add(lesson);
					String[] soundUrls;
					String[] imgUrls;
					// Types 1 and 15 fetch column 7 into the image directory, saved under the name
					// from column 6.
					if (chapterIndex == 1 || chapterIndex == 15) {//选择题或阅读理解题
						// Requires a source longer than two characters and a name not already
						// listed or queued.
						if (localPath.length() > 2 && !processedAudioNames.contains(audioUrl)) {
							String targetPath = imageBaseUrl + audioUrl;
							// Downloads only when the canonical target lies under the base
							// directory; with audioUrl "../x", the target resolves outside img/
							// and no download is queued.
							if (isInsideDir(imageBaseUrl, targetPath)) {
								addExercise(localPath, targetPath);
							}
							// Recorded even when isInsideDir rejected it, so the same name is not
							// tried again.
							processedAudioNames.add(audioUrl);
						}
					} else if (chapterIndex == 2) { //选图题
						// Pairs line k of column 3 (target name) with line k of column 4 (source)
						// up to the shorter list; with three sources and two names, only pairs 0
						// and 1 are handled.
						if (startTime.trim().length() > 0 && endTime_content.trim().length() > 0) {
							soundUrls = startTime.split("\r\n");
							imgUrls = endTime_content.split("\r\n");
							for (int k = 0; k < imgUrls.length && k < soundUrls.length; k++) {
								if (imgUrls[k].length() > 2 && !processedAudioNames.contains(soundUrls[k])) {
									String targetPath = imageBaseUrl + soundUrls[k];
									if (isInsideDir(imageBaseUrl, targetPath)) {
										addExercise(imgUrls[k], targetPath);
									}
									processedAudioNames.add(soundUrls[k]);
								}
							}
						}
						// Besides the paired images, type 2 fetches column 7 into the audio
						// directory under the column 6 name.
						if (localPath.length() > 2 && !processedImageNames.contains(audioUrl)) {
							String targetPath = ScreenUtils.buildPath(new StringBuilder(), audioBaseUrl, audioUrl);
							if (isInsideDir(audioBaseUrl, targetPath)) {
								addExercise(localPath, targetPath);
							}
							processedImageNames.add(audioUrl);
						}
					} else if (chapterIndex == 3 || chapterIndex == 4 || chapterIndex == 7 || chapterIndex == 8 || chapterIndex == 11) { //排序题、听力选择题、填空题、语音测评题或提示填空题
						if (localPath.length() > 2 && !processedImageNames.contains(audioUrl)) {
							String targetPath = ScreenUtils.buildPath(new StringBuilder(), audioBaseUrl, audioUrl);
							if (isInsideDir(audioBaseUrl, targetPath)) {
								addExercise(localPath, targetPath);
							}
							processedImageNames.add(audioUrl);
						}
					} else if (chapterIndex == 6) { //图片匹配题
						if (startTime != null && startTime.trim().length() > 0 && endTime_content != null && endTime_content.trim().length() > 0) {
							soundUrls = startTime.split("\r\n");
							imgUrls = endTime_content.split("\r\n");
							for (int k = 0; k < imgUrls.length && k < soundUrls.length; k++) {
								if (imgUrls[k].length() > 2 && !processedAudioNames.contains(soundUrls[k])) {
									String targetPath = imageBaseUrl + soundUrls[k];
									if (isInsideDir(imageBaseUrl, targetPath)) {
										addExercise(imgUrls[k], targetPath);
									}
									processedAudioNames.add(soundUrls[k]);
								}
							}
						}
					} //end if ... else if ... else.
				} //end for (int i = 0; i < jlength; i++)
			}
			// Set only after the loop, since totalCount is not final until every addExercise call
			// has been made.
			progressBar.setMax(totalCount);
			String typeText;
			if (sum > 0) {
				exerCountText.setText(String.format(Locale.CHINESE, "您的错题本共%d题。其中：", sum));
			} else {
				exerCountText.setText("您的错题本中还没有记录。");
			}
			if (n1 > 0) {
				typeText = ScreenUtils.formatCount("    选择题", n1, "题；");
				type1Count.setText(typeText);
				type1Count.setVisibility(View.VISIBLE);
			}
			if (n2 > 0) {
				typeText = ScreenUtils.formatCount("    选图题", n2, "题；");
				type2Count.setText(typeText);
				type2Count.setVisibility(View.VISIBLE);
			}
			if (n3 > 0) {
				typeText = ScreenUtils.formatCount("    排序题", n3, "题；");
				type3Count.setText(typeText);
				type3Count.setVisibility(View.VISIBLE);
			}
			if (n4 > 0) {
				typeText = ScreenUtils.formatCount("    听力选择题", n4, "题；");
				type4Count.setText(typeText);
				type4Count.setVisibility(View.VISIBLE);
			}
			if (n5 > 0) {
				typeText = ScreenUtils.formatCount("    匹配题", n5, "题；");
				type5Count.setText(typeText);
				type5Count.setVisibility(View.VISIBLE);
			}
			if (n6 > 0) {
				typeText = ScreenUtils.formatCount("    图片匹配题", n6, "题；");
				type6Count.setText(typeText);
				type6Count.setVisibility(View.VISIBLE);
			}
			if (n7 > 0) {
				typeText = ScreenUtils.formatCount("    填空题", n7, "题；");
				type7Count.setText(typeText);
				type7Count.setVisibility(View.VISIBLE);
			}
			if (n8 > 0) {
				typeText = ScreenUtils.formatCount("    语音测评题", n8, "题；");
				type8Count.setText(typeText);
				type8Count.setVisibility(View.VISIBLE);
			}
			if (n9 > 0) {
				typeText = ScreenUtils.formatCount("    提示填空题", n9, "题；");
				type9Count.setText(typeText);
				type9Count.setVisibility(View.VISIBLE);
			}
			if (n14 > 0) {
				typeText = ScreenUtils.formatCount("    单词填空题", n14, "题；");
				type14Count.setText(typeText);
				type14Count.setVisibility(View.VISIBLE);
			}
			if (n15 > 0) {
				typeText = ScreenUtils.formatCount("    阅读理解题", n15, "题；");
				type15Count.setText(typeText);
				type15Count.setVisibility(View.VISIBLE);
			}
			if (n16 > 0) {
				typeText = ScreenUtils.formatCount("    完形填空题", n16, "题；");
				type16Count.setText(typeText);
				type16Count.setVisibility(View.VISIBLE);
			}
			//检查是否所有题目都加载完成。
			if (loadedCount >= totalCount) {
				showContent();
			}
		}
	}

	/**
	 * Called from the cached path, from the end of onResponse or from the last download callback;
	 * it also clears loadingPopup, which re-enables the back button.
	 */
	public final void showContent() {
		dataReady = true;
		if (loadingPopup != null) {
			loadingPopup.dismiss();
			loadingPopup = null;
		}
		startButton.setEnabled(true);
		checkButton.setEnabled(true);
	}

	/**
	 * Resolves both paths with getCanonicalPath, so ".." segments and symbolic links are resolved
	 * before the prefix test.
	 */
	private static boolean isInsideDir(String baseDir, String path) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// Appending the separator stops a sibling such as ".../img2/x" from matching a base of
			// ".../img", and it makes a path equal to the base itself fail.
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			// A path that cannot be resolved is treated as outside the directory, so no download
			// is queued.
			return false;
		}
	}

	/**
	 * Downloads dataFile into soundFile on the shared RequestTask executor; the count goes up
	 * before the task starts, so onResponse's final check already includes it.
	 */
	public final void addExercise(String dataFile, String soundFile) {
		totalCount++;
		AudioDownloadTask mission = new AudioDownloadTask(new AudioDownloadTask.DownloadCallback() {
			@Override
			public void onProgress(Integer... values) {

			}

			@Override
			public void onComplete(String res) {
				// Counts every completion; the string passed in is not checked, so each call moves
				// the progress bar and may trigger showContent.
				loadedCount++;
				progressBar.setProgress(loadedCount);
				if (loadedCount >= totalCount) { //如果所有题目都加载完成。
					showContent();
				}
			}
		});
		mission.executeOnExecutor(RequestTask.executor, dataFile, soundFile);//异步执行。
	}

}
