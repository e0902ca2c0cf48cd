/*
 * Shows one hint fill-in exercise from the current unit's exercise list. The question text is laid
 * out in rows of word labels and blank boxes; tapping a blank selects it and builds a shuffled
 * keypad from its answer letters plus extra letters, and letter or keypad touches then edit the
 * selected blank. checkAnswers grades every blank against its '/'-separated alternatives, stores
 * the joined reply, a mark from 0 to 1001 and a score in the record, and sends them to the server
 * when the unit id is positive. The blanks list, selectedIndex and the shared views connect
 * onViewCreated, selectBlank and the listeners, so selectBlank must run after blanks and
 * letterLayout are set. Moving between exercises goes through unit.StudyingIndex and
 * navigateToExercise, which picks the destination page from each record's chapterIndex.
 */
package com.quaderel.gzyydct.columns.exercise;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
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

import app.ui.dialog.model.LessonRecord;
import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.base.RequestTask;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.userdata.BookInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;

/*
单元同步练习－提示填空：选中空格后点按候选字母填写，确定后判分并显示正确答案。
 */
public class exerType9 extends BaseFragment {
    /**
     * Record at unit.StudyingIndex. Its fields carry this exercise: chapterName holds the
     * '^'-separated question lines, endTime the '^'-separated answers, pdfUrl the hint, parentId
     * the saved reply and score the graded result, which is negative while the item is not done.
     */
    public LessonRecord currentRecord;

    /**
     * Read once when the fragment is constructed, so it keeps pointing at the unit that was
     * current at that moment.
     */
    public final BookInfo.UnitInfo unit = MainApp.currentBook.currentUnit;
    /**
     * One instance is shared by every letter key that selectBlank builds; it is created in
     * onViewCreated before the first selectBlank call.
     */
    public LetterTouchListener letterListener;

    public ImageView resultIcon;
    public LinearLayout letterLayout;
    public Button prevButton;
    public Button nextButton;
    public TextView tipsView;

    /**
     * Tag returned by the 132 request; onResponse drops any response whose tag differs from it.
     */
    public String pendingTag;
    /**
     * One entry per rendered "___" blank, in reading order; entry i pairs with answer i and with
     * reply i.
     */
    public ArrayList<BlankItem> blanks;

    /**
     * Null when the record has no hint text, so every use checks it first.
     */
    public HintTimer hintTimer;
    /**
     * Index in blanks of the blank that letter and keypad touches edit; both listeners ignore
     * touches while it is out of range.
     */
    public int selectedIndex;
    public static final int ZERO_INDEX = 0;

