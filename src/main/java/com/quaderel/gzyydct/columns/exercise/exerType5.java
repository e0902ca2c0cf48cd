/*
 * Runs one matching exercise. It builds a numbered row with a single blank for each sentence, and
 * a shuffled tray of word chips. The learner drags words from the tray into the blanks, then the
 * answers are scored and saved. onViewCreated reads the current record of unitInfo and builds the
 * views. DragTouchListener moves hidden floating copies of the chips and records which copy sits
 * in which blank through view tags. checkAnswers compares blank texts with the answer words,
 * computes the score and uploads it. The navigation and menu listeners change
 * unitInfo.StudyingIndex and then open the fragment matching the chosen record's type.
 */
package com.quaderel.gzyydct.columns.exercise;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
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
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.navigation.NavController;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.userdata.BookInfo;
import com.quaderel.gzyydct.utilitis.WordWrapView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

import app.common.util.ui.ScreenUtils;
import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.base.RequestTask;
import app.ui.dialog.model.LessonRecord;

//同步练习 / 练习区
//匹配题，拖动选项到填空位置，放错后可再拖放
public class exerType5  extends BaseFragment {
    /**
     * Id returned by the last mistake-book request; onResponse ignores replies whose id differs.
     */
    public String requestId;
    /**
     * Taken from MainApp.currentBook.currentUnit when the fragment is constructed. StudyingIndex
     * selects the record shown, and an _id of -400 switches titles, buttons and navigation to the
     * mistake-book variants.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;
    /**
     * As used here, startTime holds the sentences, endTime the answer words, parentId the saved
     * answers and score the last score, where a negative score means not yet answered.
     */
    public LessonRecord currentExercise;
    public Button prevButton, nextButton;
    public ImageView resultImage;
    /**
     * Counts only drops that land in a blank, including drops that replace a word already there.
     * checkAnswers divides the 40-point part of the score by it.
     */
    public int moveCount;  //记录拖动次数
    public RelativeLayout dragLayout; // 拖动布局容器
    /**
     * Set in a post after layout, so it is 0 until the first layout pass has run; the move clamp
     * uses it.
     */
    public int containerWidth;     //拖动选项的活动范围（右和下）
    public int containerHeight;
    public LinearLayout questionsLayout;
    /**
     * Holds the visible chips; each chip's tag is its hidden floating copy in dragLayout.
     */
    public WordWrapView answerWrapView; // 单词块容器
    /**
     * The floating copy being moved, or null when no drag is in progress; MOVE, UP and CANCEL do
     * nothing while it is null.
     */
    public TextView draggingView=null; // 当前拖动的视图
    public float lastTouchX, lastTouchY;
    /**
     * One blank per sentence, in sentence order, so blank i is compared with answer word i. A
     * blank's tag is the floating copy dropped into it, or null when empty.
     */
    public ArrayList<TextView> blankViews; // 填空处列表

