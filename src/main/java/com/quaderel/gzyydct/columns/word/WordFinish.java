/*
 * Shows the end-of-unit result screen for word study. It reads the scores of the unit that is
 * current in MainApp when the fragment is built, fills in the right rate and wrong count, and
 * picks a pass or fail animation from the summed scores. A ScoreTimer started in onViewCreated
 * calls the five showLevelNStars methods, one per tick, lighting the star rows for reading,
 * writing, use and total; its onFinish then lights every reached level again without sound. Three
 * listeners drive navigation: back, a popup of the unit's words that jumps to one word, and a
 * shared handler for the two bottom buttons that goes to the unit list, the next unit or home.
 * releaseResources cancels the timer.
 */
package com.quaderel.gzyydct.columns.word;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.userdata.BookInfo;
import com.quaderel.gzyydct.utilitis.GifView;

import java.util.ArrayList;

import app.ui.dialog.BeforeMainDialog;
import app.ui.dialog.model.BookDetail;
import app.ui.dialog.base.BaseFragment;

public class WordFinish extends BaseFragment {
    /**
     * Both fields are captured once when the fragment object is built. They keep pointing at that
     * unit even after NavClickListener switches MainApp.currentBook.currentUnit to the next one.
     */
    public final BookInfo.UnitInfo unitInfo=MainApp.currentBook.currentUnit;
    public final ArrayList<BookDetail> wordList = unitInfo.m_wordlist;
    /**
     * Star views in each row are numbered 1 to 5 by level. They stay null until onViewCreated
     * binds them, which the timer callbacks check through the level-1 views.
     */
    public ImageView readStar1;
    public ImageView readStar2;
    public ImageView readStar3;
    public ImageView readStar4;
    public ImageView readStar5;
    public ImageView writeStar1;
    public ImageView writeStar2;
    public ImageView writeStar3;
    public ImageView writeStar4;
    public ImageView writeStar5;
    public ImageView useStar1;
    public ImageView useStar2;
    public ImageView useStar3;
    public ImageView useStar4;
    public ImageView useStar5;
    public ImageView totalStar1;
    public ImageView totalStar2;
    public ImageView totalStar3;
    public ImageView totalStar4;
    public ImageView totalStar5;
    public ScoreTimer timer;
    /**
     * Counts the timer ticks that found the views bound since the last start; count n reveals
     * level n, and counts past 5 match no case.
     */
    public int tickCount;
    public Button preButton;
    public Button nextButton;

