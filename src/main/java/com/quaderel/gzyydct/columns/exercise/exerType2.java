/*
 * Runs one picture-choice exercise: a spoken or written prompt above two-per-row image options,
 * where tapping an image marks it right or wrong at once and highlights the key answer. The
 * question and all navigation state come from the current unit in MainApp.currentBook, whose
 * StudyingIndex chooses the record to show and is moved before routing to the next page.
 * onViewCreated builds the page from the record's fields and, for an already scored record,
 * redraws the saved choice; ImageTouchListener and HintClickListener count attempts and wrong
 * tries. NavClickListener turns those counts into a score on leaving. Score, choice and request
 * 130 are stored only once per record.
 */
package com.quaderel.gzyydct.columns.exercise;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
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

import app.common.util.ui.ScreenUtils;
import app.ui.dialog.model.LessonRecord;
import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.base.RequestTask;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.json.JSONArray;

import static app.common.util.ui.ScreenUtils.createLayoutParams;
import static app.common.util.ui.ScreenUtils.loadBitmap;

/**
 *习题类型2：图片选择题
 */
public class exerType2 extends BaseFragment {
	/**
	 * Read once when the fragment object is created, so a later change of currentUnit does not
	 * reach this page.
	 */
	public final BookInfo.UnitInfo unit = MainApp.currentBook.currentUnit;
	/**
	 * Tag returned by the latest request 132; onResponse drops 132 replies carrying any other tag.
	 */
	public String pendingRequestTag;
	/**
	 * Record at unit.StudyingIndex. Its fields are reused: chapterName holds prompt and hint split
	 * by "^", startTime the image names, endTime the answer index before "^", parentId the saved
	 * choice, and score stays negative until the question is scored.
	 */
	public LessonRecord question;

	public TextView tipView;
	public LinearLayout questionLayout;
	public Button prevButton,nextButton;
	public ImageView audioView;
	public MediaPlayer mediaPlayer;

	/**
	 * Image file names in display order; an image's position in this array is also its view tag
	 * and its answer index.
	 */
	public String[] imagePaths;
	public String imageDir;
	public ImageView resultView;
	/**
	 * Created in onViewCreated but only started by HintClickListener.
	 */
	public HintTimer hintTimer;

	/**
	 * attemptCount and wrongCount feed the score in NavClickListener; selectedIndex is -1 until an
	 * image is tapped or a saved choice is restored.
	 */
	public int attemptCount, wrongCount, selectedIndex;
	/**
	 * Routes to the page for the record's chapterIndex, so neighbouring questions of different
	 * types open different fragments. Values 11 and 13 share one page; the caller must have set
	 * StudyingIndex to index first, because the target page reads the record from there.
	 */
	public static void navigateToExercise(exerType2 page, int index) {
		switch (page.unit.m_exerlist.get(index).chapterIndex) {
			case 1: {
				page.activity.navController.navigate(R.id.id_exertype1, null, null);
				break;
			}
			case 2: {
				page.activity.navController.navigate(R.id.id_exertype2, null, null);
				break;
			}
			case 3: {
				page.activity.navController.navigate(R.id.id_exertype3, null, null);
				break;
			}
			case 4: {
				page.activity.navController.navigate(R.id.id_exertype4, null, null);
				break;
			}
			case 5: {
				page.activity.navController.navigate(R.id.id_exertype5, null, null);
				break;
			}
			case 6: {
				page.activity.navController.navigate(R.id.id_exertype6, null, null);
				break;
			}
			case 7: {
				page.activity.navController.navigate(R.id.id_exertype7, null, null);
				break;
			}
			case 8: {
				page.activity.navController.navigate(R.id.id_exertype8, null, null);
				break;
			}
			case 9: {
				page.activity.navController.navigate(R.id.id_exertype9, null, null);
				break;
			}
			case 14: {
				page.activity.navController.navigate(R.id.id_exertype14, null, null);
				break;
			}
			case 15: {
				page.activity.navController.navigate(R.id.id_exertype15, null, null);
				break;
			}
			case 16: {
				page.activity.navController.navigate(R.id.id_exertype16, null, null);
				break;
			}
			case 11:
			case 13: {
				page.activity.navController.navigate(R.id.id_exertype11, null, null);
				break;
			}

			// Any other chapterIndex, such as 10 or 12, leaves the user on this page.
			default: return;
		}
	}
	/**
	 * Stops and releases the player so its native resources are freed, and cancels the timer so
	 * onFinish cannot fire after the views are gone.
	 */
	@Override public void onDestroyView() {
		super.onDestroyView();
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (hintTimer != null) {
			hintTimer.cancel();
		}
	}
	/**
	 * Builds the whole page from the current record, in this order: title, audio, prompt, image
	 * grid, replay of a saved answer, mistake-book button, then navigation.
	 */
	@SuppressLint("ClickableViewAccessibility") @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		activity.setTitles((unit._id == -400)?"错题本":"同步练习", "选图题");

