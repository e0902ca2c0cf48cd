/*
 * Shows one word of the current unit in full detail and handles moving between words,
 * pronunciation playback and word-book requests. onViewCreated takes the word at
 * unitInfo.StudyingIndex, fills the fixed views, and builds the example, synonym, word-group and
 * other sections from the word's delimited string fields. It then either plays one pronunciation
 * or, when settings.version is 3 and settings.enabled is set, starts a PlayTicker loop on the main
 * looper that replays audio and advances StudyingIndex. Moving to another word changes
 * StudyingIndex and navigates to id_wordmain again, which rebuilds the screen for the new index.
 * One MediaPlayer is shared by AudioClickListener, PlayTicker and the letter-spelling callback,
 * and onDestroyView stops the ticker and releases that player.
 */
package com.quaderel.gzyydct.columns.word;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.userdata.BookInfo;
import com.quaderel.gzyydct.utilitis.CustomVideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

import app.ui.dialog.model.BookDetail;
import app.common.util.ui.ScreenUtils;
import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.common.ConfirmDialog;
import app.ui.dialog.base.RequestTask;
import app.ui.dialog.common.LetterSounds;
import app.ui.dialog.base.ImageLoadTask;
import app.word.playback.WordSettingsDialog;
import app.word.playback.WordPlayFileTask;
import androidx.core.content.ContextCompat;

public class WordMain extends BaseFragment{

	/**
	 * Captured when the fragment object is constructed, so the fragment stays bound to whatever
	 * unit was current at that moment. Later reassignments of MainApp.currentBook.currentUnit do
	 * not affect an existing instance.
	 */
	public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;
	/**
	 * Holds the same list reference as the unit's m_wordlist. StudyingIndex indexes into it and is
	 * clamped against its size in onViewCreated.
	 */
	public final ArrayList<BookDetail> wordList = unitInfo.m_wordlist;
	/**
	 * Set in onViewCreated from StudyingIndex. The click handlers and onResponse read it later to
	 * build requests and messages for the word being shown.
	 */
	public BookDetail currentWord;
	public TextView wordText;
	public Button prevButton;
	public Button nextButton;
	public ImageView wordImage;
	public CustomVideoView videoView;

	public MediaPlayer mediaPlayer;
	/**
	 * Assigned whenever the word has a non-empty ukAudio or usAudio name, whether or not the file
	 * exists on disk. PlayTicker treats an empty value as a missing variant and switches to the
	 * other one.
	 */
	public String enAudioPath, usAudioPath;
	/**
	 * Id of the view last handled by AudioClickListener. The player's prepared and completion
	 * listeners look it up again to change the icon, and the instanceof checks skip views that are
	 * not ImageViews, such as the example-sentence TextViews.
	 */
	public int lastAudioViewId;
	/**
	 * Video position saved in onPause. Zero means nothing to restore, so the video does not start
	 * by itself when the view is first shown.
	 */
	public int playPosition;
	/**
	 * Cleared while the letter-by-letter spelling plays, so further audio taps are ignored until
	 * the spelling callback sets it back.
	 */
	public boolean canPlayAudio;
	/**
	 * Raw contents of Letter.data, or null when that file is missing, empty or unreadable. The
	 * spelling feature copies slices of it, located through LetterSounds.offsets.
	 */
	public byte[] letterData;
	/**
	 * Id returned by the last add/remove request. onResponse drops any request-72 reply whose
	 * msgid differs, so only the newest request produces a toast.
	 */
	public String pendingRequestId;

	/**
	 * Nonzero makes PlayTicker keep re-posting itself without playing anything or counting idle
	 * time. The prev button toggles it while it is labelled as a pause/continue control.
	 */
	public int paused;
	/**
	 * Index of the word-group row that was tapped. The request-74 reply contains every group, and
	 * onResponse picks this one out of it.
	 */
	public int selectedGroupIndex;
	public TextView playVideoButton;
	public ProgressBar loadingBar;

	public Handler handler;
	public PlayTicker progressTicker;
	/**
	 * Number of pronunciations PlayTicker has started for the current word. It alternates the
	 * variant and decides when to move on.
	 */
	public int playCount;
	/**
	 * Set only while a letter-spelling sequence is running. The player's completion listener calls
	 * it so the word's own pronunciation follows the letters.
	 */
	public PlaybackFinishListener onFinishCallback;

	@Override
	public void onResume() {
		// Resumes the video from the position saved in onPause. The check is skipped on the first
		// display because playPosition starts at zero.
		super.onResume();
		if (playPosition != 0) {
			videoView.seekTo(playPosition);
			videoView.start();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pausing first and then reading the position means onResume seeks to the exact frame
		// where playback stopped.
		videoView.pause();
		playPosition = videoView.getCurrentPosition();
	}

	@Override
	public void onDestroyView() {
		// Removes the pending ticker run before clearing the handler, so no further PlayTicker
		// tick runs against a destroyed view. The player is stopped if needed, released and
		// nulled, and the null checks in AudioClickListener and the spelling callback then return
		// early.
		super.onDestroyView();
		if (handler != null) {
			if (progressTicker != null) {
				handler.removeCallbacks(progressTicker);
				progressTicker= null;
			}
			handler = null;
		}
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

    // 获取此fragment对应的资源文件
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // 用于标识此 fragment
        tag = "WordMain";
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_wordmain, container, false);
    }

	@Override
	public void onResponse(int requestid, String msgid, JSONArray data, String message, byte[] fileData) {
		if (requestid == 72) {
			// Drops replies to an earlier add/remove request, so only the one whose id is stored
			// in pendingRequestId produces a message.
			if (!msgid.equals(pendingRequestId)) {
				return;
			}
			String word = currentWord.word;
			// A unit id of -100 is handled as the word book throughout this class: back goes to
			// id_wordbook and the button removes the word. Every other unit adds the word instead.
			String oper = (unitInfo._id == -100) ? "移出" : "添加";
			String msg;
			// Only a message exactly equal to "OK" counts as success. Success also flags the
			// book's word list as stale; any other message produces the retry text.
			if (message.equals("OK")) {
				MainApp.currentBook.wordListStale = true;
				msg = ScreenUtils.concat(oper, "单词“", word).append("”成功。").toString();
			} else {
				msg = new StringBuilder().append("未能正确")
						.append(oper)
						.append("单词“")
						.append(word)
						.append("，请稍后再试。")
						.toString();
			}
			Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
		}
		else if (requestid == 73) {
			// The reply array holds the title at position 0 and the analysis text at position 1. A
			// missing entry becomes an empty string rather than an error.
			String title = data.optString(0, "");
			String analyse = data.optString(1, "");
			ConfirmDialog dialog = new ConfirmDialog
					(activity, analyse, ScreenUtils.concatText("近义词辨析:", title), null, 12, null);
			dialog.showDialog();
		}
		else if (requestid == 74) {
			// The first string holds all groups joined by "##", each written as "title|analysis".
			// For example, "a|x##b|y" with selectedGroupIndex 1 gives title "b" and analysis "y".
			// The dialog then shows that single group.
			String words = data.optString(0, "");
			String[] groups = words.split("##");
			words = groups[selectedGroupIndex];
			int spos = words.indexOf("|");
			String title = words.substring(0,spos);
			String analyse = words.substring(spos+1);
			ConfirmDialog dialog = new ConfirmDialog
					(activity, analyse, title, null, 12, null);
			dialog.showDialog();
		}
	}