    // 拖动功能
    public class DragTouchListener implements View.OnTouchListener {
        /**
         * Every gesture starts on dragLayout. DOWN picks up either a tray chip or the word in a
         * filled blank and shows its floating copy at that spot; MOVE follows the finger; UP drops
         * onto the blank with the largest overlap or sends the word back to the tray. Returning
         * true on DOWN keeps the rest of the gesture coming here.
         */
        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    float rawx = event.getRawX();
                    float rawy = event.getRawY();
                    // Reused screen-position buffer for each hit test below.
                    int location[] = {0,0};
                    TextView touchView = null;
                    int nCount = answerWrapView.getChildCount();
                    // Hit test against screen rectangles with strict comparisons, so a touch
                    // exactly on an edge misses. The loop stops at the first chip containing the
                    // point, even an invisible one.
                    for(int i=0;i<nCount;i++){
                        touchView = (TextView)answerWrapView.getChildAt(i);
                        touchView.getLocationOnScreen(location);
                        float left = location[0];    //这里x,y分别是textview的左上角的坐标
                        float top = location[1];
                        float right = left+touchView.getWidth();
                        float bottom = top+touchView.getHeight();
                        if (rawx > left && rawx < right && rawy > top && rawy < bottom) {
                            break;
                        }
                        // Cleared on a miss so that null after the loop means no chip was hit.
                        touchView = null;
                    }
                    TextView tv;
                    // Only when no chip slot was hit are the blanks tested, using the same
                    // rectangle rule.
                    if(touchView==null){  //查查是否有填空框
                        nCount = blankViews.size();
                        for(int i=0;i<nCount;i++){
                            touchView = blankViews.get(i);
                            touchView.getLocationOnScreen(location);
                            float left = location[0];    //这里x,y分别是textview的左上角的坐标
                            float top = location[1];
                            float right = left+touchView.getWidth();
                            float bottom = top+touchView.getHeight();
                            if (rawx > left && rawx < right && rawy > top && rawy < bottom) {
                                break;
                            }
                            touchView = null;
                        }
                        if(touchView==null){
                            return  true;
                        }else {
                            // A blank whose tag is not a TextView holds no dropped word, so the
                            // touch is consumed without starting a drag.
                            if(!(touchView.getTag() instanceof TextView)){
                                return  true;
                            }else if(touchView.getVisibility()==View.INVISIBLE){
                                return  true;
                            }else{  //将选项恢复
                                // Tag chain: blank → floating copy → tray chip. The blank is
                                // emptied first, so a missed drop leaves it empty.
                                tv = (TextView)touchView.getTag();
                                TextView orgtv = (TextView)tv.getTag();
                                touchView.setText("_____");
                                touchView.setTag(null);
                                // The copy's position is the row's offset plus the blank's offset
                                // inside the row, so it appears where the word sat.
                                ViewGroup group = (ViewGroup) touchView.getParent();
                                float pox = group.getX();
                                tv.setX(pox+touchView.getX());
                                pox =group.getY();
                                tv.setY(pox+touchView.getY());
                                tv.setVisibility(View.VISIBLE);
                                // The tray chip stays hidden while the word is lifted out of a
                                // blank; UP or CANCEL decide whether it returns to the tray.
                                orgtv.setVisibility(View.INVISIBLE);
                            }
                        }
                    }else{  //拖动选项，作选项隐藏处理
                        // A chip's tag is its floating copy; that copy, not the chip, is what
                        // moves.
                        tv = (TextView)touchView.getTag();
                        // An invisible chip means its word already sits in a blank. Touching its
                        // empty slot does nothing, and the blanks are not checked.
                        if(touchView.getVisibility()==View.INVISIBLE){
                            return  true;
                        }else {
                            // Hides the chip and shows its copy at the same spot (tray offset plus
                            // chip offset), so the word appears to lift off the tray.
                            touchView.setVisibility(View.INVISIBLE);
                            float pos = answerWrapView.getX();
                            tv.setX(pos + touchView.getX());
                            pos = answerWrapView.getY();
                            tv.setY(pos + touchView.getY());
                            tv.setVisibility(View.VISIBLE);
                        }
                    }

                    // Both pick-up paths reach here with tv set to the floating copy. The raw
                    // touch point is stored as the reference for MOVE deltas.
                    draggingView = tv;
                    lastTouchX = event.getRawX();
                    lastTouchY = event.getRawY();
                    return true;

                case MotionEvent.ACTION_MOVE:
                    if (draggingView == null) return false;

                    // dx and dy are old minus new, so subtracting them moves the view with the
                    // finger. For example, y=100, last=500, raw=520 gives dy=-20 and newY=120.
                    float dx = lastTouchX - event.getRawX();
                    float dy = lastTouchY - event.getRawY();

                    float newY = draggingView.getY() - dy;
                    float newX = draggingView.getX() - dx;

                    // 垂直边界约束
                    if (newY < 0) newY = 0;
                    else if (newY > containerHeight - draggingView.getHeight()) newY = containerHeight- draggingView.getHeight();

                    // 水平边界约束 (保持视图完全显示)
                    if (newX < 0) newX = 0;
                    else if (newX > containerWidth - draggingView.getWidth()) newX = containerWidth - draggingView.getWidth();

                    // 更新位置
                    draggingView.setX(newX);
                    draggingView.setY(newY);
                    lastTouchX = event.getRawX();
                    lastTouchY = event.getRawY();
                    return true;

                case MotionEvent.ACTION_UP:
                    if (draggingView == null) return false;
                    // 计算拖动后正确的匹配位置
                    Rect dragRect = new Rect();
                    // Uses the on-screen visible rectangle so it can be compared with the blanks'
                    // rectangles in the same coordinates.
                    draggingView.getGlobalVisibleRect(dragRect);     //获取拖动的选项可见区域
                    // Width times height is computed in int and then widened to double.
                    double dragArea = dragRect.width() * dragRect.height();

                    double maxArea = 0;
                    TextView target = null;
                    double blankArea = 0;
                    int blankCount = blankViews.size();
                    // Keeps the blank with the largest overlap from ScreenUtils.overlapArea. On a
                    // tie, the earlier blank wins because the comparison is strict.
                    for(int i=0;i<blankCount;i++) {
                        TextView blank = blankViews.get(i);
                        Rect blankRect = new Rect();
                        blank.getGlobalVisibleRect(blankRect);

                        // 计算重叠区域面积
                        double overlapArea = ScreenUtils.overlapArea(dragRect, blankRect);
                        if (overlapArea > maxArea) {
                            maxArea = overlapArea;
                            blankArea = blankRect.width()*blankRect.height();
                            target = blank;
                        }
                    }
                    // A drop counts if the overlap exceeds 1 pixel and covers more than half of
                    // either the word or the blank. For example, a 200x60 word (12000) over a
                    // 150x60 blank (9000) with overlap 5000 fails the word test (6000) but passes
                    // the blank test (4500), so it is accepted.
                    if(maxArea>1&&(maxArea>dragArea*0.5 || maxArea>blankArea *0.5))
                        ;
                    else
                        target = null;

