/*
 * Shows the result sheet after a listening quiz, reading the lessons held in
 * GlobalState.lessonList. onViewCreated lays the lessons out in rows of five coloured circles,
 * sums their status values into a score out of 100 and a rate of correct answers, sends a report
 * for each unreported lesson, and picks a pass or fail animation. Shown results are marked by
 * adding 10 to GlobalState.mode, which stops reports on later visits. The retry button clears
 * every lesson, takes the 10 back off and restarts at question 0. Tapping a circle reopens the
 * quiz at that question, and the return button leaves for the exercise book or the listening start
 * page.
 */
package com.quaderel.gzyydct.columns.listening;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.navigation.NavController;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.utilitis.GifView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.base.GameBackgrounds;
import app.ui.dialog.base.RequestTask;
import app.ui.dialog.model.GlobalState;
import app.ui.dialog.model.LessonInfo;

public class listeningFinish extends BaseFragment {
    public Button returnButton, retryButton;

    /**
     * The list in GlobalState is used directly, so the changes made on retry show up wherever
     * lessonList is read.
     */
    public final ArrayList<LessonInfo> resultList=GlobalState.lessonList;

    /**
     * Handles both bottom buttons, told apart by comparing the clicked view with the fields set in
     * onViewCreated, so it only matches after that method has run.
     */
    public class ResultClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v==returnButton) {
                activity.prepareNavigation();
                // entryCode -400 comes from the exercise book and returns there; other types go
                // back to the listening start page.
                if (GlobalState.entryCode==-400) {
                    activity.navController.navigate(R.id.id_exerbook, null, null);
                } else {
                    activity.navController.navigate(R.id.id_listeningstart, null, null);
                }
            } else if (v==retryButton) {
                activity.prepareNavigation();
                int resultCount=resultList.size();
                // With no lessons the click does nothing more and the page stays where it is.
                if (resultCount<=0) {return;}

                // Clears each lesson's result and its reported flag, so a new pass starts from
                // unanswered questions and is reported again.
                for (int i=0;i<resultCount;i++) {
                    LessonInfo lesson=resultList.get(i);
                    lesson.reported=false;
                    lesson.status=-1;
                    lesson.score=0;
                    lesson.answers="";
                }
                GlobalState.currentIndex =0;
                // Takes off the 10 that onViewCreated adds when the sheet is shown, so the next
                // finish page sends reports; the guard keeps a mode already below 10 from dropping
                // further.
                if (GlobalState.mode>=10) {
                    GlobalState.mode-=10;
                }

                activity.navController.navigate(R.id.id_listeningmain, null, null);
            }
        }
    }
    /**
     * Opens the quiz at the question whose circle was tapped, using the Integer tag set on each
     * circle in onViewCreated. GlobalState.mode is left as it is, so coming back to this page
     * sends no new reports.
     */
    public class QuestionClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            activity.prepareNavigation();
            GlobalState.currentIndex=(int)v.getTag();
            activity.navController.navigate(R.id.id_listeningmain, null, null);
        }
    }

    @Override
    public void releaseResources() {
        super.releaseResources();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        tag="ListeningFinish";
        return inflater.inflate(R.layout.fragment_listeningfinish, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final int RESULT_UNIT=5;
        activity.setTitles("听力练习", GlobalState.unitName);
        // With no lessons there is nothing to show, so the page leaves at once: to the exercise
        // book for entryCode -400, otherwise to the listening unit page.
        if ((resultList==null)||(resultList.size()<=0)) {
            if (GlobalState.entryCode==-400) {
                activity.navController.navigate(R.id.id_exerbook, null, null);
            } else {
                activity.navController.navigate(R.id.id_listeningunit, null, null);
            }
            return;
        }

        TextView textView=rootView.findViewById(R.id.tvWorden);

        returnButton=rootView.findViewById(R.id.btPre);
        retryButton=rootView.findViewById(R.id.btNxt);
        TextView textScore=rootView.findViewById(R.id.tvScore);
        TextView textRate=rootView.findViewById(R.id.tvRightrate);
        LinearLayout layoutResult=rootView.findViewById(R.id.llResult);
        textView.setText("测验成绩单");

        int questionCount=resultList.size();
        int score=0;
        int correctCount=0;
        if (questionCount>0) {
            QuestionClickListener clickListener=new QuestionClickListener();
            // Both start null but are set on the first pass, since 0 % RESULT_UNIT is 0, so every
            // circle has a row to join.
            LinearLayout layoutRow=null;
            TextView textRow=null;

            for (int i=0;i<questionCount;i++) {
                // Every fifth question opens a new row: a padded horizontal layout, then a thin
                // divider below it, and a label naming the range of questions in the row.
                if (i%RESULT_UNIT==0) {
                    layoutRow=new LinearLayout(activity);
                    LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.gravity=Gravity.CENTER;
                    layoutRow.setLayoutParams(params);
                    layoutRow.setOrientation(LinearLayout.HORIZONTAL);
                    layoutRow.setGravity(Gravity.CENTER);
                    layoutRow.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp2), getResources().getDimensionPixelSize(R.dimen.App_size_dp2), getResources().getDimensionPixelSize(R.dimen.App_size_dp2),getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                    layoutRow.setBackgroundColor(getResources().getColor(R.color.colorPrimaryBK));
                    layoutResult.addView(layoutRow);

                    View LineView=new View(activity);
                    params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                    params.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp4),0,getResources().getDimensionPixelSize(R.dimen.App_size_dp4),0);
                    LineView.setLayoutParams(params);
                    LineView.setBackgroundColor(getResources().getColor(R.color.colorLightText));
                    layoutResult.addView(LineView);

                    // Offsetting by 100 and dropping the first digit pads the numbers to two digits
                    int begin=100+(i/RESULT_UNIT)*RESULT_UNIT+1;
                    // For i = 5, begin is 106 and end is 110, giving the label 06到10题; the range
                    // assumes a full row and is corrected after the loop for the last one.
                    int end=begin+RESULT_UNIT-1;
                    String strText=String.valueOf(begin).substring(1)+"到"+String.valueOf(end).substring(1)+"题：";
                    TextView tvRow=new TextView(activity);
                    params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp2),getResources().getDimensionPixelSize(R.dimen.App_size_dp2),getResources().getDimensionPixelSize(R.dimen.App_size_dp2),getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                    tvRow.setLayoutParams(params);
                    tvRow.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
                    tvRow.setText(strText);
                    tvRow.setTextColor(getResources().getColor(R.color.colorAndroidText));
                    layoutRow.addView(tvRow);
                    textRow=tvRow;
                }

                TextView textLesson=new TextView(activity);
                LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.App_size_dp32),getResources().getDimensionPixelSize(R.dimen.App_size_dp32));
                params.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp4),getResources().getDimensionPixelSize(R.dimen.App_size_dp4),getResources().getDimensionPixelSize(R.dimen.App_size_dp4),getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                textLesson.setLayoutParams(params);
                textLesson.setTextColor(getResources().getColor(R.color.colorAndroidText));

                LessonInfo lesson=resultList.get(i);
                // A negative status adds nothing to the score and shows a grey circle; status 3 or
                // more counts as correct with the right circle, and anything from 0 to 2 shows the
                // wrong circle.
                score+=Math.max(lesson.status,0);
                if (lesson.status<0) {
                    textLesson.setBackgroundResource(R.drawable.shape_oval_gray);
                } else if (lesson.status>=3) {
                    correctCount++;
                    textLesson.setBackgroundResource(R.drawable.shape_oval_right);
                } else {
                    textLesson.setBackgroundResource(R.drawable.shape_oval_wrong);
                }
                textLesson.setTag(i);
                textLesson.setOnClickListener(clickListener);
                layoutRow.addView(textLesson);
                // Reports only while mode is below 10 and the lesson is not yet flagged;
                // setting the flag first keeps each lesson to one report per pass.
                if ((GlobalState.mode<10)&&(!lesson.reported)) {
                    lesson.reported=true;
                    RequestTask requestTask=new RequestTask(activity);
                    // Sends the entry code, the question index, the lesson type, status and score,
                    // and the raw answers, each as a string.
                    requestTask.request(String.valueOf(144), String.valueOf(GlobalState.entryCode), String.valueOf(i), String.valueOf(lesson.type), String.valueOf(lesson.status), String.valueOf(lesson.score), lesson.answers);
                }
            }
            // Rewrites the last row's label to end at the real last question: with 12 questions
            // begin is 111 and end is 111 + 11 % 5 = 112, giving 11到12题.
            int begin=100+(questionCount-1)/RESULT_UNIT*RESULT_UNIT+1;
            int end=begin+(questionCount-1)%RESULT_UNIT;
            String strText=String.valueOf(begin).substring(1)+"到"+String.valueOf(end).substring(1)+"题：";
            textRow.setText(strText);
        }

        // The summed status is capped at five points per question and scaled to 100: statuses 5,
        // 3, -1 and 2 give 10 of a possible 20, so 10 * 20 / 4 = 50.0, and 2 of 4 correct shows as
        // 50.0%.
        int maxScore=resultList.size()*5;
        if (score>maxScore) {score=maxScore;}
        Double dbScore=(double)score*20.0d/(double)resultList.size();
        // Locale.US keeps the decimal separator a dot, so the formatted string can be read back by
        // Double.parseDouble below.
        DecimalFormat df=new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));
        String strScore=df.format(dbScore);

        textScore.setText(strScore);
        DecimalFormat percent=new DecimalFormat("0.0%");
        textRate.setText(percent.format((double)correctCount*1.0d/(double)resultList.size()));

        GifView gifView=rootView.findViewById(R.id.ivPass);
        int res;
        // The test uses the rounded one-decimal string and is strict, so a shown 80.0 picks a fail
        // animation.
        if (Double.parseDouble(strScore)>80.0d) {
            Random random=new Random();
            res=GameBackgrounds.passGifs[random.nextInt(GameBackgrounds.passGifs.length)];
        } else {
            Random random=new Random();
            res=GameBackgrounds.failGifs[random.nextInt(GameBackgrounds.failGifs.length)];
        }
        gifView.setMovieResource(res);

        // Marks the results as shown, which stops the report block above on later visits until
        // retry takes the 10 back off.
        if (GlobalState.mode<10) {
            GlobalState.mode+=10;
        }
        retryButton.setText("重来");
        returnButton.setText("返回");
        ResultClickListener resultListener=new ResultClickListener();
        returnButton.setOnClickListener(resultListener);
        retryButton.setOnClickListener(resultListener);
    }
}