    // 处理初始化设置
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

		// Builds the per-book image cache directory. If it cannot be created, the method returns
		// before any view is filled or any listener is attached.
		String dir = ScreenUtils.buildPath(new StringBuilder().append(MainApp.filesDir)
				.append("/book"), MainApp.currentBook.bookId, "/img/");
		File file = new File(dir);
		if (!file.exists()) {
			if (!file.mkdirs()) return;
		}

		// Clamps a stale index, for example one left over from a longer list, back to the first
		// word so the wordList.get below stays in range.
		if (MainApp.currentBook.currentUnit.StudyingIndex >= wordList.size())
			MainApp.currentBook.currentUnit.StudyingIndex = 0;

		canPlayAudio = true;
		playPosition = 0;
		// A new player is made for every created view and released in onDestroyView. Its two
		// listeners update the icon of the last tapped pronunciation view.
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				// While the clip plays, the tapped icon is set to image level 0; resetAudioIcon
				// restores it when playback completes.
				View imageView = rootView.findViewById(lastAudioViewId);
				if (imageView instanceof ImageView) {
					((ImageView)imageView).setImageLevel(0);
				}
			}
		});
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				// The destroyed flag stops the listener from touching views or chaining more
				// playback once the fragment has gone.
				if (destroyed) return;
				if (mediaPlayer != null && rootView != null) {
					View imageView = rootView.findViewById(lastAudioViewId);
					if (imageView instanceof ImageView) {
						resetAudioIcon((ImageView)imageView);
					}
				}
				// When the spelling audio ends, this hands control to the callback, which starts
				// the word's own pronunciation. The callback clears itself, so the word's
				// completion does not trigger it again.
				if (onFinishCallback != null) {
					onFinishCallback.onFinish();
				}
			}
		});

        ImageView ivBack;
		ImageView ivMenu;
        TextView tvTitle;
		TextView tvCn;
		TextView tvFrom;
		TextView tvPhonetic;
		ImageView ukAudioIcon, usAudioIcon;
        Button btAddword;
        LinearLayout llExample;
        LinearLayout llAntonym;
        LinearLayout llSynonym;
        LinearLayout llCollocation;
        LinearLayout llSpelling;
        LinearLayout llForms;
        LinearLayout llNote;
        LinearLayout llDiffer;
        LinearLayout llWordgroup;
        LinearLayout llDerived;
        LinearLayout llWordfun;
        LinearLayout llWordroot;
        ImageView ivStar1, ivStar2, ivStar3;
        LinearLayout llStar;
        int videoHeight = 0;

        // 初始化（关联）显示组件
        ivBack = rootView.findViewById(R.id.ivBack);	ivMenu = rootView.findViewById(R.id.ivMenu);
        tvTitle = rootView.findViewById(R.id.tvTitle);
        wordText = rootView.findViewById(R.id.tvWorden);
        tvFrom = rootView.findViewById(R.id.tvWordfrom);
        tvCn = rootView.findViewById(R.id.tvWordcn);
        tvPhonetic = rootView.findViewById(R.id.tvPhonetic);
        ukAudioIcon = rootView.findViewById(R.id.ivAudio0);
        usAudioIcon = rootView.findViewById(R.id.ivAudio1);
        videoView = rootView.findViewById(R.id.vvWord);
        wordImage = rootView.findViewById(R.id.ivWord);
        btAddword = rootView.findViewById(R.id.btAddword);
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        llExample = rootView.findViewById(R.id.llExample);
        llAntonym = rootView.findViewById(R.id.llAntonym);
        llSynonym = rootView.findViewById(R.id.llSynonym);
        llCollocation = rootView.findViewById(R.id.llCollocation);
        llSpelling = rootView.findViewById(R.id.llSpelling);
        llForms = rootView.findViewById(R.id.llForms);
        llNote = rootView.findViewById(R.id.llNote);
        llDiffer = rootView.findViewById(R.id.llDiffer);
        llWordgroup = rootView.findViewById(R.id.llWordgroup);
        llDerived = rootView.findViewById(R.id.llDerived);
        llWordfun = rootView.findViewById(R.id.llWordFun);
        llWordroot = rootView.findViewById(R.id.llWordRoot);
        playVideoButton = rootView.findViewById(R.id.tvPlayvideo);
        llStar = rootView.findViewById(R.id.llStar);
        ivStar1 = rootView.findViewById(R.id.ivStar1);
        ivStar2 = rootView.findViewById(R.id.ivStar2);
        ivStar3 = rootView.findViewById(R.id.ivStar3);
        loadingBar = rootView.findViewById(R.id.pbLoading);
		loadingBar.setVisibility(View.GONE);

        // Read only after the clamp above, so the index is always inside wordList.
        currentWord = wordList.get(unitInfo.StudyingIndex);
		activity.setTitles(unitInfo.unitname, currentWord.word);

		// One listener of each kind is shared by many views. The audio listener serves both
		// pronunciation icons and every example line that has an audio file, and it reads the file
		// path from each view's tag.
		MenuClickListener menuClick = new MenuClickListener();
		AudioClickListener noop = new AudioClickListener();
		NavClickListener navClick = new NavClickListener();

		videoView.initListeners();
		// For example, screenWidth 1080 gives (1080 - 40) * 0.56 = 582 px of video height. The
		// image reuses the same params, so both share this height.
		videoHeight = (int) ((MainApp.screenWidth - 40) * 0.56);
		FrameLayout.LayoutParams llp = (FrameLayout.LayoutParams) videoView.getLayoutParams();
		// The video height is fixed through setFixedSize as well as through the layout height, so
		// the surface matches the box.
		llp.height = videoHeight;
		videoView.setFixedSize(llp.width, videoHeight);
		videoView.setLayoutParams(llp);
		wordImage.setLayoutParams(llp);
		// Both the video and its toggle button start hidden. The button is shown only once a
		// cached file or a stream URL has been set as the video source.
		videoView.setVisibility(View.GONE);
        playVideoButton.setVisibility(View.GONE);

		// Video is set up only when settings.version is not 3 and the word has a videoName longer
		// than two characters. Otherwise the image area never offers video.
		if (MainApp.settings.version != 3 && currentWord.videoName != null && currentWord.videoName.length() > 2) {
			videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mediaPlayer) {
					if (destroyed) return;
					// When playback finishes, the toggle goes back to its "play video" icon and
					// label, and the still image replaces the video.
					Drawable drawable = getResources().getDrawable(R.drawable.ic_play_video);
					drawable.setBounds(0, 0,
							getResources().getDimensionPixelSize(R.dimen.App_size_dp20),
							getResources().getDimensionPixelSize(R.dimen.App_size_dp20));
					playVideoButton.setCompoundDrawables(drawable, null, null, null);
					playVideoButton.setText("播放视频");
					wordImage.setVisibility(View.VISIBLE);
					videoView.setVisibility(View.GONE);
				}
			});
			videoView.setMyPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mediaPlayer) {
					// Playback is set to run once and scale to fit the box. The image is hidden
					// only once the first frame renders, so it stays visible while the video is
					// loading.
					mediaPlayer.setLooping(false);
					mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
					mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
						@Override
						public boolean onInfo(MediaPlayer arg0, int what, int arg2) {
							if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
								wordImage.setVisibility(View.GONE);
								return true;
							}
							return false;
						}});
				}});
			videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
					// On a playback error, the file at the current video path is deleted if it is
					// a regular file, so a damaged cached copy is not reused next time. The player
					// is then reset.
					File file = new File(videoView.videoPath);
					if (file.isFile() && file.exists()) {
						file.delete();
					}
					mediaPlayer.reset();
					return false;
				}
			});

			// Cached videos are looked up by book id and video name in MainApp.videoCacheDir. A
			// non-empty file there is played directly.
			String path = MainApp.videoCacheDir + MainApp.currentBook.bookId + "_" + currentWord.videoName;
			File videoFile = new File(path);
			if (videoFile.exists() && videoFile.isFile() && videoFile.length() > 0) {
				// 使用缓存
				playVideoButton.setVisibility(View.VISIBLE);
				videoView.setVideoPath(path);
			} else {
				// 使用网络播放
				String videoUrl = currentWord.videoUrl;
				String videoName = currentWord.videoName;
				if (!TextUtils.isEmpty(videoUrl) && !TextUtils.isEmpty(videoName)) {
					// Without a cached copy, the video URL plus a filename parameter is passed
					// through the app's proxy server. That only happens when both the URL and the
					// name are present; otherwise the button stays hidden.
					path = MainApp.getProxyServer().getProxyUrl(videoUrl + "&filename=" + videoName);
					playVideoButton.setVisibility(View.VISIBLE);
					videoView.setVideoPath(path);
				}
			}

			playVideoButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					TextView tv = (TextView) view;
					// The button's label is the only state: "播放视频" means the image is showing. A
					// tap switches to the video and starts it, and the other branch goes back to
					// the image and pauses.
					if (tv.getText().toString().equals("播放视频")) {
						videoView.setLoadingBar(loadingBar, 0);

						Drawable drawable = getResources().getDrawable(R.drawable.ic_play_picture);
						drawable.setBounds(0, 0,
								getResources().getDimensionPixelSize(R.dimen.App_size_dp20),
								getResources().getDimensionPixelSize(R.dimen.App_size_dp20));
						tv.setCompoundDrawables(drawable, null, null, null);
						tv.setText("回到图片");
						wordImage.setVisibility(View.GONE);
						videoView.setVisibility(View.VISIBLE);
						videoView.start();
					} else {
						Drawable drawable = getResources().getDrawable(R.drawable.ic_play_video);
						drawable.setBounds(0, 0,
								getResources().getDimensionPixelSize(R.dimen.App_size_dp20),
								getResources().getDimensionPixelSize(R.dimen.App_size_dp20));
						tv.setCompoundDrawables(drawable, null, null, null);
						tv.setText("播放视频");
						wordImage.setVisibility(View.VISIBLE);
						videoView.setVisibility(View.GONE);
						videoView.pause();
					}
				}
			});
		}

        // 处理图片
        if (!TextUtils.isEmpty(currentWord.imageName) && !TextUtils.isEmpty(currentWord.imageUrl)) {
        	// Images are cached under the book's img directory by image name. A missing or empty
        	// file is downloaded from imageUrl to that path, and the bitmap is set when it
        	// arrives.
        	String path = ScreenUtils.builderOf(dir).append(currentWord.imageName).toString();
        	File imageFile = new File(path);
        	if (!imageFile.exists() || !imageFile.isFile() || imageFile.length() <= 0) {
				ImageLoadTask task = new ImageLoadTask(new ImageLoadTask.ImageLoadCallback() {
					@Override
					public void onLoaded(Bitmap bitmap) {
						wordImage.setImageBitmap(bitmap);
					}}, true);
				task.executeOnExecutor(RequestTask.executor, new String[]{currentWord.imageUrl, path});
			} else {
				Bitmap bitmap = BitmapFactory.decodeFile(path);
				wordImage.setImageBitmap(bitmap);
			}
		} else if (!MainApp.autoNextPaused && MainApp.settings.version != 3) {
        	// 无图片，且无可播放的视频时隐藏视频区域
			if (currentWord.videoName == null || currentWord.videoName.length() <= 2) {
				// Reached only when the image name or URL is missing, auto-next is not paused and
				// the version is not 3. Here the frame stays visible if a video exists.
				FrameLayout frameLayout = rootView.findViewById(R.id.flVideo);
				frameLayout.setVisibility(View.GONE);
			}
		} else {
			// With auto-next paused or version 3, a word without an image loses the whole frame,
			// even if it has a video name.
			FrameLayout frameLayout = rootView.findViewById(R.id.flVideo);
			frameLayout.setVisibility(View.GONE);
		}

		// 判断音频文件是否存在且非空
		boolean ukAudio, usAudio;
		// The British path is built from the book's audio directory. The icon becomes clickable
		// and gets image level 1 only when the file exists and is non-empty, and its tag carries
		// the path for AudioClickListener.
		if (!TextUtils.isEmpty(currentWord.ukAudio)) {
			enAudioPath = MainApp.filesDir + "/book" + MainApp.currentBook.bookId
					+ "/audio/" + currentWord.ukAudio;
			File enFile = new File(enAudioPath);
			ukAudio = enFile.exists() && enFile.isFile() && enFile.length() > 0;
			if (ukAudio) {
				ukAudioIcon.setTag(enAudioPath);
				ukAudioIcon.setImageLevel(1);
				ukAudioIcon.setOnClickListener(noop);
			} else {
				ukAudioIcon.setImageLevel(0);
			}
		} else {
			ukAudio = false;
			ukAudioIcon.setImageLevel(0);
		}
		// The enabled state matters again at the end of onViewCreated, where autoplay picks the
		// first enabled icon, trying the British one first.
		ukAudioIcon.setEnabled(ukAudio);

		// The American pronunciation follows the same rules as the British one above, using
		// usAudio and the second icon.
		if (!TextUtils.isEmpty(currentWord.usAudio)) {
			usAudioPath = MainApp.filesDir + "/book" + MainApp.currentBook.bookId
					+ "/audio/" + currentWord.usAudio;
			File usFile = new File(usAudioPath);
			usAudio = usFile.exists() && usFile.isFile() && usFile.length() > 0;
			if (usAudio) {
				usAudioIcon.setTag(usAudioPath);
				usAudioIcon.setImageLevel(1);
				usAudioIcon.setOnClickListener(noop);
			} else {
				usAudioIcon.setImageLevel(0);
			}
		} else {
			usAudio = false;
			usAudioIcon.setImageLevel(0);
		}
		usAudioIcon.setEnabled(usAudio);

        ivBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
		        // Back leaves the detail screen for the word book when the unit is the word book
		        // (-100), and for the unit's word list otherwise.
		        activity.playClickSound();
		        int supportPage;
		        if (unitInfo._id == -100) {
                    supportPage = R.id.id_wordbook;
                } else {
                    supportPage = R.id.id_wordlist;
                }
                activity.navController.navigate(supportPage, null, null);
			}
		});

        ivMenu.setOnClickListener(menuClick);

        Resources resources;
        int addIcon;
        // The word book shows a remove action and every other unit an add action. The same button
        // sends request 72 in both cases.
        if (unitInfo._id == -100) {
        	btAddword.setText("移出单词本");
        	resources = getResources();
        	addIcon = R.drawable.ic_remove_word;
		} else {
        	btAddword.setText("加入单词本");
        	resources = getResources();
        	addIcon = R.drawable.ic_add_word;
		}
        Drawable addDrawable = resources.getDrawable(addIcon);
        addDrawable.setBounds(0, 0,
				getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
				getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
        btAddword.setCompoundDrawables(null, addDrawable, null, null);
        btAddword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Words without a positive id send no request. The reply comes back through
                // onResponse, and the returned id is stored so older replies are ignored.
                if (currentWord.wordId > 0) {
					pendingRequestId = new RequestTask(activity).request(
							String.valueOf(72),
							"0",
							String.valueOf(currentWord.wordId),
							String.valueOf(MainApp.currentBook.currentUnit._id),
							String.valueOf(MainApp.currentBook.bookId)
					);
                }
            }
        });
		// The counter uses unitInfo.wordcount, not wordList.size(). For example, StudyingIndex 0
		// with wordcount 20 shows "第1/20个".
		int totalCount = unitInfo.wordcount;
		String format;
		if (unitInfo._id == -100) {
			format = "单词本（第%d/%d个）";
		} else {
			format = "单词（第%d/%d个）";
		}
        tvTitle.setText(String.format(Locale.CHINESE,
                format,
                unitInfo.StudyingIndex + 1, totalCount));

		// The prev button is hidden on the first word because there is nothing before it. It may
		// be made visible again below in PlayTicker mode.
		if (unitInfo.StudyingIndex == 0) {
			prevButton.setVisibility(View.INVISIBLE);
        } else {
			prevButton.setVisibility(View.VISIBLE);
        }
		// This label is set here and set again at the end of onViewCreated, depending on the
		// version.
		nextButton.setText("继续");
        prevButton.setOnClickListener(navClick);
        nextButton.setOnClickListener(navClick);
        wordText.setText(currentWord.word);
        if (unitInfo._id == -100) {		// 生词本中才会有该单词的生词来源
        	tvFrom.setVisibility(View.VISIBLE);
        	tvFrom.setText("(来自：" + currentWord.source + "）");
		} else {
        	tvFrom.setVisibility(View.GONE);
		}
        // Each "|" in the meaning starts a new line in the rendered HTML.
        tvCn.setText(Html.fromHtml(currentWord.meaning.replace("|", "<br>")));
        tvPhonetic.setText(currentWord.phonetic);
        // Stars are not shown for the word book. For other units, a score of 3 or more lights a
        // star.
        if (unitInfo._id == -100) {
        	llStar.setVisibility(View.GONE);
        } else {
        	llStar.setVisibility(View.VISIBLE);
			if (currentWord.star1 >= 3) {
				ivStar1.setImageResource(R.drawable.ic_star_on);
			} else {
				ivStar1.setImageResource(R.drawable.ic_star_off);
			}
			if (currentWord.star2 >= 3) {
				ivStar2.setImageResource(R.drawable.ic_star_on);
			} else {
				ivStar2.setImageResource(R.drawable.ic_star_off);
			}
			// 第三颗星：无后两项成绩时，取决于前两颗星是否都点亮
			if (currentWord.star3 < 0 && currentWord.star4 < 0) {
				if (currentWord.star1 >= 3 && currentWord.star2 >= 3) {
					ivStar3.setImageResource(R.drawable.ic_star_on);
				} else {
					ivStar3.setImageResource(R.drawable.ic_star_off);
				}
			} else {
				// With star3 or star4 recorded (a value of 0 or more), any recorded score below 3
				// turns the third star off. For example, star3 = -1 and star4 = 4 lights it, while
				// star3 = 2 leaves it off.
				if (currentWord.star3 >= 0 && currentWord.star3 < 3) {
					ivStar3.setImageResource(R.drawable.ic_star_off);
				}
				else if (currentWord.star4 >= 0 && currentWord.star4 < 3) {
					ivStar3.setImageResource(R.drawable.ic_star_off);
				} else {
					ivStar3.setImageResource(R.drawable.ic_star_on);
				}
			}
		}

        // enLines, cnLines and altLines are parallel, indexed by meaning line. enAudios and
        // altAudios are flat "##" lists consumed in order across all meanings, through linePos1
        // and linePos2 respectively.
        String[] enLines = currentWord.meaning.split("\\|");
		String[] cnLines = currentWord.cnLines.split("\\|");
		String[] enAudios = currentWord.enAudios.split("##");
		String[] altLines = currentWord.altLines.split("\\|");
		String[] altAudios = currentWord.altAudios.split("##");
		TextView tv;
		LinearLayout.LayoutParams layoutParams;
		View lineView;
		Drawable drawable;

		// The counters advance once for every example line longer than three characters, including
		// "\" placeholder lines, so audio entries stay aligned with sentences across meanings.
		int linePos1 = 0, linePos2 = 0;
        boolean hasExample = false;
        for (int enLineIndex = 0; enLineIndex < enLines.length; enLineIndex++) {
            // A meaning that is empty after removing CRLF is skipped entirely: it gets no header,
            // no examples and no divider.
            String eLine = enLines[enLineIndex].replace("\r\n", "");
            if (eLine.length() > 0) {
                String chLine;
                String altLine;
                if (enLineIndex < cnLines.length) {
                    chLine = cnLines[enLineIndex];
                } else {
                    chLine = "";
                }
                if (enLineIndex < altLines.length) {
                    altLine = altLines[enLineIndex];
                } else {
                    altLine = "";
                }
				// A bold meaning header is added only when the word has more than one meaning. A
				// single meaning shows its examples directly.
				if (enLines.length > 1) {
					tv = new TextView(activity);
					layoutParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					layoutParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
					tv.setLayoutParams(layoutParams);
					tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
					tv.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
					tv.setText(Html.fromHtml(eLine));
					tv.setTextColor(getResources().getColor(R.color.colorLightBlack));
					llExample.addView(tv);
				}
                if (chLine.length() > 0) {
                    // Example lines within one meaning are separated by CRLF. Lines of three
                    // characters or fewer are ignored and do not use up an audio entry.
                    String[] chLines = chLine.split("\r\n");
                    for (String value : chLines) {
                        if (value.length() > 3) {
                            String audio;
                            // "\" marks an example without audio. Blank entries, and positions
                            // past the end of the audio list, are turned into that marker.
                            if (linePos1 < enAudios.length) {
                                audio = enAudios[linePos1];
                                if (audio.trim().length() == 0) {
                                    audio = "\\";
                                }
                                linePos1 ++;
                            } else {
                                audio = "\\";
                            }
                            // A "\" line uses up an audio slot and counts as an example, but it
                            // draws nothing.
                            if (value.trim().equals("\\")) {
                                hasExample = true;
                                continue;
                            }
                            String trans = "";
                            // "##" splits the sentence from its translation. For example, "I
                            // <u>run</u>.##我跑。" gives the sentence "I <u>run</u>." and the
                            // translation "我跑。".
                            int slen = value.indexOf("##");
                            if (slen >= 0) {
                                trans = value.substring(slen+2);
                                value = value.substring(0, slen);
                            }
                            // paddingStart adds up the sentence's start margin (8dp), plus the
                            // icon (24dp) and its padding (2dp) when audio exists. With audio that
                            // gives 34dp, so the translation lines up under the sentence text;
                            // with an empty sentence it stays 0.
                            int paddingStart = 0;
                            // Underlined words in the sentence are also drawn in the highlight
                            // color.
                            value = value.replace("<u>", "<u><font color=\"#F96037\">").replace("</u>", "</font></u>");
                            if (value.length() > 0) {
                                tv = new TextView(activity);
                                paddingStart += getResources().getDimensionPixelSize(R.dimen.App_size_dp8);
                                layoutParams = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT);
                                layoutParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                                tv.setLayoutParams(layoutParams);
                                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                                tv.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                                tv.setText(Html.fromHtml(value));
                                tv.setTextColor(getResources().getColor(R.color.colorLightBlack));
                                if (!audio.trim().equals("\\")) {
									String examplePath = ScreenUtils.buildPath(new StringBuilder().append(MainApp.filesDir)
													.append("/book"),
											MainApp.currentBook.bookId, "/audio/", audio);
									File audioFile = new File(examplePath);
									// The indicator icon and the click handler are added only when
									// the audio file exists and is non-empty. The tag holds the
									// path that AudioClickListener will play.
									if (audioFile.exists() && audioFile.isFile() && audioFile.length() > 0) {
                                        paddingStart += getResources().getDimensionPixelSize(R.dimen.App_size_dp24);
                                        drawable = ContextCompat.getDrawable(activity, R.drawable.ic_icon_indicator);
                                        if (drawable != null) {
                                            drawable.setBounds(0, 0,
                                                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                                                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                                        }
                                        tv.setCompoundDrawables(drawable, null, null, null);
                                        paddingStart += getResources().getDimensionPixelSize(R.dimen.App_size_dp2);
                                        tv.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                                        tv.setTag(examplePath);
										tv.setOnClickListener(noop);
                                    }
                                }
                                llExample.addView(tv);
                            }
                            if (trans.length() > 0) {
                                tv = new TextView(activity);
                                layoutParams = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT);
                                layoutParams.setMarginStart(paddingStart);
                                tv.setLayoutParams(layoutParams);
                                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                                tv.setTextColor(getResources().getColor(R.color.colorAndroidText));
                                tv.setText(Html.fromHtml(trans));
                                llExample.addView(tv);
                            }
                            hasExample = true;
                        }
                    }
                }
				// Alternate examples go through the same steps as above, but draw audio from
				// altAudios with their own counter.
				if (altLine.length() > 0) {
					String[] altLines0 = altLine.split("\r\n");
					for (String value : altLines0) {
						if (value.length() > 3) {
							String audio;
							if (linePos2 < altAudios.length) {
								audio = altAudios[linePos2];
								if (audio.trim().length() == 0) {
									audio = "\\";
								}
								linePos2++;
							} else {
								audio = "\\";
							}
							if (value.trim().equals("\\")) {
								hasExample = true;
								continue;
							}
							String trans = "";
							int slen = value.indexOf("##");
							if (slen >= 0) {
								trans = value.substring(slen + 2);
								value = value.substring(0, slen);
							}
							int paddingStart = 0;
							value = value.replace("<u>", "<u><font color=\"#F96037\">").replace("</u>", "</font></u>");
							if (value.length() > 0) {
								tv = new TextView(activity);
								paddingStart += getResources().getDimensionPixelSize(R.dimen.App_size_dp8);
								layoutParams = new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.WRAP_CONTENT,
										LinearLayout.LayoutParams.WRAP_CONTENT);
								layoutParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
								tv.setLayoutParams(layoutParams);
								tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
								tv.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
								tv.setText(Html.fromHtml(value));
								tv.setTextColor(getResources().getColor(R.color.colorLightBlack));
								if (!audio.trim().equals("\\")) {
									String examplePath = ScreenUtils.buildPath(new StringBuilder().append(MainApp.filesDir)
													.append("/book"),
											MainApp.currentBook.bookId, "/audio/", audio);
									File audioFile = new File(examplePath);
									if (audioFile.exists() && audioFile.isFile() && audioFile.length() > 0) {
										paddingStart += getResources().getDimensionPixelSize(R.dimen.App_size_dp24);
										drawable = ContextCompat.getDrawable(activity, R.drawable.ic_icon_indicator);
										if (drawable != null) {
											drawable.setBounds(0, 0,
													getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
													getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
										}
										tv.setCompoundDrawables(drawable, null, null, null);
										paddingStart += getResources().getDimensionPixelSize(R.dimen.App_size_dp2);
										tv.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
										tv.setTag(examplePath);
										tv.setOnClickListener(noop);
									}
								}
								llExample.addView(tv);
							}
							if (trans.length() > 0) {
								tv = new TextView(activity);
								layoutParams = new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.WRAP_CONTENT,
										LinearLayout.LayoutParams.WRAP_CONTENT);
								layoutParams.setMarginStart(paddingStart);
								tv.setLayoutParams(layoutParams);
								tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
								tv.setTextColor(getResources().getColor(R.color.colorAndroidText));
								tv.setText(Html.fromHtml(trans));
								llExample.addView(tv);
							}
							hasExample = true;
						}
					}
				}
                // A thin divider is added after each non-empty meaning except the last array
                // entry.
                if (enLineIndex < enLines.length - 1) {
                    lineView = new View(activity);
                    layoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                    layoutParams.setMargins(
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp8), 0,
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp8), 0);
                    lineView.setLayoutParams(layoutParams);
                    lineView.setBackgroundColor(getResources().getColor(R.color.colorLTGray));
                    llExample.addView(lineView);
                }
            }
        }
		// The example section is hidden only when no meaning produced any example line or
		// placeholder.
		if (!hasExample) {
			llExample.setVisibility(View.GONE);
		}
        // Book mode 1 hides antonyms, synonyms, collocations, differences and word groups.
        // Spelling, forms, notes, derived words, word fun and word roots do not depend on the
        // mode.
        if (MainApp.currentBook.mode != 1 && currentWord.antonyms.length() > 0) {
        	llAntonym.setVisibility(View.VISIBLE);
			tv = new TextView(activity);
			layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
			tv.setLayoutParams(layoutParams);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			tv.setTextColor(getResources().getColor(R.color.colorAndroidText));
			tv.setText(Html.fromHtml(currentWord.antonyms));
			llAntonym.addView(tv);
		} else {
			llAntonym.setVisibility(View.GONE);
		}
        // Shown when there is synonym text or a similar-word id. With an id, a link is appended,
        // and tapping it sends request 73, answered in onResponse.
        if (MainApp.currentBook.mode != 1 && (currentWord.synonyms.length() > 0 || currentWord.similarId > 0)) {
        	llSynonym.setVisibility(View.VISIBLE);
			tv = new TextView(activity);
			layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
			tv.setLayoutParams(layoutParams);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			tv.setTextColor(getResources().getColor(R.color.colorAndroidText));
			if (currentWord.similarId > 0) {
				tv.setText(Html.fromHtml(currentWord.synonyms + "<u><font color=\"#303F9F\">(查看辨析)</font></u>"));
				tv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						RequestTask task = new RequestTask(activity);
						ScreenUtils.addParams("funcid", String.valueOf(73),
								"similarid", String.valueOf(currentWord.similarId), task);
						task.method = 1;
						task.url = "https://app.wordstudy.example/v3/bookdata/wordsimilar";
						task.executeOnExecutor(RequestTask.executor);
					}
				});
			} else {
				tv.setText(Html.fromHtml(currentWord.synonyms));
			}
			llSynonym.addView(tv);
		} else {
			llSynonym.setVisibility(View.GONE);
		}
        if (MainApp.currentBook.mode != 1 && currentWord.collocation.length() > 0) {
        	llCollocation.setVisibility(View.VISIBLE);
			tv = new TextView(activity);
			layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
			tv.setLayoutParams(layoutParams);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			tv.setTextColor(getResources().getColor(R.color.colorAndroidText));
			tv.setText(Html.fromHtml(currentWord.collocation));
			llCollocation.addView(tv);
		} else {
			llCollocation.setVisibility(View.GONE);
		}
        if (currentWord.spelling.length() > 0) {
        	llSpelling.setVisibility(View.VISIBLE);
			tv = new TextView(activity);
			layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
			tv.setLayoutParams(layoutParams);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			tv.setTextColor(getResources().getColor(R.color.colorAndroidText));
			tv.setText(Html.fromHtml(currentWord.spelling));
			llSpelling.addView(tv);
		} else {
			llSpelling.setVisibility(View.GONE);
		}
        if (currentWord.forms.length() > 0) {
        	llForms.setVisibility(View.VISIBLE);
			tv = new TextView(activity);
			layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
			tv.setLayoutParams(layoutParams);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			tv.setTextColor(getResources().getColor(R.color.colorAndroidText));
			tv.setText(Html.fromHtml(currentWord.forms));
			llForms.addView(tv);
		} else {
			llForms.setVisibility(View.GONE);
		}
        if (currentWord.note.length() > 0) {
        	llNote.setVisibility(View.VISIBLE);
			tv = new TextView(activity);
			layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
			tv.setLayoutParams(layoutParams);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			tv.setTextColor(getResources().getColor(R.color.colorAndroidText));
			tv.setText(Html.fromHtml(currentWord.note));
			llNote.addView(tv);
		} else {
			llNote.setVisibility(View.GONE);
		}
        if (MainApp.currentBook.mode != 1 && currentWord.differ.length() > 0) {
        	llDiffer.setVisibility(View.VISIBLE);
			tv = new TextView(activity);
			layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
			tv.setLayoutParams(layoutParams);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			tv.setTextColor(getResources().getColor(R.color.colorAndroidText));
			tv.setText(Html.fromHtml(currentWord.differ));
			llDiffer.addView(tv);
		} else {
			llDiffer.setVisibility(View.GONE);
		}
        if (MainApp.currentBook.mode != 1 && currentWord.wordGroup.length() > 0 && currentWord.groupId > 0) {
        	llWordgroup.setVisibility(View.VISIBLE);
			// Each "##" segment becomes its own tappable row, and i0 captures that row's index.
			// Every tap requests the whole group by groupId, and onResponse shows only the segment
			// at selectedGroupIndex.
			String[] sets = currentWord.wordGroup.split("##");
			for (int ii = 0; ii < sets.length; ii++) {
				String value = sets[ii];
				final int i0 = ii;
				value = ScreenUtils.buildPath(new StringBuilder(), value, "<u><font color=\"#303F9F\">(点击查看)</font></u>");
				tv = new TextView(activity);
				layoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
				tv.setLayoutParams(layoutParams);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				tv.setTextColor(getResources().getColor(R.color.colorAndroidText));
				tv.setText(Html.fromHtml(value));
				tv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						selectedGroupIndex = i0;
						RequestTask task = new RequestTask(activity);
						ScreenUtils.addParams("funcid", String.valueOf(74),
								"groupid", String.valueOf(currentWord.groupId), task);
						task.method = 1;
						task.url = "https://app.wordstudy.example/v3/bookdata/wordgroup";
						task.executeOnExecutor(RequestTask.executor);
					}
				});
				llWordgroup.addView(tv);
			}
		} else {
			llWordgroup.setVisibility(View.GONE);
		}
        if (currentWord.derived.length() > 0) {
        	llDerived.setVisibility(View.VISIBLE);
			tv = new TextView(activity);
			layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
			tv.setLayoutParams(layoutParams);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			tv.setTextColor(getResources().getColor(R.color.colorAndroidText));
			tv.setText(Html.fromHtml(currentWord.derived));
			llDerived.addView(tv);
		} else {
			llDerived.setVisibility(View.GONE);
		}
        if (currentWord.wordFun.length() > 0) {
        	llWordfun.setVisibility(View.VISIBLE);
			tv = new TextView(activity);
			layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
			tv.setLayoutParams(layoutParams);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			tv.setTextColor(getResources().getColor(R.color.colorAndroidText));
			tv.setText(Html.fromHtml(currentWord.wordFun));
			llWordfun.addView(tv);
		} else {
			llWordfun.setVisibility(View.GONE);
		}
        // Each non-empty part among prefix, suffix and wordRoot is appended after its bracket
        // label and followed by <br>, in that fixed order.
        if (currentWord.prefix.length() > 0 || currentWord.suffix.length() > 0 || currentWord.wordRoot.length() > 0) {
        	llWordroot.setVisibility(View.VISIBLE);
			tv = new TextView(activity);
			layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
			tv.setLayoutParams(layoutParams);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			tv.setTextColor(getResources().getColor(R.color.colorAndroidText));
			String roots = "";
			if (currentWord.prefix.length() > 0) {
				roots = ScreenUtils.buildPath(ScreenUtils.concat(roots, "[词根]"), currentWord.prefix, "<br>");
			}
			if (currentWord.suffix.length() > 0) {
				roots = ScreenUtils.buildPath(ScreenUtils.concat(roots, "[前缀]"), currentWord.suffix, "<br>");
			}
			if (currentWord.wordRoot.length() > 0) {
				roots = ScreenUtils.buildPath(ScreenUtils.concat(roots, "[后缀]"), currentWord.wordRoot, "<br>");
			}
			tv.setText(Html.fromHtml(roots));
			llWordroot.addView(tv);
		} else {
			llWordroot.setVisibility(View.GONE);
		}

		// 字母读音数据
		letterData = readFileBytes(MainApp.filesDir + "/Letter.data");

		// Only units with a positive id record the "you studied word X" text, stored under
		// "ItemStudied" plus the activity mode. The word book (-100) never records it.
		if (unitInfo._id > 0) {
			SharedPreferences.Editor prefs = ScreenUtils.getEditor(activity, "YSGZYYDCTFiles", Context.MODE_PRIVATE);
			prefs.putString(ScreenUtils.builderOf("ItemStudied").append(activity.mode).toString(),
					ScreenUtils.builderOf("您学习了单词 ").append(currentWord.word).toString());
			prefs.apply();
		}
		if (MainApp.settings.version == 3) {
			// On the last word, by wordcount, the next button ends the session; otherwise it moves
			// to the next word.
			nextButton.setText(unitInfo.StudyingIndex == totalCount - 1 ? "结束" : "下一个");
			// With auto playback enabled, the prev button becomes a pause toggle and the ticker's
			// first run is posted at once. Otherwise one pronunciation plays, British first.
			if (MainApp.settings.enabled) {
				playCount = 0;
				paused = 0;
				prevButton.setText("暂停");
				prevButton.setVisibility(View.VISIBLE);
				if (handler == null) {
					handler = new Handler(Looper.getMainLooper());
				}
				if (progressTicker == null) {
					progressTicker = new PlayTicker();
				}
				handler.postDelayed(progressTicker, 0);
			} else {
				prevButton.setText("上一个");
				if (ukAudioIcon.isEnabled()) {
					noop.onClick(ukAudioIcon);
				} else if (usAudioIcon.isEnabled()) {
					noop.onClick(usAudioIcon);
				}
			}
         } else {
			// Outside version 3, a single pronunciation plays on entry, trying the British icon
			// first.
			nextButton.setText("继续");
			prevButton.setText("上一个");
			if (ukAudioIcon.isEnabled()) {
				noop.onClick(ukAudioIcon);
			} else if (usAudioIcon.isEnabled()) {
				noop.onClick(usAudioIcon);
			}
        }
    }

    /**
     * Returns null for a missing file, a zero-size file, a read error, or a read of zero bytes.
     * Otherwise it returns a buffer sized by available() and filled by a single read.
     */
    public final byte[] readFileBytes(String path) {
		File file = new File(path);
		if (!file.exists()) {
			return null;
		}
		byte[] buffer;
		int size;
		try (FileInputStream fis = new FileInputStream(file)) {
			if (fis.getChannel().size() == 0) {
				return null;
			}
			buffer = new byte[fis.available()];
			size = fis.read(buffer);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		if (size > 0) {
			return buffer;
		}
		return null;
	}

    /**
     * Plays the audio file whose path is stored in the tapped view's tag, ignoring tags shorter
     * than three characters. Any clip already playing is stopped first, and its icon is reset.
     */
    public class AudioClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
        	// Both checks make taps do nothing after the player is released, or while a spelling
        	// sequence is still playing.
        	if (mediaPlayer == null) return;

			if (!canPlayAudio) return;

            // 停止当前播放的语音
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
				View imageView = rootView.findViewById(lastAudioViewId);
				if (imageView instanceof ImageView) {
					resetAudioIcon((ImageView) imageView);
				}
            }
			// Stored before the path is checked, so the prepared and completion listeners always
			// act on the most recent tap.
			lastAudioViewId = view.getId();
            String audio = (String) view.getTag();

            if (audio != null && audio.length() >= 3) {
                if (view.getId() == R.id.ivAudio1 || view.getId() == R.id.ivAudio0) {
                	// 先逐个播放单词字母的读音，结束后再播放单词读音
					if (MainApp.settings.testMode && letterData != null && wordText.getText().toString().length() > 1) {

						// ivAudio1 selects offset set 0 and ivAudio0 selects set 1. Spelling
						// happens only in test mode, with letter data loaded and a word longer
						// than one character.
						int index;
						if (view.getId() == R.id.ivAudio1)
							index = 0;
						else
							index = 1;
						// Further taps are blocked until the callback runs. The callback fires
						// either when the spelling file finishes playing or at once if the file
						// cannot be written.
						canPlayAudio = false;
						final String audio1 = audio;
						String word = wordText.getText().toString();
						// After the letters, the callback clears itself, allows audio again and
						// plays the word file with a synchronous prepare.
						PlaybackFinishListener callback = new PlaybackFinishListener() {
							@Override
							public void onFinish() {
								onFinishCallback = null;
								canPlayAudio = true;
								if (mediaPlayer == null) {
									return;
								}
								try {
									mediaPlayer.reset();
									mediaPlayer.setDataSource(audio1);
									mediaPlayer.prepare();
									mediaPlayer.start();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						};
						onFinishCallback = callback;
							// Only ASCII letters are kept and they are upper-cased, so ch - 'A'
							// stays between 0 and 25 in the offset lookups below.
							word = word.replaceAll("[^a-zA-Z]", "");
							word = word.toUpperCase();

							byte[] buffer = new byte[320000];
							int len = 0;
							char ch;
							int start, end;
							char[] chars = word.toCharArray();
							for (int ii = 0; ii < chars.length; ii++) {
								ch = chars[ii];
								// Each letter's bytes run from offsets[k] to offsets[k+1], with k
								// = pIndex * 26 + letter. The last letter uses the next row. For
								// example, "CAT" with index 0 uses row 0 for C and A, and row 1
								// for T (k = 26 + 19).
								int pIndex = index*2;
								if (ii == chars.length - 1) pIndex += 1;
								start = LetterSounds.offsets[pIndex * 26 + ch - 'A'];
								end = LetterSounds.offsets[pIndex * 26 + ch - 'A' + 1];
								System.arraycopy(letterData, start, buffer, len, end - start);
								len += end - start;
							}

							try {
								// The joined letter audio is written to TempLetter, which is
								// marked for deletion when the JVM exits, and then handed to
								// WordPlayFileTask along with the callback.
								File file = new File(MainApp.filesDir + "/TempLetter");
								file.deleteOnExit();
								try (FileOutputStream fos = new FileOutputStream(file)) {
									fos.write(buffer, 0, len);
								}
								// The handler is created on the thread running onClick, so the
								// task is posted to that thread's looper.
								new Handler().post(new WordPlayFileTask(WordMain.this, file, callback));
							} catch (IOException e) {
								e.printStackTrace();
								// If writing fails, the callback still runs, so the word
								// pronunciation plays and canPlayAudio is restored.
								callback.onFinish();
								return;
							}
						return;
					}
					// For the plain pronunciation path, any leftover spelling callback is cleared,
					// so completion does not replay anything. Preparation is synchronous, so start
					// below can follow at once.
					onFinishCallback = null;
					canPlayAudio = true;
					if (mediaPlayer == null) {
						return;
					}
					try {
						mediaPlayer.reset();
						mediaPlayer.setDataSource(audio);
						mediaPlayer.prepare();
					} catch (IOException e) {
						e.printStackTrace();
						return;
					}
                } else {
					// Example lines play directly. A failed prepare returns before start, leaving
					// the player reset.
					onFinishCallback = null;
					try {
						mediaPlayer.reset();
						mediaPlayer.setDataSource(audio);
						mediaPlayer.prepare();
					} catch (IOException e) {
						e.printStackTrace();
						return;
					}
                }
				mediaPlayer.start();
            }
        }
    }

	/**
	 * What the prev and next buttons do depends on settings.version and on their current labels.
	 * Those labels are set in onViewCreated and by the pause toggle.
	 */
	public class NavClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
            int supportPage;
			// 下一个/结束按钮
			if (v == nextButton) {
				// Outside version 3, next always opens id_wordread without changing StudyingIndex.
				if (MainApp.settings.version != 3) {
					activity.playClickSound();
					supportPage = R.id.id_wordread;
					activity.navController.navigate(supportPage, null, null);
				} else if (nextButton.getText() == "结束") {
					// On the last word, next returns to the word book or the word list, depending
					// on the unit.
					if (unitInfo._id == -100) {
						supportPage = R.id.id_wordbook;
					} else {
						supportPage = R.id.id_wordlist;
					}
					activity.navController.navigate(supportPage, null, null);
				} else if (nextButton.getText() == "下一个" && unitInfo.StudyingIndex < wordList.size()-1) {
					// The index moves forward only if another word exists, and the screen is
					// rebuilt for it. Any other label makes the tap do nothing.
					activity.playClickSound();
					unitInfo.StudyingIndex ++;
					supportPage = R.id.id_wordmain;
					activity.navController.navigate(supportPage, null, null);
				} else {
					return;
				}
			}
			// 上一个按钮
			else if (v == prevButton) {
				// In version 3, the prev button flips between pause and continue, which PlayTicker
				// checks through paused. It steps back only when labelled "上一个".
				if (MainApp.settings.version == 3) {
					if (prevButton.getText() == "暂停") {
						paused = 1;
						prevButton.setText("继续");
						return;
					}
					if (prevButton.getText() == "继续") {
						paused = 0;
						prevButton.setText("暂停");
						return;
					}
					if (prevButton.getText() != "上一个") return;
				}
				// Stepping back stops at the first word and rebuilds the screen for the earlier
				// one.
				if (unitInfo.StudyingIndex > 0) {
					activity.playClickSound();
					unitInfo.StudyingIndex --;
					supportPage = R.id.id_wordmain;
					activity.navController.navigate(supportPage, null, null);
				}
			}
		}
	}

	public class MenuClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Opens the playback settings dialog with a click sound.
			if (wordList == null) return;
			activity.playClickSound();
			new WordSettingsDialog(activity).show();
		}
	}

    /**
     * Runs every 100 ms on the main looper. It replays the word's pronunciations up to
     * settings.sessionCount times, with settings.level seconds of silence between plays, and then
     * moves on to the next word.
     */
    public class PlayTicker implements Runnable {
		/**
		 * started and elapsedMillis measure how long the player has been idle since its last clip,
		 * in 100 ms steps. firstPass makes the first tick play without waiting.
		 */
		public boolean started = false;
		public int elapsedMillis;
		public boolean firstPass = true;

        @Override
        public void run() {
			// Once the fragment is detached, the ticker removes itself and stops posting.
			if (getContext() == null) {
				if (handler != null && progressTicker != null) {
					handler.removeCallbacks(progressTicker);
					progressTicker = null;
				}
				return;
			}
			if (handler != null && progressTicker != null) {
				// While paused, the tick only reschedules itself, so idle time does not build up
				// during a pause.
				if (paused != 0) {
					handler.postDelayed(this, 100); // 0.1秒后再检查
					return;
				}
				boolean firstPlay = firstPass;
				boolean switching;
				// A released player counts as finished and moves on to the next word.
				if (mediaPlayer == null) {
					switching = true;
				} else if (mediaPlayer.isPlaying()) {
					started = false;
					switching = false;
				} else {
					// The first idle tick starts the count at zero, and each later idle tick adds
					// 100 ms. For example, level 2 needs 20 more idle ticks before the next play.
					if (started) {
						elapsedMillis += 100;
					} else {
						started = true;
						elapsedMillis = 0;
					}
					if (!firstPlay && playCount >= MainApp.settings.sessionCount) {
						// 播放次数已够，等待间隔后切换到下一个单词
						switching = elapsedMillis >= MainApp.settings.level * 1000;
					} else {
						if (firstPlay || elapsedMillis >= MainApp.settings.level * 1000) {
							// Even counts play the British file and odd counts the American one.
							// If the chosen path is empty, the other is used; if both are empty,
							// nothing plays but the count still rises, so the word still advances.
							boolean playEn = playCount % 2 == 0;
							// 轮流播放两种读音，缺少一种时改播另一种
							if (playEn && TextUtils.isEmpty(enAudioPath) || !playEn && TextUtils.isEmpty(usAudioPath)) {
								playEn = !playEn;
							}
							String path;
							if (playEn) {
								path = enAudioPath;
							} else {
								path = usAudioPath;
							}
							if (!TextUtils.isEmpty(path)) {
								try {
									mediaPlayer.reset();
									mediaPlayer.setDataSource(path);
									mediaPlayer.prepare();
									mediaPlayer.start();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							playCount++;
						}
						switching = false;
					}
				}
				// On switching, the ticker unregisters itself. If another word follows, it
				// advances the index and rebuilds the screen, and that new screen starts its own
				// ticker. On the last word it simply stops.
				if (switching) {
					handler.removeCallbacks(progressTicker);
					progressTicker = null;
					if (unitInfo.StudyingIndex < wordList.size() - 1) {
						unitInfo.StudyingIndex++;
						activity.navController.navigate(R.id.id_wordmain, null, null);
					}
					return;
				}
				// Cleared after the first handled tick, so later plays wait for the idle interval.
				firstPass = false;
				handler.postDelayed(this, 100); // 0.1秒后再检查
			}
        }
    }

	/**
	 * Called once a spelling sequence finishes, so the word's own pronunciation can follow it.
	 */
	public interface PlaybackFinishListener {
		void onFinish();
	}
}
