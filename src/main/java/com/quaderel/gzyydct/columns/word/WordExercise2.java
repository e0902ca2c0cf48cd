/*
 * Runs one image-and-listening question for the current word of the shared current book's unit,
 * chosen by the unit's StudyingIndex and the word's lessonIndex. On view creation it plays the
 * lesson audio, shows the question text, and builds the option images two to a row. A touch
 * release on an option grades it against the index before "^" in the lesson's endTime, marks the
 * picked and correct images, and raises the word's star3/score3 or star4/score4 when the stars
 * improve; it then posts the scores with request 111 and recomputes the unit totals. A hint tap
 * counts as a wrong attempt. The navigation buttons change StudyingIndex or lessonIndex on the
 * shared objects before moving to the next screen, which reads those objects again.
 */
package com.quaderel.gzyydct.columns.word;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.userdata.BookInfo;

import app.common.util.ui.ScreenUtils;
import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.base.RequestTask;
import app.ui.dialog.model.BookDetail;
import app.ui.dialog.model.LessonRecord;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

/**
 * 单词学习--单词运用练习（图听）
 */
public class WordExercise2 extends BaseFragment {

	// 单词学习单元
	public final BookInfo.UnitInfo unitInfo;
	// 单元内的单词列表
	public final ArrayList<BookDetail> wordList;
	//单词单元内容
	public BookDetail currentItem;

	//当前题目
	public LessonRecord currentQuestion;

	// 提示信息文本
	public TextView tipsText;
	// 倒计时器
	public HintTimer hintTimer;
	// 音频图标
	public ImageView audioButton;
	/**
	 * Created in onViewCreated and released and nulled in releaseResources; AudioClickListener
	 * checks for null, so a tap after release does nothing.
	 */
	public MediaPlayer mediaPlayer;
	// 上一/下一按钮
	public Button prevButton;
	/**
	 * Its label ("继续", "下一个" or "结束"), set in onViewCreated, is what NavClickListener compares to
	 * pick the destination, so the label strings and the branch strings must match.
	 */
	public Button nextButton;

	// 第一颗星星
	public ImageView starView1;
	// 第二颗星星
	public ImageView starView2;
	// 第三颗星星
	public ImageView starView3;

	// 作答次数
	public int attemptCount;
	// 答错次数
	public int wrongCount;
	// 选项索引
	public int selectedIndex;

	// 题目图片选项列表
	public LinearLayout questionContainer;
	/**
	 * Option image folder built from the files dir, "/book", the book id and "/img/"; each name in
	 * imageNames is appended to it directly.
	 */
	public String imageDir;
	/**
	 * Position i is the option index stored as the image view's tag, and the answer index in
	 * endTime refers to the same positions.
	 */
	public String[] imageNames;

	// 添加单词请求id
	public String addWordRequestId;


	/**
	 * Captures the unit and its word list when the fragment is constructed, so
	 * currentBook.currentUnit must already be set at that point.
	 */
	public WordExercise2() {
		unitInfo = MainApp.currentBook.currentUnit;
		wordList = unitInfo.m_wordlist;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		tag = "WordExercise2";
		return inflater.inflate(R.layout.fragment_wordexercise2, container, false);
	}

