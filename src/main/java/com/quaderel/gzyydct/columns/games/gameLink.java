/*
 * A word-pair matching game in which each pair from the server is split into two tiles, one
 * showing the front text and one the back, and the player clears the board by tapping matching
 * halves. restartGame clears the board, shows a waiting popup and sends request 123; onResponse
 * builds, shuffles and lays out the tiles four per row. TileTouchListener runs each tile through
 * the states drawn by refreshTile and starts the timer on the first press. It updates the counters
 * that updateStats shows. finishGame runs when the last pair is matched, or in mode -100 when the
 * countdown ends; it reports the result with request 124 and opens the finish dialog.
 */
package com.quaderel.gzyydct.columns.games;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Space;
import android.widget.TextView;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.userdata.BookInfo;
import com.quaderel.gzyydct.utilitis.BaseActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;

import app.common.util.ui.ScreenUtils;
import app.ui.dialog.exercise.exercise.GameLinkFinishCallback;
import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.base.BombAnimation;
import app.ui.dialog.base.GameBackgrounds;
import app.ui.dialog.base.RequestTask;
import app.ui.dialog.exercise.finish.GameFinishDialog;
import app.ui.dialog.model.GlobalState;

/**
 * The loading popup, activity, rootView and tag fields are inherited, since none of them is
 * declared here.
 */
public class gameLink extends BaseFragment {

    public static class Tile {
        /**
         * Both tiles of a pair carry the same two texts, and the match test compares both fields.
         */
        public String frontText, backText;
        public int state;
        /**
         * True shows frontText and false shows backText; onResponse makes exactly one tile of each
         * kind per pair.
         */
        public boolean faceUp;
        /**
         * Set while a 500 ms reset out of the wrong-pair state is pending, so repeated redraws do
         * not queue more than one reset.
         */
        public boolean resetScheduled = false;
        /**
         * Non-null only while the explosion runs; this stops a redraw in state 3 from restarting
         * it.
         */
        public BombAnimation bombAnim = null;
        /**
         * Set when the tile is laid out and cleared once the tile reaches the removed state 5.
         */
        public LinearLayout view;
    }

    public LinearLayout gameContainer;
    public LinearLayout rowContainer;
    public TextView timeText, rateText;

    /**
     * Rebuilt on each restart and filled in onResponse with two entries per pair.
     */
    public ArrayList<Tile> tiles;
    /**
     * The tile in state 2 waiting for its partner, or null when nothing is selected.
     */
    public Tile selectedTile;
    /**
     * attemptCount counts comparisons of two different tiles and matchCount the successful ones;
     * the game finishes once matchCount reaches pairCount.
     */
    public int attemptCount, matchCount, pairCount;
    /**
     * Stays null from a restart until the first press, so the clock starts only when play begins.
     */
    public CountDownTimer timer;
    /**
     * In mode -100 this is the time left, otherwise the time used; 0 is shown as "--".
     */
    public long remainingMillis;
    /**
     * Six frames shared by every tile's explosion animation.
     */
    public ArrayList<Drawable> bombFrames;
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { tag = "GameLink"; return inflater.inflate(R.layout.fragment_gamelink, container, false); }
    /**
     * The views and bomb frames must be assigned before restartGame, which clears rowContainer and
     * sets the background and stats text.
     */
    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles("单词游戏", "单词连连看");