    /**
     * Cancels the hint timer so its onFinish cannot fire after the page is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (hintTimer != null) {
            hintTimer.cancel();
        }
    }

    @SuppressLint({"ClickableViewAccessibility", "RtlHardcoded"})
    @Override
    public void onViewCreated(View v, Bundle state) {
        super.onViewCreated(v, state);
        // A unit id of -400 marks the 错题本 flow; it changes the title, the back destination, the
        // favourite button text and the response message.
        if (unit._id == -400) {
            activity.setTitles("错题本", "提示填空题");
        } else {
            activity.setTitles("同步练习", "提示填空题");
        }

        // errorType becomes 1 when StudyingIndex is past the end of the list or the record there
        // is null; in either case the page leaves before touching any view.
        int errorType = 0;
        //1. 错误检测
        if (unit.StudyingIndex >= unit.m_exerlist.size()) {
            errorType = 1;
        } else {
            currentRecord = unit.m_exerlist.get(unit.StudyingIndex);
            if (currentRecord == null) {
                errorType = 1;
            }
        }


        if (errorType != 0) {   //无记录数据
            if (unit._id == -400) {
                activity.navController.navigate(R.id.id_exerbook, null, null);
            } else {
                activity.navController.navigate(R.id.id_exerstart, null, null);
            }
            return;
        }

        final LinearLayout questionLayout = rootView.findViewById(R.id.llQuestions);


        final TextView titleView = rootView.findViewById(R.id.tvTitle);
        prevButton = rootView.findViewById(R.id.btPre);  //上一题
        nextButton = rootView.findViewById(R.id.btNxt);  //继续／结束
        final Button btnGnext = rootView.findViewById(R.id.btGoback);  //提交返回（提交后才有）
        resultIcon = rootView.findViewById(R.id.ivIfdo);
        tipsView = rootView.findViewById(R.id.tvTips);
        letterLayout = rootView.findViewById(R.id.llLetters);

        //返回
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                // m_Exerstate 0 means the set is not finished, so back returns to the list; any
                // other value opens the finish page.
                if (unit.m_Exerstate == 0) {
                    //未完成状态，直接返回题目列表
                    if (unit._id == -400) {
                        activity.navController.navigate(R.id.id_exerbook, null, null);
                    } else {
                        activity.navController.navigate(R.id.id_exerstart, null, null);
                    }
                } else {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }

            }
        });

        //进入菜单
        rootView.findViewById(R.id.ivMenu).setOnClickListener(new MenuClickListener());
        //进度 --- 同步测验 i / 总题量
        final int count = unit.m_exerlist.size();
        // StudyingIndex is zero-based, so the title shows it plus one, e.g. index 0 of 10 items
        // shows 1/10.
        titleView.setText(String.format(Locale.CHINESE, "同步测验（提示填空） %d/%d", unit.StudyingIndex + 1, count));
        //上一题
        prevButton.setText("上一题");
        // There is no previous item at index 0; INVISIBLE hides the button but keeps its space in
        // the row.
        if (unit.StudyingIndex == 0) {
            prevButton.setVisibility(View.INVISIBLE);
        } else {
            prevButton.setVisibility(View.VISIBLE);
        }
        //继续／结束 --- 结束后，进入完成界面
        if (unit.StudyingIndex == count - 1) { //最后一题时，显示结束
            nextButton.setText("结束");
        } else {
            nextButton.setText("继续");
        }
        final Space spGoback = rootView.findViewById(R.id.spGoback);
        //返回功能 --- （完成后才显示）
        if (unit.m_Exerstate == 0) {
            btnGnext.setVisibility(View.GONE);
            spGoback.setVisibility(View.GONE);
        } else {
            btnGnext.setVisibility(View.VISIBLE);
            spGoback.setVisibility(View.VISIBLE);
            btnGnext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            });
        }
        //提示
        final TextView tvInfo = rootView.findViewById(R.id.tvExerciseInfo);
        tvInfo.setText(currentRecord.note + "点击对应空格后填写，完成后点击确认按钮。");

        //上／下全局试题绑定
        NavClickListener listener = new NavClickListener();
        prevButton.setOnClickListener(listener);
        nextButton.setOnClickListener(listener);

        //键盘功能
        final KeypadTouchListener keypadListener = new KeypadTouchListener();
        // Created before the layout loop so that selectBlank(0) below can attach it to the keys.
        letterListener = new LetterTouchListener();

        //按钮：清空、删除、确定
        final Button btClear = rootView.findViewById(R.id.btClear);
        final Button btDelete = rootView.findViewById(R.id.btDel);
        final Button btOk = rootView.findViewById(R.id.btOK);

        // KeypadTouchListener picks the action by these exact labels, so a changed label needs the
        // matching case changed there.
        btClear.setText("清空");
        btOk.setText("确定");
        btDelete.setText("删除");

        btClear.setOnTouchListener(keypadListener);
        btDelete.setOnTouchListener(keypadListener);
        btOk.setOnTouchListener(keypadListener);

        //功能：错题本
        final int id = currentRecord.sortOrder;
        final Button btnAddFavorite = rootView.findViewById(R.id.btAddexercise);
        if (unit._id == -400) {
            btnAddFavorite.setText("移出错题本");
            Drawable drawTop = getResources().getDrawable(R.drawable.ic_remove_word);
            drawTop.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            btnAddFavorite.setCompoundDrawables(null, drawTop, null, null);
        } else {
            btnAddFavorite.setText("加入错题本");
            Drawable drawTop = getResources().getDrawable(R.drawable.ic_add_word);
            drawTop.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            btnAddFavorite.setCompoundDrawables(null, drawTop, null, null);
        }
        btnAddFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (id > 0) {
                    MainApp.currentBook.needRefresh = true;
                    // needRefresh is set before sending, and the returned tag is kept so
                    // onResponse can match the reply.
                    pendingTag = new RequestTask(activity).request(String.valueOf(132), String.valueOf(id), String.valueOf(unit._id));
                }
            }
        });

        //提示文字
        String tips = currentRecord.pdfUrl;
        if(!TextUtils.isEmpty(tips)) {
            tips = tips.replace("^","/");
            tipsView.setVisibility(View.VISIBLE);
            tipsView.setText("点击提示");
            tipsView.setTag(tips);
            tipsView.setOnClickListener(new HintClickListener());
            // Interval equals duration, so the timer ticks once and only onFinish matters.
            hintTimer = new HintTimer(3*1000, 3*1000);
        }else{
            tipsView.setVisibility(View.GONE);
        }

        // 提示填空题的填空列表
        blanks = new ArrayList<>();
        String record = currentRecord.endTime;
        String remark = currentRecord.chapterName;
        // Both strings are needed; if either is empty no question row or blank is built and blanks
        // stays empty.
        if (!TextUtils.isEmpty(record) && !TextUtils.isEmpty(remark)) {
            //正确答案，每个填空一项
            String[] blankAnswerList = record.split("\\^");
            String[] questionLines = remark.split("\\^");
            //逐行显示题目
            for (String line : questionLines) {
                //每行可用宽度
                int maxLineWidth = MainApp.screenWidth - (int) (MainApp.density * 64 + 0.5f);
                //按空格分词
                String[] tokens = line.split(" ");
                //当前行已用宽度
                int llWidth = 0;
                // Row state restarts for each question line, so every '^' line begins on a new
                // row.
                LinearLayout container = null;
                for (final String word : tokens) {
                    if (word.equals("___")) {
                        //填空区域加载
                        final int no = blanks.size();
                        // A blank beyond the number of answers is skipped and not drawn.
                        if (no >= blankAnswerList.length) {
                            continue;
                        }
                        //获取正确答案并分割
                        final BlankItem blank = new BlankItem();
                        blank.answer = blankAnswerList[no];
                        blank.maxLength = 0;
                        blank.longestPart = "";
                        // Alternatives are split on '/'; e.g. "go/went" gives go and went, and
                        // "went" (4 letters) sets the width and the length limit. On a tie in
                        // length the first alternative is kept because the test is strictly
                        // greater.
                        blank.parts = blank.answer.split("/");
                        //找到最长的答案
                        for (String part : blank.parts) {
                            if (part.length() > blank.maxLength) {
                                blank.maxLength = part.length();
                                blank.longestPart = part;
                            }
                        }
                        //加入填空列表
                        blank.index = blanks.size();
                        blanks.add(blank);
                        //创建TextView
                        blank.view = new TextView(activity);
                        blank.view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        blank.view.setTextColor(getResources().getColor(R.color.colorLightBlack));
                        blank.view.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                        blank.view.setGravity(Gravity.CENTER);
                        //填空宽度按最长答案计算
                        float wid = blank.view.getPaint().measureText(blank.longestPart + "XXXX");   //多留４个字符宽度
                        // 设置布局参数
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) wid, ViewGroup.LayoutParams.WRAP_CONTENT);
                        layoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp2), 0,
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp2), getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                        layoutParams.gravity = Gravity.CENTER;
                        blank.view.setLayoutParams(layoutParams);
                        //判断是否需要换行
                        wid = wid + getResources().getDimensionPixelSize(R.dimen.App_size_dp4) * 2;
                        // A new row starts for the first item of a line or when the item would
                        // overflow; the row's used width then restarts at this item's width. E.g.
                        // with 888 px available, 800 used and a 120 px item, 920 > 888 starts a
                        // new row at 120.
                        if ((int) (llWidth + wid) > maxLineWidth || container == null) {
                            container = new LinearLayout(activity);
                            container.setOrientation(LinearLayout.HORIZONTAL);
                            container.setGravity(Gravity.LEFT);
                            LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            cl.gravity = Gravity.LEFT;
                            container.setLayoutParams(cl);
                            questionLayout.addView(container);
                            llWidth = (int) wid;
                        } else {
                            llWidth += (int) wid;
                        }
                        //填空区加入行区
                        container.addView(blank.view);
                        //点击选中该填空
                        blank.view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                selectBlank(blank.index);
                            }
                        });
                    } else {
                        //非填空区域加载
                        TextView tv = new TextView(activity);
                        tv.setGravity(Gravity.CENTER);
                        tv.setPadding(0, 0, 0, 0);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        layoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp2), 0,
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp2), 0);
                        layoutParams.gravity = Gravity.BOTTOM;
                        tv.setLayoutParams(layoutParams);
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        tv.setText(word);
                        tv.setGravity(Gravity.BOTTOM);
                        tv.setTextColor(getResources().getColor(R.color.colorAndroidText));
                        //非填空区域时，加入行区
                        final float wid = tv.getPaint().measureText(word) + tv.getPaddingLeft() + tv.getPaddingRight() + getResources().getDimensionPixelSize(R.dimen.App_size_dp4) * 2;
                        if ((int) (llWidth + wid) > maxLineWidth || container == null) {
                            container = new LinearLayout(activity);
                            container.setOrientation(LinearLayout.HORIZONTAL);
                            container.setGravity(Gravity.LEFT);
                            LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            cl.gravity = Gravity.LEFT;
                            container.setLayoutParams(cl);
                            questionLayout.addView(container);
                            llWidth = (int) wid;
                        } else {
                            llWidth += (int) wid;
                        }
                        container.addView(tv);
                    }
                }

                //加入分隔线
                View split = new View(activity);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);   // 设置布局参数
                layoutParams.setMargins(0, getResources().getDimensionPixelSize(R.dimen.App_size_dp1),0, getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                split.setLayoutParams(layoutParams);
                split.setBackgroundColor(getResources().getColor(R.color.colorSplitGray));
                questionLayout.addView(split);
            }
            //固定选中第一个文本框
            selectBlank(0);
            //已做过，显示之前的答案
            if (currentRecord.score >= 0) {
                if (currentRecord.score >= 3) {
                    resultIcon.setImageLevel(1);
                } else {
                    resultIcon.setImageLevel(0);
                }
                //显示学生填写的答案
                if (blanks != null) {
                    if (currentRecord.parentId != null) {
                        // The saved reply is restored only when its entry count equals the number
                        // of blanks; otherwise the blanks stay empty.
                        String[] reply = currentRecord.parentId.split("\\^", -1);
                        // A limit of -1 keeps trailing empty entries, so blanks saved empty still
                        // pair with their answers.
                        if (blanks.size() == reply.length) {
                            for (int i = 0; i < blanks.size(); i++) {
                                //获取对应填空
                                BlankItem blank = blanks.get(i);
                                //获取学生填写内容
                                final String inputs = reply[i];
                                // A reply counts as right only when it equals one of the
                                // alternatives exactly, with case and spaces included.
                                blank.view.setText(Html.fromHtml("<b>"+inputs+"</b>"));
                                //按正误设置颜色
                                if(blank.hasPart(inputs)) {
                                    blank.view.setTextColor(getResources().getColor(R.color.colorRight));
                                } else {
                                    blank.view.setTextColor(getResources().getColor(R.color.colorWrong));
                                }
                            }
                        }
                    }
                    // Each '^' becomes a bracket pair, e.g. "apple^go/went" shows
                    // 【apple】【go/went】; since the text is no longer "点击提示", HintClickListener
                    // stops replacing it.
                    String answerTips = "【" + record.replace("^","】【") + "】";
                    answerTips = String.format(Locale.CHINESE,"正确答案：%s",answerTips);
                    tipsView.setText(answerTips);
                }


            } else {
                //未完成
                resultIcon.setImageLevel(2);
            }

        }

    }

    //加载布局
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout is inflated without attaching it to container, because the fragment system
        // adds the returned view itself.
        tag = "ExerType9";
        return inflater.inflate(R.layout.fragment_exertype9, container, false);
    }


    //点击显示提示
    public class HintClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if(tipsView.getText().equals("点击提示")) {
                String path = (String) v.getTag();
                //显示提示内容
                tipsView.setText(path);
                if(hintTimer != null) {
                    //３秒后恢复
                    hintTimer.cancel();
                    hintTimer.start();
                }
            }
        }
    }

    public class MenuClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Lists each record's localPath in list order, with the list position as the menu
            // order.
            if (unit.m_exerlist == null) return;
            //生成目录菜单
            activity.playClickSound();
            PopupMenu popupMenu = new PopupMenu(activity, v);
            Menu menu = popupMenu.getMenu();
            final int count = unit.m_exerlist.size();
            for (int i = 0; i < count; i++) {
                LessonRecord record = unit.m_exerlist.get(i);
                // Item ids are list index plus one, so the click handler subtracts one to get back
                // to the index.
                menu.add(Menu.NONE, i + 1, i, record.localPath);
            }
            //绑定监视
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    activity.playClickSound();
                    //修正序号，并跳转
                    final int idx = item.getItemId() - 1;
                    // This page's onViewCreated reads StudyingIndex to pick its record, so the
                    // index is updated before navigating.
                    unit.StudyingIndex = idx;
                    navigateToExercise(exerType9.this, idx);
                    return true;
                }
            });

            //显示菜单
            popupMenu.show();
        }
    }

    //错题本操作的结果
    @Override
    public void onResponse(int what, String taskTag, JSONArray arr, String outmsg, byte[] filebytes) {
        // Only responses to request 132 that carry the tag saved in pendingTag are handled; an
        // outmsg of "OK" shows success, and anything else shows the retry message.
        if (what == 132) {
            if (!taskTag.equals(pendingTag)) return;
            final String tail = unit._id == -400 ? "移出" : "添加";
            final String tip;
            if (outmsg.equals("OK")) {
                tip = tail + "错题本成功。";
            } else {
                tip = "未能正确" + tail + "错题本，请稍后再试。";
            }
            Toast.makeText(activity, tip,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 功能键：清空、删除、确定
     */
    public class KeypadTouchListener implements View.OnTouchListener {