                    if (target != null) {
                        // Counts only accepted drops, so re-dropping the same word raises
                        // moveCount and lowers the score.
                        moveCount++;
                        //先检查要填人的空位，有没有之前移动的选项，如果有就更改那个选项的可见性
                        if(target.getTag()!=null){
                            TextView placed = (TextView)target.getTag();
                            TextView orgtv = (TextView)placed.getTag();
                            orgtv.setVisibility(View.VISIBLE);
                            placed.setVisibility(View.INVISIBLE);
                        }
                        //将拖动的选项放到空位，位置由它的父控件决定自动，空位标记位为拖动的选项，也好追踪
                        target.setTag(draggingView);
                        target.setText(draggingView.getText().toString());

                        //拖动的选项变为不可见，表示已填入空位
                        TextView orgtv = (TextView)draggingView.getTag();
                        // Both the chip and the copy are hidden; the word is now visible only as
                        // the blank's text.
                        orgtv.setVisibility(View.INVISIBLE);
                        draggingView.setVisibility(View.INVISIBLE);

                        draggingView = null;
                        // Requests a redraw of the sentence rows so the new blank text shows.
                        questionsLayout.postInvalidate();
                    } else {
                        // 未放置到空位，重新显示原选项
                        TextView orgtv = (TextView)draggingView.getTag();
                        orgtv.setVisibility(View.VISIBLE);
                        draggingView.setVisibility(View.INVISIBLE);
                        draggingView = null;
                    }
                    return true;

                case MotionEvent.ACTION_CANCEL:   // 触摸取消事件
                    if (draggingView == null) return false;
                    // A cancelled gesture is treated like a missed drop.
                    TextView orgtv = (TextView)draggingView.getTag();
                    orgtv.setVisibility(View.VISIBLE);
                    draggingView.setVisibility(View.INVISIBLE);
                    draggingView = null;
                    return true;
            }
            // Other actions, such as extra pointers, are not consumed.
            return false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // Sets the inherited tag to this screen's name, then inflates the layout without attaching
        // it.
        tag = "ExerType5";
        return inflater.inflate(R.layout.fragment_exertype5,container,false);
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    /**
     * Builds the whole exercise screen from the current record, or leaves to the start or
     * mistake-book page when StudyingIndex points past the list or at a null record. The order
     * matters: blankViews and the chip pairs must exist before the touch listener and checkAnswers
     * can use them.
     */
    @SuppressLint({"ClickableViewAccessibility","RtlHardcoded","SetTextI18n"})
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles(unitInfo._id==-400?"错题本":"同步练习", "匹配题");
        // The assignment inside the condition fills currentExercise only when the index is in
        // range.
        if (unitInfo.StudyingIndex >= unitInfo.m_exerlist.size()
                || (currentExercise = unitInfo.m_exerlist.get(unitInfo.StudyingIndex)) == null) {
            if(unitInfo._id==-400)
                activity.navController.navigate(R.id.id_exerbook,null,null);
            else
                activity.navController.navigate(R.id.id_exerstart,null,null);
            return;
        }
         // Back icon: while m_Exerstate is 0 it returns to the start page, or to the mistake book
         // when the unit is -400; otherwise it goes to the finish page.
         View.OnClickListener topListener = new View.OnClickListener(){
            @Override
            public void onClick(View v){
                activity.playClickSound();
                if(unitInfo.m_Exerstate==0){
                    if(unitInfo._id==-400)
                        activity.navController.navigate(R.id.id_exerbook,null,null);
                    else
                        activity.navController.navigate(R.id.id_exerstart,null,null);
                }else
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
            }
        };
        TextView tvTitle = rootView.findViewById(R.id.tvTitle);
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        Button goBackButton = rootView.findViewById(R.id.btGoback);
        resultImage = rootView.findViewById(R.id.ivIfdo);
        questionsLayout = rootView.findViewById(R.id.llQuestions);
        answerWrapView = rootView.findViewById(R.id.wwAnswer);

        // 初始化拖动布局
        dragLayout = rootView.findViewById(R.id.rlDrag);
        // Sizes are read after layout, because getWidth and getHeight return 0 before the view is
        // measured.
        dragLayout.post(new Runnable() {
            @Override
            public void run() {
                // 在布局绘制完成后获取大小
                containerHeight = dragLayout.getHeight();
                containerWidth = dragLayout.getWidth();
            }
        });
        // 设置拖动事件监听器
        dragLayout.setOnTouchListener(new DragTouchListener());