	/**
	 * 如果当前界面推出时，需释放媒体资源。
	 */
	@Override
	public void releaseResources() {
		// The player is stopped only while playing, then released; nulling it makes later audio
		// taps skip playback.
		super.releaseResources();
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
		// Cancelling keeps onFinish from writing to the tips view after this screen is left.
		if (hintTimer != null) {
			hintTimer.cancel();
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		activity.setTitles(MainApp.currentBook.bookName, MainApp.currentBook.subtitle);
		//如果没有取到步骤信息，则直接导航到单元选择
		boolean hasError = false;
		//先判断索引是否超过列表范围
		if (unitInfo.StudyingIndex < wordList.size()) {
			currentItem = wordList.get(unitInfo.StudyingIndex);
			if (currentItem == null || currentItem.lessons == null) hasError = true;
		}
		else hasError = true;
		if (hasError) {
			//navigate to word main
			activity.navController.navigate(R.id.id_wordmain,null,null);
			return;
		}
		activity.setTitles(unitInfo.unitname, currentItem.word);
		// A new player per screen; each audio tap prepares it again, and completion restores the
		// icon unless the fragment is already destroyed.
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				audioButton.setImageLevel(0);
			}
		});
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Completion can arrive after the fragment is destroyed, so the icon is not
				// touched then.
				if (destroyed) return;
				if (audioButton != null) resetAudioIcon(audioButton);
			}
		});
		//Title
		TextView titleView = rootView.findViewById(R.id.tvTitle);
		prevButton = rootView.findViewById(R.id.btPre);
		nextButton = rootView.findViewById(R.id.btNxt);
		starView1 = rootView.findViewById(R.id.ivStar1);
		starView2 = rootView.findViewById(R.id.ivStar2);
		starView3 = rootView.findViewById(R.id.ivStar3);
		// Per-question counters start fresh; selectedIndex -1 means "nothing picked yet", which
		// the next button checks.
		attemptCount = 0;
		wrongCount = 0;
		selectedIndex = -1;
		imageDir = ScreenUtils.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"),
				MainApp.currentBook.bookId, "/img/");
		//返回图标
		rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.playClickSound();
				//navigate back to word exercise 1
				activity.navController.navigate(R.id.id_wordexercise1,null,null);
			}
		});
		//不要菜单图标
		rootView.findViewById(R.id.ivMenu).setVisibility(View.INVISIBLE);
		int unitCount = wordList.size();
		// Shows a 1-based position; StudyingIndex 2 in an 8-word unit gives "运用练习 3/8".
		titleView.setText(String.format(Locale.CHINESE,"运用练习 %d/%d",unitInfo.StudyingIndex + 1, unitCount));
		//第一个单词不显示上一个按钮
		if (unitInfo.StudyingIndex == 0) {
			prevButton.setVisibility(View.INVISIBLE);
		} else {
			prevButton.setVisibility(View.VISIBLE);
		}
		// More lessons left gives "继续". Otherwise the last word gives "结束" and any other word
		// gives "下一个". For example, 2 lessons with lessonIndex 0 gives "继续".
		if (currentItem.lessonIndex < currentItem.lessons.size() - 1) {
			nextButton.setText("继续");
		} else {
			if (unitInfo.StudyingIndex == unitCount - 1) {
				nextButton.setText("结束");
			}
			else {
				nextButton.setText("下一个");
			}
		}
		// The lesson carries audioUrl for audio, chapterName for question and hint split by "^",
		// startTime for the image list and endTime for the answer index before "^".
		currentQuestion = currentItem.lessons.get(currentItem.lessonIndex);
		String audioFile = currentQuestion.audioUrl;
		//Audio temp variable
		String audioPath;
		AudioClickListener audioClickListener = new AudioClickListener();
		audioButton = rootView.findViewById(R.id.ivAudio);
		//title之音频处理
		audioPath = ScreenUtils.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"),
				MainApp.currentBook.bookId, "/audio/", audioFile);
		File f = new File(audioPath);
		// Audio is wired only for an existing, non-empty file; its path goes into the view tag,
		// which AudioClickListener reads, and image level 1 versus 0 switches the icon.
		if (f.exists() && f.isFile() && f.length() > 0) {
			audioButton.setTag(audioPath);
			audioButton.setImageLevel(1);
			audioButton.setOnClickListener(audioClickListener);
		}
		else {
			//没有音频，这个动画图片就不动画
			audioButton.setImageLevel(0);
		}
		//==============题干==============
		TextView questionView = rootView.findViewById(R.id.tvQuestion);
		String text = currentQuestion.chapterName;
		if (text == null) text = "";
		// Text before the first "^" is the question; "apple^a red fruit" shows "apple" here and "a
		// red fruit" as the hint.
		int start = text.indexOf("^");
		//分隔符之前才操作，之后为提示文本
		questionView.setText(start < 0 ? text : text.substring(0, start));
		// The question text shares the audio path tag, so tapping it replays the same sound; with
		// no audio the tag is null and the tap does nothing.
		questionView.setTag(audioButton.getTag());
		questionView.setOnClickListener(audioClickListener);
		TextView exerciseInfoView = rootView.findViewById(R.id.tvExerciseInfo);
		exerciseInfoView.setText("请根据题干，选出正确的图片。");
		//提示信息
		tipsText = rootView.findViewById(R.id.tvTips);
		tipsText.setOnClickListener(new TipsClickListener());
		//解析题目
		questionContainer = rootView.findViewById(R.id.llQuestions);
		//分割文件列表
		text = currentQuestion.startTime;
		if (text == null) text = "";
		// Option file names are separated by CRLF.
		imageNames = text.split("\r\n");
		//选项触控监听器
		OptionTouchListener optTouchListener = new OptionTouchListener();
		LinearLayout lLayout = null;
		//根据文件列表生成图片
		Bitmap bitmap;
		for (int i = 0; i < imageNames.length; i++) {
			//行布局
			if (i % 2 == 0) {
				lLayout = new LinearLayout(activity);
				LinearLayout.LayoutParams layoutParams = ScreenUtils.createLayoutParams(lLayout,
						0, 17, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				layoutParams.gravity = Gravity.CENTER;
				lLayout.setLayoutParams(layoutParams);
				questionContainer.addView(lLayout);
			}
			ImageView imageView = new ImageView(activity);
			LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(
					getResources().getDimensionPixelSize(R.dimen.App_size_dp128),
					getResources().getDimensionPixelSize(R.dimen.App_size_dp96));
			imgParams.gravity = Gravity.CENTER;
			imgParams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
					getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
					getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
					getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
			imageView.setLayoutParams(imgParams);
			imageView.setBackgroundResource(R.drawable.gradual_bluefull);
			// A missing file shows the load-failure bitmap at the option size instead.
			f = new File(imageDir + imageNames[i]);
			if (f.exists()) {
				imageView.setImageURI(Uri.fromFile(f));
			} else {
				bitmap = ScreenUtils.loadBitmap(activity, R.drawable.img_load_failure,
						getResources().getDimensionPixelSize(R.dimen.App_size_dp128),
						getResources().getDimensionPixelSize(R.dimen.App_size_dp96), false);
				imageView.setImageBitmap(bitmap);
			}
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setOnTouchListener(optTouchListener);
			// The option index is kept in the tag and read back on touch release.
			imageView.setTag(i);
			lLayout.addView(imageView);
		}
		Button btAddWord = rootView.findViewById(R.id.btAddword);
		btAddWord.setText("加入单词本");
		Drawable dwbAdd = getResources().getDrawable(R.drawable.ic_add_word);
		dwbAdd.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
				getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
		btAddWord.setCompoundDrawables(null, dwbAdd, null, null);
		btAddWord.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only positive word ids are sent as request 72; the returned id is kept so
				// onResponse can ignore replies to other requests.
				if (currentItem.wordId > 0) {
					addWordRequestId = new RequestTask(activity).request(String.valueOf(72),
							"0", String.valueOf(currentItem.wordId), String.valueOf(unitInfo._id),
							String.valueOf(MainApp.currentBook.bookId));
				}
			}
		});
		//星级评价
		updateStats();
		//事件
		NavClickListener navClickListener = new NavClickListener();
		prevButton.setOnClickListener(navClickListener);
		nextButton.setOnClickListener(navClickListener);
		//提示倒计时
		hintTimer = new HintTimer(3000, 3000);
		// Plays the audio once on entry by invoking the listener directly; with no audio the tag
		// is null and nothing plays.
		audioClickListener.onClick(audioButton);
	}

	@Override
	public void onResponse(int result, String id,
									JSONArray json, String text, byte[] data) {
		// Only a reply to request 72 with the stored id is handled; text "OK" means success and
		// marks the book's word list stale.
		if (result == 72) {
			if (!id.equals(addWordRequestId)) return;
			String prefix = "添加";
			String content = currentItem.word;
			String msg;
			//成功
			if (text.equals("OK")) {
				MainApp.currentBook.wordListStale = true;
				msg = prefix + "单词“" + content + "”成功。";
			} else {
				msg = "未能正确" + prefix + "单词“" + content + "，请稍后再试。";
			}
			Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Sends request 111 with the unit's question count, the word id, lessons size + 2 (for example
	 * 4 for two lessons) and the word's four scores; units with a negative id are skipped.
	 */
	public void submitUnitStats() {
		//测试无数据(没有词库的情况)
		if (unitInfo._id < 0) return;
		String id = String.valueOf(unitInfo.m_questionCount);
		String wordid = String.valueOf(currentItem.wordId);
		String tid = String.valueOf(currentItem.lessons.size() + 2);
		String score1 = String.valueOf(currentItem.score1);
		String score2 = String.valueOf(currentItem.score2);
		String score3 = String.valueOf(currentItem.score3);
		String score4 = String.valueOf(currentItem.score4);
		new RequestTask(activity).request(String.valueOf(111), id, wordid, tid,
				score1, score2, score3, score4);
	}

	/**
	 * Recomputes the unit aggregates over all words, then paints the three stars for the current
	 * word; skipped for units with a negative id.
	 */
	public void updateStats() {
		//测试无数据(没有词库的情况)
		if (unitInfo._id < 0) return;
		int score;
		double scoreTotal1 = 0;
		double scoreTotal2 = 0;
		double scoreTotal3 = 0;
		//完成的题数
		int donecount = 0;
		//所有题中错误数
		int wrongcount = 0;
		//所有题中正确数
		int correctcount = 0;
		BookDetail bd;
		// 对于单词列表每一个单词，将它的总分累计起来
		for (int i = 0; i < unitInfo.m_wordlist.size(); i++) {
			bd = unitInfo.m_wordlist.get(i);
			score = bd.score1;
			if (score > 2) {
				score = bd.score2;
				if (score > 2) {
					score = bd.score3;
					if (score == -1 || score > 2) {
						score = bd.score4;
						//-1的得分也算完成
						if (score == -1 || score > 2) {
							donecount++;
						}
					}
				}
			}
			// Only positive scores are summed, and score4 goes into scoreTotal3 together with
			// score3.
			score = bd.score1;
			//只算正的得分
			if (score > 0) scoreTotal1 += score;
			score = bd.score2;
			if (score > 0) scoreTotal2 += score;
			score = bd.score3;
			if (score > 0) scoreTotal3 += score;
			score = bd.score4;
			if (score > 0) scoreTotal3 += score;
			// correctcount counts each of the four stars above 2. wrongcount counts each score of
			// 0 or more whose star is below 3, so -1 entries are not counted.
			score = bd.star1;
			//三星级
			if (score > 2) correctcount++;
			score = bd.star2;
			if (score > 2) correctcount++;
			score = bd.star3;
			if (score > 2) correctcount++;
			score = bd.star4;
			if (score > 2) correctcount++;
			//不小于0的才算
			score = bd.score1;
			if (score >= 0 && bd.star1 < 3) wrongcount++;
			score = bd.score2;
			if (score >= 0 && bd.star2 < 3) wrongcount++;
			score = bd.score3;
			if (score >= 0 && bd.star3 < 3) wrongcount++;
			score = bd.score4;
			if (score >= 0 && bd.star4 < 3) wrongcount++;
		}
		unitInfo.donecount = donecount;
		if (unitInfo.wordcount > 0) {
			// Scores are stored times ten, hence the final /10; for example, score1 totals of 1800
			// over 3 words give readscore 60, truncated.
			unitInfo.readscore = (int) (scoreTotal1 / unitInfo.wordcount / 10);
			unitInfo.writescore = (int) (scoreTotal2 / unitInfo.wordcount / 10);
		} else {
			unitInfo.readscore = 0;
			unitInfo.writescore = 0;
		}
		// The use score divides scoreTotal3 by m_questionCount minus twice wordcount, and becomes
		// 0 when that is not positive.
		if (unitInfo.m_questionCount - 2 * unitInfo.wordcount > 0) {
			unitInfo.usescore = (int) (scoreTotal3 / (unitInfo.m_questionCount - 2 * unitInfo.wordcount) / 10);
		} else {
			unitInfo.usescore = 0;
		}
		unitInfo.wordwrongcount = wrongcount;
		//Convert every correct answers to percentage; for example, 60%.
		double rate = correctcount * 100.0 / unitInfo.m_questionCount;
		DecimalFormat df = new DecimalFormat("0.0");
		String result = df.format(rate);
		unitInfo.wordrightrate = result + "%";
		if (currentItem.star1 >= 3) starView1.setImageResource(R.drawable.ic_star_on);
		else starView1.setImageResource(R.drawable.ic_star_off);
		if (currentItem.star2 >= 3) starView2.setImageResource(R.drawable.ic_star_on);
		else starView2.setImageResource(R.drawable.ic_star_off);
		// With both star3 and star4 at -1, the third star follows the first two. Otherwise it is
		// off when either recorded (0 or more) star is below 3, and on in all other cases.
		if (currentItem.star3 == -1 && currentItem.star4 == -1) {
			//必须前两个得分均在
			if (currentItem.star1 >= 3 && currentItem.star2 >= 3) starView3.setImageResource(R.drawable.ic_star_on);
			else starView3.setImageResource(R.drawable.ic_star_off);
		} else {
			//排除记录-1的得分
			if (currentItem.star3 >= 0 && currentItem.star3 < 3) starView3.setImageResource(R.drawable.ic_star_off);
			else if (currentItem.star4 >= 0 && currentItem.star4 < 3) starView3.setImageResource(R.drawable.ic_star_off);
			else starView3.setImageResource(R.drawable.ic_star_on);
		}
	}

	/**
	 * 测试单词选项图片按钮事件
	 * 
	 */
	public class OptionTouchListener implements View.OnTouchListener {
		@SuppressLint("ClickableViewAccessibility")
        @Override
		public boolean onTouch(View v, MotionEvent event) {
			// ACTION_CANCEL only restores the look; ACTION_UP is the pick. Returning true consumes
			// every touch event on the option.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// Pressed look on touch down.
				v.setBackgroundResource(R.drawable.gradual_bluefull_d);
			}
			else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
				v.setBackgroundResource(R.drawable.gradual_bluefull);
			}
			else if (event.getAction() == MotionEvent.ACTION_UP) {
				// Every release counts as an attempt, so the user may pick several times and each
				// pick changes the score share.
				attemptCount++;
				selectedIndex = (int) v.getTag();
				v.setBackgroundResource(R.drawable.gradual_bluefull);
				ImageView imageView = (ImageView) v;
				//点击图标位图，进行打对与错图片合成显示
				Bitmap image = BitmapFactory.decodeFile(imageDir + imageNames[selectedIndex]);
				int w1 = image.getWidth();
				int h1 = image.getHeight();
				int w2 = getResources().getDimensionPixelSize(R.dimen.App_size_dp120);
				int h2 = getResources().getDimensionPixelSize(R.dimen.App_size_dp88);
				double textSize = w2 / 6.0;
				int w = (int) (w1 * 1.0 / w2 * textSize);
				int h = (int) (h1 * 1.0 / h2 * textSize);
				Bitmap overlay = null;
				String text = currentQuestion.endTime;
				if (text == null) text = "";
				//分隔符索引
				int start = text.indexOf("^");
				//0-60得分
				int score1 = 0;
				// A correct pick is worth 60 points; a wrong one adds to wrongCount.
				if (Integer.parseInt(text.substring(0, start)) == selectedIndex) {
					activity.playRightSound();
					score1 = 60;
					overlay = ScreenUtils.loadBitmap(activity, R.drawable.ic_right, w, h, false);
				} else {
					activity.playWrongSound();
					overlay = ScreenUtils.loadBitmap(activity, R.drawable.ic_wrong, w, h, false);
					wrongCount++;
				}
				// Adds 40 times the share of attempts that were not wrong. A hint (1 attempt, 1
				// wrong) followed by a correct pick gives 60 + 1 * 40 / 2 = 80; one wrong pick
				// alone gives 0.
				double score = score1 + (attemptCount - wrongCount) * 40.0 / attemptCount;
				int stars = ScreenUtils.toStars(score);
				// Lesson 0 maps to star3/score3 and lesson 1 to star4/score4; a value is only
				// raised when the stars improve, stored as score times ten rounded (80 becomes
				// 800), followed by a post and a recount.
				if (currentItem.lessonIndex == 0) {
					if (stars > currentItem.star3) {
						currentItem.star3 = stars;
						currentItem.score3 = (int) Math.round(score * 10);
						submitUnitStats();
						updateStats();
					}
				} else if (currentItem.lessonIndex == 1) {
					if (stars > currentItem.star4) {
						currentItem.star4 = stars;
						currentItem.score4 = (int) Math.round(score * 10);
						submitUnitStats();
						updateStats();
					}
				}
				Paint paint;
				Canvas canvas;
				if (overlay != null) {
					// Canvas needs a mutable bitmap, so an immutable decode is copied first.
					if (!image.isMutable()) {
						image = image.copy(Bitmap.Config.ARGB_8888, true);
					}
					canvas = new Canvas(image);
					paint = new Paint();
					// The right or wrong mark is drawn 4 pixels in from the top-left corner.
					canvas.drawBitmap(overlay, 4, 4, paint);
				}
				imageView.setImageBitmap(image);
				// Walks the rows, using idx = j*2+k to match the layout. The correct option gets a
				// key-answer mark about a quarter of the image width, and every other unpicked
				// option is reloaded from its file, which clears marks from earlier picks.
				int jcount = questionContainer.getChildCount();
				for (int j = 0; j < jcount; j++) {
					LinearLayout layout = (LinearLayout) questionContainer.getChildAt(j);
					for (int k = 0; k < layout.getChildCount(); k++) {
						int idx = j * 2 + k;
						if (idx == selectedIndex) continue;
						//选项图片
						imageView = (ImageView) layout.getChildAt(k);
						//正确答案加上标记，其它加载自身图片
						if (idx == Integer.parseInt(text.substring(0, start))) {
							//叠加正确答案标记
							image = BitmapFactory.decodeFile(imageDir + imageNames[idx]);
							w1 = image.getWidth();
							h1 = image.getHeight();
							w2 = getResources().getDimensionPixelSize(R.dimen.App_size_dp120);
							h2 = getResources().getDimensionPixelSize(R.dimen.App_size_dp88);
							textSize = w2 / 4.0;
							w = (int) (w1 * 1.0 / w2 * textSize);
							h = (int) (h1 * 1.0 / h2 * textSize);
							overlay = ScreenUtils.loadBitmap(activity, R.drawable.ic_key_answer, w,
									h, false);
							if (overlay != null) {
								if (!image.isMutable()) {
									image = image.copy(Bitmap.Config.ARGB_8888, true);
								}
								canvas = new Canvas(image);
								paint = new Paint();
								canvas.drawBitmap(overlay, 0, 0, paint);
							}
							imageView.setImageBitmap(image);
						}
						else {
							File f = new File(imageDir + imageNames[idx]);
							if (f.exists()) {
								imageView.setImageURI(Uri.fromFile(f));
							} else {
								imageView.setImageBitmap(ScreenUtils.loadBitmap(activity,
										R.drawable.img_load_failure,
										getResources().getDimensionPixelSize(R.dimen.App_size_dp120),
										getResources().getDimensionPixelSize(R.dimen.App_size_dp88), false));
							}
						}
					}
				}
			}
			// Consuming every event keeps the down, cancel and up sequence coming to this
			// listener.
			return true;
		}
	}

	/**
	 * 倒计时器，提示用户单击提示框，显示当前题目提示信息
	 */
	public class HintTimer extends CountDownTimer {
		public HintTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		@Override
		public void onTick(long millisUntilFinished) {	}
		@Override
		public void onFinish() {
			// Skips a destroyed or detached fragment; the prompt text set here is what
			// TipsClickListener waits for.
			if (destroyed) return;
			if (getContext() == null) return;
			tipsText.setText("点击提示");
		}
	}
	/**
	 * 提示文本按钮事件，单击之后，取消原来的倒计时事件，再重新启动倒计时
	 */
	public class TipsClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Works only while the prompt shows. It counts one attempt and one wrong answer, which
			// lowers the 40-point share, then shows the text after the first "^" (the whole text
			// when there is none, since -1 + 1 is 0) and restarts the 3-second timer.
			if (tipsText.getText().equals("点击提示")) {
				//以分隔符作界限，前半部为题干、后半部为提示信息
				attemptCount++;
				wrongCount++;
				String text = currentQuestion.chapterName;
				if (text == null) text = "";
				tipsText.setText(text.substring(text.indexOf("^") + 1));
				hintTimer.cancel();
				hintTimer.start();
			}
		}
	}
	public class AudioClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			// The path is null when there was no audio. A tap during playback is ignored;
			// otherwise the player is reset, prepared synchronously and started, and an
			// IOException is logged and stops playback.
			String path = (String) view.getTag();
			if (path != null) {
				//Audio playing
				if (mediaPlayer != null) {
					if (mediaPlayer.isPlaying()) return;
					mediaPlayer.reset();
					try {
						mediaPlayer.setDataSource(path);
						mediaPlayer.prepare();
					} catch (IOException e) {
						e.printStackTrace();
						return;
					}
					mediaPlayer.start();
				}
			}
		}
	}
	/**
	 * 导航按钮事件，根据是哪一个按钮，执行后续相应的操作
	 * 
	 */
	public class NavClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Moves back one word, never below 0, then goes to word main.
			if (v == prevButton) {
				activity.playClickSound();
				if (unitInfo.StudyingIndex > 0) unitInfo.StudyingIndex--;
				//navigate to word main
				activity.navController.navigate(R.id.id_wordmain, null,null);
			}
			else if (v == nextButton) {
				// Leaving requires at least one pick.
				if (selectedIndex == -1) {
					activity.playWrongSound();
					Toast.makeText(activity, "请选择正确选项。", Toast.LENGTH_LONG).show();
					return;
				}
				else {
					activity.playClickSound();
				}
				String text = currentQuestion.endTime;
				//分隔符之前为正确答案索引
				int correctId = Integer.parseInt(text != null ? text.substring(0, text.indexOf("^")) : "-1");
				//得分 0-60
				int score1 = 0;
				if (correctId == selectedIndex) {
					score1 = 60;
				}
				//得分 0-40 cuz attemptCount nonzero
				double score = score1 + (attemptCount - wrongCount) * 40.0 / attemptCount;
				int stars = ScreenUtils.toStars(score);
				if (currentItem.lessonIndex == 0) {
					if (stars > currentItem.star3) {
						currentItem.star3 = stars;
						currentItem.score3 = (int) Math.round(score * 10);
						submitUnitStats();
						updateStats();
					}
				} else if (currentItem.lessonIndex == 1) {
					if (stars > currentItem.star4) {
						currentItem.star4 = stars;
						currentItem.score4 = (int) Math.round(score * 10);
						submitUnitStats();
						updateStats();
					}
				}
				// Chooses the destination by the label set in onViewCreated.
				if (nextButton.getText().equals("下一个")) {
					unitInfo.StudyingIndex++;
					//navigate to word main
					activity.navController.navigate(R.id.id_wordmain,null,null);
				}
				else if (nextButton.getText().equals("继续")) {
					// Advances lessonIndex on the shared word, then opens the screen for the next
					// lesson's chapterIndex: 1 for exercise 1, and 2 for this screen again with
					// the next lesson.
					int nextIndex = ++currentItem.lessonIndex;
					//根据下一题的题型导航
					int type = currentItem.lessons.get(nextIndex).chapterIndex;
					if (type == 1) {
						//navigate to word exercise 1
						activity.navController.navigate(R.id.id_wordexercise1, null,null);
					}
					else if (type == 2) {
						//navigate to word exercise 2
						activity.navController.navigate(R.id.id_wordexercise2, null,null);
					}
				}
				else if (nextButton.getText().equals("结束")) {
					//navigate to word finish
					activity.navController.navigate(R.id.id_wordfinish,null,null);
				}
			}
		}
	}
}