        /**
         * Shows a darker background while pressed and acts only on ACTION_UP; ACTION_CANCEL
         * restores the background without acting. Returning true consumes every event, so these
         * buttons need no click listeners.
         */
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (blanks == null) return true;
            if (selectedIndex < 0 || selectedIndex >= blanks.size()) return true;
            BlankItem blank = blanks.get(selectedIndex); //选中状态
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                view.setBackgroundResource(R.drawable.gradual_yellow_d);   //按钮点击后深色背景
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                view.setBackgroundResource(R.drawable.gradual_yellow);
                if (event.getAction() == MotionEvent.ACTION_CANCEL) return true;
                //获取点击按钮并处理
                Button button = (Button) view;
                // The action is chosen by the button's label text.
                switch (button.getText().toString()) {
                    case "清空":
                        activity.playClickSound();
                        // Clearing also resets the colour, which grading may have set to right or
                        // wrong.
                        blank.view.setText("");
                        blank.view.setTextColor(getResources().getColor(R.color.colorLightBlack));
                        break;
                    case "删除":
                        activity.playClickSound();
                        // Removes the last character; an empty blank is left unchanged, and the
                        // text keeps any colour set by grading.
                        String fill = blank.view.getText().toString();
                        if (fill.length() > 0) {
                            fill = fill.substring(0, fill.length() - 1);
                            blank.view.setText(Html.fromHtml("<b>"+fill+"</b>"));
                        }
                        break;
                    case "确定": {
                        // Grades all blanks, not just the selected one, and plays the result
                        // sound.
                        checkAnswers(exerType9.this, true);
                    }
                }
            }

