/*
 * Runs a drag-and-drop crossword game. resetGame shows a waiting popup and sends request 125.
 * onResponse reads up to six words, their hints and their crossing positions, and writes each
 * letter into a label of the pre-built grid through addLetterCell. buildLetterPool then keeps some
 * letters shown and turns the rest into blanks, each with a matching tile in the answer rows and
 * an invisible floating copy in dragLayout, the two linked through ItemTag.pairedView.
 * GameTouchListener moves a copy under the finger, drops it on a grid label and scores it at once,
 * reading and updating itemViews, emptySlots, slotCount and dragView. When every blank holds a
 * letter, or the countdown of mode -100 runs out, showResult stops the timer, reports time and
 * rate with request 124 and offers the next puzzle.
 */
package com.quaderel.gzyydct.columns.games;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.userdata.BookInfo;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;

import app.common.util.ui.ScreenUtils;
import app.ui.dialog.BeforeMainDialog;
import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.base.GameBackgrounds;
import app.ui.dialog.base.RequestTask;
import app.ui.dialog.exercise.finish.GameFinishDialog;
import app.ui.dialog.exercise.finish.HintDialog;
import app.ui.dialog.model.GlobalState;
import app.ui.dialog.model.UnitInfo;

/**
 * activity, rootView, loadingPopup and tag are used here without being declared, so they come from
 * BaseFragment.
 */
public class gameCross extends BaseFragment {
    public static final int defaultIndex = 0;

    public TextView timesText;
    public TextView rateText;
    public LinearLayout gameCrossLayout;
    public RelativeLayout dragLayout;
    public LinearLayout crossItemLayout;
    public LinearLayout answerLayout;

    /**
     * Answer-row tiles, one per blank grid label. Each tile's ItemTag points at its floating copy
     * in dragLayout, and resetGame follows that link to remove the copies.
     */
    public ArrayList<TextView> emptySlots;
    /**
     * Number of blanks in the current puzzle, raised once per tile as buildLetterPool makes them.
     * The game ends once this many grid labels hold a dropped letter.
     */
    public int slotCount;
    /**
     * Grid labels that carry a letter of the puzzle, filled by addLetterCell and shuffled by
     * buildLetterPool. Their order after the shuffle decides which tile lands in which answer-row
     * position.
     */
    public ArrayList<TextView> itemViews;

    /**
     * Floating copy that currently follows the finger. It is set on ACTION_DOWN and cleared on a
     * drop or a cancel, and MOVE and UP ignore the gesture while it is null.
     */
    public TextView dragView;

    /**
     * Size of dragLayout, read once after layout in onViewCreated and used to keep a dragged copy
     * inside it. Both stay 0 until that posted runnable runs.
     */
    public int containerHeight;
    public int containerWidth;
    public int itemSizePx;

    /**
     * The only timer. It is created on the first tile pickup of a puzzle and cancelled by
     * resetGame, retry, showResult and onDestroyView.
     */
    public CountDownTimer timer;
    /**
     * In mode -100 this holds the milliseconds left, otherwise the milliseconds used. A value of 0
     * makes updateStats show a dash.
     */
    public long elapsedMillis;
    /**
     * Drops onto grid labels, counted even when a label is refilled. The rate shown is therefore
     * the cells now correct divided by all drops.
     */
    public int attemptCount;
    /**
     * Recomputed after each drop as the number of grid labels currently in state 3, not kept as a
     * running total.
     */
    public int correctCount;
    /**
     * GlobalState.correctTotal when the puzzle starts. In mode -100 the global total is rebuilt as
     * this plus correctCount, so refilling a label never counts it twice.
     */
    public int startScore;
    /**
     * Raw screen coordinates of the previous touch event. MOVE shifts the copy by the difference
     * to the current event.
     */
    public float lastTouchX;
    public float lastTouchY;

    /**
     * Record stored on a view with setTag. On grid labels, state is 0 until buildLetterPool runs,
     * then -1 for a shown letter, 1 for an empty blank, 2 while a drop is scored, 3 for a correct
     * letter and 4 for a wrong one. On grid labels pairedView is the floating copy that filled the
     * label. Answer tiles and floating copies use state 6 and point at each other.
     */
    public static class ItemTag {
        /**
         * Letter the view must hold to count as correct. A drop compares the label's text with it.
         */
        public String answerText  = "";
        public int state          = 0;
        public TextView pairedView = null;
    }

    /**
     * Words and hints of the current puzzle. resetGame empties all six, onResponse fills the ones
     * the response carries, and the hint dialog skips empty words.
     */
    public String wordOne, hintOne;
    public String wordTwo, hintTwo;
    public String wordThree, hintThree;
    public String wordFour, hintFour;
    public String wordFive, hintFive;
    public String wordSix, hintSix;

    // ── View lifecycle ────────────────────────────────────────────────────────

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        tag = "GameCross";
        return inflater.inflate(R.layout.fragment_gamecross, container, false);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Looks up the views, wires the buttons and the drag layer, then calls resetGame last.
        // resetGame needs answerLayout, gameCrossLayout and dragLayout to be assigned first.
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles("单词游戏", "单词纵横");

        gameCrossLayout = rootView.findViewById(R.id.llGameCross);
        timesText       = rootView.findViewById(R.id.tvTimes);
        rateText        = rootView.findViewById(R.id.tvRate);
        dragLayout      = rootView.findViewById(R.id.rlDrag);
        answerLayout    = rootView.findViewById(R.id.llAnswer);
        crossItemLayout = rootView.findViewById(R.id.llCrossItem);

        Button btRetry = rootView.findViewById(R.id.btRetry);
        Button btTips  = rootView.findViewById(R.id.btTips);
        btTips.setOnClickListener(new TipsClickListener());
        btRetry.setOnClickListener(new RetryClickListener());

        rootView.findViewById(R.id.ivBack).setOnClickListener(v -> {
            activity.playClickSound();
            activity.navController.navigate(R.id.id_gameunit, null, null);
        });

        // Every touch on the play area goes to this one listener. It hit-tests tiles and grid
        // labels by screen position instead of through listeners on the child views.
        dragLayout.setOnTouchListener(new GameTouchListener());
        // getHeight and getWidth return 0 before the first layout pass, so the size is read in a
        // posted runnable.
        dragLayout.post(new Runnable() {
            @Override
            public void run() {
                containerHeight = dragLayout.getHeight();
                containerWidth  = dragLayout.getWidth();
            }
        });

        // Pool tile size is one twelfth of screenWidth minus 50 dp. Example: 1080 px minus 150 px
        // at density 3 gives 77 px.
        itemSizePx = (MainApp.screenWidth - ScreenUtils.dpToPx(activity, 50.0F)) / 12;

