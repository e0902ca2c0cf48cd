/*
 * Shows one multiple-choice item from the current unit's exercise list, chosen by
 * unitInfo.StudyingIndex, and lets the user answer it, open a tip and move between items.
 * onViewCreated builds the stem, an optional picture and one TextView per option. If the item
 * already has a score, it redraws the stored choice with right, wrong and key-answer marks.
 * OptionTouchListener and TipClickListener update the shared attemptCount, wrongCount and
 * selectedIndex fields, which NavClickListener turns into a score when the next button is pressed.
 * Moving to another item changes StudyingIndex on the shared unit and then calls navigateToItem,
 * which picks the page by the item's chapterIndex.
 */
package com.quaderel.gzyydct.columns.exercise;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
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

import app.common.util.ui.ScreenUtils;
import app.ui.dialog.model.LessonRecord;
import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.base.RequestTask;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.userdata.BookInfo;

import java.io.File;
import java.util.Locale;

import org.json.JSONArray;

/**
 * A fragment for one choice item. All handlers below are inner classes that read and write this
 * fragment's fields directly.
 */
public class exerType1 extends BaseFragment  {
    /**
     * Read once, when the fragment is constructed, from MainApp.currentBook.currentUnit. Every
     * index change made here is written to this shared unit object, so the next page sees it.
     */
    public final BookInfo.UnitInfo unitInfo= MainApp.currentBook.currentUnit;
    /**
     * The item being shown, set inside the range check in onViewCreated. Its fields are used by
     * position: audioUrl is the picture file name, chapterName the stem and tip, startTime the
     * options, endTime the key answer index, and parentId the stored choice.
     */
    public LessonRecord currentItem;
    public TextView tipView;
    /**
     * Counts option releases and tip openings for the current item. It is reset to 0 in
     * onViewCreated and is the divisor of the score formula.
     */
    public int attemptCount;
    /**
     * Counts wrong releases plus tip openings. It is subtracted from attemptCount in the score
     * formula.
     */
    public int wrongCount;
    /**
     * Zero-based index of the chosen option, or -1 while nothing is chosen. It is also the value
     * saved into currentItem.parentId.
     */
    public int selectedIndex;
    public ImageView resultIcon;
    public LinearLayout optionsLayout;
    public Button prevButton,nextButton;
    /**
     * Holds the id returned by RequestTask.request, so that onResponse only handles the reply to
     * this fragment's own request.
     */
    public String requestTag;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sets the tag field that BaseFragment provides before the layout is inflated.
        tag="ExerType1";
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_exertype1, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The timer only exists when the item has a tip. Cancelling it stops onFinish from running
        // against a view that is gone.
        if (tipTimer!=null)
            tipTimer.cancel();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first title depends on whether unitInfo._id is -400. The same test picks the back
        // target below and in the add/remove button.
        activity.setTitles(unitInfo._id==-400?"错题本":"同步练习","选择题");
        // The assignment to currentItem happens inside this check. When StudyingIndex is past the
        // end of the list or the entry is null, the user is sent back to the book or start page,
        // and nothing below runs.
        if (unitInfo.StudyingIndex >= unitInfo.m_exerlist.size() ||
                (currentItem=unitInfo.m_exerlist.get(unitInfo.StudyingIndex))==null){
            if (unitInfo._id==-400)
                activity.navController.navigate(R.id.id_exerbook,null,null);
            else
                activity.navController.navigate(R.id.id_exerstart,null,null);
            return;
        }
        TextView tvTitle=rootView.findViewById(R.id.tvTitle);
        prevButton=rootView.findViewById(R.id.btPre);
        nextButton=rootView.findViewById(R.id.btNxt);
        Button btGoBack=rootView.findViewById(R.id.btGoback);
        resultIcon=rootView.findViewById(R.id.ivIfdo);
        // Counters are reset on every view creation, so revisiting an item starts its attempt
        // tally from zero.
        attemptCount=0;
        wrongCount=0;
        selectedIndex=-1;

        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                // While m_Exerstate is 0, back returns to the book or start page. Any other value
                // sends the user to the finish page.
                if (unitInfo.m_Exerstate==0)
                    if (unitInfo._id==-400)
                        activity.navController.navigate(R.id.id_exerbook,null,null);
                    else
                        activity.navController.navigate(R.id.id_exerstart,null,null);
                else
                    activity.navController.navigate(R.id.id_exerfinish,null,null);
            }
        });
        rootView.findViewById(R.id.ivMenu).setOnClickListener(new MoreMenuClickListener());

        int count=unitInfo.m_exerlist.size();
        // Shows a 1-based position. With StudyingIndex 0 in a list of 10, the title ends in
        // "1/10".
        tvTitle.setText(String.format(Locale.CHINESE,"同步测验（选择题） %d/%d",unitInfo.StudyingIndex+1,count));
        prevButton.setText("上一题");
        // The previous button is hidden on the first item, so NavClickListener never needs to step
        // below 0 from here.
        if (unitInfo.StudyingIndex==0)
            prevButton.setVisibility(View.INVISIBLE);
        else
            prevButton.setVisibility(View.VISIBLE);
        // The label is more than text: NavClickListener compares it with "继续" and "结束" to choose
        // between the next item and the finish page, so both strings must stay in step.
        if (unitInfo.StudyingIndex==count-1)
            nextButton.setText("结束");
        else
            nextButton.setText("继续");

        Space space=rootView.findViewById(R.id.spGoback);
        // The extra go-back button and its spacer appear only when m_Exerstate is non-zero, the
        // same condition that sends the back arrow to the finish page.
        if (unitInfo.m_Exerstate==0) {
            btGoBack.setVisibility(View.GONE);
            space.setVisibility(View.GONE);
        }else {
            btGoBack.setVisibility(View.VISIBLE);
            space.setVisibility(View.VISIBLE);
            btGoBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.navController.navigate(R.id.id_exerfinish,null,null);
                }
            });
        }

        final int sortOrder = currentItem.sortOrder;
        String pictureFileName=currentItem.audioUrl;
        ImageView ivPic=rootView.findViewById(R.id.ivExercise);
        TextView tvInfo=rootView.findViewById(R.id.tvExerciseInfo);
        // A name of two characters or fewer counts as no picture, and the image view is then
        // hidden.
        if (pictureFileName !=null&&pictureFileName.length()>2) {
            tvInfo.setText("    请根据题干和图片，选出正确的选项。");
            // The width is MainApp.screenWidth less 152 units scaled by MainApp.density, rounded.
            // The height keeps a 4:3 ratio, so a width of 800 gives a height of 600.
            int width = MainApp.screenWidth-(int)(152.0f*MainApp.density+0.5f);
            int height = (int)(width*0.75);
            // Only the height is changed, and the view's existing LinearLayout parameters are
            // reused, so the view must sit directly inside a LinearLayout.
            LinearLayout.LayoutParams params= (LinearLayout.LayoutParams) ivPic.getLayoutParams();
            params.height=height;
            ivPic.setLayoutParams(params);
            // The path is put together by ScreenUtils.buildPath from MainApp.filesDir plus
            // "/book", the current book id, "/img/" and the file name.
            File pictureFile=new File(ScreenUtils.buildPath(
                    new StringBuilder().append(MainApp.filesDir).append("/book"),
                    MainApp.currentBook.bookId,
                    "/img/",pictureFileName));
            if (pictureFile.exists())
                ivPic.setImageURI(Uri.fromFile(pictureFile));
            else {
                // A missing file shows the failure image, scaled to the same width and height
                // computed above, so the layout keeps its size.
                ivPic.setImageBitmap(ScreenUtils.loadBitmap(activity,R.drawable.img_load_failure,width,height,false));
            }
        }else{
            tvInfo.setText("请根据题干，选出正确的选项。");
            ivPic.setVisibility(View.GONE);
        }

        String question = currentItem.chapterName;
        TextView tvQuestion=rootView.findViewById(R.id.tvQuestion);
        boolean hasTips=false;
        if (!TextUtils.isEmpty(question)) {
            // The text before '^' is the stem and the text after it is the tip; without '^' the
            // whole text is the stem. Each "___" blank in the stem is shown highlighted.
            int tipPos = question.indexOf("^");
            tvQuestion.setText(Html.fromHtml((tipPos < 0 ? question : question.substring(0, tipPos)).replace("___", "<span style=\"background-color: #BDFD60;\">_____</span>")));
            // The tip counts only if text after '^' is non-blank. With "a ___ b^hint", hasTips is
            // true; with "a ___ b^ ", it is false.
            hasTips=tipPos >= 0 && !TextUtils.isEmpty(question.substring(tipPos+1).trim());
        }else
            tvQuestion.setText("");

        tipView=rootView.findViewById(R.id.tvTips);
        if (hasTips){
            tipView.setVisibility(View.VISIBLE);
            tipView.setOnClickListener(new TipClickListener());
            // The timer is created here but not started. TipClickListener starts it each time a
            // tip is shown.
            tipTimer = new TipCountdownTimer(3000,3000);
        }else
            tipView.setVisibility(View.INVISIBLE);

        // One listener instance serves every option view and tells them apart by the index stored
        // with setTag.
        OptionTouchListener itemTouchListener= new OptionTouchListener();
        optionsLayout=rootView.findViewById(R.id.llItems);
        String items = currentItem.startTime;//optionString
        if (items != null && items.trim().length()>0){
            TextView tvItem;
            LinearLayout.LayoutParams paramsLin;
            // Options are separated by CRLF, and a bare LF does not split them. Each index i gets
            // the letter 'A'+i, so index 2 reads "C. ".
            String[] itemsList=items.split("\r\n");
            char a='A';
            int pd4=getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
            int pd1=getResources().getDimensionPixelSize(R.dimen.App_size_dp1);
            for (int index=0;index<itemsList.length;index++){
                String singleItem=(char)(a+index)+". "+itemsList[index];
                tvItem=new TextView(activity);
                tvItem.setGravity(Gravity.START);
                tvItem.setPadding(pd4, 0, pd4, 0);
                paramsLin=new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                paramsLin.gravity=Gravity.START;
                paramsLin.setMargins(pd1, pd4, pd1, pd4);
                tvItem.setLayoutParams(paramsLin);
                tvItem.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
                tvItem.setPadding(0, pd4, 0, pd4);
                tvItem.setText(singleItem);
                tvItem.setTextColor(getResources().getColor(R.color.colorAndroidText));
                tvItem.setBackgroundResource(R.drawable.gradual_blue);
                // An empty drawable sized like the 24dp key-answer icon is set on every option, so
                // all options start out with a left drawable of the same size.
                Drawable drawable = activity.getDrawable(R.drawable.shape_none);
                if (drawable!=null) {
                    drawable.setBounds(0,0,
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                }
                tvItem.setCompoundDrawablePadding(0);
                tvItem.setCompoundDrawables(drawable, null, null, null);
                tvItem.setOnTouchListener(itemTouchListener);
                // The tag is the boxed Integer index. OptionTouchListener casts it back with (int)
                // to compare with selectedIndex and the answer.
                tvItem.setTag(index);
                optionsLayout.addView(tvItem);
            }
        }

        // A negative score means the item has no result yet and gets image level 2. A stored score
        // of 3 or more shows level 1, the level the touch handler uses for a right answer, and
        // lower scores show level 0.
        if (currentItem.score < 0) {
            resultIcon.setImageLevel(2);
        } else {
            if (currentItem.score >= 3) {
                resultIcon.setImageLevel(1);
            } else {
                resultIcon.setImageLevel(0);
            }
            // The stored choice is restored from parentId, so a revisited item shows the option
            // picked the first time.
            selectedIndex = Integer.parseInt(currentItem.parentId);
            for (int index = 0; index < optionsLayout.getChildCount(); index++) {
                // With no key answer, "-1" is used, which matches no option index, so only the
                // chosen option is marked, as wrong.
                String answer= currentItem.endTime ==null? "-1": currentItem.endTime.trim();
                // The chosen option gets a right or wrong icon; another option that equals the key
                // answer gets the key icon. When the choice is right, the key branch is never
                // reached for it.
                if (index==selectedIndex){
                    final TextView tv= (TextView) optionsLayout.getChildAt(index);
                    Drawable drawable= activity.getDrawable(
                            answer.equals(String.valueOf(selectedIndex))? R.drawable.ic_right:R.drawable.ic_wrong);
                    if (drawable!=null) {
                        int pd4=getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
                        // The 16dp icon is shifted right by 4dp inside its bounds, the same offset
                        // the touch handler uses.
                        drawable.setBounds(pd4, 0,
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp16)+pd4,
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
                    }
                    tv.setCompoundDrawables(drawable, null, null, null);
                    tv.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                    tv.setBackgroundResource(R.drawable.gradual_lblue);
                }else if (answer.equals(String.valueOf(index))){//key answer
                    final TextView tv= (TextView) optionsLayout.getChildAt(index);
                    Drawable drawable= activity.getDrawable(R.drawable.ic_key_answer);
                    if (drawable!=null) {
                        drawable.setBounds(0,0,
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                    }
                    tv.setCompoundDrawablePadding(0);
                    tv.setCompoundDrawables(drawable, null, null, null);
                }
            }
        }
        Button btAddexerList=rootView.findViewById(R.id.btAddexercise);
        // For unit -400 the button removes the item; otherwise it adds it. onResponse picks its
        // message wording by the same test.
        if (unitInfo._id==-400){
            btAddexerList.setText("移出错题本");
            Drawable drawable=getResources().getDrawable(R.drawable.ic_remove_word);
            drawable.setBounds(0,0,getResources().getDimensionPixelSize(R.dimen.App_size_dp24),getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            btAddexerList.setCompoundDrawables(null,drawable,null,null);

        }else{
            btAddexerList.setText("加入错题本");
            Drawable drawable=getResources().getDrawable(R.drawable.ic_add_word);
            drawable.setBounds(0,0,getResources().getDimensionPixelSize(R.dimen.App_size_dp24),getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            btAddexerList.setCompoundDrawables(null,drawable,null,null);
        }
        btAddexerList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requests are sent only for a positive sortOrder. needRefresh is set before the
                // reply arrives, whether or not it later succeeds.
                if (sortOrder > 0){
                    MainApp.currentBook.needRefresh=true;
                    // Request code 132 carries the sortOrder and unit id. The returned id is kept
                    // so that onResponse can match the reply.
                    requestTag=new RequestTask(activity).request(
                            String.valueOf(132), String.valueOf(sortOrder),String.valueOf(unitInfo._id));
                }
            }
        });

        NavClickListener ncl=new NavClickListener();
        this.prevButton.setOnClickListener(ncl);
        this.nextButton.setOnClickListener(ncl);
    }

    @Override
    public void onResponse(int what, String id, JSONArray requestData, String result, byte[] responseBytes) {
        switch (what){
            case 132:
                // Replies with any other id are ignored, such as one from a request made by
                // another page.
                if (!id.equals(requestTag))
                    return;
                String state=unitInfo._id==-400?"移出":"添加";
                // Success is shown only when the result string is exactly "OK". Any other result
                // shows the retry message.
                Toast.makeText(this.activity,
                        (result.equals("OK")?
                                ScreenUtils.builderOf(state)+"错题本成功。":
                                ScreenUtils.concat("未能正确", state)+"错题本，请稍后再试。"), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * A single listener for both the previous and next buttons, telling them apart by reference.
     */
    public class NavClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            if (v==prevButton) {
                activity.playClickSound();
                // The index is only lowered while it is above 0. On the first item this reopens
                // the same item, though the button is hidden there.
                if (unitInfo.StudyingIndex > 0)
                    unitInfo.StudyingIndex -= 1;
                navigateToItem(exerType1.this,unitInfo.StudyingIndex);
            }else if (v==nextButton){
                // With no option chosen, the score stays -1, the same value that marks an item
                // without a result.
                int score=-1;
                // 60 for the right answer, plus up to 40 by the share of attempts that were neither wrong nor tips
                if (selectedIndex>=0) {
                    // The 40-point part uses double arithmetic because of 40.0. Wrong then right
                    // gives 60 + 40*(2-1)/2 = 80, a tip then right also gives 80, and a single
                    // wrong tap gives 0 + 40*0/1 = 0. That raw value goes to ScreenUtils.toStars.
                    double waight = TextUtils.isEmpty(currentItem.endTime) ? 0 :
                            (currentItem.endTime.equals(String.valueOf(selectedIndex)) ? 60 : 0);
                    score = ScreenUtils.toStars(waight + 40.0 * (attemptCount - wrongCount) / attemptCount);
                }

                // the first result of an item is kept and reported
                activity.playClickSound();
                // An already-scored item keeps its old score and choice, so going back and
                // answering again changes neither.
                if (currentItem.score < 0) {
                    currentItem.score=score;
                    currentItem.parentId = String.valueOf(selectedIndex);
                    // Only units with a positive id report the result, through request code 130
                    // with duration, sortOrder, score, "0" and the chosen index.
                    if (unitInfo._id>0) {
                        unitInfo.dataupdated=true;
                        new RequestTask(activity).execute(String.valueOf(130),
                                String.valueOf(currentItem.duration), String.valueOf(currentItem.sortOrder), String.valueOf(currentItem.score), "0", currentItem.parentId);
                    }
                    // The item is marked finished even when the user moves on with no choice, in
                    // which case the score saved is -1.
                    currentItem.finished=true;
                }

                // The label set in onViewCreated decides the action: "继续" moves to the next index,
                // and "结束" opens the finish page.
                if (nextButton.getText().equals("继续")) {
                    unitInfo.StudyingIndex+=1;
                    navigateToItem(exerType1.this,unitInfo.StudyingIndex);
                }else if (nextButton.getText().equals("结束")){
                    activity.navController.navigate(R.id.id_exerfinish,null,null);
                }
            }
        }
    }

    // Brings back the tip prompt once the shown tip has timed out
    public class TipCountdownTimer extends CountDownTimer{

        /**
         * @param millisInFuture    倒计时的总毫秒数，比如总共有5s,这里就写5000
         * @param countDownInterval 倒数的时间间隔，如每隔1s(1000毫秒)去掉一秒屏幕上的时间
         */
        public TipCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // The timer can outlive the view, so onFinish checks both the destroyed flag and
            // getView before touching tipView.
            if (exerType1.this.destroyed)
                return;
            if (getView()!=null){
                if (tipView!=null){
                    tipView.setText("点击提示");
                }
            }
        }
    }

    public class TipClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            // A click acts only while the view shows the prompt. A click on the shown tip text
            // does nothing until onFinish restores the prompt.
            if (tipView.getText().equals("点击提示")){
                // Opening a tip costs one attempt and one wrong, which lowers the 40-point part of
                // the score as a wrong tap does.
                attemptCount+=1;
                wrongCount+=1;
                String question = currentItem.chapterName;
                // Everything after the first '^' is shown. The view is only clickable when hasTips
                // was true, so a '^' is present here.
                String tips= TextUtils.isEmpty(question)? question: question.substring(question.indexOf("^") + 1);
                tipView.setText(tips);
                // Cancel and then start restarts the full 3 seconds each time the tip is opened.
                exerType1.this.tipTimer.cancel();
                exerType1.this.tipTimer.start();
            }
        }
    }

    public TipCountdownTimer tipTimer;

    public class OptionTouchListener implements View.OnTouchListener{

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Down shows the pressed background. Cancel restores the selected or normal background
            // by comparing the tag with selectedIndex.
            if (event.getAction()==MotionEvent.ACTION_DOWN){
                v.setBackgroundResource(R.drawable.gradual_blue_d);
            }else if (event.getAction()==MotionEvent.ACTION_CANCEL){
                v.setBackgroundResource(selectedIndex==(int) v.getTag()? R.drawable.gradual_lblue: R.drawable.gradual_blue);
            }else if (event.getAction()==MotionEvent.ACTION_UP){
                // Every release counts as an attempt. Tapping the same wrong option
                // again counts again.
                attemptCount+=1;
                TextView tvi= (TextView) v;
                selectedIndex= (int) v.getTag();
                String answer= currentItem.endTime;
                // Every other option is reset to the plain background. The key answer gets its key
                // icon, so a wrong pick reveals the right one at once.
                for (int index=0;index<optionsLayout.getChildCount();index++){
                    if (index!= selectedIndex) {
                        TextView tv=(TextView) optionsLayout.getChildAt(index);
                        tv.setBackgroundResource(R.drawable.gradual_blue);
                        Drawable drawable= activity.getDrawable(
                                (!TextUtils.isEmpty(answer) && answer.equals(String.valueOf(index))? R.drawable.ic_key_answer: R.drawable.shape_none));
                        if (drawable!=null) {
                            drawable.setBounds(0,0,
                                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                        }
                        tv.setCompoundDrawables(drawable, null, null, null);
                        tv.setCompoundDrawablePadding(0);
                    }
                }
                Drawable drawable;
                // An empty key answer counts as wrong, so wrongCount rises and the wrong icon is
                // shown.
                if (!TextUtils.isEmpty(answer) && answer.equals(String.valueOf(selectedIndex))){//answer right
                    resultIcon.setImageLevel(1);
                    activity.playRightSound();
                    drawable= activity.getDrawable(R.drawable.ic_right);
                }else{
                    resultIcon.setImageLevel(0);
                    activity.playWrongSound();
                    drawable= activity.getDrawable(R.drawable.ic_wrong);
                    wrongCount+=1;
                }
                if (drawable!=null) {
                    int p4=getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
                    drawable.setBounds(p4, 0,
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp16)+p4,
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
                }
                tvi.setCompoundDrawables(drawable, null, null, null);
                tvi.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                tvi.setBackgroundResource(R.drawable.gradual_lblue);
            }
            // Returning true consumes every event, so the view keeps getting the rest of the
            // gesture, up to the release.
            return true;
        }
    }

    // Opens the page that matches the exercise type of the item
    public static void navigateToItem(exerType1 exerType1, int studyingIndex) {
        // Looks up the item at the new index and navigates by its chapterIndex. 13 and 11 share
        // one page, and any value without a case navigates nowhere.
        switch (exerType1.unitInfo.m_exerlist.get(studyingIndex).chapterIndex){
            case 16:
                exerType1.activity.navController.navigate(R.id.id_exertype16,null,null);
                break;
            case 15:
                exerType1.activity.navController.navigate(R.id.id_exertype15,null,null);
                break;
            case 14:
                exerType1.activity.navController.navigate(R.id.id_exertype14,null,null);
                break;
            case 13:
            case 11:
                exerType1.activity.navController.navigate(R.id.id_exertype11,null,null);
                break;
            case 9:
                exerType1.activity.navController.navigate(R.id.id_exertype9,null,null);
                break;
            case 8:
                exerType1.activity.navController.navigate(R.id.id_exertype8,null,null);
                break;
            case 7:
                exerType1.activity.navController.navigate(R.id.id_exertype7,null,null);
                break;
            case 6:
                exerType1.activity.navController.navigate(R.id.id_exertype6,null,null);
                break;
            case 5:
                exerType1.activity.navController.navigate(R.id.id_exertype5,null,null);
                break;
            case 4:
                exerType1.activity.navController.navigate(R.id.id_exertype4,null,null);
                break;
            case 3:
                exerType1.activity.navController.navigate(R.id.id_exertype3,null,null);
                break;
            case 2:
                exerType1.activity.navController.navigate(R.id.id_exertype2,null,null);
                break;
            case 1:
                // Type 1 opens this same page again, which rebuilds the view from the updated
                // StudyingIndex.
                exerType1.activity.navController.navigate(R.id.id_exertype1,null,null);
                break;
        }
    }

    public class MoreMenuClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            // Lists every item of the unit by its localPath so the user can jump straight to one.
            if (exerType1.this.unitInfo.m_exerlist==null)
                return;
            exerType1.this.activity.playClickSound();
            PopupMenu popupMenu=new PopupMenu(exerType1.this.activity,v);
            Menu menu=popupMenu.getMenu();
            int size=exerType1.this.unitInfo.m_exerlist.size();
            LessonRecord item;
            for (int index=0;index<size;index++){
                item=exerType1.this.unitInfo.m_exerlist.get(index);
                // Menu ids are index+1, so the first item's id is 1 rather than 0. The click
                // handler subtracts 1 to get the list index back.
                menu.add(0,index+1,index,item.localPath);
            }
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    exerType1.this.activity.playClickSound();
                    int index=item.getItemId()-1;
                    // StudyingIndex is set before navigating, because the target page reads it
                    // from the shared unit.
                    exerType1.this.unitInfo.StudyingIndex = index;
                    navigateToItem(exerType1.this,index);
                    return true;
                }
            });
            popupMenu.show();
        }
    }
}