    /**
     * Each showLevelNStars follows the same rule with its own threshold. A skill star lights when
     * that score is strictly above the threshold, and the total star when the sum is above three
     * times it. With showSound, the star sound plays once if any of the three skill scores passes,
     * whatever the total. Thresholds are 30, 50, 60, 80 and 90 for levels 1 to 5. For read 70,
     * write 55, use 40 (sum 165): level 1 lights all four stars, level 2 lights read, write and
     * total, and level 3 lights read only, since 165 is not above 180.
     */
    public static void showLevel1Stars(WordFinish fragment, boolean showSound){
        if(fragment.unitInfo.readscore>30)
            fragment.readStar1.setImageLevel(1);
        if(fragment.unitInfo.writescore>30)
            fragment.writeStar1.setImageLevel(1);
        if(fragment.unitInfo.usescore>30)
            fragment.useStar1.setImageLevel(1);
        if(fragment.unitInfo.readscore+fragment.unitInfo.writescore+fragment.unitInfo.usescore>90)
            fragment.totalStar1.setImageLevel(1);
        if(showSound && (fragment.unitInfo.readscore>30|| fragment.unitInfo.writescore>30|| fragment.unitInfo.usescore>30))
            fragment.activity.playStarSound();
    }
    public static void showLevel2Stars(WordFinish fragment, boolean showSound){
        if(fragment.unitInfo.readscore>50)
            fragment.readStar2.setImageLevel(1);
        if(fragment.unitInfo.writescore>50)
            fragment.writeStar2.setImageLevel(1);
        if(fragment.unitInfo.usescore>50)
            fragment.useStar2.setImageLevel(1);
        if(fragment.unitInfo.readscore+fragment.unitInfo.writescore+fragment.unitInfo.usescore>150)
            fragment.totalStar2.setImageLevel(1);
        if(showSound && (fragment.unitInfo.readscore>50|| fragment.unitInfo.writescore>50|| fragment.unitInfo.usescore>50))
            fragment.activity.playStarSound();
    }
    public static void showLevel3Stars(WordFinish fragment, boolean showSound){
        if(fragment.unitInfo.readscore>60)
            fragment.readStar3.setImageLevel(1);
        if(fragment.unitInfo.writescore>60)
            fragment.writeStar3.setImageLevel(1);
        if(fragment.unitInfo.usescore>60)
            fragment.useStar3.setImageLevel(1);
        if(fragment.unitInfo.readscore+fragment.unitInfo.writescore+fragment.unitInfo.usescore>180)
            fragment.totalStar3.setImageLevel(1);
        if(showSound && (fragment.unitInfo.readscore>60|| fragment.unitInfo.writescore>60|| fragment.unitInfo.usescore>60))
            fragment.activity.playStarSound();
    }
    public static void showLevel4Stars(WordFinish fragment, boolean showSound){
        if(fragment.unitInfo.readscore>80)
            fragment.readStar4.setImageLevel(1);
        if(fragment.unitInfo.writescore>80)
            fragment.writeStar4.setImageLevel(1);
        if(fragment.unitInfo.usescore>80)
            fragment.useStar4.setImageLevel(1);
        if(fragment.unitInfo.readscore+fragment.unitInfo.writescore+fragment.unitInfo.usescore>240)
            fragment.totalStar4.setImageLevel(1);
        if(showSound && (fragment.unitInfo.readscore>80|| fragment.unitInfo.writescore>80|| fragment.unitInfo.usescore>80))
            fragment.activity.playStarSound();
    }
    public static void showLevel5Stars(WordFinish fragment, boolean showSound){
        if(fragment.unitInfo.readscore>90)
            fragment.readStar5.setImageLevel(1);
        if(fragment.unitInfo.writescore>90)
            fragment.writeStar5.setImageLevel(1);
        if(fragment.unitInfo.usescore>90)
            fragment.useStar5.setImageLevel(1);
        if(fragment.unitInfo.readscore+fragment.unitInfo.writescore+fragment.unitInfo.usescore>270)
            fragment.totalStar5.setImageLevel(1);
        if(showSound && (fragment.unitInfo.readscore>90|| fragment.unitInfo.writescore>90|| fragment.unitInfo.usescore>90))
            fragment.activity.playStarSound();
    }
    @Override
    public void releaseResources(){
        super.releaseResources();
        // The timer exists only after onViewCreated, hence the null check. Cancelling stops
        // further ticks and the finish callback from touching the star views after release.
        if(this.timer!=null)
            this.timer.cancel();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        tag="WordFinish";
        return inflater.inflate(R.layout.fragment_wordfinish, container, false);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles(unitInfo.unitname,"单词学习结束");

        // An index at or past the end is wrapped back to 0. When the list is empty, every index is
        // reset this way.
        if(unitInfo.StudyingIndex>=wordList.size()) unitInfo.StudyingIndex =0;
        TextView tvtitle=rootView.findViewById(R.id.tvTitle);
        TextView tvworden=rootView.findViewById(R.id.tvWorden);
        preButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);