        // Reset on each view creation, so the score counts only drops made during this visit.
        moveCount = 0;
        rootView.findViewById(R.id.ivBack).setOnClickListener(topListener);
        rootView.findViewById(R.id.ivMenu).setOnClickListener(new MenuClickListener());

        int nCount = unitInfo.m_exerlist.size();
        // Index 0 of 5 exercises shows "1/5".
        tvTitle.setText(String.format(Locale.CHINESE,"同步测验（匹配题） %d/%d", unitInfo.StudyingIndex+1,nCount ));
        prevButton.setText("上一题");
        if(unitInfo.StudyingIndex==0) prevButton.setVisibility(View.INVISIBLE);
        else prevButton.setVisibility(View.VISIBLE);
        // NavClickListener compares against these exact texts to decide between moving on and
        // finishing.
        if(unitInfo.StudyingIndex ==(nCount-1)) nextButton.setText("结束");
        else nextButton.setText("继续");
        Space space = rootView.findViewById(R.id.spGoback);
        // The extra finish button and its spacer appear only when m_Exerstate is non-zero.
        if (unitInfo.m_Exerstate == 0) {
            goBackButton.setVisibility(View.GONE);
            space.setVisibility(View.GONE);
        } else {
            goBackButton.setVisibility(View.VISIBLE);
            space.setVisibility(View.VISIBLE);
            goBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            });
        }
        TextView tvExerciseInfo = rootView.findViewById(R.id.tvExerciseInfo);
        tvExerciseInfo.setText("拖动选项到空格，放错重新拖放。");

        // 解析句子
        blankViews = new ArrayList<>(); //空位控件
        // startTime holds the sentences separated by "##"; a null or blank value leaves the screen
        // without rows or words.
        String sentence = currentExercise.startTime;

        if (sentence != null && sentence.trim().length()>0) {
            String sentences[] = sentence.split("##");
            int nSegC = sentences.length;
            for (int i = 0; i < nSegC; i++) {
                LinearLayout sentence_itemview = new LinearLayout(activity);
                LinearLayout.LayoutParams params = ScreenUtils.createLayoutParams(sentence_itemview, 0,3,ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp2),getResources().getDimensionPixelSize(R.dimen.App_size_dp2),getResources().getDimensionPixelSize(R.dimen.App_size_dp2),getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                params.gravity = Gravity.LEFT;
                sentence_itemview.setLayoutParams(params);
                sentence_itemview.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4),getResources().getDimensionPixelSize(R.dimen.App_size_dp4),getResources().getDimensionPixelSize(R.dimen.App_size_dp4),getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                sentence_itemview.setBackgroundResource(R.drawable.shape_item_view);
                questionsLayout.addView(sentence_itemview);

                // A "^" inside a sentence is shown as a space.
                String oneS = sentences[i].trim().replace("^"," ");
                // Each sentence is normalised to contain a "_____" marker. A sentence without
                // "___" gets "  _____" through ScreenUtils.concatText; otherwise every "___" run
                // is widened to five underscores.
                if(!oneS.contains("___"))
                    oneS = ScreenUtils.concatText(oneS,"  _____");
                else
                    oneS = oneS.replace("___","_____");
                String blankStr="_____";
                // Only the first marker becomes a blank. For "I _____ apples", nIdx=2, left="I"
                // (the character just before the marker is dropped) and right=" apples".
                int nIdx = oneS.indexOf(blankStr);
                // Math.max keeps the end index at 0 when the marker starts the sentence, giving an
                // empty left part.
                String left = oneS.substring(0,Math.max(0,nIdx-1));
                String right = oneS.substring(nIdx + blankStr.length());

                TextView tv = new TextView(activity);
                tv.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4),getResources().getDimensionPixelSize(R.dimen.App_size_dp2),getResources().getDimensionPixelSize(R.dimen.App_size_dp2),getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                tv.setLayoutParams(params);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float)16.0);
                // Numbered label, such as "1. ", for sentence i.
                tv.setText((i+1)+". ");
                tv.setTextColor(getResources().getColor(R.color.colorAndroidText));
                sentence_itemview.addView(tv);

                tv = new TextView(activity);
                tv.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp2),getResources().getDimensionPixelSize(R.dimen.App_size_dp2),getResources().getDimensionPixelSize(R.dimen.App_size_dp2),getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                tv.setLayoutParams(params);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float)16.0);
                tv.setText(left);
                tv.setTextColor(getResources().getColor(R.color.colorAndroidText));
                sentence_itemview.addView(tv);

                // The blank's size and background differ from the plain text; it starts as
                // "_____", which checkAnswers treats as a wrong answer.
                TextView blank_tv = new TextView(activity);
                blank_tv.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp8),getResources().getDimensionPixelSize(R.dimen.App_size_dp2),getResources().getDimensionPixelSize(R.dimen.App_size_dp8),getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                blank_tv.setLayoutParams(params);
                blank_tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float)18.0);
                blank_tv.setText("_____");
                blank_tv.setTextColor(getResources().getColor(R.color.colorAndroidText));
                blank_tv.setBackgroundResource(R.drawable.shape_wordquestion);
                sentence_itemview.addView(blank_tv);
                // blankViews gets exactly one entry per sentence, in the same order as the rows.
                blankViews.add(blank_tv); // 记录填空处

                // When the blank ends the sentence, no right-hand view is added.
                if(right.length()>0){
                    TextView rightTv = new TextView(activity);
                    rightTv.setPadding(0,getResources().getDimensionPixelSize(R.dimen.App_size_dp2),0,getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                    rightTv.setLayoutParams(params);
                    rightTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float)16.0);
                    rightTv.setText(right);
                    rightTv.setTextColor(getResources().getColor(R.color.colorAndroidText));
                    sentence_itemview.addView(rightTv);
                }
            } //--------end for loop------------

            // endTime holds the correct words in sentence order, separated by "^".
            String blankwords = currentExercise.endTime;
            if (blankwords != null && blankwords.trim().length() > 0) {
                String words[]  = blankwords.split("\\^");
                // 正确答案词汇随机排序
                List<String> wordList = Arrays.asList(words);
                Collections.shuffle(wordList);
                nCount = wordList.size();
                for (int i=0;i<nCount;i++) {
                    final String oneword = wordList.get(i).trim();
                    // Visible tray chip for one word.
                    TextView tv = new TextView(activity);
                    tv.setGravity(Gravity.CENTER);
                    tv.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp12),getResources().getDimensionPixelSize(R.dimen.App_size_dp2),getResources().getDimensionPixelSize(R.dimen.App_size_dp12),getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                    ViewGroup.LayoutParams params2 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    tv.setLayoutParams(params2);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float)18.0);
                    tv.setText(oneword);
                    tv.setTextColor(getResources().getColor(R.color.colorAndroidText));
                    tv.setBackgroundResource(R.drawable.shape_clicktext);
                    answerWrapView.addView(tv); // 添加到单词块容器
                    //------------------------------------------------------------------------------
                    //创建和选项一致的文本框，作为可拖动的选项，拖动的选项会显示到这个对象中
                    TextView dragView = new TextView(activity);
                    dragView.setGravity(Gravity.CENTER);
                    dragView.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp12),getResources().getDimensionPixelSize(R.dimen.App_size_dp2),getResources().getDimensionPixelSize(R.dimen.App_size_dp12),getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                    dragView.setLayoutParams(params2);
                    dragView.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float)18.0);
                    dragView.setText(oneword);
                    dragView.setTextColor(getResources().getColor(R.color.colorAndroidText));
                    dragView.setBackgroundResource(R.drawable.shape_clicktext);
                    dragLayout.addView(dragView);
                    //设置默认是不可见的
                    dragView.setVisibility(View.INVISIBLE);
                    //相同的选项处理为关联状态，这样做，当显示选项时，它会与答题卡内的选项关联，也会与隐藏的对应答案选项关联，也就可以知道它原来的父控件容器
                    tv.setTag(dragView);    //相互关联，选项显示在答题卡的
                    dragView.setTag(tv);    //对应的选项显示在拖动控件中，隐藏的

                }
                //-----已有答案信息-------------------------
                int ifdo = currentExercise.score;
                if(ifdo>=0){
                    resultImage.setImageLevel(ifdo>=3?1:0);
                    // parentId holds the saved answers separated by "^", in sentence order.
                    String stredit = currentExercise.parentId;
                    if(stredit!=null && stredit.trim().length()>0){
                        // A fresh split gives the unshuffled answer order that matches the blanks.
                        String article[] = blankwords.split("\\^");
                        String editAnswer[] = stredit.split("\\^");
                        // This loop assumes at least nCount blanks and nCount saved entries; fewer
                        // would throw an index exception.
                        for (int i=0;i<nCount;i++) {
                            String oneword = article[i].trim();
                            TextView blank_tv = blankViews.get(i);
                            String inputtx = editAnswer[i].trim();
                            // Only the blank text is restored; the blank tags stay null and the
                            // chips stay in the tray.
                            blank_tv.setText(inputtx);
                            if(inputtx.trim().equals(oneword)){
                                blank_tv.setBackgroundResource(R.drawable.shape_wordquestionright);
                            }else{
                                blank_tv.setBackgroundResource(R.drawable.shape_wordquestionwrong);
                                // Small label showing the correct word. Storing it as the row's
                                // tag lets checkAnswers reuse it instead of adding a second one.
                                TextView richtxv = new TextView(activity);
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                params.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp8),0,0,getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                                richtxv.setLayoutParams(params);
                                richtxv.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4),getResources().getDimensionPixelSize(R.dimen.App_size_dp1),getResources().getDimensionPixelSize(R.dimen.App_size_dp4),getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                                richtxv.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float)12.0);
                                richtxv.setText(oneword);
                                richtxv.setTextColor(getResources().getColor(R.color.colorAndroidText));
                                richtxv.setBackgroundColor(getResources().getColor(R.color.colorLightText));
                                LinearLayout linearLayout = (LinearLayout)blank_tv.getParent();
                                linearLayout.addView(richtxv);
                                linearLayout.setTag(richtxv);
                            }
                        }
                    }
                }else
                    resultImage.setImageLevel(2);
            }
        } // end of sentence

        // Captured once for the click handler; only a positive value sends a request.
        int sortOrder = currentExercise.sortOrder;
        Button addErrorButton = rootView.findViewById(R.id.btAddexercise);
        if(unitInfo._id==-400) {
            addErrorButton.setText("移出错题本");
            Drawable ddw = getResources().getDrawable(R.drawable.ic_remove_word);
            ddw.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24),getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            addErrorButton.setCompoundDrawables(null, ddw, null, null);
        }else{
            addErrorButton.setText("加入错题本");
            Drawable ddw = getResources().getDrawable(R.drawable.ic_add_word);
            ddw.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24),getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            addErrorButton.setCompoundDrawables(null, ddw, null, null);
        }

        View.OnClickListener eBtListener = new View.OnClickListener(){  //处理错题本更改
            @Override
            public void onClick(View v) {
                // Only records with a positive sortOrder can be added to or removed from the
                // mistake book. requestId is kept so onResponse can match the reply.
                if(sortOrder>0) {
                    // The book is flagged for refresh when the request is sent, before the reply
                    // arrives.
                    MainApp.currentBook.needRefresh = true;
                    requestId = new RequestTask(activity).request(String.valueOf(132),String.valueOf(sortOrder),String.valueOf(unitInfo._id));
                }
            }
        };
        addErrorButton.setOnClickListener(eBtListener);

        // 设置导航按钮监听器
        NavClickListener navListener = new NavClickListener();
        prevButton.setOnClickListener(navListener);
        nextButton.setOnClickListener(navListener);
        Button okButton = rootView.findViewById(R.id.btOK);
        // The background swaps on press and release; the answer check runs from here, not from a
        // click listener.
        okButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    //按下按钮的动作
                    view.setBackgroundResource(R.drawable.gradual_yellow_d);
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    // 抬起按钮的动作
                    view.setBackgroundResource(R.drawable.gradual_yellow);
                    if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) return false;
                    activity.playClickSound();
                    checkAnswers(exerType5.this);
                }
                // Returning false leaves the button's default touch handling in place. The check
                // runs on lift only; a cancel just restores the background.
                return false;
            }
        });
        // Posted so each row has its real width when shrinkTextToFit measures it.
        questionsLayout.post(new Runnable(){
            @Override
            public void run() {
                //自动调整各句的字体大小
                int nCount = blankViews.size();
                for(int i=0;i<nCount;i++){
                    LinearLayout sitem_view = (LinearLayout)blankViews.get(i).getParent();
                    shrinkTextToFit(sitem_view);   //收缩字体大小， 以让显示在单行中
                }
            }
        });
    }

    /**
     * Shrinks every TextView in a row until the row's text fits on one line. Each child is cast to
     * TextView, which holds for the rows built here, including the correction label.
     */
    public final void shrinkTextToFit(LinearLayout layout1) {
        // 计算所有 TextView 的总宽度
        int  nCount = layout1.getChildCount();
        float totalW =0;
        for(int i=0;i<nCount;i++) {
            TextView textView1 = (TextView) layout1.getChildAt(i);
            // 获取 TextView 的 LayoutParams
            ViewGroup.MarginLayoutParams tlayoutParams = (ViewGroup.MarginLayoutParams) textView1.getLayoutParams();

            // Desired width is the measured text plus horizontal padding plus both margins.
            float desiredWidth = textView1.getPaint().measureText(textView1.getText().toString())
                    + textView1.getPaddingLeft() + textView1.getPaddingRight() + tlayoutParams.leftMargin;
            totalW += desiredWidth + tlayoutParams.rightMargin;
        }

        // 获取 LinearLayout 的可用宽度（减去 paddings）
        float availableWidth = layout1.getWidth() - layout1.getPaddingLeft() - layout1.getPaddingRight();

        // 内容宽度超出可用宽度时，逐步缩小 TextView 的字体大小，直到内容适合
        while (totalW > 1 && availableWidth > 1 && totalW > availableWidth) {
            totalW = 0;
            for(int i=0;i<nCount;i++) {
                TextView textView1 = (TextView) layout1.getChildAt(i);
                float ntextsize = textView1.getTextSize();   //原来的字体大小

                // getTextSize returns pixels, so the new size is set in pixels. Sizes drop by 2 px
                // per pass with no lower limit.
                ntextsize -= 2;
                // 收缩字体
                textView1.setTextSize(TypedValue.COMPLEX_UNIT_PX, ntextsize); // 使用像素单位设置字体大小

                // 重新测量 TextView 的宽度
                ViewGroup.MarginLayoutParams tlayoutParams = (ViewGroup.MarginLayoutParams) textView1.getLayoutParams();

                float desiredWidth = textView1.getPaint().measureText(textView1.getText().toString())
                        + textView1.getPaddingLeft() + textView1.getPaddingRight()
                        + tlayoutParams.leftMargin;
                totalW += desiredWidth + tlayoutParams.rightMargin;
            }
        }
    }


    /**
     * Previous keeps the index at 0 or higher. Next always scores the current answers first, then
     * either opens the next record or the finish page.
     */
    public class NavClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if(view==prevButton){
                activity.playClickSound();
                if(unitInfo.StudyingIndex >0)
                    unitInfo.StudyingIndex--;
                navigateToExercise(exerType5.this, unitInfo.StudyingIndex);
            }else if(view==nextButton){
                activity.playClickSound();
                checkAnswers(exerType5.this);
                // Relies on the texts set in onViewCreated; any other text leads nowhere.
                if(nextButton.getText().equals("继续")) {
                    unitInfo.StudyingIndex++;
                    navigateToExercise(exerType5.this, unitInfo.StudyingIndex);
                }else if(nextButton.getText().equals("结束")) {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            }

        }
    }

    //点击验证答案，计算分数
    public static void checkAnswers(exerType5 ext) {
        // Scores the blanks against the answer words, marks each blank right or wrong, adds
        // correction labels, and stores the score and answer string on the record. It uploads them
        // only for units with a positive id. A null or blank answer text returns without scoring.
        int trueCount = 0;
        String sentence = ext.currentExercise.endTime;
        if(sentence==null || sentence.trim().length()<=0)
            return;
        // A fresh split of endTime gives sentence order, unaffected by the tray shuffle.
        String words[]  = sentence.split("\\^");
        int nCount = words.length;
        StringBuilder strResult = new StringBuilder();;
        for (int i=0;i<nCount;i++) {
            String oneword = words[i].trim();
            // Assumes at least as many blanks as answer words.
            TextView blank_tv = ext.blankViews.get(i);
            // An unfilled blank reads "_____" and so counts as wrong.
            String inputtx = blank_tv.getText().toString().trim();
            // Every answer is followed by "^". For example, "go^went^" is built here before
            // ScreenUtils.formatResult turns it into the saved string.
            strResult.append(inputtx).append("^");
            if (inputtx.trim().equals(oneword)) {
                trueCount++;
                // 正确
                blank_tv.setBackgroundResource(R.drawable.shape_wordquestionright);
            }else{
                // 错误
                blank_tv.setBackgroundResource(R.drawable.shape_wordquestionwrong);
                LinearLayout linearLayout = (LinearLayout)blank_tv.getParent();
                // The row's tag holds any correction label added earlier, so repeated checks add
                // at most one label per row.
                TextView richtxv =(TextView)linearLayout.getTag();
                if(richtxv==null){
                    richtxv = new TextView(ext.activity);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.setMargins(ext.getResources().getDimensionPixelSize(R.dimen.App_size_dp8),0,0,ext.getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                    richtxv.setLayoutParams(params);
                    richtxv.setPadding(ext.getResources().getDimensionPixelSize(R.dimen.App_size_dp4),ext.getResources().getDimensionPixelSize(R.dimen.App_size_dp1),ext.getResources().getDimensionPixelSize(R.dimen.App_size_dp4),ext.getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                    richtxv.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float)12.0);
                    richtxv.setText(oneword);
                    richtxv.setTextColor(ext.getResources().getColor(R.color.colorAndroidText));
                    richtxv.setBackgroundColor(ext.getResources().getColor(R.color.colorLightText));
                    linearLayout.addView(richtxv);
                    linearLayout.setTag(richtxv);
                }
                // Re-fit the row because the correction label adds width.
                ext.shrinkTextToFit(linearLayout);
            }
        }

        //积分 = 正确个数*60/总数 + 正确个数*40/拖放次数
        //3分及以上显示为级别1的图标
        String resultStr = ScreenUtils.formatResult(strResult,1,0);    //生成答案串
        // Correctness gives up to 60 points, and efficiency up to 40 when at least one drop was
        // made. With 4 words, 3 correct and 5 drops: 3*60/4 = 45, plus 3*40/5 = 24, giving 69
        // before ScreenUtils.toStars converts it.
        double score = ((double) (trueCount*60)/(double)nCount) ;
        if( ext.moveCount >0)
            score += ((double) (trueCount*40) / (double) ext.moveCount);
        score = ScreenUtils.toStars(score);
        // Uses the same threshold as onViewCreated: 3 or more shows image level 1.
        if(score>=3)
            ext.resultImage.setImageLevel(1);
        else
            ext.resultImage.setImageLevel(0);
        // Truncated to int for storage; onViewCreated later reads it back to choose the image.
        ext.currentExercise.score  = (int)score;
        ext.currentExercise.parentId = resultStr;
        // Only units with a positive id upload results; the mistake book (-400) keeps them
        // locally.
        if(ext.unitInfo._id>0) {
            ext.unitInfo.dataupdated = true;
            String recordtime = String.valueOf(ext.currentExercise.duration);
            String exid = String.valueOf(ext.currentExercise.sortOrder);
            String sco = String.valueOf(ext.currentExercise.score);
            String mfail = "0";
            // Request 130 sends duration, sortOrder, score, a fixed "0" and the formatted answer
            // string.
            new RequestTask(ext.activity).request(String.valueOf(130),recordtime,exid,sco,mfail,ext.currentExercise.parentId);
        }
        ext.currentExercise.finished = true;
    }

    //跳转到指定的练习页面
    public static void navigateToExercise(exerType5 ext, int position) {
        // Opens the screen for the record's chapterIndex. Types 11 and 13 share one screen, and
        // any unlisted type, such as 10 or 12, returns without navigating, even though the caller
        // has already changed StudyingIndex.
        NavController controller = ext.activity.navController;
        int DestId = 0;
        switch (ext.unitInfo.m_exerlist.get(position).chapterIndex) {
            case 1:
                DestId = R.id.id_exertype1;
                break;
            case 2:
                DestId = R.id.id_exertype2;
                break;
            case 3:
                DestId = R.id.id_exertype3;
                break;
            case 4:
                DestId = R.id.id_exertype4;
                break;
            case 5:
                DestId = R.id.id_exertype5;
                break;
            case 6:
                DestId = R.id.id_exertype6;
                break;
            case 7:
                DestId = R.id.id_exertype7;
                break;
            case 8:
                DestId = R.id.id_exertype8;
                break;
            case 9:
                DestId = R.id.id_exertype9;
                break;
            case 11:
            case 13:
                DestId = R.id.id_exertype11;
                break;
            case 14:
                DestId = R.id.id_exertype14;
                break;
            case 15:
                DestId = R.id.id_exertype15;
                break;
            case 16:
                DestId = R.id.id_exertype16;
                break;
            default:
                return;
        }
        controller.navigate(DestId,null, null);
    }

    /**
     * Lists every exercise of the unit by its localPath; picking one sets StudyingIndex and opens
     * that record's screen.
     */
    public class MenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (unitInfo.m_exerlist == null) return;
            activity.playClickSound();
            PopupMenu popup = new PopupMenu(activity, v);
            // 获取 Menu 对象
            Menu menu = popup.getMenu();
            int nCount = unitInfo.m_exerlist.size();
            for (int i = 0; i < nCount; i++) {
                LessonRecord item = unitInfo.m_exerlist.get(i);
                // Item ids are offset by one (i+1) and the order is i; the click handler subtracts
                // one to recover the list index.
                menu.add(0, i+1, i, item.localPath);
            }
            // 设置菜单项点击事件
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    activity.playClickSound();
                    int selectedItem = item.getItemId()-1;
                    unitInfo.StudyingIndex = selectedItem;
                    navigateToExercise(exerType5.this, selectedItem);
                    return true;
                }
            });
            // 显示菜单
            popup.show();
        }
    }

    /**
     * Handles only the mistake-book reply (132) and shows a toast with the outcome.
     */
    @Override
    public void onResponse(int requestCode, String requestId, JSONArray array, String result, byte[] array2) {
        switch (requestCode) {
            case 132:   // 错题本增删返回
                // Drops replies whose id differs from the last request sent from this screen.
                if (!requestId.equals(this.requestId)) break;
                String optionstring = ((unitInfo._id == -400) ? "移出" : "添加");
                StringBuilder strb;
                // Only an exact "OK" counts as success; the wording uses remove or add depending
                // on whether the unit is -400.
                if (result.equals("OK")) {
                    strb = ScreenUtils.builderOf(optionstring);
                    strb.append("错题本成功。");
                }else {
                    strb = ScreenUtils.concat("未能正确", optionstring);
                    strb.append("错题本，请稍后再试。");
                }

                String message = strb.toString();
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }
}