            return true;
        }
    }
    /**
     * 点按字母后落向填空
     */
    public class LetterTouchListener implements View.OnTouchListener {

        /**
         * On release, appends the key's letter to the selected blank.
         */
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (blanks == null) return true;
            if (selectedIndex < 0 || selectedIndex >= blanks.size()) return true;
            BlankItem blank = blanks.get(selectedIndex); //选中状态
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                view.setBackgroundResource(R.drawable.gradual_blue_d);  //按下时深色底
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                view.setBackgroundResource(R.drawable.gradual_blue);  //恢复蓝色底
                if (event.getAction() == MotionEvent.ACTION_CANCEL) return true;
                //获取当前按钮字符
                String one = ((TextView)view).getText().toString();
                //获取填空当前内容
                String origin = blank.view.getText().toString();
                //限制填写长度：最长答案再多２个字母
                if(origin.length() < blank.maxLength + 2) {
                    activity.playClickSound();
                    //填写一个字母
                    origin += one;
                    blank.view.setText(Html.fromHtml("<b>"+origin+"</b>"));
                }else{
                    activity.playWrongSound();
                }
            }

            return true;
        }
    }

    //选中填空并生成候选字母
    @SuppressLint("ClickableViewAccessibility")
    public final void selectBlank(int idx) {
        if (blanks == null) return;
        if (letterLayout == null) return;
        //修改填空的选中样式
        selectedIndex = idx;
        BlankItem current = null;
        for (int i = 0; i < blanks.size(); i++) {
            BlankItem blank = blanks.get(i);
            if (i == idx) {
                blank.view.setBackgroundResource(R.drawable.layer_editing);    //正在输入
                current = blank;
            } else {
                blank.view.setBackgroundResource(R.drawable.layer_edit);    //未选中
            }
        }
        if (current == null) return;
        letterLayout.removeAllViews();

        //收集答案中所有不同的字母
        String text = current.answer.trim().replace("/", "");
        final int total = text.length();
        if (total > 0) {
            //创建单词的字母列表
            java.util.ArrayList<String> letters = new java.util.ArrayList<>();
            for (int i = 0; i < total; i++) {
                String one = text.substring(i,i+1);
                if (!letters.contains(one)) {
                    letters.add(one);
                }
            }
            //增加干扰字母
            final int expectSize = letters.size() + MainApp.currentBook.extraLetters;
            // With extraLetters 4 and 6 distinct letters, expectSize is 10 and 10 < 22, so random
            // lowercase letters not yet present are added until there are 10. Otherwise every
            // missing lowercase letter is added, giving 26 keys plus any answer characters that
            // are not lowercase.
            if(expectSize < 26 - MainApp.currentBook.extraLetters){
                //按设定增加字母
                while(letters.size() < expectSize) {
                    //生成随机小写字母，用于填充
                    final int randomNumber = (int) (Math.random() * 26) + 97;
                    String value = String.valueOf((char)randomNumber);
                    if(!letters.contains(value)) {
                        //新字母，加入字母列表
                        letters.add(value);
                    }
                }
            }else{
                //数量过多时，直接补全26个小写字母
                for (int i = 0; i < 26; i++) {
                    String one = String.valueOf((char)(i + 97));
                    if (!letters.contains(one)) {
                        letters.add(one);
                    }
                }
            }
            //打乱顺序
            Collections.shuffle(letters);

            //按键宽度
            int widthForDp = getResources().getDimensionPixelSize(R.dimen.App_size_dp44);
            //按键宽度加间隔
            final int intervalForDp = getResources().getDimensionPixelSize(R.dimen.App_size_dp1) * 2 + widthForDp;
            //每行最多按键数
            final int buttonNo = (MainApp.screenWidth - getResources().getDimensionPixelSize(R.dimen.App_size_dp12)*2) / intervalForDp;
            //按行数平均分配每行按键数
            int lines = (int) Math.ceil((double) letters.size() / buttonNo);
            int buttons = (int) Math.ceil((double) letters.size() / lines);

            //循环全部字母，生成对应候选布局
            LinearLayout container = null;
            for (int i = 0; i < letters.size(); i++) {
                String one = letters.get(i);
                // A new centred row starts every `buttons` letters.
                if (i % (buttons) == 0) {
                    //创建居中的显示行
                    container = new LinearLayout(activity);
                    container.setOrientation(LinearLayout.HORIZONTAL);
                    container.setGravity(Gravity.CENTER);
                    LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    cl.gravity = Gravity.CENTER;
                    container.setLayoutParams(cl);
                    letterLayout.addView(container);
                }
                //创建按钮
                TextView tv = new TextView(activity);
                //居中显示
                tv.setGravity(Gravity.CENTER);
                //布局参数
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp44), getResources().getDimensionPixelSize(R.dimen.App_size_dp44));
                layoutParams.gravity = Gravity.CENTER;
                layoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp1), getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1), getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                tv.setLayoutParams(layoutParams);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                tv.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                tv.setText(one);
                tv.setTextColor(getResources().getColor(R.color.colorAndroidText));
                tv.setBackgroundResource(R.drawable.gradual_blue);    //按钮底色：蓝色
                //绑定点击处理
                tv.setOnTouchListener(letterListener);  //字母加点击
                //加入行区
                container.addView(tv);
            }
        }
    }

    /**
     * One blank: its view, the raw answer, the '/' alternatives, the longest alternative and its
     * length, and its position in blanks.
     */
    public static class BlankItem {
        public TextView view;
        public String answer;  //答案
        public String longestPart;
        public int maxLength;
        public int index;
        public String[] parts;

        /**
         * Exact, case-sensitive match against any alternative; an empty reply counts as right only
         * if some alternative is empty.
         */
        public boolean hasPart(String write) {
            for (String one : parts) {
                if (one.equals(write)) return true;
            }
            return false;
        }
    }

    /**
     * 判断正误并保存记录
     */
    public static void checkAnswers(exerType9 page, boolean playSound) {
        final String answers;
        if(page.blanks != null && page.blanks.size() > 0) {
            StringBuilder fills = new StringBuilder();
            int rightCount = 0;
            for (BlankItem blank : page.blanks) {
                //获取填写内容并拼接
                final String fill = blank.view.getText().toString();
                // Fills are joined with '^' and the trailing '^' is dropped below, e.g. "went", ""
                // and "cat" give "went^^cat", which the restore path splits with limit -1.
                fills.append(fill).append("^");
                if(blank.hasPart(fill)) {
                    rightCount++;
                    blank.view.setTextColor(page.getResources().getColor(R.color.colorRight));
                }else{
                    blank.view.setTextColor(page.getResources().getColor(R.color.colorWrong));
                }
            }
            //写入记录（去掉末尾的分隔符）
            page.currentRecord.parentId = fills.substring(0, fills.length() - 1);
            // Mark out of 1001 by integer division: 2 right of 3 gives 2002/3 = 667, so score =
            // 667/200 = 3; 1 of 3 gives 333 and score 1; all right gives 1001 and score 5. The
            // integer division drops the fraction before Math.round is applied.
            page.currentRecord.lessonId = Math.round(rightCount * 1001 / page.blanks.size());
            //根据实际成绩定分
            page.currentRecord.score = page.currentRecord.lessonId / 200;
            //显示正确答案
            answers = page.currentRecord.endTime;
            String tips = "【" + answers.replace("^","】【") + "】";
            tips = String.format(Locale.CHINESE,"正确答案：%s",tips);
            page.tipsView.setText(tips);
            // Cancelled because the tips view now holds the answers, and the timer would reset it
            // to "点击提示".
            if (page.hintTimer != null) {
                page.hintTimer.cancel();
            }

            //显示成绩
            if (page.currentRecord.score >= 0) {
                if (page.currentRecord.score >= 3) {
                    page.resultIcon.setImageLevel(1);
                    if(playSound) page.activity.playRightSound();
                } else {
                    page.resultIcon.setImageLevel(0);
                    if(playSound) page.activity.playWrongSound();
                }
            } else {
                //不可达的代码
                page.resultIcon.setImageLevel(2);
            }
            //同步到服务器
            if (page.unit._id > 0) {
                page.unit.dataupdated = true;   //激活同步
                new RequestTask(page.activity).request(String.valueOf(130), String.valueOf(page.currentRecord.duration), String.valueOf(page.currentRecord.sortOrder), String.valueOf(page.currentRecord.score),String.valueOf(page.currentRecord.lessonId),page.currentRecord.parentId);
            }
        }else {
            return;
        }

        //标记完成
        page.currentRecord.finished = true;

    }

    //上一题／继续处理
    public class NavClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Steps StudyingIndex back by one unless it is already 0, then navigates by that
            // record's type.
            if (v == prevButton) { //上一题
                activity.playClickSound();
                int No = unit.StudyingIndex;
                if (No > 0) unit.StudyingIndex = --No;
                navigateToExercise(exerType9.this, unit.StudyingIndex);
            } else if (v == nextButton) {
                //自动保存答案
                checkAnswers(exerType9.this, false);
                if (nextButton.getText().equals("继续")) {
                    //进行下一个练习
                    ++unit.StudyingIndex;
                    navigateToExercise(exerType9.this, unit.StudyingIndex);
                } else if (nextButton.getText().equals("结束")) {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            }
        }
    }

    /**
     * Picks the destination from the record's chapterIndex; 11 and 13 share one page, and any
     * other value, such as 10 or 12, leaves the user on the current page.
     */
    public static void navigateToExercise(exerType9 page, int no) {
        //按题目类型跳转到对应练习
        switch (page.unit.m_exerlist.get(no).chapterIndex) {
            case 1:
                page.activity.navController.navigate(R.id.id_exertype1, null, null);
                break;
            case 2:
                page.activity.navController.navigate(R.id.id_exertype2, null, null);
                break;
            case 3:
                page.activity.navController.navigate(R.id.id_exertype3, null, null);
                break;
            case 4:
                page.activity.navController.navigate(R.id.id_exertype4, null, null);
                break;
            case 5:
                page.activity.navController.navigate(R.id.id_exertype5, null, null);
                break;
            case 6:
                page.activity.navController.navigate(R.id.id_exertype6, null, null);
                break;
            case 7:
                page.activity.navController.navigate(R.id.id_exertype7, null, null);
                break;
            case 8:
                page.activity.navController.navigate(R.id.id_exertype8, null, null);
                break;
            case 9:
                page.activity.navController.navigate(R.id.id_exertype9, null, null);
                break;
            case 11:
            case 13:
                page.activity.navController.navigate(R.id.id_exertype11, null, null);
                break;
            case 14:
                page.activity.navController.navigate(R.id.id_exertype14, null, null);
                break;
            case 15:
                page.activity.navController.navigate(R.id.id_exertype15, null, null);
                break;
            case 16:
                page.activity.navController.navigate(R.id.id_exertype16, null, null);
                break;
            default:
                break;
        }
    }

    //提示显示计时，到时恢复为"点击提示"
    public class HintTimer extends CountDownTimer {

        public HintTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long l) {

        }

        @Override
        public void onFinish() {
            // Skips the reset once the fragment is destroyed or its view is gone, since the timer
            // can finish after that.
            if (destroyed) return;
            if (getView() != null) {
                if(tipsView != null) {
                    tipsView.setText("点击提示"); //去除提示内容
                }
            }
        }
    }
}