        resetGame();
    }

    @Override
    public void onDestroyView() {
        // The popup and the timer would otherwise outlive the view. The timer would keep calling
        // updateStats, and a countdown could call showResult, against the views of a destroyed
        // layout.
        super.onDestroyView();
        if (loadingPopup != null) { loadingPopup.dismiss(); loadingPopup = null; }
        if (timer != null) { timer.cancel(); timer = null; }
    }

    // ── Event handler ─────────────────────────────────────────────────────────

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onResponse(int requestId, String url, JSONArray data, String extra,
                               byte[] rawData) {
        // Only request 125, the puzzle fetch that resetGame sends, is handled. The response is a
        // flat JSONArray read by fixed index, and missing ints default to 0 and missing strings to
        // empty.
        if (requestId == 125) {
            // Item 2 chooses which of the fourteen layouts below places the words. Any other value
            // places nothing, which leaves itemViews empty and the puzzle without blanks.
            int    roleType = data.optInt(2, -1);
            String ansStr;

            wordOne  = data.optString(3, "");
            hintOne  = data.optString(4, "");
            // The position ints are 1-based, and their meaning depends on the layout. Each gives
            // either the grid row or column a word sits on, or which letter of a word lies on a
            // crossing.
            int rowa = data.optInt(5, 0);
            int cola = data.optInt(6, 0);
            int chara = data.optInt(7, 0);

            wordTwo  = data.optString(8, "");
            hintTwo  = data.optString(9, "");
            int rowb = data.optInt(10, 0);
            int colb = data.optInt(11, 0);

            wordThree = data.optString(13, "");
            hintThree = data.optString(14, "");
            int rowc = data.optInt(15, 0);

            wordFour  = data.optString(18, "");
            hintFour  = data.optString(19, "");
            int cold  = data.optInt(20, 0);
            int rowd  = data.optInt(21, 0);
            int chard = data.optInt(22, 0);

            wordFive  = data.optString(23, "");
            hintFive  = data.optString(24, "");
            int rowe  = data.optInt(25, 0);
            int chare = data.optInt(26, 0);

            wordSix   = data.optString(28, "");
            hintSix   = data.optString(29, "");
            int rowf  = data.optInt(30, 0);

            // The grid size comes from the inflated layout. Rows are the children of
            // crossItemLayout, and columns are counted on the first row only, so every row is
            // taken to have that many cells.
            int gridRows = crossItemLayout.getChildCount();
            LinearLayout firstRow = (LinearLayout) crossItemLayout.getChildAt(0);
            int gridCols = firstRow.getChildCount();

            // Fresh lists for each response. The previous tiles and copies were already removed by
            // resetGame.
            itemViews   = new ArrayList<>();
            emptySlots  = new ArrayList<>();

            // Each case computes the bounding box of its words, centres it in the grid with rowOff
            // and colOff, and then walks every cell of the box. cellRow and cellCol are 1-based,
            // and the first matching branch wins, so at a crossing the earlier word supplies the
            // letter. Cells that no word covers are left untouched. Example: a 5-row box in a
            // 10-row grid gives rowOff (10 - 5) / 2 = 2.
            switch (roleType) {
                // One horizontal and one vertical word: wordOne fills box row cold and wordFour
                // fills box column rowa. Example: with a 5-letter wordOne, a 4-letter wordFour,
                // cold 2 and rowa 3, the box is 4 by 5. At row 2, column 3 the third letter of
                // wordOne is used, because the row test comes first.
                case 0: {
                    int wLenA = wordOne.length();
                    int wLenD = wordFour.length();
                    int rowOff = (gridRows - wLenD) / 2;
                    int colOff = (gridCols - wLenA) / 2;
                    for (int r = 0; r < wLenD; r++) {
                        for (int c = 0; c < wLenA; c++) {
                            int cellRow = r + 1;
                            int cellCol = c + 1;
                            ansStr = "";
                            if (cellRow == cold) ansStr = wordOne.substring(c, c + 1);
                            else if (cellCol == rowa) ansStr = wordFour.substring(r, r + 1);
                            if (!ansStr.equals("")) {
                                // r and c are box coordinates, and adding the offsets gives the
                                // grid row and cell. addLetterCell ignores a null cell.
                                LinearLayout row  = (LinearLayout) crossItemLayout.getChildAt(r + rowOff);
                                LinearLayout cell = (LinearLayout) row.getChildAt(c + colOff);
                                addLetterCell(cell, ansStr);
                            }
                        }
                    }
                    break;
                }
                // One horizontal word crossed by two vertical words. wordOne fills rowStart, and
                // wordFour and wordFive run down columns rowa and cola, each shifted so that its
                // cold-th or rowe-th letter sits on rowStart. Example: cold 2, rowe 3, a 4-letter
                // wordFour and a 5-letter wordFive give rowStart 3 and totalRows max(2, 2) + 3 =
                // 5. wordFour then covers 0-based box rows 1 to 4 and wordFive rows 0 to 4.
                case 1: {
                    int wLenA = wordOne.length();
                    int wLenD = wordFour.length();
                    int wLenE = wordFive.length();
                    int rowStart  = Math.max(cold, rowe);
                    int totalRows = Math.max(wLenD - cold, wLenE - rowe) + rowStart;
                    int rowOff    = (gridRows - totalRows) / 2;
                    int colOff    = (gridCols - wLenA) / 2;
                    for (int r = 0; r < totalRows; r++) {
                        for (int c = 0; c < wLenA; c++) {
                            int cellRow = r + 1;
                            int cellCol = c + 1;
                            ansStr = "";
                            if (cellRow == rowStart) {
                                ansStr = wordOne.substring(c, c + 1);
                            } else if (cellCol == rowa && r >= rowStart - cold && r < rowStart - cold + wLenD) {
                                ansStr = wordFour.substring(r - rowStart + cold, r - rowStart + cold + 1);
                            } else if (cellCol == cola && r >= rowStart - rowe && r < rowStart - rowe + wLenE) {
                                ansStr = wordFive.substring(r - rowStart + rowe, r - rowStart + rowe + 1);
                            }
                            if (!ansStr.equals("")) {
                                LinearLayout row  = (LinearLayout) crossItemLayout.getChildAt(r + rowOff);
                                LinearLayout cell = (LinearLayout) row.getChildAt(c + colOff);
                                addLetterCell(cell, ansStr);
                            }
                        }
                    }
                    break;
                }
                // Two horizontal words on box rows cold and rowd are crossed by wordFour, which
                // fills column colStart from top to bottom. Each horizontal word is shifted right
                // so that its rowa-th or rowb-th letter lands in colStart. Example: rowa 2, rowb
                // 4, a 5-letter wordOne and a 6-letter wordTwo give colStart 4 and totalCols
                // max(3, 2) + 4 = 7. wordOne then covers box columns 2 to 6 and wordTwo columns 0
                // to 5.
                case 2: {
                    int wLenA = wordOne.length();
                    int wLenB = wordTwo.length();
                    int wLenD = wordFour.length();
                    int colStart  = Math.max(rowa, rowb);
                    int totalCols = Math.max(wLenA - rowa, wLenB - rowb) + colStart;
                    int rowOff    = (gridRows - wLenD) / 2;
                    int colOff    = (gridCols - totalCols) / 2;
                    for (int r = 0; r < wLenD; r++) {
                        for (int c = 0; c < totalCols; c++) {
                            int cellRow = r + 1;
                            int cellCol = c + 1;
                            ansStr = "";
                            if (cellRow == cold && c >= colStart - rowa && c < colStart - rowa + wLenA) {
                                ansStr = wordOne.substring(c - colStart + rowa, c - colStart + rowa + 1);
                            } else if (cellRow == rowd && c >= colStart - rowb && c < colStart - rowb + wLenB) {
                                ansStr = wordTwo.substring(c - colStart + rowb, c - colStart + rowb + 1);
                            } else if (cellCol == colStart) {
                                ansStr = wordFour.substring(r, r + 1);
                            }
                            if (!ansStr.equals("")) {
                                LinearLayout row  = (LinearLayout) crossItemLayout.getChildAt(r + rowOff);
                                LinearLayout cell = (LinearLayout) row.getChildAt(c + colOff);
                                addLetterCell(cell, ansStr);
                            }
                        }
                    }
                    break;
                }
                // Two horizontal and two vertical words. wordOne lies on rowStart, and wordTwo
                // lies rowd - cold rows lower at rowB. wordFour lies on colStart, and wordFive
                // lies cola - rowa columns to the right at colE. lhsRows and rhsCols measure how
                // far the words reach past rowB and colE, which fixes the box size.
                case 3: {
                    int wLenA  = wordOne.length();
                    int wLenB  = wordTwo.length();
                    int wLenD  = wordFour.length();
                    int wLenE  = wordFive.length();
                    int colStart  = Math.max(rowa, rowb);
                    int rowStart  = Math.max(cold, rowe);
                    int rhsCols   = Math.max(wLenA - cola, wLenB - colb);
                    int lhsRows   = Math.max(wLenD - rowd, wLenE - chare);
                    int rowB      = rowStart + (rowd - cold);
                    int totalRows = lhsRows + rowB;
                    int colE      = colStart + (cola - rowa);
                    int totalCols = rhsCols + colE;
                    int rowOff = (gridRows - totalRows) / 2;
                    int colOff = (gridCols - totalCols) / 2;
                    for (int r = 0; r < totalRows; r++) {
                        for (int c = 0; c < totalCols; c++) {
                            int cellRow = r + 1;
                            int cellCol = c + 1;
                            ansStr = "";
                            if (cellRow == rowStart && c >= colStart - rowa && c < colStart - rowa + wLenA) {
                                ansStr = wordOne.substring(c - colStart + rowa, c - colStart + rowa + 1);
                            } else if (cellRow == rowB && c >= colStart - rowb && c < colStart - rowb + wLenB) {
                                ansStr = wordTwo.substring(c - colStart + rowb, c - colStart + rowb + 1);
                            } else if (cellCol == colStart && r >= rowStart - cold && r < rowStart - cold + wLenD) {
                                ansStr = wordFour.substring(r - rowStart + cold, r - rowStart + cold + 1);
                            } else if (cellCol == colE && r >= rowStart - rowe && r < rowStart - rowe + wLenE) {
                                ansStr = wordFive.substring(r - rowStart + rowe, r - rowStart + rowe + 1);
                            }
                            if (!ansStr.equals("")) {
                                LinearLayout row  = (LinearLayout) crossItemLayout.getChildAt(r + rowOff);
                                LinearLayout cell = (LinearLayout) row.getChildAt(c + colOff);
                                addLetterCell(cell, ansStr);
                            }
                        }
                    }
                    break;
                }
                // wordTwo lies on rowStart and wordOne gapA rows above it. wordFour runs down
                // column colStart and wordFive down the column gapB to its right. The vertical
                // words start so that their rowd-th and rowe-th letters sit on rowStart, and the
                // horizontal words shift so that their rowa-th and rowb-th letters sit in
                // colStart.
                case 4: {
                    int wLenA = wordOne.length();
                    int wLenB = wordTwo.length();
                    int wLenD = wordFour.length();
                    int wLenE = wordFive.length();
                    int colStart = Math.max(rowa, rowb);
                    int rowStart = Math.max(rowd, rowe);
                    int gapA     = rowd - cold;
                    int gapB     = colb - rowb;
                    int rhsRows  = Math.max(wLenD - rowd, wLenE - rowe) + rowStart;
                    int lhsCols  = colStart + (wLenB - rowb);
                    int rowOff = (gridRows - rhsRows) / 2;
                    int colOff = (gridCols - lhsCols) / 2;
                    for (int r = 0; r < rhsRows; r++) {
                        for (int c = 0; c < lhsCols; c++) {
                            int cellRow = r + 1;
                            int cellCol = c + 1;
                            ansStr = "";
                            if (cellRow == rowStart - gapA && c >= colStart - rowa && c < colStart - rowa + wLenA) {
                                ansStr = wordOne.substring(c - colStart + rowa, c - colStart + rowa + 1);
                            } else if (cellRow == rowStart && c >= colStart - rowb && c < colStart - rowb + wLenB) {
                                ansStr = wordTwo.substring(c - colStart + rowb, c - colStart + rowb + 1);
                            } else if (cellCol == colStart && r >= rowStart - rowd && r < rowStart - rowd + wLenD) {
                                ansStr = wordFour.substring(r - rowStart + rowd, r - rowStart + rowd + 1);
                            } else if (cellCol == colStart + gapB && r >= rowStart - rowe && r < rowStart - rowe + wLenE) {
                                ansStr = wordFive.substring(r - rowStart + rowe, r - rowStart + rowe + 1);
                            }
                            if (!ansStr.equals("")) {
                                LinearLayout row  = (LinearLayout) crossItemLayout.getChildAt(r + rowOff);
                                LinearLayout cell = (LinearLayout) row.getChildAt(c + colOff);
                                addLetterCell(cell, ansStr);
                            }
                        }
                    }
                    break;
                }
                // wordTwo starts at column 1 on rowStart. wordOne lies gapA rows above it, shifted
                // so that its rowa-th letter is in column colb. wordFour runs down column rowb and
                // wordFive down column colb, aligned so that their cold-th and chare-th letters
                // fall on rowStart.
                case 5: {
                    int wLenA = wordOne.length();
                    int wLenB = wordTwo.length();
                    int wLenD = wordFour.length();
                    int wLenE = wordFive.length();
                    int rowStart = Math.max(cold, chare);
                    int gapA     = chare - rowe;
                    int rhsCols  = Math.max(wLenA - rowa, wLenB - colb);
                    int rhsRows  = Math.max(wLenD - cold, wLenE - chare) + rowStart;
                    int lhsCols  = rhsCols + colb;
                    int rowOff = (gridRows - rhsRows) / 2;
                    int colOff = (gridCols - lhsCols) / 2;
                    for (int r = 0; r < rhsRows; r++) {
                        for (int c = 0; c < lhsCols; c++) {
                            int cellRow = r + 1;
                            int cellCol = c + 1;
                            ansStr = "";
                            if (cellRow == rowStart - gapA && c >= colb - rowa && c < colb - rowa + wLenA) {
                                ansStr = wordOne.substring(c - colb + rowa, c - colb + rowa + 1);
                            } else if (cellRow == rowStart && c < wLenB) {
                                ansStr = wordTwo.substring(c, c + 1);
                            } else if (cellCol == rowb && r >= rowStart - cold && r < rowStart - cold + wLenD) {
                                ansStr = wordFour.substring(r - rowStart + cold, r - rowStart + cold + 1);
                            } else if (cellCol == colb && r >= rowStart - chare && r < rowStart - chare + wLenE) {
                                ansStr = wordFive.substring(r - rowStart + chare, r - rowStart + chare + 1);
                            }
                            if (!ansStr.equals("")) {
                                LinearLayout row  = (LinearLayout) crossItemLayout.getChildAt(r + rowOff);
                                LinearLayout cell = (LinearLayout) row.getChildAt(c + colOff);
                                addLetterCell(cell, ansStr);
                            }
                        }
                    }
                    break;
                }
                // wordOne lies on rowStart and wordTwo gapA rows below it, both aligned to
                // colStart by their rowa-th and rowb-th letters. wordFour runs down colStart and
                // wordFive down the column gapB to its right, with their cold-th and rowe-th
                // letters on rowStart.
                case 6: {
                    int wLenA = wordOne.length();
                    int wLenB = wordTwo.length();
                    int wLenD = wordFour.length();
                    int wLenE = wordFive.length();
                    int colStart = Math.max(rowa, rowb);
                    int rowStart = Math.max(cold, rowe);
                    int gapA     = rowd - cold;
                    int gapB     = cola - rowa;
                    int rhsRows  = Math.max(wLenD - cold, wLenE - rowe) + rowStart;
                    int lhsCols  = colStart + (wLenA - rowa);
                    int rowOff = (gridRows - rhsRows) / 2;
                    int colOff = (gridCols - lhsCols) / 2;
                    for (int r = 0; r < rhsRows; r++) {
                        for (int c = 0; c < lhsCols; c++) {
                            int cellRow = r + 1;
                            int cellCol = c + 1;
                            ansStr = "";
                            if (cellRow == rowStart && c >= colStart - rowa && c < colStart - rowa + wLenA) {
                                ansStr = wordOne.substring(c - colStart + rowa, c - colStart + rowa + 1);
                            } else if (cellRow == rowStart + gapA && c >= colStart - rowb && c < colStart - rowb + wLenB) {
                                ansStr = wordTwo.substring(c - colStart + rowb, c - colStart + rowb + 1);
                            } else if (cellCol == colStart && r >= rowStart - cold && r < rowStart - cold + wLenD) {
                                ansStr = wordFour.substring(r - rowStart + cold, r - rowStart + cold + 1);
                            } else if (cellCol == colStart + gapB && r >= rowStart - rowe && r < rowStart - rowe + wLenE) {
                                ansStr = wordFive.substring(r - rowStart + rowe, r - rowStart + rowe + 1);
                            }
                            if (!ansStr.equals("")) {
                                LinearLayout row  = (LinearLayout) crossItemLayout.getChildAt(r + rowOff);
                                LinearLayout cell = (LinearLayout) row.getChildAt(c + colOff);
                                addLetterCell(cell, ansStr);
                            }
                        }
                    }
                    break;
                }
                // wordOne starts at column 1 on rowStart. wordTwo lies gapA rows below it, shifted
                // so that its rowb-th letter is in column cola. wordFour runs down column rowa and
                // wordFive down column cola, with their cold-th and rowe-th letters on rowStart.
                case 7: {
                    int wLenA = wordOne.length();
                    int wLenB = wordTwo.length();
                    int wLenD = wordFour.length();
                    int wLenE = wordFive.length();
                    int rowStart = Math.max(cold, rowe);
                    int gapA     = chare - rowe;
                    int rhsCols  = Math.max(wLenA - cola, wLenB - rowb);
                    int rhsRows  = Math.max(wLenD - cold, wLenE - rowe) + rowStart;
                    int lhsCols  = rhsCols + cola;
                    int rowOff = (gridRows - rhsRows) / 2;
                    int colOff = (gridCols - lhsCols) / 2;
                    for (int r = 0; r < rhsRows; r++) {
                        for (int c = 0; c < lhsCols; c++) {
                            int cellRow = r + 1;
                            int cellCol = c + 1;
                            ansStr = "";
                            if (cellRow == rowStart && c < wLenA) {
                                ansStr = wordOne.substring(c, c + 1);
                            } else if (cellRow == rowStart + gapA && c >= cola - rowb && c < cola - rowb + wLenB) {
                                ansStr = wordTwo.substring(c - cola + rowb, c - cola + rowb + 1);
                            } else if (cellCol == rowa && r >= rowStart - cold && r < rowStart - cold + wLenD) {
                                ansStr = wordFour.substring(r - rowStart + cold, r - rowStart + cold + 1);
                            } else if (cellCol == cola && r >= rowStart - rowe && r < rowStart - rowe + wLenE) {
                                ansStr = wordFive.substring(r - rowStart + rowe, r - rowStart + rowe + 1);
                            }
                            if (!ansStr.equals("")) {
                                LinearLayout row  = (LinearLayout) crossItemLayout.getChildAt(r + rowOff);
                                LinearLayout cell = (LinearLayout) row.getChildAt(c + colOff);
                                addLetterCell(cell, ansStr);
                            }
                        }
                    }
                    break;
                }
                // wordOne lies on rowStart, shifted so that its cola-th letter is in colStart.
                // wordTwo lies gapB rows below with its rowb-th letter in colStart. wordFive runs
                // down colStart and wordFour down the column gapA to its left, and the box height
                // is measured from wordFive alone.
                case 8: {
                    int wLenA  = wordOne.length();
                    int wLenB  = wordTwo.length();
                    int wLenD  = wordFour.length();
                    int wLenE  = wordFive.length();
                    int colStart = Math.max(cola, rowb);
                    int rowStart = Math.max(cold, rowe);
                    int gapA  = cola - rowa;
                    int gapB  = chare - rowe;
                    int rhsCols = Math.max(wLenA - cola, wLenB - rowb);
                    int rhsRows = wLenE - rowe + rowStart;
                    int lhsCols = rhsCols + colStart;
                    int rowOff = (gridRows - rhsRows) / 2;
                    int colOff = (gridCols - lhsCols) / 2;
                    for (int r = 0; r < rhsRows; r++) {
                        for (int c = 0; c < lhsCols; c++) {
                            int cellRow = r + 1;
                            int cellCol = c + 1;
                            ansStr = "";
                            if (cellRow == rowStart && c >= colStart - cola && c < colStart - cola + wLenA) {
                                ansStr = wordOne.substring(c - colStart + cola, c - colStart + cola + 1);
                            } else if (cellRow == rowStart + gapB && c >= colStart - rowb && c < colStart - rowb + wLenB) {
                                ansStr = wordTwo.substring(c - colStart + rowb, c - colStart + rowb + 1);
                            } else if (cellCol == colStart - gapA && r >= rowStart - cold && r < rowStart - cold + wLenD) {
                                ansStr = wordFour.substring(r - rowStart + cold, r - rowStart + cold + 1);
                            } else if (cellCol == colStart && r >= rowStart - rowe && r < rowStart - rowe + wLenE) {
                                ansStr = wordFive.substring(r - rowStart + rowe, r - rowStart + rowe + 1);
                            }
                            if (!ansStr.equals("")) {
                                LinearLayout row  = (LinearLayout) crossItemLayout.getChildAt(r + rowOff);
                                LinearLayout cell = (LinearLayout) row.getChildAt(c + colOff);
                                addLetterCell(cell, ansStr);
                            }
                        }
                    }
                    break;
                }
                // Here rowOff2 and colOff2 hold the box height and width rather than offsets.
                // wordFive fills column colStart from the top row. wordOne sits on box row rowe
                // with its rowa-th letter in colStart, and wordTwo sits on row chare with its
                // colb-th letter there. wordFour runs down the column gapA to the left, starting
                // so that its cold-th letter is on row chare.
                case 9: {
                    int wLenA = wordOne.length();
                    int wLenB = wordTwo.length();
                    int wLenD = wordFour.length();
                    int wLenE = wordFive.length();
                    int colStart = Math.max(rowa, colb);
                    int gapA     = colb - rowb;
                    int rhsCols  = Math.max(wLenA - rowa, wLenB - colb);
                    int rowOff2  = Math.max(wLenD - cold, wLenE - chare) + chare;
                    int colOff2  = rhsCols + colStart;
                    int rowOff = (gridRows - rowOff2) / 2;
                    int colOff = (gridCols - colOff2) / 2;
                    for (int r = 0; r < rowOff2; r++) {
                        for (int c = 0; c < colOff2; c++) {
                            int cellRow = r + 1;
                            int cellCol = c + 1;
                            ansStr = "";
                            if (cellRow == rowe && c >= colStart - rowa && c < colStart - rowa + wLenA) {
                                ansStr = wordOne.substring(c - colStart + rowa, c - colStart + rowa + 1);
                            } else if (cellRow == chare && c >= colStart - colb && c < colStart - colb + wLenB) {
                                ansStr = wordTwo.substring(c - colStart + colb, c - colStart + colb + 1);
                            } else if (cellCol == colStart - gapA && r >= chare - cold && r < chare - cold + wLenD) {
                                ansStr = wordFour.substring(r - chare + cold, r - chare + cold + 1);
                            } else if (cellCol == colStart && r < wLenE) {
                                ansStr = wordFive.substring(r, r + 1);
                            }
                            if (!ansStr.equals("")) {
                                LinearLayout row  = (LinearLayout) crossItemLayout.getChildAt(r + rowOff);
                                LinearLayout cell = (LinearLayout) row.getChildAt(c + colOff);
                                addLetterCell(cell, ansStr);
                            }
                        }
                    }
                    break;
                }
                // wordOne lies on rowStart and wordTwo gapB rows below it, both aligned to
                // colStart by their rowa-th and rowb-th letters. wordFour runs down colStart and
                // wordFive down the column gapA to its right, and the box height is measured from
                // wordFour alone.
                case 10: {
                    int wLenA = wordOne.length();
                    int wLenB = wordTwo.length();
                    int wLenD = wordFour.length();
                    int wLenE = wordFive.length();
                    int colStart = Math.max(rowa, rowb);
                    int rowStart = Math.max(cold, rowe);
                    int gapA  = cola - rowa;
                    int gapB  = rowd - cold;
                    int rhsCols = Math.max(wLenA - rowa, wLenB - rowb);
                    int rhsRows = wLenD - cold + rowStart;
                    int lhsCols = rhsCols + colStart;
                    int rowOff = (gridRows - rhsRows) / 2;
                    int colOff = (gridCols - lhsCols) / 2;
                    for (int r = 0; r < rhsRows; r++) {
                        for (int c = 0; c < lhsCols; c++) {
                            int cellRow = r + 1;
                            int cellCol = c + 1;
                            ansStr = "";
                            if (cellRow == rowStart && c >= colStart - rowa && c < colStart - rowa + wLenA) {
                                ansStr = wordOne.substring(c - colStart + rowa, c - colStart + rowa + 1);
                            } else if (cellRow == rowStart + gapB && c >= colStart - rowb && c < colStart - rowb + wLenB) {
                                ansStr = wordTwo.substring(c - colStart + rowb, c - colStart + rowb + 1);
                            } else if (cellCol == colStart && r >= rowStart - cold && r < rowStart - cold + wLenD) {
                                ansStr = wordFour.substring(r - rowStart + cold, r - rowStart + cold + 1);
                            } else if (cellCol == colStart + gapA && r >= rowStart - rowe && r < rowStart - rowe + wLenE) {
                                ansStr = wordFive.substring(r - rowStart + rowe, r - rowStart + rowe + 1);
                            }
                            if (!ansStr.equals("")) {
                                LinearLayout row  = (LinearLayout) crossItemLayout.getChildAt(r + rowOff);
                                LinearLayout cell = (LinearLayout) row.getChildAt(c + colOff);
                                addLetterCell(cell, ansStr);
                            }
                        }
                    }
                    break;
                }
                // wordFour fills column colStart from the top row. wordOne lies on row cold and
                // wordTwo on row rowd, each with its rowa-th or rowb-th letter in colStart.
                // wordFive runs down the column gapA to the right of colStart, starting so that
                // its rowe-th letter is on row rowd.
                case 11: {
                    int wLenA = wordOne.length();
                    int wLenB = wordTwo.length();
                    int wLenD = wordFour.length();
                    int wLenE = wordFive.length();
                    int colStart = Math.max(rowa, rowb);
                    int rhsCols  = Math.max(wLenA - rowa, wLenB - rowb);
                    int gapA     = colb - rowb;
                    int rowOff2  = Math.max(wLenD - rowd, wLenE - rowe) + rowd;
                    int colOff2  = rhsCols + colStart;
                    int rowOff = (gridRows - rowOff2) / 2;
                    int colOff = (gridCols - colOff2) / 2;
                    for (int r = 0; r < rowOff2; r++) {
                        for (int c = 0; c < colOff2; c++) {
                            int cellRow = r + 1;
                            int cellCol = c + 1;
                            ansStr = "";
                            if (cellRow == cold && c >= colStart - rowa && c < colStart - rowa + wLenA) {
                                ansStr = wordOne.substring(c - colStart + rowa, c - colStart + rowa + 1);
                            } else if (cellRow == rowd && c >= colStart - rowb && c < colStart - rowb + wLenB) {
                                ansStr = wordTwo.substring(c - colStart + rowb, c - colStart + rowb + 1);
                            } else if (cellCol == colStart && r < wLenD) {
                                ansStr = wordFour.substring(r, r + 1);
                            } else if (cellCol == colStart + gapA && r >= rowd - rowe && r < rowd - rowe + wLenE) {
                                ansStr = wordFive.substring(r - rowd + rowe, r - rowd + rowe + 1);
                            }
                            if (!ansStr.equals("")) {
                                LinearLayout row  = (LinearLayout) crossItemLayout.getChildAt(r + rowOff);
                                LinearLayout cell = (LinearLayout) row.getChildAt(c + colOff);
                                addLetterCell(cell, ansStr);
                            }
                        }
                    }
                    break;
                }
                // One horizontal word with three vertical words hanging from it at columns rowa,
                // cola and chara. Each vertical word is aligned so that its cold-th, rowe-th or
                // rowf-th letter lies on rowStart. Example: cold 2, rowe 1, rowf 3 with vertical
                // lengths 4, 3 and 5 give rowStart 3 and a box height of max(2, 2, 2) + 3 = 5.
                case 12: {
                    int wLenA = wordOne.length();
                    int wLenD = wordFour.length();
                    int wLenE = wordFive.length();
                    int wLenF = wordSix.length();
                    int rowStart = Math.max(Math.max(cold, rowe), rowf);
                    int rowOff2  = Math.max(Math.max(wLenD - cold, wLenE - rowe), wLenF - rowf) + rowStart;
                    int rowOff   = (gridRows - rowOff2) / 2;
                    int colOff   = (gridCols - wLenA) / 2;
                    for (int r = 0; r < rowOff2; r++) {
                        for (int c = 0; c < wLenA; c++) {
                            int cellRow = r + 1;
                            int cellCol = c + 1;
                            ansStr = "";
                            if (cellRow == rowStart && c < wLenA) {
                                ansStr = wordOne.substring(c, c + 1);
                            } else if (cellCol == rowa && r >= rowStart - cold && r < rowStart - cold + wLenD) {
                                ansStr = wordFour.substring(r - rowStart + cold, r - rowStart + cold + 1);
                            } else if (cellCol == cola && r >= rowStart - rowe && r < rowStart - rowe + wLenE) {
                                ansStr = wordFive.substring(r - rowStart + rowe, r - rowStart + rowe + 1);
                            } else if (cellCol == chara && r >= rowStart - rowf && r < rowStart - rowf + wLenF) {
                                ansStr = wordSix.substring(r - rowStart + rowf, r - rowStart + rowf + 1);
                            }
                            if (!ansStr.equals("")) {
                                LinearLayout row  = (LinearLayout) crossItemLayout.getChildAt(r + rowOff);
                                LinearLayout cell = (LinearLayout) row.getChildAt(c + colOff);
                                addLetterCell(cell, ansStr);
                            }
                        }
                    }
                    break;
                }
                // The only layout that places wordThree. wordFour runs down column colStart, and
                // three horizontal words sit on rows cold, rowd and chard. Each horizontal word is
                // shifted so that its rowa-th, rowb-th or rowc-th letter is in colStart.
                case 13: {
                    int wLenA = wordOne.length();
                    int wLenB = wordTwo.length();
                    int wLenC = wordThree.length();
                    int wLenD = wordFour.length();
                    int colStart = Math.max(Math.max(rowa, rowb), rowc);
                    int colOff2  = Math.max(Math.max(wLenA - rowa, wLenB - rowb), wLenC - rowc) + colStart;
                    int rowOff   = (gridRows - wLenD) / 2;
                    int colOff   = (gridCols - colOff2) / 2;
                    for (int r = 0; r < wLenD; r++) {
                        for (int c = 0; c < colOff2; c++) {
                            int cellRow = r + 1;
                            int cellCol = c + 1;
                            ansStr = "";
                            if (cellRow == cold && c >= colStart - rowa && c < colStart - rowa + wLenA) {
                                ansStr = wordOne.substring(c - colStart + rowa, c - colStart + rowa + 1);
                            } else if (cellRow == rowd && c >= colStart - rowb && c < colStart - rowb + wLenB) {
                                ansStr = wordTwo.substring(c - colStart + rowb, c - colStart + rowb + 1);
                            } else if (cellRow == chard && c >= colStart - rowc && c < colStart - rowc + wLenC) {
                                ansStr = wordThree.substring(c - colStart + rowc, c - colStart + rowc + 1);
                            } else if (cellCol == colStart && r < wLenD) {
                                ansStr = wordFour.substring(r, r + 1);
                            }
                            if (!ansStr.equals("")) {
                                LinearLayout row  = (LinearLayout) crossItemLayout.getChildAt(r + rowOff);
                                LinearLayout cell = (LinearLayout) row.getChildAt(c + colOff);
                                addLetterCell(cell, ansStr);
                            }
                        }
                    }
                    break;
                }
            }

            // Runs only after every letter is placed, because the pool is built from itemViews.
            // The waiting popup from resetGame closes afterwards.
            buildLetterPool();
            if (loadingPopup != null) { loadingPopup.dismiss(); loadingPopup = null; }
        }
    }

    /**
     * Linear scan. buildLetterPool calls it both while drawing indices and while sorting each
     * label, so the work grows with the square of the letter count.
     */
    public final boolean containsIndex(int[] arr, int value) {
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] == value) return true;
        }
        return false;
    }

    // ── Setup ─────────────────────────────────────────────────────────────────

    public final void resetGame() {
        // Clears the previous puzzle and starts loading the next one. It stops the timer, empties
        // the words and grid labels, removes every floating copy and answer row, shows a waiting
        // popup that onResponse dismisses, and sends request 125. The old popup and timer are
        // released first, so a call from the showResult callback does not leave two of either
        // running.
        if (loadingPopup != null) { loadingPopup.dismiss(); loadingPopup = null; }
        if (timer != null)       { timer.cancel(); timer = null; }

        wordOne = ""; hintOne   = "";
        wordTwo = ""; hintTwo   = "";
        wordThree = ""; hintThree = "";
        wordFour  = ""; hintFour  = "";
        wordFive  = ""; hintFive  = "";
        wordSix   = ""; hintSix   = "";

        timer = null;

        // Grid labels keep their ItemTag but lose their text and background until the next
        // response styles them again.
        if (itemViews != null) {
            for (int i = 0; i < itemViews.size(); i++) {
                TextView tv = itemViews.get(i);
                if (tv != null) {
                    tv.setBackground(null);
                    tv.setText("");
                }
            }
        }
        // Each answer tile's tag leads to its floating copy. The copy lives in dragLayout, not
        // answerLayout, so it has to be removed separately before the tiles are dropped.
        if (emptySlots != null) {
            for (TextView slot : emptySlots) {
                dragLayout.removeView(((ItemTag) slot.getTag()).pairedView);
            }
            emptySlots.clear();
        }
        answerLayout.removeAllViews();

        loadingPopup = new PopupWindow();
        loadingPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        loadingPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        loadingPopup.setFocusable(true);
        View popupView = View.inflate(getContext(), R.layout.popwindow_waiting, null);
        loadingPopup.setContentView(popupView);
        // The popup is centred on the window's decor view and stays until onResponse or
        // onDestroyView dismisses it.
        loadingPopup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

        // The request carries funcid 125, the book id, the unit id, the current level index and
        // type -1. onResponse acts on request id 125.
        RequestTask task = new RequestTask(activity);
        String funcId = String.valueOf(125);
        String unitId = GlobalState.lastUnitId;
        String index  = String.valueOf(GlobalState.currentIndex);
        HashMap params = ScreenUtils.paramsOf("funcid", funcId);
        ScreenUtils.putIdAndEntry(MainApp.currentBook.bookId, params, "bookid", "unitid", unitId);
        params.put("index", index);
        params.put("type", "-1");
        task.setParams(params);
        task.method = 1;
        task.url = "https://api.example/v3/game/gamecross";
        task.executeOnExecutor(RequestTask.executor, new String[0]);

        // Each puzzle gets a randomly chosen background from GameBackgrounds.
        int bgIndex = new Random().nextInt(GameBackgrounds.backgrounds.length);
        gameCrossLayout.setBackgroundResource(GameBackgrounds.backgrounds[bgIndex]);

        // The counters restart for each puzzle, while startScore keeps the global correct total so
        // that mode -100 accumulates across levels.
        elapsedMillis = 0;
        attemptCount  = 0;
        correctCount  = 0;
        startScore    = GlobalState.correctTotal;
        updateStats();
    }

    /**
     * Splits the placed letters into shown letters and blanks, and creates an answer tile and a
     * hidden floating copy for each blank. Shuffling first randomises which labels get which
     * indices, and with that the order of the tiles in the answer rows.
     */
    public final void buildLetterPool() {
        Collections.shuffle(itemViews);
        int total = itemViews.size();
        int ratio;
        // Example: 20 cells, level5Limit 50, level6Limit 80 and currentIndex 2 give 20 × 50 ×
        // 0.64 / 100 = 6.4, so 6 letters are shown.
        if (GlobalState.mode == -100) {
            ratio = (int) (((MainApp.currentBook.level5Limit * total)
                    * Math.pow((double) MainApp.currentBook.level6Limit / 100.0,
                    (double) GlobalState.currentIndex)) / 100.0);
        } else {
            // Example: 20 cells at level5Limit 30 give 6 shown letters.
            ratio = total * MainApp.currentBook.level5Limit / 100;
        }
        // Caps the count of shown letters below the total. Example: 10 labels with a computed 12
        // fall back to (int) (10 × 0.7) = 7, which leaves 3 blanks.
        if (ratio >= total) ratio = (int) (total * 0.7);

        // Collects ratio indices through random draws, rejecting any value that containsIndex
        // already finds in the array.
        int[] hiddenIndices = new int[ratio];
        int count = 0;
        while (count < ratio) {
            int idx = new Random().nextInt(total);
            if (!containsIndex(hiddenIndices, idx)) {
                hiddenIndices[count] = idx;
                count++;
            }
        }

        // slotCount restarts here and is raised once for each tile made.
        slotCount = 0;
        LinearLayout currentAnswerRow = null;

        for (int i = 0; i < itemViews.size(); i++) {
            TextView tv = itemViews.get(i);
            if (tv == null) continue;
            ItemTag tag = (ItemTag) tv.getTag();
            if (tag == null) continue;

            // Labels whose index was collected keep their letter as a fixed clue in state -1. The
            // rest are emptied to state 1 and each gets a tile.
            if (containsIndex(hiddenIndices, i)) {
                tag.state = -1;
                tv.setBackgroundResource(R.drawable.shape_gameitem_default);
                tv.setText(tag.answerText);
            } else {
                tag.state = 1;
                tv.setText("");
                tv.setBackgroundResource(R.drawable.shape_gameitem_select);

                // An answer row holds 12 tiles, which matches itemSizePx being a twelfth of the
                // usable width. A new row starts at tile 0, 12, 24 and so on.
                if (slotCount % 12 == 0) {
                    currentAnswerRow = new LinearLayout(activity);
                    currentAnswerRow.setOrientation(LinearLayout.HORIZONTAL);
                    currentAnswerRow.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT));
                    answerLayout.addView(currentAnswerRow);
                }
                if (currentAnswerRow != null) {
                    slotCount++;
                    int margin = getResources().getDimensionPixelSize(R.dimen.App_size_dp1);

                    LinearLayout cell = new LinearLayout(activity);
                    cell.setOrientation(LinearLayout.VERTICAL);
                    LinearLayout.LayoutParams cellParam =
                            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                    cellParam.setMargins(margin, margin, margin, margin);
                    cellParam.gravity = Gravity.CENTER;
                    cell.setGravity(Gravity.CENTER);
                    cell.setPadding(margin, margin, margin, margin);
                    cell.setLayoutParams(cellParam);
                    currentAnswerRow.addView(cell);

                    // The tile in the answer row shows the letter and stays in place. The copy
                    // built next is the view that actually moves.
                    TextView slotTv = new TextView(activity);
                    LinearLayout.LayoutParams itemParam =
                            new LinearLayout.LayoutParams(itemSizePx, itemSizePx);
                    itemParam.gravity = Gravity.CENTER;
                    slotTv.setGravity(Gravity.CENTER);
                    slotTv.setLayoutParams(itemParam);
                    slotTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    slotTv.setTextColor(Color.WHITE);
                    slotTv.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    slotTv.setText(tag.answerText);
                    slotTv.setBackgroundResource(R.drawable.shape_gameitem_default);
                    cell.addView(slotTv);

                    // The copy shares itemParam and is added straight to dragLayout. It stays
                    // invisible until a touch on its tile places it there.
                    TextView dragTv = new TextView(activity);
                    itemParam.gravity = Gravity.CENTER;
                    dragTv.setGravity(Gravity.CENTER);
                    dragTv.setLayoutParams(itemParam);
                    dragTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    dragTv.setTextColor(Color.WHITE);
                    dragTv.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    dragTv.setText(tag.answerText);
                    dragTv.setBackgroundResource(R.drawable.shape_gameitem_press);
                    dragTv.setVisibility(View.INVISIBLE);
                    dragLayout.addView(dragTv);

                    // The two tags point at each other: the tile's tag names the copy and the
                    // copy's tag names the tile. Either side can therefore show or hide the other
                    // during a drag.
                    ItemTag dragTag = new ItemTag();
                    dragTag.pairedView = dragTv;
                    dragTag.state      = 6;
                    dragTag.answerText = tag.answerText;
                    slotTv.setTag(dragTag);

                    ItemTag slotTag = new ItemTag();
                    slotTag.pairedView = slotTv;
                    slotTag.state      = 6;
                    slotTag.answerText = tag.answerText;
                    dragTv.setTag(slotTag);

                    emptySlots.add(slotTv);
                }
            }
        }

        // Pads the last row with spacers of the same weight, so its tiles keep the width of the
        // tiles in full rows. Example: 15 tiles leave 3 in the second row, so 9 spacers are added.
        if (currentAnswerRow != null) {
            int margin  = getResources().getDimensionPixelSize(R.dimen.App_size_dp1);
            int emptyNum = 12 - currentAnswerRow.getChildCount();
            for (int i = 0; i < emptyNum; i++) {
                Space spacer = new Space(activity);
                LinearLayout.LayoutParams spaceParam =
                        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                spaceParam.setMargins(margin, margin, margin, margin);
                spacer.setPadding(margin, margin, margin, margin);
                spacer.setLayoutParams(spaceParam);
                currentAnswerRow.addView(spacer);
            }
        }
    }

    /**
     * Refreshes both header labels. In mode -100 the rate uses the global totals and the time
     * label names the level; otherwise both use this puzzle's counters. Example: 3 correct of 4
     * shows 75.00%.
     */
    public final void updateStats() {
        String rankText;
        if (GlobalState.mode == -100) {
            if (GlobalState.totalCount == 0) {
                rankText = "正确率  --";
            } else {
                DecimalFormat df = new DecimalFormat("0.00%");
                rankText = ScreenUtils.builderOf("正确率  ")
                        .append(df.format(GlobalState.correctTotal * 1.0 / GlobalState.totalCount))
                        .toString();
            }
        } else {
            if (attemptCount == 0) {
                rankText = "正确率  --";
            } else {
                DecimalFormat df = new DecimalFormat("0.00%");
                rankText = ScreenUtils.builderOf("正确率  ")
                        .append(df.format(correctCount * 1.0 / attemptCount))
                        .toString();
            }
        }
        rateText.setText(rankText);

        String timeLabel;
        if (GlobalState.mode == -100) {
            timeLabel = ScreenUtils.builderOf("第")
                    .append(GlobalState.currentIndex + 1)
                    .append("关  剩下")
                    .toString();
        } else {
            timeLabel = "用时";
        }

        String timeText;
        // An elapsedMillis of 0 shows a dash instead of 0:00.000.
        if (elapsedMillis == 0) {
            timeText = ScreenUtils.concatText(timeLabel, "  --");
        } else {
            // Example: 83456 ms gives 1 minute and 23456 ms left over, formatted as 1:23.456.
            long minutes = elapsedMillis / (1000 * 60);
            long millis  = elapsedMillis % (1000 * 60);
            DecimalFormat df = new DecimalFormat("00.000");
            timeText = timeLabel + "  " + minutes + ":"
                    + df.format(millis * 1.0 / 1000);
        }
        timesText.setText(timeText);
    }

    /**
     * Each grid cell is a layout whose first child is the letter label. The label gets a fresh
     * ItemTag holding its answer but no text yet, and is appended to itemViews. A null cell, which
     * getChildAt returns for an index outside the row, is ignored.
     */
    public final void addLetterCell(LinearLayout cell, String letter) {
        if (cell == null) return;
        TextView label = (TextView) cell.getChildAt(0);
        ItemTag tag    = new ItemTag();
        tag.answerText = letter;
        label.setTag(tag);
        itemViews.add(label);

        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        label.setTextColor(Color.WHITE);
        label.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        LinearLayout.LayoutParams param =
                new LinearLayout.LayoutParams(itemSizePx, itemSizePx);
        param.gravity = Gravity.CENTER;
        label.setGravity(Gravity.CENTER);
        label.setLayoutParams(param);
    }

    // ── Results ───────────────────────────────────────────────────────────────

    public final void showResult(boolean failed) {
        // Ends the current puzzle. It plays a sound, stops the timer so that a countdown's
        // onFinish cannot call this again, reports time and rate with request 124, and then opens
        // the finish dialog, whose callback moves on or navigates back.
        if (failed) {
            if (activity.failSound != null && MainApp.settings.soundEnabled) {
                activity.failSound.seekTo(0);
                activity.failSound.start();
            }
        } else {
            activity.playSuccessSound();
        }

        if (timer != null) { timer.cancel(); timer = null; }

        String timeVal;
        String rateVal;
        // Rates are sent as hundredths of a percent. Example: 7 correct of 8 gives round(10000 ×
        // 0.875) = 8750. The time value is the level number in mode -100 and the rounded seconds
        // otherwise, so 65400 ms sends 65.
        if (GlobalState.mode == -100) {
            rateVal = GlobalState.totalCount != 0
                    ? String.valueOf(Math.round(10000.0 * GlobalState.correctTotal / GlobalState.totalCount))
                    : "0";
            timeVal = String.valueOf(GlobalState.currentIndex + 1);
        } else {
            rateVal = attemptCount == 0
                    ? "0"
                    : String.valueOf(Math.round(10000.0 * correctCount / attemptCount));
            timeVal = elapsedMillis != 0
                    ? String.valueOf(Math.round(elapsedMillis / 1000.0))
                    : "0";
        }

        RequestTask task = new RequestTask(activity);
        task.request(String.valueOf(124), GlobalState.lastUnitId, timeVal,
                rateVal, String.valueOf(MainApp.currentBook.starCount));

        String resultTitle;
        int nextState;
        if (GlobalState.mode == -100) {
            resultTitle = ScreenUtils.builderOf("您一共连过了").append(GlobalState.currentIndex + 1).append("关!").toString();
            // In mode -100 the dialog state is -1 after a failure and 1 otherwise. In other modes
            // it is 1 while mode is below the last index of GlobalState.unitList and 0 at the last.
            nextState   = failed ? -1 : 1;
        } else {
            // Outside mode -100 the dialog title is the current text of the time label.
            resultTitle = timesText.getText().toString();
            nextState   = GlobalState.mode < GlobalState.unitList.size() - 1 ? 1 : 0;
        }

        GameFinishDialog dialog = new GameFinishDialog(
                activity,
                resultTitle,
                rateText.getText().toString(),
                nextState,
                new GameFinishDialog.GameFinishCallback() {
                    @Override
                    public void onGameFinish(boolean isNext) {
                        if (isNext) {
                            activity.playClickSound();
                            BeforeMainDialog dlg;
                            if (GlobalState.mode == -100) {
                                // Moves to the next level in place when the book is purchased or
                                // autoNextPaused is set. Otherwise a BeforeMainDialog is shown and
                                // the level index stays.
                                if (MainApp.currentBook.purchased || MainApp.autoNextPaused) {
                                    GlobalState.currentIndex++;
                                    resetGame();
                                } else {
                                    dlg = new BeforeMainDialog(activity);
                                    dlg.showDialog();
                                }
                            } else {
                                // The next entry in GlobalState.unitList is found at mode + 1. A
                                // null entry returns to the unit screen, a positive unitId loads
                                // that entry's game in place, and any other value returns and
                                // shows BeforeMainDialog.
                                int nextIdx = GlobalState.mode + 1;
                                UnitInfo nextInfo = GlobalState.unitList.get(nextIdx);
                                if (nextInfo == null) {
                                    activity.navController.navigate(R.id.id_gameunit, null, null);
                                } else if (nextInfo.unitId > 0) {
                                    // lastUnitId and mode are set before resetGame because the
                                    // request and the stats read them.
                                    GlobalState.lastUnitId = String.valueOf(nextInfo.gameType);
                                    GlobalState.mode       = nextInfo.index;
                                    resetGame();
                                } else {
                                    activity.navController.navigate(R.id.id_gameunit, null, null);
                                    dlg = new BeforeMainDialog(activity);
                                    dlg.showDialog();
                                }
                            }
                        } else {
                            activity.playClickSound();
                            activity.navController.navigate(R.id.id_gameunit, null, null);
                        }
                    }
                });
        dialog.show();
    }

    // ── Inner classes ─────────────────────────────────────────────────────────

    public class TipsClickListener implements View.OnClickListener {
        public TipsClickListener() {}

        @Override
        public void onClick(View v) {
            // Builds one line for each non-empty word, pairing the word with its hint, and passes
            // all six lines, empty ones included, to HintDialog.
            String hint  = "";
            String hint2 = "";
            String hint3 = "";
            String hint4 = "";
            String hint5 = "";
            String hint6 = "";
            if (!wordOne.equals(""))   hint  = wordOne   + "  " + hintOne;
            if (!wordTwo.equals(""))   hint2 = wordTwo   + "  " + hintTwo;
            if (!wordThree.equals("")) hint3 = wordThree + "  " + hintThree;
            if (!wordFour.equals(""))  hint4 = wordFour  + "  " + hintFour;
            if (!wordFive.equals(""))  hint5 = wordFive  + "  " + hintFive;
            if (!wordSix.equals(""))   hint6 = wordSix   + "  " + hintSix;

            HintDialog hintDialog = new HintDialog(
                    activity, hint, hint2, hint3, hint4, hint5, hint6,
                    new HintDialog.DismissListener() {});
            Dialog dialog = hintDialog.dialog;
            if (dialog != null && dialog.getWindow() != null) {
                hintDialog.dialog.getWindow().setContentView(hintDialog.contentView);
                // The dialog width is 88% of screenWidth.
                hintDialog.dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.88),
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // setCancelable(false) stops the back key and outside touches from closing the
                // dialog.
                hintDialog.dialog.setCancelable(false);
                hintDialog.dialog.show();
            }
        }
    }

    /**
     * Restarts the same puzzle without a new request. The time goes back to zero, the counters
     * reset outside mode -100, and every filled label is emptied with its letter returned to its
     * tile.
     */
    public class RetryClickListener implements View.OnClickListener {
        public RetryClickListener() {}

        @Override
        public void onClick(View v) {
            if (timer != null) { timer.cancel(); timer = null; }
            elapsedMillis = 0;
            // In mode -100 the counters feed the GlobalState totals, so they are kept.
            if (GlobalState.mode != -100) {
                attemptCount = 0;
                correctCount = 0;
            }
            updateStats();

            for (TextView tv : itemViews) {
                ItemTag tag = (ItemTag) tv.getTag();
                // Only labels in state 2 or above, which hold a dropped letter, are reset. Shown
                // letters (-1) and empty blanks (1) are skipped.
                if (tag == null || tag.state < 2) continue;
                tag.state = 1;
                tv.setText("");
                tv.setBackgroundResource(R.drawable.shape_gameitem_select);
                // placeholder is the floating copy that filled the label. Its tag leads back to
                // the answer tile, which becomes visible again while the copy hides.
                TextView placeholder = tag.pairedView;
                ((ItemTag) placeholder.getTag()).pairedView.setVisibility(View.VISIBLE);
                placeholder.setVisibility(View.INVISIBLE);
                tag.pairedView = null;
                dragView = null;
            }
        }
    }

    /**
     * Handles the whole drag cycle on dragLayout with raw screen coordinates. DOWN picks up a tile
     * or a filled label, MOVE drags the floating copy, UP drops it on a label and scores it, and
     * CANCEL returns it to its tile.
     */
    public class GameTouchListener implements View.OnTouchListener {
        public GameTouchListener() {}

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            float screenX, screenY;

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    screenX = event.getRawX();
                    screenY = event.getRawY();
                    int[] locOnScreen = new int[2];

                    TextView targetTv = null;
                    // Answer tiles are tested first. The bounds use strict comparisons, so a touch
                    // exactly on an edge hits nothing.
                    for (int i = 0; i < emptySlots.size(); i++) {
                        TextView tv = emptySlots.get(i);
                        tv.getLocationOnScreen(locOnScreen);
                        float left   = locOnScreen[0];
                        float top    = locOnScreen[1];
                        float right  = left + tv.getWidth();
                        float bottom = top  + tv.getHeight();
                        if (screenX > left && screenX < right && screenY > top && screenY < bottom) {
                            targetTv = tv;
                            break;
                        }
                    }

                    if (targetTv == null) {
                        // Pick a placed letter back up from the grid
                        for (int i = 0; i < itemViews.size(); i++) {
                            TextView tv = itemViews.get(i);
                            if (!(tv.getTag() instanceof ItemTag)) continue;
                            ItemTag tag = (ItemTag) tv.getTag();
                            // Shown letters (state -1) and labels not yet set up (state 0) cannot
                            // be picked up.
                            if (tag == null || tag.state <= 0) continue;
                            tv.getLocationOnScreen(locOnScreen);
                            float left   = locOnScreen[0];
                            float top    = locOnScreen[1];
                            float right  = left + tv.getWidth();
                            float bottom = top  + tv.getHeight();
                            if (screenX > left && screenX < right && screenY > top && screenY < bottom) {
                                targetTv = tv;
                                break;
                            }
                        }
                        // Each return true ends this DOWN without starting a drag. dragView stays
                        // null, so MOVE and UP then return false.
                        if (targetTv == null) return true;
                        if (targetTv.getVisibility() == View.INVISIBLE) return true;
                        ItemTag tag = (ItemTag) targetTv.getTag();
                        // An empty blank has no pairedView, so only a label filled by a drop can
                        // be picked up.
                        if (tag == null) return true;
                        TextView padTv = tag.pairedView;
                        if (padTv == null) return true;
                        ItemTag padTag = (ItemTag) padTv.getTag();
                        if (padTag == null) return true;
                        TextView slotTv = padTag.pairedView;
                        if (slotTv == null) return true;

                        // The label goes back to being an empty blank, and its copy is lifted from
                        // the label's position, so the letter appears to be pulled off the grid.
                        // The tile stays hidden while the copy is in hand.
                        tag.state = 1;
                        tag.pairedView = null;
                        targetTv.setText("");
                        targetTv.setBackgroundResource(R.drawable.shape_gameitem_select);

                        ViewGroup cellLayout = (ViewGroup) targetTv.getParent();
                        ViewGroup rowLayout  = (ViewGroup) cellLayout.getParent();

                        // Adds the offsets of the label, its cell, its row and crossItemLayout to
                        // get the label's position in crossItemLayout's parent, and places the
                        // copy there.
                        float gridX = crossItemLayout.getX();
                        float rowX  = rowLayout.getX() + gridX;
                        float cellX = cellLayout.getX() + rowX;
                        padTv.setX(targetTv.getX() + cellX);

                        float gridY = crossItemLayout.getY();
                        float rowY  = rowLayout.getY() + gridY;
                        float cellY = cellLayout.getY() + rowY;
                        padTv.setY(targetTv.getY() + cellY);

                        padTv.setVisibility(View.VISIBLE);
                        slotTv.setVisibility(View.INVISIBLE);
                        dragView = padTv;
                        lastTouchX = event.getRawX();
                    } else {
                        // A hidden tile is already in use on the grid, so it cannot be picked
                        // again.
                        if (targetTv.getVisibility() == View.INVISIBLE) return true;
                        if (!(targetTv.getTag() instanceof ItemTag)) return true;
                        // The first pickup of a puzzle starts the timer, and later pickups reuse
                        // it.
                        if (timer == null) {
                            if (GlobalState.mode == -100) {
                                BookInfo bookInfo = MainApp.currentBook;
                                double limitMs = bookInfo.level3Limit * 1000;
                                // The time limit shrinks geometrically with the level. Example: a
                                // 60 s limit, level4Limit 90 and currentIndex 2 give 60000 ×
                                // 0.81 = 48600 ms.
                                int totalMs = (int) (Math.pow(bookInfo.level4Limit / 100.0,
                                        GlobalState.currentIndex) * limitMs);
                                // Ticks every 77 ms with elapsedMillis holding the time left.
                                // Running out ends the puzzle as failed.
                                timer = new CountDownTimer(totalMs, 77L) {
                                    @Override
                                    public void onFinish() {
                                        elapsedMillis = 0L;
                                        updateStats();
                                        showResult(true);
                                    }

                                    @Override
                                    public void onTick(long remaining) {
                                        if (activity.isFinishing()) return;
                                        elapsedMillis = remaining;
                                        // Keeps elapsedMillis between 0 and totalMs, and anything
                                        // outside that range shows as a dash.
                                        if (remaining <= 0L || remaining > totalMs) {
                                            elapsedMillis = 0L;
                                        }
                                        updateStats();
                                    }
                                };
                            } else {
                                // Outside mode -100 a 24-hour countdown serves as a stopwatch. The
                                // elapsed time is the 86400000 ms total minus what remains, and
                                // onFinish does nothing.
                                timer = new CountDownTimer(86400000L, 77L) {
                                    @Override
                                    public void onTick(long remaining) {
                                        if (activity.isFinishing()) return;
                                        long elapsed = 86400000L - remaining;
                                        elapsedMillis = elapsed;
                                        if (elapsed <= 0L || elapsed > 86400000L) {
                                            elapsedMillis = 0L;
                                        }
                                        updateStats();
                                    }

                                    @Override
                                    public void onFinish() {}
                                };
                            }
                            timer.start();
                        }

                        // The tile hides and its copy appears over it, so dragging looks like
                        // lifting the tile.
                        TextView padTv = ((ItemTag) targetTv.getTag()).pairedView;
                        targetTv.setVisibility(View.INVISIBLE);

                        ViewGroup cellLayout = (ViewGroup) targetTv.getParent();
                        ViewGroup rowLayout  = (ViewGroup) cellLayout.getParent();

                        // The tile's position is rebuilt from the offsets of the tile, its cell,
                        // its row and answerLayout, the same way as for grid labels.
                        float answerX = answerLayout.getX();
                        float rowX    = rowLayout.getX() + answerX;
                        float cellX   = cellLayout.getX() + rowX;
                        padTv.setX(targetTv.getX() + cellX);

                        float answerY = answerLayout.getY();
                        float rowY    = rowLayout.getY() + answerY;
                        float cellY   = cellLayout.getY() + rowY;
                        padTv.setY(targetTv.getY() + cellY);

                        padTv.setVisibility(View.VISIBLE);
                        dragView = padTv;
                        lastTouchX = event.getRawX();
                    }
                    // lastTouchY is set here for both branches, while lastTouchX was set in each
                    // branch.
                    lastTouchY = event.getRawY();
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    if (dragView == null) return false;
                    screenX = event.getRawX();
                    screenY = event.getRawY();
                    // Moves the copy by the finger's change since the last event, not to the
                    // finger itself, so the point where it was grabbed stays under the finger. The
                    // position is then clamped inside dragLayout. Example: a 1000 px wide layout
                    // and a 77 px copy keep x between 0 and 923.
                    float dx = lastTouchX - screenX;
                    float dy = lastTouchY - screenY;
                    float posY = dragView.getY() - dy;
                    float posX = dragView.getX() - dx;

                    if (posY < 0) {
                        posY = 0;
                    } else if (posY > containerHeight - dragView.getHeight()) {
                        posY = containerHeight - dragView.getHeight();
                    }
                    if (posX < 0) {
                        posX = 0;
                    } else if (posX > containerWidth - dragView.getWidth()) {
                        posX = containerWidth - dragView.getWidth();
                    }

                    dragView.setX(posX);
                    dragView.setY(posY);
                    lastTouchX = event.getRawX();
                    lastTouchY = event.getRawY();
                    break;
                }

                case MotionEvent.ACTION_UP: {
                    if (dragView == null) return false;
                    screenX = event.getRawX();
                    screenY = event.getRawY();
                    int[] locOnScreen = new int[2];

                    TextView targetTv = null;
                    // Only blanks and filled labels (state above 0) accept a drop, so a shown
                    // letter is never covered.
                    for (int i = 0; i < itemViews.size(); i++) {
                        TextView tv = itemViews.get(i);
                        if (!(tv.getTag() instanceof ItemTag)) continue;
                        ItemTag tag = (ItemTag) tv.getTag();
                        if (tag == null || tag.state <= 0) continue;
                        tv.getLocationOnScreen(locOnScreen);
                        float left   = locOnScreen[0];
                        float top    = locOnScreen[1];
                        float right  = left + tv.getWidth();
                        float bottom = top  + tv.getHeight();
                        if (screenX > left && screenX < right && screenY > top && screenY < bottom) {
                            targetTv = tv;
                            break;
                        }
                    }

                    if (targetTv != null) {
                        ItemTag tag = (ItemTag) targetTv.getTag();
                        if (tag == null) return true;

                        // Dropping on a filled label sends its old letter back: the old copy's
                        // tile reappears and the old copy hides.
                        if (tag.pairedView != null) {
                            ItemTag prevTag = (ItemTag) tag.pairedView.getTag();
                            prevTag.pairedView.setVisibility(View.VISIBLE);
                            tag.pairedView.setVisibility(View.INVISIBLE);
                        }

                        // The label takes the dropped letter and remembers the copy, which a later
                        // pickup or retry needs.
                        tag.pairedView = dragView;
                        tag.state      = 2;
                        targetTv.setText(tag.pairedView.getText());
                        targetTv.setBackgroundResource(R.drawable.shape_gameitem_select);

                        ((ItemTag) dragView.getTag()).pairedView.setVisibility(View.INVISIBLE);
                        // The copy and its tile both stay hidden while the letter sits on the
                        // grid.
                        dragView.setVisibility(View.INVISIBLE);
                        dragView = null;

                        tag = (ItemTag) targetTv.getTag();
                        if (tag != null) {
                            // Every drop counts as an attempt, even one onto a label that is
                            // already filled.
                            attemptCount++;
                            if (GlobalState.mode == -100) {
                                GlobalState.totalCount++;
                            }
                            // State 3 or 4 records whether the letter matches, and both keep the
                            // label a drop target.
                            if (targetTv.getText().toString().equals(tag.answerText)) {
                                activity.playRightSound();
                                tag.state = 3;
                                targetTv.setBackgroundResource(R.drawable.shape_gameitem_right);
                            } else {
                                activity.playWrongSound();
                                tag.state = 4;
                                targetTv.setBackgroundResource(R.drawable.shape_gameitem_wrong);
                            }

                            // The counts are rebuilt from all labels so that a replaced letter
                            // updates them. Example: with 5 blanks, 4 filled and 3 correct, the
                            // game goes on; once all 5 are filled it ends, failed unless all 5 are
                            // correct.
                            correctCount = 0;
                            int filledCount = 0;
                            for (TextView tv : itemViews) {
                                ItemTag t = (ItemTag) tv.getTag();
                                if (t == null) continue;
                                if (t.state < 2) continue;
                                filledCount++;
                                if (t.state == 3) {
                                    correctCount++;
                                }
                            }

                            // correctTotal is rebuilt from startScore, so the same cell is never
                            // counted twice across drops.
                            if (GlobalState.mode == -100) {
                                GlobalState.correctTotal = startScore + correctCount;
                            }

                            updateStats();
                            if (filledCount >= slotCount) showResult(correctCount < slotCount);
                        }
                    } else {
                        // A drop outside any target returns the letter to its tile.
                        if (dragView == null) return true;
                        ((ItemTag) dragView.getTag()).pairedView.setVisibility(View.VISIBLE);
                        dragView.setVisibility(View.INVISIBLE);
                        dragView = null;
                    }
                    break;
                }

                case MotionEvent.ACTION_CANCEL: {
                    // CANCEL undoes the drag the same way as a drop that misses every label.
                    if (dragView == null) return false;
                    ((ItemTag) dragView.getTag()).pairedView.setVisibility(View.VISIBLE);
                    dragView.setVisibility(View.INVISIBLE);
                    dragView = null;
                    break;
                }

                default:
                    // Other actions, such as extra pointers going down, are not consumed.
                    return false;
            }
            return true;
        }
    }
}