        TextView tvrightrate = rootView.findViewById(R.id.tvRightrate);
        TextView tvwrongcount = rootView.findViewById(R.id.tvWrongCount);
        this.readStar1 = rootView.findViewById(R.id.ivRead1);
        this.readStar2 = rootView.findViewById(R.id.ivRead2);
        this.readStar3 = rootView.findViewById(R.id.ivRead3);
        this.readStar4 = rootView.findViewById(R.id.ivRead4);
        this.readStar5 = rootView.findViewById(R.id.ivRead5);
        this.writeStar1 = rootView.findViewById(R.id.ivWrite1);
        this.writeStar2 = rootView.findViewById(R.id.ivWrite2);
        this.writeStar3 = rootView.findViewById(R.id.ivWrite3);
        this.writeStar4 = rootView.findViewById(R.id.ivWrite4);
        this.writeStar5 = rootView.findViewById(R.id.ivWrite5);
        this.useStar1 = rootView.findViewById(R.id.ivUse1);
        this.useStar2 = rootView.findViewById(R.id.ivUse2);
        this.useStar3 = rootView.findViewById(R.id.ivUse3);
        this.useStar4 = rootView.findViewById(R.id.ivUse4);
        this.useStar5 = rootView.findViewById(R.id.ivUse5);
        this.totalStar1 = rootView.findViewById(R.id.ivTotal1);
        this.totalStar2 = rootView.findViewById(R.id.ivTotal2);
        this.totalStar3 = rootView.findViewById(R.id.ivTotal3);
        this.totalStar4 = rootView.findViewById(R.id.ivTotal4);
        this.totalStar5 = rootView.findViewById(R.id.ivTotal5);
        GifView ivpass = rootView.findViewById(R.id.ivPass);
        // The unit passes when the three scores sum above 180, the same bar as the level-3 total
        // star. For example, 60+60+61=181 passes and 60+60+60 fails.
        ivpass.setMovieResource((unitInfo.readscore+unitInfo.writescore+unitInfo.usescore)>180?R.drawable.animate_pass:R.drawable.animate_fail);

        rootView.findViewById(R.id.ivBack).setOnClickListener(view1 -> {
            this.activity.prepareNavigation();
            // An _id of -100 sends the back button to id_wordbook; every other value goes to
            // id_wordlist.
            int _id=unitInfo._id;
            activity.navController.navigate(_id==-100?R.id.id_wordbook:R.id.id_wordlist,null,null);
        });
        rootView.findViewById(R.id.ivMenu).setOnClickListener(new UnitMenuListener());

        tvtitle.setText(unitInfo.fullName);
        tvworden.setText("恭喜完成本单元！");
        tvrightrate.setText(unitInfo.wordrightrate);
        tvwrongcount.setText(String.valueOf(unitInfo.wordwrongcount));

        // A next unit exists when unitIndex is below the last index: with 5 units, index 3 shows
        // 下一单元 and index 4 gets 返回首页. Only the first branch sets visibility; the else branch
        // leaves it as the layout has it.
        if(MainApp.currentBook.units!=null && MainApp.currentBook.unitIndex<MainApp.currentBook.units.size()-1) {
            nextButton.setVisibility(View.VISIBLE);
            nextButton.setText("下一单元");
        }else {
            nextButton.setText("返回首页");
        }
        preButton.setVisibility(View.VISIBLE);
        preButton.setText("选择单元");
        // One listener serves both buttons. It tells them apart by view identity and then by the
        // label text set above, so these labels and the strings compared in NavClickListener must
        // stay in step.
        NavClickListener clickListener=new NavClickListener();
        preButton.setOnClickListener(clickListener);
        nextButton.setOnClickListener(clickListener);

