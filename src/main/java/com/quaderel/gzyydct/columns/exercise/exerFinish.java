/*
 * Builds the result screen for the current book's current unit once its exercise list is done.
 * onViewCreated reads the unit's LessonRecord list and draws one coloured circle per answer, in
 * rows of five. It totals the scores into a mark out of 100 and a right rate, and shows a pass or
 * fail GIF. When the unit's _id is positive it also sends results through RequestTask, then sets
 * m_Exerstate and dataupdated so that later visits send less. The circles, the popup menu and the
 * retry button all set StudyingIndex and then call navigateToExercise, which opens the screen that
 * matches each record's chapterIndex.
 */
package com.quaderel.gzyydct.columns.exercise;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.navigation.NavController;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.userdata.BookInfo;
import com.quaderel.gzyydct.utilitis.GifView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

import app.common.util.ui.ScreenUtils;
import app.ui.dialog.model.LessonRecord;
import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.base.RequestTask;
import app.ui.dialog.base.GameBackgrounds;

public class exerFinish extends BaseFragment {

    /**
     * Read once, when the fragment instance is built, so a later change to
     * MainApp.currentBook.currentUnit is not seen here. Every listener below reads and changes the
     * records of this same object.
     */
    public final BookInfo.UnitInfo unitInfo=MainApp.currentBook.currentUnit;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        tag="ExerFinish";
        return  layoutInflater.inflate(R.layout.fragment_exerfinish, viewGroup, false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // An _id of -400 selects the first title pair and, below, different back and empty-list
        // destinations; any other id uses the exercise-unit screens.
        if (unitInfo._id==-400) activity.setTitles("错题本","测验结果");
        else activity.setTitles("同步练习","测验结果");

        ArrayList<LessonRecord> tmplst=unitInfo.m_exerlist;

        // With no records the screen leaves at once, and the return keeps the code below from
        // running. Because of this, the size>0 check further down is always true when it is
        // reached.
        if (tmplst==null || tmplst.size()<=0) {
            if (unitInfo._id==-400) activity.navController.navigate(R.id.id_home,null,null);
            else activity.navController.navigate(R.id.id_exerciseunit,null,null);
            return;
        }

        TextView tvTitle=rootView.findViewById(R.id.tvTitle);
        TextView tvWorden=rootView.findViewById(R.id.tvWorden);
        // Kept in fields because NavButtonListener tells the two buttons apart by comparing the
        // clicked view with these references.
        btPre=rootView.findViewById(R.id.btPre);
        btNxt=rootView.findViewById(R.id.btNxt);
        TextView tvSocre=rootView.findViewById(R.id.tvScore);
        TextView tRightrate=rootView.findViewById(R.id.tvRightrate);
        LinearLayout llResult=rootView.findViewById(R.id.llResult);

        String header=unitInfo.fullName;
        tvTitle.setText(header);
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.playClickSound();
                // Goes to the same place as the back button, btPre, handled in NavButtonListener.
                if (unitInfo._id==-400) activity.navController.navigate(R.id.id_exerbook,null,null);
                else activity.navController.navigate(R.id.id_exerstart,null,null);
            }
        });
        rootView.findViewById(R.id.ivMenu).setOnClickListener(new MenuClickListener());

        tvWorden.setText("成绩单");

        // q_score adds up the scores, with negative ones counted as zero; q_rights counts records
        // whose score is at least 3.
        int q_score=0,q_rights=0;

        int size=tmplst.size();
        if (size>0) {
            LinearLayout tmplayout=null;
            LinearLayout.LayoutParams pamters = null;

            TextView tmp2TV=null,tempView=null;
            LinearLayout.LayoutParams pamters1=null;
            ExerciseClickListener listenerExerciseBtn=new ExerciseClickListener();

            // Results are laid out in rows of five, each row headed by its question range
            for (int i = 0; i < size; i++) {
                // Every fifth index starts a new horizontal row. Each new row gets a 1dp divider
                // view after it and a label TextView as its first child, and the circles for
                // indexes i to i+4 are added to it.
                if (i%5==0){
                    tmplayout = new LinearLayout(activity);
                    pamters = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    pamters.gravity=Gravity.CENTER;
                    tmplayout.setLayoutParams(pamters);
                    tmplayout.setOrientation(LinearLayout.HORIZONTAL);
                    tmplayout.setGravity(Gravity.CENTER);
                    tmplayout.setPadding(
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp2));

                    tmplayout.setBackgroundColor(getResources().getColor(R.color.colorAccentBKLT));

                    llResult.addView(tmplayout);

                    View lineView=new View(activity);
                    pamters = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                    pamters.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0,getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0);
                    lineView.setLayoutParams(pamters);
                    lineView.setBackgroundColor( getResources().getColor(R.color.colorLTGray));
                    llResult.addView(lineView);

                    // Adding 100 and then dropping the first character gives a two-digit,
                    // zero-padded number when the question number is below 100. For i=5:
                    // 100+1*5+1=106 gives "06" and 100+2*5=110 gives "10", so the label reads
                    // "06到10题：".
                    String xxx=String.valueOf(100+(i/5)*5+1).substring(1);
                    String yyy=String.valueOf(100+(i/5+1)*5).substring(1);


                    tmp2TV=new TextView(activity);
                    pamters = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    pamters.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                    tmp2TV.setLayoutParams(pamters);
                    tmp2TV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    tmp2TV.setText(xxx+"到"+yyy+"题：");
                    tmp2TV.setTextColor( getResources().getColor(R.color.colorAndroidText));
                    tmplayout.addView(tmp2TV);
                }

                // One 32dp circle per question. A negative score, such as the -1 set by the retry
                // button, gives gray; a score of 3 or more gives the "right" shape and counts
                // toward q_rights; 0 to 2 gives the "wrong" shape.
                tempView=new TextView(activity);
                pamters1 = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.App_size_dp32),getResources().getDimensionPixelSize(R.dimen.App_size_dp32) );
                pamters1.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                tempView.setLayoutParams(pamters1);
                tempView.setTextColor( getResources().getColor(R.color.colorAndroidText));
                LessonRecord tmpLsnRc=unitInfo.m_exerlist.get(i);
                q_score=q_score+Math.max(tmpLsnRc.score,0);
                if (tmpLsnRc.score<0){
                    tempView.setBackgroundResource(R.drawable.shape_oval_gray);
                }else if (tmpLsnRc.score>=3){
                    tempView.setBackgroundResource(R.drawable.shape_oval_right);
                    q_rights=q_rights+1;
                }else {
                    tempView.setBackgroundResource(R.drawable.shape_oval_wrong);
                }

                // The list index is stored as the view's tag; ExerciseClickListener casts it back
                // to int to know which question was tapped.
                tempView.setTag(i);
                tempView.setOnClickListener(listenerExerciseBtn);
                tmplayout.addView(tempView);

                // Each answer of an unfinished unit is reported once
                if (unitInfo._id>0 && unitInfo.m_Exerstate!=1 && !tmpLsnRc.finished) {
                    RequestTask reqtsk = new RequestTask(activity);
                    // The arguments are the fixed function code 130, the question's position, its
                    // sortOrder, score, lessonId and parentId, all sent as strings except
                    // parentId.
                    reqtsk.request(
                            String.valueOf(130),
                            String.valueOf(i),
                            String.valueOf(tmpLsnRc.sortOrder),
                            String.valueOf(tmpLsnRc.score),
                            String.valueOf(tmpLsnRc.lessonId),
                            tmpLsnRc.parentId
                    );
                    // Marking the record finished stops it from being sent again if this view is
                    // rebuilt before m_Exerstate is checked.
                    tmpLsnRc.finished=true;
                }
            }

            // The last row may hold fewer than five questions
            String xxx = String.valueOf(100 +((size-1)/5) * 5+1).substring(1);
            // tmp2TV still points to the label of the last row built, so that label is rewritten
            // to end at the real last question. For size=12: 100+2*5+1 gives "11" and
            // 100+10+(11%5+1)=112 gives "12", which turns "11到15题：" into "11到12题：".
            String yyy = String.valueOf(100+((size-1)/5)*5+((size-1)%5+1)).substring(1);
            tmp2TV.setText(xxx + "到" + yyy + "题：");

            // Up to 5 points per question, scaled to 100
            int q_taltol=5*size;
            // Keeps the sum at no more than five points per question, so the mark below cannot
            // pass 100.
            q_score=q_score>q_taltol?q_taltol:q_score;
            // The mark is q_score/(5*size)*100, which simplifies to q_score*20/size; for example
            // 12 questions with 45 points give 45*20/12 = 75.0.
            double themark= q_score * 20.0 / size;
            // US symbols make the decimal separator a dot. This matters because valmark is parsed
            // back with Double.parseDouble a few lines down, which expects a dot.
            DecimalFormat df = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));
            String valmark=df.format(themark);
            tvSocre.setText(valmark);
            // Uses the default locale's format; 9 right out of 12 gives 0.75, shown as "75.0%".
            String valrate=new DecimalFormat("0.0%").format((q_rights * 1.0 / size));
            tRightrate.setText(valrate);

            GifView gifView1 = rootView.findViewById(R.id.ivPass);
            // Only marks strictly above 80 pick from passGifs, so exactly 80.0 shows a fail GIF.
            // The index is chosen at random within the array's length.
            if (Double.parseDouble(valmark)>80) {
                Random rand = new Random();
                gifView1.setMovieResource(GameBackgrounds.passGifs[rand.nextInt(GameBackgrounds.passGifs.length)]);
            }else {
                Random rand = new Random();
                gifView1.setMovieResource(GameBackgrounds.failGifs[rand.nextInt(GameBackgrounds.failGifs.length)]);
            }

            // The unit summary is sent only when dataupdated is set. need_time is whole seconds
            // since m_ExerStarttime, and needscore is the mark times ten, rounded, so 75.0 becomes
            // 750.
            if (unitInfo._id>0 && unitInfo.dataupdated) {
                int need_time = (int) ((new Date().getTime() - unitInfo.m_ExerStarttime.getTime()) / 1000);
                int needscore=(int) Math.round(themark * 10);
                RequestTask reqtsk = new RequestTask(activity);
                HashMap parmaters = ScreenUtils.paramsOf("funcid", String.valueOf(131));
                ScreenUtils.putIdAndEntry(
                        unitInfo._id,
                        parmaters,
                        "unitid",
                        "score", String.valueOf(needscore)
                );
                parmaters.put("rightrate",valrate);
                parmaters.put("usetimes",String.valueOf(need_time));

                reqtsk.setParams(parmaters);
                reqtsk.method=1;
                reqtsk.url="https://app.learnsite.example/v3/exerdata/submitexerunit";
                // Runs in the background on RequestTask's shared executor; the fields below are
                // updated right away without waiting for any reply.
                reqtsk.executeOnExecutor(RequestTask.executor, new String[0]);

                unitInfo.exerlastscore=needscore;
                unitInfo.exerrightrate=valrate;
                // Clearing dataupdated keeps the summary from being sent again the next time this
                // screen is shown.
                unitInfo.dataupdated=false;
            }

            // With the state at 1, the per-answer reporting in the loop is skipped on later visits
            // to this screen.
            unitInfo.m_Exerstate=1;
        }

        // On this screen the next button becomes the retry button and the previous button becomes
        // the back button; NavButtonListener gives them those actions.
        btNxt.setText("重来");
        btPre.setText("返回");


        NavButtonListener navlistener=new NavButtonListener();

        btPre.setOnClickListener(navlistener);
        btNxt.setOnClickListener(navlistener);
    }

    /**
     * A single instance serves both buttons; any other view that uses it does nothing.
     */
    public class NavButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (view==btPre) {
                activity.playClickSound();
                if (unitInfo._id==-400) activity.navController.navigate(R.id.id_exerbook,null,null);
                else activity.navController.navigate(R.id.id_exerstart,null,null);
            }else {
                if (view== btNxt){
                    activity.playClickSound();
                    int size=unitInfo.m_exerlist.size();
                    if (size>0) {
                        for (int i = 0; i < size; i++) {
                            LessonRecord tmpLsnRc = unitInfo.m_exerlist.get(i);
                            // Retrying resets every record: score -1, which draws gray, lessonId
                            // -1 and an empty parentId. It then restarts from question 0, using
                            // that question's chapterIndex to pick the screen.
                            tmpLsnRc.score = -1;
                            tmpLsnRc.lessonId=-1;
                            tmpLsnRc.parentId="";
                        }
                        unitInfo.StudyingIndex=0;
                       navigateToExercise(exerFinish.this,0);
                    }
                }

            }
        }
    }

    /**
     * Reopens the question whose circle was tapped, after storing its index in StudyingIndex.
     */
    public class ExerciseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            activity.playClickSound();
            int loopindex=(int)view.getTag();
            unitInfo.StudyingIndex=loopindex;
            navigateToExercise(exerFinish.this, loopindex);
        }

    }

    /**
     * Static, taking the fragment as a parameter. It maps the record's chapterIndex to an exercise
     * destination: 11 and 13 share id_exertype11, while 1 to 9 and 14 to 16 each have their own.
     * Any other value returns without navigating. It does not set StudyingIndex, so callers set it
     * first. ArrayList.get throws IndexOutOfBoundsException if index is outside the list.
     */
    public static void navigateToExercise(exerFinish exerFinish, int index) {
        NavController navController;
        int exerTypeId;

        switch (exerFinish.unitInfo.m_exerlist.get(index).chapterIndex) {
            case 11:
            case 13:
                navController = exerFinish.activity.navController;
                exerTypeId = R.id.id_exertype11;
                break;
            case 14:
                navController = exerFinish.activity.navController;
                exerTypeId = R.id.id_exertype14;
                break;
            case 15:
                navController = exerFinish.activity.navController;
                exerTypeId = R.id.id_exertype15;
                break;
            case 16:
                navController = exerFinish.activity.navController;
                exerTypeId = R.id.id_exertype16;
                break;
            case 1:
                navController = exerFinish.activity.navController;
                exerTypeId = R.id.id_exertype1;
                break;
            case 2:
                navController = exerFinish.activity.navController;
                exerTypeId = R.id.id_exertype2;
                break;
            case 3:
                navController = exerFinish.activity.navController;
                exerTypeId = R.id.id_exertype3;
                break;
            case 4:
                navController = exerFinish.activity.navController;
                exerTypeId = R.id.id_exertype4;
                break;
            case 5:
                navController = exerFinish.activity.navController;
                exerTypeId = R.id.id_exertype5;
                break;
            case 6:
                navController = exerFinish.activity.navController;
                exerTypeId = R.id.id_exertype6;
                break;
            case 7:
                navController = exerFinish.activity.navController;
                exerTypeId = R.id.id_exertype7;
                break;
            case 8:
                navController = exerFinish.activity.navController;
                exerTypeId = R.id.id_exertype8;
                break;
            case 9:
                navController = exerFinish.activity.navController;
                exerTypeId = R.id.id_exertype9;
                break;
            default:
                return;
        }

        navController.navigate(exerTypeId, null, null);
    }

    /**
     * Opens a popup listing every record by its localPath. Picking an item jumps to that question
     * in the same way as tapping its circle. A null list makes the click do nothing.
     */
    public class MenuClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if (unitInfo.m_exerlist == null) return;
            activity.playClickSound();
            PopupMenu popupMenu = new PopupMenu(activity, view);

            Menu toshow = popupMenu.getMenu();
            int qcount=unitInfo.m_exerlist.size();
            for (int j = 0; j < qcount; j++) {
                LessonRecord tmpLsnRc=unitInfo.m_exerlist.get(j);
                // The item id is the index plus one, and the order is the index, so items keep
                // list order; the click handler subtracts one to get the index back.
                toshow.add(Menu.NONE, j+1,  j, tmpLsnRc.localPath);
            }
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    activity.playClickSound();
                    int val= menuItem.getItemId()-1;
                    unitInfo.StudyingIndex=val;

                    navigateToExercise(exerFinish.this, val);

                    return true;
                }
            });
            popupMenu.show();
        }
    }

    /**
     * These are assigned in onViewCreated and stay null until then; both listeners expect them to
     * be set already.
     */
    public Button btPre,btNxt;
}
