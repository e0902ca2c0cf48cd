/*
 * Runs a timed word-matching game: it deals up to twelve word/meaning pairs from the shared grade
 * list as a grid of cards, and the player taps two cards to pair them. startNewGame resets the
 * counters, builds one card view per Card and tags each view with its Card. CardTouchListener
 * moves cards between numbered states, and refreshCard redraws a card for its state. A lazily
 * started CountDownTimer feeds elapsedMillis into updateStats until every pair is matched, and
 * then a result dialog is shown.
 */
package com.quaderel.gzyydct.columns.huiben;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.base.BombAnimation;
import app.ui.dialog.base.GameBackgrounds;
import app.ui.dialog.model.GlobalState;
import app.ui.dialog.model.GradeInfo;
import app.ui.dialog.exercise.finish.HbGameLinkFinishCallback;
import app.ui.dialog.exercise.finish.GameFinishDialog;

public class hbGameLink extends BaseFragment {
    public LinearLayout gameLayout;
    public LinearLayout boardContainer;
    public TextView timesView;
    public TextView rateView;
    /**
     * attemptCount counts every finished two-card comparison, matched or not, while matchCount
     * counts only matches; their ratio is the rate shown by updateStats.
     */
    public int attemptCount;
    public int matchCount;
    /**
     * Number of pairs dealt by the current game; the game is won when matchCount reaches it.
     */
    public int pairCount;
    /**
     * Time since the first press of the game, written by the timer on each tick; 0 makes the time
     * label show dashes.
     */
    public long elapsedMillis;
    public ArrayList<Drawable> bombFrames;
    public CountDownTimer timer;
    /**
     * First card of a pair being formed, in state 2, or null when nothing is selected.
     */
    public Card selectedCard;
    public static final int sequence = 0;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling here stops ticks from calling updateStats on views that belong to a destroyed
        // view hierarchy.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        System.gc();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tag = "HBGameLink";
        return inflater.inflate(R.layout.fragment_gamelink, container, false);
    }

    /**
     * Builds both labels from the counters; a zero divisor or zero time shows dashes instead of a
     * value. For example, 3 matches in 4 attempts formats as 75.00%.
     */
    public final void updateStats() {
        String rateText;
        if (attemptCount == 0) {
            rateText = "正确率  --";
        } else {
            DecimalFormat percentFormat = new DecimalFormat("0.00%");
            rateText = "正确率  " + percentFormat.format((double) matchCount * 1.0d / (double) attemptCount);
        }
        rateView.setText(rateText);

        String timeText;
        if (elapsedMillis == 0) {
            timeText = "用时  --";
        } else {
            // Splits into whole minutes and remaining seconds with milliseconds: 75500 ms gives
            // minutes 1 and remainder 15500, which formats as 15.500, so the label reads 1:15.500.
            long minutes = elapsedMillis / 60000;
            long millis = elapsedMillis % 60000;
            timeText = "用时  " + minutes + ":" + new DecimalFormat("00.000").format((double) millis * 1.0d / 1000.0d);
        }
        timesView.setText(timeText);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity.setTitles(GlobalState.bookTitle, "绘本单词游戏");

        gameLayout = rootView.findViewById(R.id.llGameLink);
        boardContainer = rootView.findViewById(R.id.llLinkItem);
        timesView = rootView.findViewById(R.id.tvTimes);
        rateView = rootView.findViewById(R.id.tvRate);

        // The six frames, in order, make up the explosion played when a pair is matched; see the
        // state 3 case in refreshCard.
        bombFrames = new ArrayList<>();
        bombFrames.add(getResources().getDrawable(R.drawable.animate_bomb_1));
        bombFrames.add(getResources().getDrawable(R.drawable.animate_bomb_2));
        bombFrames.add(getResources().getDrawable(R.drawable.animate_bomb_3));
        bombFrames.add(getResources().getDrawable(R.drawable.animate_bomb_4));
        bombFrames.add(getResources().getDrawable(R.drawable.animate_bomb_5));
        bombFrames.add(getResources().getDrawable(R.drawable.animate_bomb_6));

        View header = rootView.findViewById(R.id.ivBack);
        // The back control leaves the game for the picture-book word list screen.
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.prepareNavigation();
                activity.navController.navigate(R.id.id_huibenwordlist, null, null);
            }
        });

        startNewGame();
    }

    /**
     * Redraws the card held in the container's tag from its state: 0 normal, 1 pressed, 2
     * selected, 3 exploding, 4 wrong, 5 gone. States 3 and 4 move on by themselves by setting a
     * new state and calling this method again later.
     */
    public final void refreshCard(final View containerView) {
        Card card = (Card) containerView.getTag();
        final LinearLayout cardLayout = (LinearLayout) containerView;
        final TextView cardView = (TextView) cardLayout.getChildAt(0);
        final Card finalCard = card;

        // faceUp picks which side the card shows: the word card shows the word, its twin shows the
        // meaning.
        cardView.setText(card.faceUp ? card.word : card.meaning);

        switch (card.state) {
            case 0:
                cardView.setBackgroundResource(R.drawable.shape_gameitem_default);
                break;
            case 1:
                cardView.setBackgroundResource(R.drawable.shape_gameitem_press);
                break;
            case 2:
                cardView.setBackgroundResource(R.drawable.shape_gameitem_select);
                break;
            case 3:
                cardView.setText("");
                // The null check keeps repeated redraws in state 3 from starting a second
                // animation; the end callback clears it and moves the card to state 5.
                if (finalCard.animation == null) {
                    finalCard.animation = new BombAnimation(new BombAnimation.AnimationListener() {
                        @Override
                        public void onAnimationStart() {
                        }

                        @Override
                        public void onAnimationEnd() {
                            finalCard.animation = null;
                            finalCard.state = 5;
                            refreshCard(cardLayout);
                        }
                    });
                    for (Drawable frame : bombFrames) {
                        finalCard.animation.addFrame(frame, 80);
                    }
                    // Six frames at 80 ms each give a 480 ms explosion.
                    finalCard.animation.setTotalDuration(bombFrames.size() * 80);
                    cardView.setBackground(finalCard.animation);
                    finalCard.animation.start();
                }
                break;
            case 4:
                cardView.setBackgroundResource(R.drawable.shape_gameitem_wrong);
                // pendingHide makes sure only one 500 ms reset to state 0 is scheduled, even if
                // the card is redrawn again while it shows as wrong.
                if (!card.pendingHide) {
                    card.pendingHide = true;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finalCard.state = 0;
                            finalCard.pendingHide = false;
                            refreshCard(cardLayout);
                        }
                    }, 500);
                }
                break;
            case 5:
                cardView.setText("");
                cardView.setBackground(null);
                cardView.setBackgroundResource(R.drawable.shape_gameitem_disapear);
                // A vanished card drops its links to the view, and the view keeps only an empty
                // background slot so the grid does not shift.
                containerView.setTag(null);
                card.view = null;
                break;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    public void startNewGame() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        System.gc();

        boardContainer.removeAllViews();
        selectedCard = null;
        ArrayList<Card> cards = new ArrayList<>();

        Random random = new Random();
        int[] resIds = GameBackgrounds.backgrounds;
        int resIndex = random.nextInt(resIds.length);
        gameLayout.setBackgroundResource(resIds[resIndex]);

        // Reset stats
        elapsedMillis = 0;
        attemptCount = 0;
        matchCount = 0;
        pairCount = 0;
        updateStats();

        // Limit the number of pairs by the size of the grade list (12 pairs max)
        ArrayList<GradeInfo> grades = GlobalState.gradeList;
        int gradeCount = grades.size();
        // Pair count grows with the grade list: 25 or more give 12, 21 to 24 give 10, 17 to 20
        // give 8, and anything smaller gives at most 6.
        int maxPairs = gradeCount > 24 ? 12 : (gradeCount > 20 ? 10 : (gradeCount > 16 ? 8 : 6));

        // Shuffles GlobalState.gradeList itself, so its shared order changes and each game deals a
        // different subset.
        Collections.shuffle(grades);

        // With fewer grades than maxPairs the loop ends at the list size, so 5 grades give 5 pairs
        // and 10 cards; an empty list deals nothing.
        for (int i = 0; i < grades.size(); i++) {
            if (i >= maxPairs) {
                break;
            }
            GradeInfo grade = grades.get(i);

            // Word card
            Card word = new Card();
            word.word = grade.remark;
            word.meaning = grade.gradeName;
            word.state = 0;
            word.faceUp = true;
            cards.add(word);

            // Meaning card
            Card meaning = new Card();
            meaning.word = grade.remark;
            meaning.meaning = grade.gradeName;
            meaning.state = 0;
            meaning.faceUp = false;
            cards.add(meaning);

            pairCount++;
        }

        CardTouchListener listener = new CardTouchListener();
        int margin = getResources().getDimensionPixelSize(R.dimen.App_size_dp2);
        LinearLayout row = null;

        // Build card views and layout rows of four
        for (int i = 0; i < cards.size(); i++) {
            Card card = cards.get(i);
            // A new horizontal row starts at every fourth card, so index 0, 4, 8 and so on each
            // open a row.
            if (i % 4 == 0) {
                row = new LinearLayout(activity);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                boardContainer.addView(row);
            }

            // Each card sits in a weight-1 container so the four cells of a row share its width
            // equally.
            LinearLayout container = new LinearLayout(activity);
            container.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1.0f);
            containerParams.setMargins(margin, margin, margin, margin);
            containerParams.gravity = Gravity.CENTER;
            container.setGravity(Gravity.CENTER);
            container.setPadding(margin, margin, margin, margin);
            container.setLayoutParams(containerParams);

            TextView cardView = new TextView(activity);
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp80),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp80));
            cardParams.gravity = Gravity.CENTER;
            cardView.setGravity(Gravity.CENTER);
            cardView.setBackgroundResource(R.drawable.shape_gameitem_default);
            cardView.setTextColor(Color.WHITE);
            cardView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            cardView.setLayoutParams(cardParams);

            container.addView(cardView);
            row.addView(container);
            container.setTag(card);
            card.view = container;
            container.setOnTouchListener(listener);
            refreshCard(container);
        }

        // Pads the last row with weighted spaces so its cards keep the same width as full rows;
        // with 10 cards the third row holds 2 cards and gets 2 spaces.
        if (row != null) {
            int currentCount = row.getChildCount();
            for (int i = 0; i < 4 - currentCount; i++) {
                Space space = new Space(activity);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                lp.setMargins(margin, margin, margin, margin);
                space.setLayoutParams(lp);
                row.addView(space);
            }
        }
    }

    /**
     * Card holds one side of a pair; both sides carry the same word and meaning, and a match is
     * found by comparing those two strings.
     */
    public static class Card {
        public String word;
        public String meaning;
        public int state;
        public boolean faceUp;
        public LinearLayout view;
        public boolean pendingHide = false;
        public BombAnimation animation = null;
    }

    /**
     * Press and release are handled separately: a press only highlights the card, and the
     * selection or comparison happens on release or cancel.
     */
    public class CardTouchListener implements View.OnTouchListener {

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(final View view, MotionEvent event) {
            Card card = (Card) view.getTag();
            final TextView cardView = (TextView) ((LinearLayout) view).getChildAt(0);

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Only a normal or selected card reacts to a press; exploding, wrong or vanished
                // cards are ignored until they return to state 0.
                if (card.state == 0 || card.state == 2) {
                    if (timer == null) {
                        // The timer runs for 24 hours with a tick every 77 ms and is only a
                        // stopwatch: elapsed time is its total length minus the time left.
                        timer = new CountDownTimer(86400000, 77) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                if (!activity.isFinishing()) {
                                    elapsedMillis = 86400000 - millisUntilFinished;
                                    // Keeps elapsedMillis within the timer's range, so the label
                                    // never shows a negative or overlong time.
                                    if (elapsedMillis <= 0 || elapsedMillis > 86400000) {
                                        elapsedMillis = 0;
                                    }
                                    updateStats();
                                }
                            }

                            @Override
                            public void onFinish() {
                            }
                        };
                        timer.start();
                    }
                    card.pendingHide = false;
                    card.state = 1;
                    cardView.setBackgroundResource(R.drawable.shape_gameitem_press);
                }
                return true;
            }

            // A cancelled gesture counts like a release, but only for a card that this press put
            // into state 1.
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                if (card.state != 1) {
                    return false;
                }
            } else {
                return false;
            }

            // A first release selects the card; a second release either deselects it, if it is the
            // same card, or compares the two cards.
            if (selectedCard == null) {
                card.state = 2;
                selectedCard = card;
                refreshCard(view);
            } else {
                if (selectedCard == card) {
                    card.state = 0;
                    selectedCard = null;
                    refreshCard(view);
                } else if (selectedCard.word.equals(card.word) && selectedCard.meaning.equals(card.meaning)) {
                    attemptCount++;
                    matchCount++;
                    selectedCard.state = 3;
                    refreshCard(selectedCard.view);
                    // Matched cards lose their touch listener, so they cannot be pressed while
                    // exploding or after they vanish.
                    selectedCard.view.setOnTouchListener(null);
                    card.state = 3;
                    refreshCard(view);
                    view.setOnTouchListener(null);
                    selectedCard = null;
                    updateStats();
                    // The whole board is cleared, so the timer is stopped before the result dialog
                    // shows the final numbers.
                    if (matchCount >= pairCount) {
                        activity.playSuccessSound();
                        // Stop the timer before showing result
                        if (timer != null) {
                            timer.cancel();
                            timer = null;
                        }
                        // Show result dialog
                        String timeStr = timesView.getText().toString();
                        String rateStr = rateView.getText().toString();
                        GameFinishDialog resultDialog = new GameFinishDialog(
                                activity,
                                timeStr,
                                rateStr,
                                1,
                                new HbGameLinkFinishCallback(hbGameLink.this));
                        Dialog dialog = resultDialog.dialog;
                        if (dialog != null && dialog.getWindow() != null) {
                            dialog.getWindow().setContentView(resultDialog.view);
                            // The dialog is 88% of the screen width and cannot be dismissed by
                            // back or by an outside tap.
                            dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.88),
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            dialog.setCancelable(false);
                            dialog.show();
                        }
                    } else {
                        activity.playRightSound();
                    }
                    return true;
                } else {
                    // A mismatch counts as an attempt but not a match; both cards show as wrong,
                    // then each returns to state 0 after 500 ms.
                    attemptCount++;
                    selectedCard.state = 4;
                    refreshCard(selectedCard.view);
                    card.state = 4;
                    refreshCard(view);
                    selectedCard = null;
                    updateStats();
                    activity.playWrongSound();
                }
            }
            return true;
        }
    }
}