		// An index past the list end or a null record sends the user back to the mistake book
		// (unit id -400) or to the exercise start, before any view is touched.
		boolean missing = true;
		if (unit.StudyingIndex < unit.m_exerlist.size()) {
			question = unit.m_exerlist.get(unit.StudyingIndex);
			missing = (question == null);
		}
		if (missing) {
			if (unit._id == -400) {
				activity.navController.navigate(R.id.id_exerbook, null, null);
			}else {
				activity.navController.navigate(R.id.id_exerstart, null, null);
			}
			return;
		}

		// One player serves the whole page; AudioClickListener resets and reuses it for each
		// playback.
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer player) {
				audioView.setImageLevel(0);
			}
		});
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override public void onCompletion(MediaPlayer player) {
				if (destroyed) return;
				if (audioView != null) {
					resetAudioIcon(audioView);
				}
			}
		});

		TextView subtitleView = rootView.findViewById(R.id.tvTitle);
		prevButton = rootView.findViewById(R.id.btPre);
		nextButton = rootView.findViewById(R.id.btNxt);
		Button gobackButton = rootView.findViewById(R.id.btGoback);
		resultView = rootView.findViewById(R.id.ivIfdo);

		attemptCount = 0;
		wrongCount = 0;
		selectedIndex = -1;

		// Base folder for option images; each file name from startTime is appended to it.
		imageDir = ScreenUtils.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"),
				MainApp.currentBook.bookId, "/img/");

		rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				activity.playClickSound();
				// m_Exerstate 0 returns to where the exercise began; any other state goes to the
				// finish page.
				if (unit.m_Exerstate == 0) {
					final int id = (unit._id == -400)?R.id.id_exerbook: R.id.id_exerstart;
					activity.navController.navigate(id, null, null);
				}else {
					activity.navController.navigate(R.id.id_exerfinish, null, null);
				}
			}
		});
		rootView.findViewById(R.id.ivMenu).setOnClickListener(new ExerciseMenuListener());
		final int total = unit.m_exerlist.size();
		// Shows a 1-based position, so index 0 of 10 reads 1/10.
		subtitleView.setText(String.format(Locale.CHINESE,"同步测验（图片选择题） %d/%d", 1+ unit.StudyingIndex, total));

		prevButton.setText("上一题");
		if (unit.StudyingIndex==0){
			prevButton.setVisibility(View.INVISIBLE);
		} else {
			prevButton.setVisibility(View.VISIBLE);
		}

		// This text is what NavClickListener compares later to choose between the next question
		// and the finish page.
		nextButton.setText((unit.StudyingIndex==total-1)?"结束": "继续");

		Space spaceSpace = rootView.findViewById(R.id.spGoback);
		if (unit.m_Exerstate == 0) {
			gobackButton.setVisibility(View.GONE);
			spaceSpace.setVisibility(View.GONE);
		}else {
			gobackButton.setVisibility(View.VISIBLE);
			spaceSpace.setVisibility(View.VISIBLE);
			gobackButton.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					activity.navController.navigate(R.id.id_exerfinish, null, null);
				}
			});
		}

		String audiofile = question.audioUrl;
		AudioClickListener audioclick = new AudioClickListener();
		audioView = rootView.findViewById(R.id.ivAudio);
		String audiopath = ScreenUtils.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"),
				MainApp.currentBook.bookId, "/audio/", audiofile);
		File audiofi = new File(audiopath);
		// Only an existing, non-empty file is stored as the view tag; otherwise the tag stays
		// null, and AudioClickListener returns at once for this view and the prompt.
		if (audiofi.exists() && audiofi.isFile() && audiofi.length()>0L) {
			audioView.setTag(audiopath);
			audioView.setImageLevel(1);
			audioView.setOnClickListener(audioclick);
		}else {
			audioView.setImageLevel(0);
		}

		TextView questionView = rootView.findViewById(R.id.tvQuestion);
		final String para = question.chapterName;
		int pos;
		if (!TextUtils.isEmpty(para)) {
			pos = para.indexOf("^");
			// Text before "^" is the prompt; the part after it is kept back as the hint. With no
			// "^" the whole text is shown.
			questionView.setText(pos < 0 ? para : para.substring(0, pos));
			questionView.setTag(audioView.getTag());
			questionView.setOnClickListener(audioclick);
		}

		TextView tips = rootView.findViewById(R.id.tvExerciseInfo);
		tips.setText("    请根据题干，选出正确的图片。");
		tipView = rootView.findViewById(R.id.tvTips);
		// The hint listener acts only while the tip reads "点击提示".
		tipView.setOnClickListener(new HintClickListener());

		questionLayout = rootView.findViewById(R.id.llQuestions);
		final String imgs = question.startTime;
		if (imgs!=null && imgs.trim().length()>0) {
			LinearLayout llLayout = null;
			ImageView questionImage;
			// Names must be separated by CRLF; each becomes one option.
			imagePaths = imgs.split("\r\n");
			ImageTouchListener questionTouch = new ImageTouchListener();
			for (pos=0; pos<imagePaths.length; pos++) {
				// Even positions open a new row, so options 0 and 1 share row 0, 2 and 3 row 1,
				// and so on.
				if ( pos%2 == 0){
					llLayout = new LinearLayout(activity);
					LinearLayout.LayoutParams params = createLayoutParams(llLayout,LinearLayout.HORIZONTAL,
							Gravity.CENTER, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					params.gravity = Gravity.CENTER;
					llLayout.setLayoutParams(params);
					questionLayout.addView(llLayout);
				}
				questionImage = new ImageView(activity);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						getResources().getDimensionPixelSize(R.dimen.App_size_dp128),
						getResources().getDimensionPixelSize(R.dimen.App_size_dp96));
				params.gravity = Gravity.CENTER;
				params.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
						getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
						getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
						getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
				questionImage.setLayoutParams(params);
				questionImage.setBackgroundResource(R.drawable.gradual_bluefull);
				// A missing file shows the load-failure picture instead, but the option stays
				// tappable.
				File fi = new File(imageDir + imagePaths[pos]);
				if ( fi.exists() ) {
					questionImage.setImageURI(Uri.fromFile(fi));
				} else {
					Bitmap bitmap=loadBitmap(activity, R.drawable.img_load_failure,
							getResources().getDimensionPixelSize(R.dimen.App_size_dp128),
							getResources().getDimensionPixelSize(R.dimen.App_size_dp96),false);
					questionImage.setImageBitmap(bitmap);
				}
				questionImage.setScaleType(ImageView.ScaleType.FIT_XY);
				questionImage.setOnTouchListener(questionTouch);
				questionImage.setTag(pos);
				llLayout.addView(questionImage);
			}
		}

		// A scored record is shown in its answered state, with no autoplay; an unscored one gets
		// the neutral result icon and plays its audio at once.
		if (question.score>=0) {
			if ( question.score>=3) {
				resultView.setImageLevel(1);
			} else {
				resultView.setImageLevel(0);
			}
			// Restores the choice that NavClickListener saved as parentId.
			selectedIndex = Integer.parseInt(question.parentId);
			int i, j, m, n;
			n = questionLayout.getChildCount();
			for (i=0; i<n; i++) {
				LinearLayout linearLayout = (LinearLayout)questionLayout.getChildAt(i);
				m = linearLayout.getChildCount();
				for (j=0; j<m; j++) {
					String s=question.endTime;
					if (s!=null) {
						pos = s.indexOf("^");
						s = s.substring(0, pos);
					} else {
						s="-1";
					}
					// Turns row i and column j back into the option index, as two options fill
					// each row: row 1, column 0 gives 2.
					pos = i*2 + j;
					if (pos==selectedIndex) {
						ImageView imgView = (ImageView)linearLayout.getChildAt(j);
						Bitmap bitmap = ((BitmapDrawable)imgView.getDrawable()).getBitmap();
						int width = bitmap.getWidth();
						int height = bitmap.getHeight();
						int boxWidth = getResources().getDimensionPixelSize(R.dimen.App_size_dp120);
						int boxHeight = getResources().getDimensionPixelSize(R.dimen.App_size_dp88);
						// The mark scales with the image against a reference box. With a 360 px
						// box, markSize is 60; a 480x360 bitmap in a 360x264 box gives a 80x81
						// mark.
						double markSize = boxWidth / 6.0;
						width = (int) (width * 1.0 / boxWidth * markSize);
						height = (int) (height * 1.0 / boxHeight * markSize);
						Bitmap mark = loadBitmap(activity, (Integer.parseInt(s)==selectedIndex)?
								R.drawable.ic_right: R.drawable.ic_wrong,width, height,false);
						if (mark!=null) {
							// Canvas can only draw on a mutable bitmap, so an immutable one is
							// first copied.
							if (!bitmap.isMutable()){
								bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
							}
							Canvas canvas = new Canvas(bitmap);
							canvas.save();
							canvas.drawBitmap(mark, 4,4, new Paint());
						}
						imgView.setImageBitmap(bitmap);
					} else if (pos==Integer.parseInt(s)) {
						ImageView imgView = (ImageView)linearLayout.getChildAt(j);
						Bitmap bitmap = ((BitmapDrawable)imgView.getDrawable()).getBitmap();
						int width = bitmap.getWidth();
						int height = bitmap.getHeight();
						int boxWidth = getResources().getDimensionPixelSize(R.dimen.App_size_dp120);
						int boxHeight = getResources().getDimensionPixelSize(R.dimen.App_size_dp88);
						double markSize = boxWidth / 4.0;
						width = (int) (width * 1.0 / boxWidth * markSize);
						height = (int) (height * 1.0 / boxHeight * markSize);
						Bitmap mark = loadBitmap(activity, R.drawable.ic_key_answer, width, height, false);
						if (mark!=null) {
							if (!bitmap.isMutable()){
								bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
							}
							Canvas canvas = new Canvas(bitmap);
							canvas.save();
							canvas.drawBitmap(mark, 0, 0, new Paint());
						}
						imgView.setImageBitmap(bitmap);
					}
				}
			}
		} else {
			resultView.setImageLevel(2);
			audioclick.onClick(audioView);
		}

		final int sortOrder = question.sortOrder;
		Button addExerButton = rootView.findViewById(R.id.btAddexercise);
		Drawable drawable;
		if (unit._id == -400) {
			addExerButton.setText("移出错题本" );
			drawable = getResources().getDrawable(R.drawable.ic_remove_word);
		}else {
			addExerButton.setText("加入错题本");
			drawable = getResources().getDrawable(R.drawable.ic_add_word);
		}
		drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
				getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
		addExerButton.setCompoundDrawables(null, drawable, null, null);
		addExerButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// A sortOrder of 0 or less sends no request.
				if (sortOrder > 0){
					// Sets needRefresh before request 132 is sent; the reply is reported by
					// onResponse.
					MainApp.currentBook.needRefresh = true;
					RequestTask reqtask = new RequestTask(activity);
					pendingRequestTag = reqtask.request(String.valueOf(132), String.valueOf(sortOrder), String.valueOf(unit._id));
				}
			}
		});

		NavClickListener navListener = new NavClickListener();
		prevButton.setOnClickListener(navListener);
		nextButton.setOnClickListener(navListener);

		// Three seconds before the hint can be asked for again; the tick interval equals the span,
		// and onTick does nothing.
		hintTimer = new HintTimer(3000,3000);
	}
	/**
	 * Sets the base-class tag before inflating.
	 */
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		tag = "ExerType2";
		return inflater.inflate(R.layout.fragment_exertype2, container, false);
	}

	@Override public void onResponse(int requestId, String tag, JSONArray jres, String message, byte[] respdata) {
		if (requestId==132){//错题本
			// Replies from earlier taps are ignored, so only the latest request is reported.
			if (!tag.equals(pendingRequestTag)) {//忽略这一个结果
				return;
			}
			String s= (unit._id == -400)?"移出": "添加";
			StringBuilder builder;
			// Only the message "OK" counts as success; the toast joins the add or remove verb with
			// the matching ending.
			if (message.equals("OK")) {
				builder = ScreenUtils.builderOf(s);
				message = "错题本成功。";
			} else {
				builder = ScreenUtils.concat("未能正确", s);
				message = "错题本，请稍后再试。";
			}
			final Toast toast = Toast.makeText(activity, builder.append(message).toString(), Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	/**
	 * Judges a tap on an option image as soon as the finger lifts, and returns true for every
	 * event so the touch is fully consumed here.
	 */
	public class ImageTouchListener implements View.OnTouchListener {
		@SuppressLint("ClickableViewAccessibility") @Override
		public boolean onTouch(View v, MotionEvent event) {
			// Down and cancel only switch the pressed background; the answer is judged on up.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				v.setBackgroundResource(R.drawable.gradual_bluefull_d);
			}else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
				v.setBackgroundResource(R.drawable.gradual_bluefull);
			}else if (event.getAction() == MotionEvent.ACTION_UP) {
				// Each lift counts as one attempt, even if the image file cannot be decoded below.
				attemptCount++;
				selectedIndex = (Integer)v.getTag();
				v.setBackgroundResource(R.drawable.gradual_bluefull);
				ImageView imgView = (ImageView) v;

				int pos = (Integer)imgView.getTag();
				Bitmap thum = null;
				Bitmap bitmap = null;
				if (pos>=0 && pos<imagePaths.length) {
					// Decoding the file again gives a clean image, so marks from an earlier tap on
					// this option are not stacked.
					thum = BitmapFactory.decodeFile(imageDir+imagePaths[pos]);
				}
				// With no image file, the tap is counted but not judged.
				if (thum==null) return true;
				int width = thum.getWidth();
				int height = thum.getHeight();
				int boxWidth = getResources().getDimensionPixelSize(R.dimen.App_size_dp120);
				int boxHeight = getResources().getDimensionPixelSize(R.dimen.App_size_dp88);
				double markSize = boxWidth / 6.0;
				width = (int) (width * 1.0 / boxWidth * markSize);
				height = (int) (height * 1.0 / boxHeight * markSize);

				String s=question.endTime;
				if (s!=null) {
					pos = s.indexOf("^");
					s = s.substring(0, pos);
				} else {
					s="-1";
				}
				// The answer index comes from endTime before "^"; a null endTime becomes -1, which
				// no option matches. A wrong tap also raises wrongCount.
				if (Integer.parseInt(s)==selectedIndex) {
					resultView.setImageLevel(1);
					activity.playRightSound();
					bitmap = loadBitmap(activity, R.drawable.ic_right, width, height, false);
				}else {
					resultView.setImageLevel(0);
					activity.playWrongSound();
					bitmap = loadBitmap(activity, R.drawable.ic_wrong, width, height, false);
					wrongCount++;
				}
				if (bitmap!=null) {
					if (!thum.isMutable()){
						thum = thum.copy(Bitmap.Config.ARGB_8888, true);
					}
					Canvas canvas = new Canvas(thum);
					canvas.save();
					canvas.drawBitmap(bitmap, 4,4, new Paint());
				}
				imgView.setImageBitmap(thum);

				// Redraws every other option so marks from earlier taps disappear.
				int i,j,m,n;
				n = questionLayout.getChildCount();
				for (i=0; i<n; i++) {
					LinearLayout linearLayout = (LinearLayout)questionLayout.getChildAt(i);
					m = linearLayout.getChildCount();
					for (j=0; j<m; j++) {
						pos = i*2 + j;
						if (pos==selectedIndex) {
							// The tapped option already carries its own mark.
							continue;
						}
						imgView = (ImageView)linearLayout.getChildAt(j);
						// The key answer is shown with its mark after any tap, right or wrong.
						if (pos==Integer.parseInt(s)) {
							pos = (Integer)imgView.getTag();
							bitmap = null;
							thum = (pos>=0 && pos<imagePaths.length)?
									BitmapFactory.decodeFile(imageDir+imagePaths[pos]): null;
							if (thum!=null) {
								width = thum.getWidth();
								height = thum.getHeight();
								boxWidth = getResources().getDimensionPixelSize(R.dimen.App_size_dp120);
								boxHeight = getResources().getDimensionPixelSize(R.dimen.App_size_dp88);
								markSize = boxWidth / 4.0;
								width = (int) (width * 1.0 / boxWidth * markSize);
								height = (int) (height * 1.0 / boxHeight * markSize);
								bitmap = loadBitmap(activity, R.drawable.ic_key_answer, width, height, false);
								if (bitmap!=null) {
									if (!thum.isMutable()){
										thum = thum.copy(Bitmap.Config.ARGB_8888, true);
									}
									Canvas canvas = new Canvas(thum);
									canvas.save();
									canvas.drawBitmap(bitmap, 0, 0, new Paint());
								}
								imgView.setImageBitmap(thum);
							}
						}else {
							// Other options are reloaded from file, or the failure picture if the
							// file is gone, which clears any old mark.
							File file = new File(imageDir + imagePaths[pos]);
							if (file.exists()) {
								imgView.setImageURI(Uri.fromFile(file));
							} else {
								Bitmap bitmap1 = loadBitmap(activity, R.drawable.img_load_failure,
										getResources().getDimensionPixelSize(R.dimen.App_size_dp120),
										getResources().getDimensionPixelSize(R.dimen.App_size_dp88), false);
								imgView.setImageBitmap(bitmap1);
							}
						}
					}
				}
			}
			return true;
		}
	}

	//播放音频。
	public class AudioClickListener implements View.OnClickListener {
		/**
		 * Taps during playback are ignored; otherwise the player is reset and prepared
		 * synchronously from the path in the view tag, and a prepare error ends the attempt
		 * without playing.
		 */
		@Override public void onClick(View v) {
			String path = (String) v.getTag();
			if (path==null) return;
			if (!ScreenUtils.fileExists(path)) return;
			if (mediaPlayer!=null && !mediaPlayer.isPlaying()) {
				mediaPlayer.reset();
				try {
					mediaPlayer.setDataSource(path);
					mediaPlayer.prepare();
				} catch (IOException ex) {
					ex.printStackTrace();
					return;
				}
				mediaPlayer.start();
			}
		}
	}

	//答题提示。
	public class HintTimer extends CountDownTimer {
		public HintTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		@Override public void onTick(long millisUntilFinished) {}
		/**
		 * Puts back the "点击提示" text, which is the only state in which HintClickListener shows a
		 * hint again.
		 */
		@Override public void onFinish() {
			if (destroyed) return;
			View v = getView();
			if (v==null) return;
			tipView.setText("点击提示");
		}
	}

	public class HintClickListener implements View.OnClickListener {
		@Override public void onClick(View v) {
			// A hint counts as one attempt and one wrong try, so it lowers the score just like a
			// wrong tap.
			if (tipView.getText().equals("点击提示")) {
				attemptCount++;
				wrongCount++;

				String answer=question.chapterName;
				if (!TextUtils.isEmpty(answer)) {
					int pos = answer.indexOf("^");
					// Shows the text after "^"; with no "^", indexOf gives -1 and the whole text
					// is shown.
					tipView.setText(answer.substring(pos+1));
				}
				// Cancel before start restarts the three-second delay from now.
				hintTimer.cancel();
				hintTimer.start();
			}
		}
	}

	public class ExerciseMenuListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Lists every question of the unit in a popup for jumping straight to one.
			if (unit.m_exerlist == null) {
				return;
			}
			activity.playClickSound();

			PopupMenu menulist = new PopupMenu(activity,v);
			Menu menu=menulist.getMenu();
			LessonRecord record;
			int i,n=unit.m_exerlist.size();
			for (i=0;i<n;i++){
				record = unit.m_exerlist.get(i);
				// Item ids start at 1, so the handler subtracts one to get the list index back.
				menu.add(0,i+1,i,record.localPath);
			}
			menulist.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override public boolean onMenuItemClick(MenuItem item) {
					activity.playClickSound();
					int index = item.getItemId() -1;
					// StudyingIndex is set before navigating because the target page reads its
					// record from it.
					unit.StudyingIndex=index;
					navigateToExercise(exerType2.this, index);
					return true;
				}
			});
			menulist.show();
		}
	}

	//点击切换题目，离开前为本题评分。
	public class NavClickListener implements View.OnClickListener {
		@Override public void onClick(View v) {
			if (v==prevButton) {
				activity.playClickSound();
				// The index never goes below 0; on the first question the page is reloaded in
				// place.
				if (unit.StudyingIndex>0) {
					unit.StudyingIndex--;
				}
				navigateToExercise(exerType2.this, unit.StudyingIndex);
			}else if (v==nextButton) {
				//判分，保存得分，提交，后台保存。进入下一题。
				int rate = -1;
				// Without any selection the rate stays -1.
				if (selectedIndex>=0){
					String answer = question.endTime;
					int pos, n;
					if (answer!=null) {
						pos = answer.indexOf("^");
						answer = answer.substring(0, pos);
					} else {
						answer="-1";
					}
					n = Integer.parseInt(answer);//正确答案
					//计分：答对得60，再加40*正确率。
					double base = (n == selectedIndex)? 60: 0;
					// Adds 40 times the share of non-wrong attempts: correct after 2 attempts with
					// 1 wrong gives 1*40/2+60 = 80, which toStars then converts.
					n = attemptCount - wrongCount;
					rate = ScreenUtils.toStars(n * 40.0 / attemptCount + base);
				}
				activity.playClickSound();
				// Only the first leave stores a score and choice, so later visits keep the
				// original result.
				if (question.score<0) {
					question.score = rate;
					question.parentId=String.valueOf(selectedIndex);
					// Only units with a positive id are marked updated and sent with request 130.
					if (unit._id>0) {
						unit.dataupdated = true;

						String duration = String.valueOf(question.duration);
						String orderby = String.valueOf(question.sortOrder);
						String answerId = String.valueOf(question.score);
						String trys = "0";
						String info = question.parentId;
						RequestTask reqtask = new RequestTask(activity);
						reqtask.request(String.valueOf(130), duration,
								orderby, answerId, trys, info);
					}
					question.finished = true;
				}
				// The button text set in onViewCreated decides whether to advance or finish.
				if (nextButton.getText().equals("继续")) {
					unit.StudyingIndex++;
					navigateToExercise(exerType2.this, unit.StudyingIndex);
				} else if (nextButton.getText().equals("结束")) {
					activity.navController.navigate(R.id.id_exerfinish,null,null);
				}
			}
		}
	}

}