        // tickCount is reset before starting so the reveal begins at level 1. Ticks come every 800
        // ms over 4200 ms, and any level that a tick misses is still shown by onFinish.
        this.tickCount=0;
        timer = new ScoreTimer(4200, 800);
        timer.start();
    }



    // Reveals one star level per tick; on finish, shows every level reached without sound.
    public class ScoreTimer extends CountDownTimer {
        public ScoreTimer(long millisInFuture, long countDownInterval){
            super(millisInFuture, countDownInterval);
        }
        @Override
        public void onFinish() {
            // Also checks destroyed, so a finish after the fragment is torn down does nothing. The
            // showLevelNStars methods only ever set stars to level 1, so repeating levels the
            // ticks already showed changes nothing.
            if(!destroyed && !activity.isFinishing() && readStar1!=null && writeStar1!=null && useStar1!=null && totalStar1!=null) {
                showLevel1Stars(WordFinish.this, false);
                showLevel2Stars(WordFinish.this, false);
                showLevel3Stars(WordFinish.this, false);
                showLevel4Stars(WordFinish.this, false);
                showLevel5Stars(WordFinish.this, false);
            }
        }
        @Override
        public void onTick(long millisUntilFinished) {
            // The star views are bound in onViewCreated. A tick that arrives before they
            // are set does nothing.
            if(!activity.isFinishing() && readStar1!=null && writeStar1!=null && useStar1!=null && totalStar1!=null) {
                // tickCount advances only when the views are bound, so a skipped early tick does
                // not use up a level.
                tickCount ++;
                switch (tickCount) {
                    case 1:
                        showLevel1Stars(WordFinish.this, true);
                        break;
                    case 2:
                        showLevel2Stars(WordFinish.this, true);
                        break;
                    case 3:
                        showLevel3Stars(WordFinish.this, true);
                        break;
                    case 4:
                        showLevel4Stars(WordFinish.this, true);
                        break;
                    case 5:
                        showLevel5Stars(WordFinish.this, true);
                        break;
                }
            }
        }
    }

    public class UnitMenuListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // With no word list, the menu is not built and navigation is not prepared.
            if (wordList==null) return;
            activity.prepareNavigation();
            PopupMenu popup = new PopupMenu(activity,view);
            Menu menu=popup.getMenu();
            // Item ids are one-based word indexes
            int i=0;
            for (BookDetail detail : wordList){
                i++;
                // Order i-1 keeps the menu in list order. For example, the third word gets id 3
                // and order 2.
                menu.add(0,i,i-1,detail.word);
            }
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    activity.prepareNavigation();
                    // Turns the one-based id back into a list index, so the third word (id 3) sets
                    // StudyingIndex to 2 before id_wordmain is opened.
                    unitInfo.StudyingIndex = item.getItemId() - 1;
                    activity.navController.navigate(R.id.id_wordmain, null, null);
                    return true;
                }
            });
            popup.show();
        }
    }

    public class NavClickListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            if(preButton==view) {
                activity.prepareNavigation();
                // The preButton label picks the target. 返回首页 goes home; any other label, such as
                // the 选择单元 set in onViewCreated, goes to id_wordunit.
                if(!preButton.getText().equals("返回首页")) {
                    activity.navController.navigate(R.id.id_wordunit,null,null);
                }else {
                    activity.navController.navigate(R.id.id_home,null,null);
                }
            }else if(nextButton==view) {
                if(nextButton.getText().equals("下一单元")) {
                    // Bounds are checked again against the shared MainApp state at click time
                    // rather than relying on the label. An out-of-range index or a null next unit
                    // makes the click do nothing.
                    if(MainApp.currentBook.units==null || MainApp.currentBook.unitIndex>=MainApp.currentBook.units.size()-1) return;
                    BookInfo.UnitInfo unitInfo = MainApp.currentBook.units.get(MainApp.currentBook.unitIndex+1);
                    if(unitInfo==null) return;
                    // A userType of 0 or less shows BeforeMainDialog and leaves the current unit
                    // unchanged.
                    if(unitInfo.userType<=0){
                        new BeforeMainDialog(activity).showDialog();
                    }else {
                        activity.prepareNavigation();
                        // unitIndex and currentUnit are updated together before navigating, so the
                        // shared state names the same unit. This fragment's own unitInfo field
                        // still holds the finished unit.
                        MainApp.currentBook.unitIndex=MainApp.currentBook.unitIndex+1;
                        MainApp.currentBook.currentUnit=unitInfo;
                        activity.navController.navigate(R.id.id_wordlist,null,null);
                    }
                }else if(nextButton.getText().equals("返回首页")){
                    activity.navController.navigate(R.id.id_home,null,null);
                }
            }
        }
    }
}