        View back = rootView.findViewById(R.id.ivBack);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View source) {
                activity.playClickSound();
                // Leaves the game for the unit selection destination.
                activity.navController.navigate(R.id.id_gameunit, null, null);
            }});

        rowContainer = rootView.findViewById(R.id.llLinkItem);
        timeText = rootView.findViewById(R.id.tvTimes);
        rateText = rootView.findViewById(R.id.tvRate);
        gameContainer = rootView.findViewById(R.id.llGameLink);

        // refreshTile reads these frames when a tile enters state 3.
        bombFrames = new ArrayList<>();
        bombFrames.add(getResources().getDrawable(R.drawable.animate_bomb_1));
        bombFrames.add(getResources().getDrawable(R.drawable.animate_bomb_2));
        bombFrames.add(getResources().getDrawable(R.drawable.animate_bomb_3));
        bombFrames.add(getResources().getDrawable(R.drawable.animate_bomb_4));
        bombFrames.add(getResources().getDrawable(R.drawable.animate_bomb_5));
        bombFrames.add(getResources().getDrawable(R.drawable.animate_bomb_6));

        restartGame();
    }

    /**
     * Can run at any time to start a new round; it tears down the previous round's popup and timer
     * first.
     */
    public final void restartGame()
    {
        // Dismissed first so that a restart does not leave an earlier popup on screen.
        if (loadingPopup != null) {
            loadingPopup.dismiss();
            loadingPopup = null;
        }

        // Cancelled so that ticks from the old round cannot overwrite the new round's stats.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        System.gc();

        // The old tiles' views go; onResponse adds the new ones.
        rowContainer.removeAllViews();

        // Stays up until onResponse, releaseResources or the next restart dismisses it.
        loadingPopup = new PopupWindow();
        loadingPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        loadingPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        loadingPopup.setFocusable(true);
        View view = View.inflate(getContext(), R.layout.popwindow_waiting, null);
        loadingPopup.setContentView(view);
        loadingPopup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

        timer = null;
        selectedTile = null;
        // onResponse appends to this fresh list, so tiles from earlier rounds are never reused.
        tiles = new ArrayList<>();

        // request 123 loads the word pairs of the current level
        RequestTask task = new RequestTask(activity);
        // funcid 123 is the value onResponse checks before building the board.
        HashMap params = ScreenUtils.paramsOf("funcid", String.valueOf(123));
        ScreenUtils.putIdAndEntry(MainApp.currentBook.bookId, params, "bookid", "unitid", GlobalState.lastUnitId);
        // The same index drives the time limit in mode -100 and the level number shown by
        // updateStats.
        params.put("index", String.valueOf(GlobalState.currentIndex));
        task.setParams(params);
        task.method = 1;
        task.url = "https://api.example/v3/game/gamelink";
        task.executeOnExecutor(RequestTask.executor, new String[0]);

        Random rnd = new Random();
        // Picks any background index from 0 to length minus 1.
        gameContainer.setBackgroundResource(GameBackgrounds.backgrounds[rnd.nextInt(GameBackgrounds.backgrounds.length)]);

        // With remainingMillis at 0 the time shows "--". In mode -100 the global totals are not
        // reset here, so the rate carries on across levels.
        remainingMillis = 0L;
        attemptCount = matchCount = pairCount = 0;
        updateStats();
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onResponse(int funcid, String req, JSONArray rsp, String error, byte[] origin) {
        // Responses to other function ids are ignored. A null rsp leaves no tiles and pairCount 0,
        // but the popup is still dismissed.
        if (funcid == 123) {
            if (rsp != null) {
                for (int i=0; i<rsp.length(); i++) {
                    JSONArray word = rsp.optJSONArray(i);
                    // Each element is expected to be an array of front and back text; missing
                    // entries become empty strings.
                    String frontText = word.optString(0, ""), backText = word.optString(1, "");

                    // each pair becomes two tiles, one showing each side
                    Tile item = new Tile();
                    item.frontText = frontText; item.backText = backText; item.state = 0; item.faceUp = true;
                    tiles.add(item);

                    item = new Tile();
                    item.frontText = frontText; item.backText = backText; item.state = 0; item.faceUp = false;
                    tiles.add(item);

                    // pairCount only grows here; restartGame is what sets it back to 0.
                    pairCount++;
                }
            }
            // Shuffled so that the two halves of a pair land in random cells.
            Collections.shuffle(tiles);

            // One listener serves every tile and finds the Tile through the view tag.
            TileTouchListener touchListener = new TileTouchListener();
            int pdSize = getResources().getDimensionPixelSize(R.dimen.App_size_dp2);
            LinearLayout row = null;
            for (int i=0; i<tiles.size(); i++) {
                Tile item = tiles.get(i);
                 // A new row starts at indices 0, 4, 8 and so on; for example, 10 tiles give rows
                 // of 4, 4 and 2.
                 if (i % 4 == 0) {
                    row = new LinearLayout(activity);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    rowContainer.addView(row);
                }

                LinearLayout container = new LinearLayout(activity);
                container.setOrientation(LinearLayout.HORIZONTAL);
                // Zero width with weight 1 splits each row into equal columns.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                lp.setMargins(pdSize, pdSize, pdSize, pdSize);
                lp.gravity = Gravity.CENTER;
                container.setGravity(Gravity.CENTER);
                container.setPadding(pdSize, pdSize, pdSize, pdSize);
                container.setLayoutParams(lp);

                TextView text = new TextView(activity);
                // The text view is square, both sides App_size_dp80.
                lp = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.App_size_dp80), getResources().getDimensionPixelSize(R.dimen.App_size_dp80));
                lp.gravity = Gravity.CENTER;
                text.setGravity(Gravity.CENTER);
                text.setBackgroundResource(R.drawable.shape_gameitem_default);
                text.setTextColor(Color.WHITE);
                text.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                text.setLayoutParams(lp);
                container.addView(text);
                row.addView(container);

                // The tag links the view back to its Tile for the listener and refreshTile.
                container.setTag(item);
                item.view = container;
                container.setOnTouchListener(touchListener);

                // Draws the tile in state 0 with its front or back text.
                refreshTile(container);
            }

            // Pads the last row with Space cells so its tiles keep the width of full rows. With 10
            // tiles, the last row holds 2, so cnt is 2. With no tiles, row is null and this is
            // skipped.
            if (row != null) {
                int cnt = 4 - row.getChildCount();
                for (int i=0; i<cnt; i++) {
                    Space space = new Space(activity);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                    lp.setMargins(pdSize, pdSize, pdSize, pdSize);
                    space.setLayoutParams(lp);
                    row.addView(space);
                }
            }

            if (loadingPopup != null) {
                loadingPopup.dismiss();
                loadingPopup = null;
            }
        }
    }

    /**
     * Pressing marks a tile and starts the clock; releasing resolves it. Returning true on
     * ACTION_DOWN makes Android deliver the rest of the gesture to this listener.
     */
    public class TileTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            final Tile item = (Tile)view.getTag();
            LinearLayout container = (LinearLayout)view;
            TextView text = (TextView) container.getChildAt(0);

            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                // Only idle or selected tiles react; matched, wrong-pair and removed tiles ignore
                // presses until they change state.
                if (item.state == 0 || item.state == 2) {
                    if (timer == null) {
                        // mode -100 counts down a level time limit, other modes count the elapsed time
                        if (GlobalState.mode == -100) {
                            BookInfo book = MainApp.currentBook;
                            double value = book.level1Limit * 1000;
                            // The time limit shrinks by level2Limit for each level index.
                            // For example, 60 s at 90% on index 2 gives 60000 × 0.9² = 48600 ms.
                            // The result is cast to int milliseconds.
                            final int maxTimeMs = (int)(value * Math.pow(book.level2Limit / 100.0, GlobalState.currentIndex));
                            // Ticks every 77 ms.
                            timer = new CountDownTimer(maxTimeMs, 77L) {
                                @Override
                                public void onFinish() {
                                    remainingMillis = 0;
                                    updateStats();
                                    // Running out of time ends the game as a loss.
                                    finishGame(gameLink.this, true);
                                }

                                @Override
                                public void onTick(long tickTime) {
                                    if (!activity.isFinishing()) {
                                        remainingMillis = tickTime;
                                        // Tick values outside 0 to maxTimeMs are clamped to 0,
                                        // which shows "--".
                                        if (remainingMillis <= 0 || remainingMillis > maxTimeMs) remainingMillis = 0;

                                        updateStats();
                                    }
                                }
                            };
                        } else {
                            // Elapsed time uses a 24-hour countdown and takes 86400000 minus the
                            // time left. A tick of 86390000 gives 10000 ms, shown as 0:10.000.
                            // onFinish is empty, so this clock never ends the game.
                            timer = new CountDownTimer(86400000L, 77L) {
                                @Override
                                public void onFinish() {
                                }

                                @Override
                                public void onTick(long tickTime) {
                                    if (!activity.isFinishing()) {
                                        remainingMillis = 86400000L - tickTime;
                                        if (remainingMillis <= 0 || remainingMillis > 86400000L) remainingMillis = 0;

                                        updateStats();
                                    }
                                }
                            };
                        }
                        timer.start();
                    }

                    // Cleared so that a later wrong-pair state on this tile schedules its own
                    // reset.
                    item.resetScheduled = false;
                    // Whether the tile becomes selected or is compared is decided on release.
                    item.state = 1;
                    text.setBackgroundResource(R.drawable.shape_gameitem_press);
                }

                return true;
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                // Only a tile pressed during this gesture is resolved; other releases fall through
                // and return false.
                if (item.state == 1) {
                    if (selectedTile != null) {
                        // Pressing the already selected tile again deselects it and returns it to
                        // idle.
                        if (selectedTile == item) {
                            item.state = 0;
                            selectedTile = null;
                            refreshTile(view);
                        } else if (selectedTile.frontText.equals(item.frontText) && selectedTile.backText.equals(item.backText)) {
                            attemptCount++;
                            matchCount++;
                            // Mode -100 also feeds the global counters, which persist across
                            // levels and are used by updateStats and finishGame.
                            if (GlobalState.mode == -100) {
                                GlobalState.totalCount++;
                                GlobalState.correctTotal++;
                            }
                            selectedTile.state = 3;
                            refreshTile(selectedTile.view);
                            // Listeners are removed so that matched tiles take no more touches
                            // while they explode and after they are removed.
                            selectedTile.view.setOnTouchListener(null);

                            item.state = 3;
                            refreshTile(view);
                            view.setOnTouchListener(null);

                            selectedTile = null;
                            updateStats();

                            // For example, with 8 pairs the eighth match ends the game as a win
                            // instead of playing the right-answer sound.
                            if (matchCount >= pairCount) finishGame(gameLink.this, false);
                            else activity.playRightSound();
                        } else {
                            attemptCount++;
                            if (GlobalState.mode == -100) GlobalState.totalCount++;

                            // Both tiles show the wrong-pair state. refreshTile returns them to
                            // idle after 500 ms, and they keep their listeners.
                            selectedTile.state = 4;
                            refreshTile(selectedTile.view);

                            item.state = 4;
                            refreshTile(view);

                            selectedTile = null;
                            updateStats();

                            activity.playWrongSound();
                        }

                        return true;
                    } else {
                        // With nothing selected, this tile waits in state 2 for a partner.
                        item.state = 2;
                        selectedTile = item;
                        refreshTile(view);
                    }

                    return true;
                }
            }

            return false;
        }
    }

    // tile states: 0 idle, 1 pressed, 2 selected, 3 matched (exploding), 4 wrong pair, 5 removed
    public final void refreshTile(View container) {
        final Tile item = (Tile)container.getTag();
        final TextView text = (TextView)((LinearLayout)container).getChildAt(0);

        text.setText(item.faceUp ? item.frontText : item.backText);

        switch (item.state) {
            case 0:
                text.setBackgroundResource(R.drawable.shape_gameitem_default);
                break;
            case 2:
                text.setBackgroundResource(R.drawable.shape_gameitem_select);
                break;
            case 1:
                text.setBackgroundResource(R.drawable.shape_gameitem_press);
                break;
            case 4:
                text.setBackgroundResource(R.drawable.shape_gameitem_wrong);
                if (!item.resetScheduled) {
                    item.resetScheduled = true;
                    // A no-argument Handler posts to the calling thread's looper, here the thread
                    // that delivered the touch.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // After 500 ms the tile is idle again and can be pressed.
                            item.state = 0;
                            item.resetScheduled = false;
                            refreshTile(container);
                        }
                    }, 500L);
                }
                break;
            case 3:
                text.setText("");
                // The animation is built only once per tile, so extra redraws while it runs leave
                // it alone.
                if (item.bombAnim == null) {
                    item.bombAnim = new BombAnimation(new BombAnimation.AnimationListener() {
                        @Override
                        public void onAnimationStart() { }
                        @Override
                        public void onAnimationEnd() {
                            item.bombAnim = null;
                            // When the explosion ends, the tile moves to the removed state.
                            item.state = 5;
                            refreshTile(container);
                        }
                    });

                    for (Drawable frame : bombFrames) item.bombAnim.addFrame(frame, 80);
                    // Six frames at 80 ms each give 480 ms in total.
                    item.bombAnim.setTotalDuration(bombFrames.size() * 80);
                    text.setBackground(item.bombAnim);
                    item.bombAnim.start();
                }
                break;
            case 5:
                text.setText("");
                text.setBackground(null);
                text.setBackgroundResource(R.drawable.shape_gameitem_disapear);
                // Clearing the tag and view detaches the tile, so it is never redrawn again.
                container.setTag(null);
                item.view = null;
                break;
            default:
                break;
        }
    }

    /**
     * Writes the rate and time labels from the current counters and remainingMillis.
     */
    public final void updateStats() {
        String rateUI = "正确率  --";
        // Mode -100 uses the totals kept across levels; 3 correct out of 4 shows 75.00%.
        if (GlobalState.mode == -100) {
            if (GlobalState.totalCount != 0) {
                DecimalFormat df = new DecimalFormat("0.00%");
                rateUI = ScreenUtils.builderOf("正确率  ").append(df.format(1.0 * GlobalState.correctTotal / GlobalState.totalCount)).toString();
            }
        } else if (attemptCount != 0) {
            DecimalFormat df = new DecimalFormat("0.00%");
            rateUI = ScreenUtils.builderOf("正确率  ").append(df.format(1.0 * matchCount / attemptCount)).toString();
        }
        rateText.setText(rateUI);

        // Mode -100 labels the time as left on level currentIndex+1; other modes label it as time
        // used.
        String timeUI = GlobalState.mode == -100 ? ScreenUtils.builderOf("第").append(GlobalState.currentIndex + 1).append("关  剩下").toString() : "用时";
        if (remainingMillis == 0) {
            timeUI = ScreenUtils.concatText(timeUI, "  --");
        } else {
            // For example, 83456 ms splits into 1 minute and 23456 ms, shown as 1:23.456.
            long minutesLeft = remainingMillis / (60 * 1000);
            long secondsLeft = remainingMillis % (60 * 1000);
            timeUI += "  " + minutesLeft + ":" + new DecimalFormat("00.000").format(1.0 * secondsLeft / 1000);
        }
        timeText.setText(timeUI);
    }

    @Override
    public void releaseResources() {
        super.releaseResources();

        if (loadingPopup != null) {
            loadingPopup.dismiss();
            loadingPopup = null;
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        System.gc();
    }

    /**
     * Static and given the fragment; it plays the result sound, stops the clock, reports and shows
     * the finish dialog.
     */
    public static void finishGame(final gameLink self, final boolean gameover) {
        BaseActivity activity = self.activity;
        if (gameover) {
            // The fail sound plays only if it exists and sound is enabled, and it restarts from
            // the beginning.
            MediaPlayer player = activity.failSound;
            if (player != null && MainApp.settings.soundEnabled) {
                player.seekTo(0);
                activity.failSound.start();
            }
        } else activity.playSuccessSound();

        // Cancelling keeps remainingMillis at its last tick value, which is then reported and
        // shown.
        if (self.timer != null) {
            self.timer.cancel();
            self.timer = null;
        }

        final String answerTime, rightRate;
        if (GlobalState.mode == -100) {
            // The rate is sent in hundredths of a percent and rounded, so 3 of 4 gives 7500. In
            // mode -100, the level number is sent in place of a time.
            rightRate = GlobalState.totalCount != 0 ? String.valueOf(Math.round(GlobalState.correctTotal * 10000.0 / GlobalState.totalCount)) : "0";
            answerTime = String.valueOf(GlobalState.currentIndex + 1);
        } else {
            rightRate = self.attemptCount == 0 ? "0" : String.valueOf(Math.round(self.matchCount * 10000.0 / self.attemptCount));
            // Time used is rounded to whole seconds, so 83456 ms is sent as 83.
            answerTime = self.remainingMillis != 0 ? String.valueOf(Math.round(self.remainingMillis / 1000.0)) : "0";
        }

        // request 124 reports the finished game
        new RequestTask(self.activity).request(String.valueOf(124), GlobalState.lastUnitId, answerTime, rightRate, String.valueOf(MainApp.currentBook.starCount));

        final String resultUI, rightRateUI;
        int nextState;

        if (GlobalState.mode == -100) {
            // -1 marks a timeout and 1 a cleared level.
            nextState = gameover ? -1 : 1;
            resultUI = ScreenUtils.builderOf("您一共连过了").append(GlobalState.currentIndex + 1).append("关!").toString();
        } else {
            // Other modes pass 1 while another entry follows the current one in GlobalState.unitList,
            // otherwise 0.
            nextState = GlobalState.mode < GlobalState.unitList.size() - 1 ? 1 : 0;
            // Reuses the on-screen time label, which has stopped at the last tick.
            resultUI = self.timeText.getText().toString();
        }
        rightRateUI = self.rateText.getText().toString();

        // The dialog gets a callback built on this fragment.
        new GameFinishDialog(self.activity, resultUI, rightRateUI, nextState, new GameLinkFinishCallback(self)).show();
    }
}
