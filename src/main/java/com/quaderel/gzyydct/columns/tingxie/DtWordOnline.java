/*
 * Runs a spelling dictation screen for the current unit. It loads the unit's word list from the
 * unit's cached list, or from a server request whose reply arrives in onResponse and which starts
 * downloads for missing audio files, then filters it by the unit's word-type mask in buildWordList
 * and shows it in a ListView. playItem plays one item through the shared MediaPlayer, marks its
 * row and lays out shuffled letter tiles; a PlaybackTimer sized to the clip then repeats the item
 * or, after intervalSeconds through a Handler, moves to the next one. The run's state lives in
 * shared fields (currentItem, repeatIndex, playTimer, handler), and stopPlayback, playItem and
 * releaseResources cancel the timer and pending posts before changing it. The letter tiles and the
 * control buttons edit a blank pattern in wordDisplay in which each letter takes two characters,
 * and settings are written to SharedPreferences as they change.
 */
package com.quaderel.gzyydct.columns.tingxie;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.userdata.BookInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

import app.common.util.ui.ScreenUtils;
import app.ui.dialog.model.ServerConfig;
import app.ui.dialog.base.AudioDownloadTask;
import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.base.RequestTask;

/**
 * Fragment holding all dictation state in public fields, which the static stopPlayback and
 * playItem read and write through the fragment passed to them.
 */
public class DtWordOnline extends BaseFragment {
    public ListView wordListView;
    public TextView intervalLabel, repeatLabel, speedLabel, wordDisplay;
    public SeekBar intervalSeekBar, repeatSeekBar, speedSeekBar;
    public Switch orderSwitch, loopSwitch;
    public Button actionButton;
    public LinearLayout lettersLayout;
    public ProgressBar progressBar;
    public WordListAdapter wordAdapter;
    /**
     * Names of the files found in the audio folder when the view is created; onResponse adds every
     * name it starts downloading, so a file shared by several rows is requested once.
     */
    public List<String> downloadedFiles;
    /**
     * Bound once when the fragment is created, so a later change to
     * MainApp.currentBook.currentUnit is not seen here.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;
    /**
     * audioBaseUrl is the local audio folder path, to which file names are appended directly;
     * blankPattern holds "_ " once per character of the current word and is what the clear button
     * restores.
     */
    public String audioBaseUrl, blankPattern;
    /**
     * Item being played or last played; its port is its index in wordAdapter.items and its secure
     * flag is what makes its row show the play icon.
     */
    public ServerConfig currentItem;
    public MediaPlayer mediaPlayer;
    public PlaybackTimer playTimer;
    public Handler handler;
    /**
     * speed is in tenths of normal rate (10 plays at 1.0x) and equals the speed bar progress plus
     * 3; repeatIndex counts plays of currentItem already made, from 0; totalRequests and
     * finishedCount count started and completed downloads for the loading popup.
     */
    public int intervalSeconds, repeatCount, speed, finishedCount, totalRequests, repeatIndex;
    public boolean randomOrder, loopEnabled;
    /**
     * When true the adapter shows each item's region under its key; toggled by the button set up
     * in onViewCreated.
     */
    public boolean showOriginal = false;

    /**
     * Stops a run without releasing the player: cancelling the timer and removing handler posts
     * keeps anything from starting the next item, then the current row's icon is hidden and the
     * audio paused. currentItem is kept, so a later start resumes from its port. Returns at once
     * when the activity is finishing, the fragment is destroyed or there is no player.
     */
    public static void stopPlayback(DtWordOnline fragment) {
        if (fragment.activity.isFinishing() || fragment.destroyed) return;
        if (fragment.mediaPlayer == null) return;
        if (fragment.playTimer != null) {
            fragment.playTimer.cancel();
            fragment.playTimer = null;
        }
        if (fragment.handler != null) {
            fragment.handler.removeCallbacksAndMessages(null);
        }
        if (fragment.currentItem != null) {
            fragment.currentItem.secure = false;
            // getItemView gives null for a row scrolled out of view; such a row is redrawn from
            // its cleared secure flag when it comes back.
            View itemView = fragment.getItemView(fragment.wordListView, fragment.currentItem.port);
            if (itemView != null) {
                itemView.findViewById(R.id.ivclickplay).setVisibility(View.GONE);
            }
        }
        if (fragment.mediaPlayer.isPlaying()) {
            fragment.mediaPlayer.pause();
        }
        fragment.actionButton.setText("开始");
    }

    // Plays the audio of an item, highlights its row and, when asked, lays out new letter tiles.
    public static void playItem(DtWordOnline fragment, int position, boolean shouldShuffleLetters) {
        // Positions outside 0..size-1 are ignored, so with 5 items only 0 to 4 play; a null
        // adapter or item list also ends the call.
        if (position < 0 || fragment.wordAdapter == null ||
                fragment.wordAdapter.items == null ||
                position > fragment.wordAdapter.items.size() - 1) return;

        ServerConfig item = fragment.wordAdapter.items.get(position);
        if (item == null || fragment.mediaPlayer == null) return;
        // Only one timer or pending post may drive a run; without this cancel an earlier timer's
        // onFinish could still call playItem and start a second sequence.
        if (fragment.playTimer != null) {
            fragment.playTimer.cancel();
            fragment.playTimer = null;
        }
        if (fragment.handler != null) {
            fragment.handler.removeCallbacksAndMessages(null);
        }
        // The previous row is un-highlighted and its flag cleared before currentItem is replaced,
        // since afterwards its port is no longer at hand.
        if (fragment.currentItem != null) {
            View view = fragment.getItemView(fragment.wordListView, fragment.currentItem.port);
            if (view != null) {
                ScreenUtils.applyItemState(view, R.drawable.shape_textview, R.id.ivclickplay, 8);
            }
            fragment.currentItem.secure = false;
        }
        fragment.currentItem = item;

        // New tiles are laid out only when a new item starts; a repeat of the same item
        // (PlaybackTimer passes !sameItem) keeps the tiles and whatever the user has typed.
        if (shouldShuffleLetters) {
            fragment.lettersLayout.removeAllViews();
            fragment.blankPattern = "";
            // An empty region leaves blankPattern empty and lays out no tiles.
            int regionLength = fragment.currentItem.region.length();
            if (regionLength > 0) {
                StringBuilder underscore = new StringBuilder();
                List<String> options = new ArrayList<>();
                // Builds one "_ " per character and collects each distinct character once: "book"
                // gives "_ _ _ _ " and {b,o,k}.
                for (int i = 0; i < regionLength; i++) {
                    underscore.append("_ ");
                    String letter = fragment.currentItem.region.substring(i, i + 1);
                    if (!options.contains(letter)) {
                        options.add(letter);
                    }
                }
                fragment.blankPattern = underscore.toString();
                int extraLetters = options.size() + MainApp.currentBook.extraLetters;
                // Decoys are drawn at random only while the target stays below 26 minus the decoy
                // count; otherwise every lowercase letter not yet present is added. Example: 14
                // distinct letters with 13 decoys targets 27, which is not below 13, so the whole
                // alphabet is used. Characters outside a..z in the word stay as options, so there
                // can be more than 26 tiles.
                if (extraLetters < 26 - MainApp.currentBook.extraLetters) {
                    while (options.size() < extraLetters) {
                        // Fills the options up to distinct letters plus
                        // MainApp.currentBook.extraLetters decoys; 97 + random * 26 always lands
                        // on 'a'..'z', and a letter already present is drawn again. Example:
                        // "apple" gives {a,p,l,e}; with 4 decoys the target is 8 tiles.
                        String randomLetter = String.valueOf((char) (97 + Math.random() * 26));
                        if (!options.contains(randomLetter)) {
                            options.add(randomLetter);
                        }
                    }
                } else {
                    for (int i = 0; i < 26; i++) {
                        String letter = String.valueOf((char) ('a' + i));
                        if (!options.contains(letter)) {
                            options.add(letter);
                        }
                    }
                }
                // Shuffling keeps the tile order from spelling out the word.
                Collections.shuffle(options);

                int letterSize = fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp44)
                        + fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp1) * 2;
                // MainApp.screenWidth is used here as a pixel width. Taking away 12dp on each side
                // and dividing by one tile (44dp plus a 1dp margin on each side) gives the tiles
                // that fit in a row.
                int maxCapacity = (MainApp.screenWidth
                        - fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp12) * 2) / letterSize;
                // Tiles are spread evenly over the fewest rows that hold them instead of filling
                // the first rows: 9 tiles with room for 7 per row give 2 rows of 5 per row, laid
                // out as 5 and 4.
                int rowCount = (int) Math.ceil(options.size() / (double) maxCapacity);
                int lettersPerRow = (int) Math.ceil(options.size() / (double) rowCount);
                LetterTileTouchListener touchListener = fragment.new LetterTileTouchListener();
                LinearLayout.LayoutParams lettersRowParams;
                LinearLayout.LayoutParams letterParams;
                Resources res = fragment.getResources();
                // Holds the 1dp dimension that becomes each tile's margin on all four sides.
                int tileSize = fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp1);
                LinearLayout row = null;
                for (int i = 0; i < options.size(); i++) {
                    // A new row starts every lettersPerRow tiles; at i = 0 the test is true, so
                    // row is set before the first addView.
                    if (i % lettersPerRow == 0) {
                        row = new LinearLayout(fragment.activity);
                        lettersRowParams = ScreenUtils.createLayoutParams(row,
                                0, Gravity.CENTER, LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        lettersRowParams.gravity = Gravity.CENTER;
                        row.setLayoutParams(lettersRowParams);
                        fragment.lettersLayout.addView(row);
                    }
                    TextView tile = new TextView(fragment.activity);
                    tile.setGravity(Gravity.CENTER);
                    letterParams = new LinearLayout.LayoutParams(
                            res.getDimensionPixelSize(R.dimen.App_size_dp44),
                            res.getDimensionPixelSize(R.dimen.App_size_dp44));
                    letterParams.gravity = Gravity.CENTER;
                    letterParams.setMargins(tileSize, tileSize,
                            tileSize, tileSize);
                    tile.setLayoutParams(letterParams);
                    tile.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    tile.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    String option = options.get(i);
                    tile.setText(option);
                    tile.setTextColor(fragment.getResources().getColor(R.color.colorLightBlack));
                    tile.setBackgroundResource(R.drawable.gradual_blue);
                    // One listener is shared by all tiles; it reads the letter from the touched
                    // view's text.
                    tile.setOnTouchListener(touchListener);
                    row.addView(tile);
                }
            }
            // Resets the answer to all blanks, or to an empty text when the word has no
            // characters.
            fragment.wordDisplay.setText(fragment.blankPattern);
        }

        View playView = fragment.getItemView(fragment.wordListView, fragment.currentItem.port);
        if (playView != null) {
            ScreenUtils.applyItemState(playView, R.drawable.shape_textview_p, R.id.ivclickplay, View.VISIBLE);
        }
        // The secure flag lets the adapter draw the play icon again when this row is rebound after
        // scrolling.
        fragment.currentItem.secure = true;

        // Even repeats play the `host` file, odd ones
        // the `password` file when there is one.
        String audioUrl = fragment.repeatIndex % 2 == 0 ?
                fragment.audioBaseUrl + item.host :
                TextUtils.isEmpty(item.password) ?
                        fragment.audioBaseUrl + item.host :
                        fragment.audioBaseUrl + item.password;

        // prepared stays true only when the file exists and prepare succeeds; otherwise nothing
        // plays, but the timer below still runs with a duration of 0, so the run moves on.
        boolean prepared = true;
        if (ScreenUtils.fileExists(audioUrl)) {
            // The player is reused across items, so reset returns it to the idle state that
            // setDataSource needs.
            fragment.mediaPlayer.reset();
            try {
                fragment.mediaPlayer.setDataSource(audioUrl);
                fragment.mediaPlayer.prepare();
            } catch (IOException e) {
                prepared = false;
                e.printStackTrace();
            }
        } else prepared = false;

        if (prepared) {
            // PlaybackParams needs API 23 or later; the rate is set only when it differs from
            // speed / 10 by more than 0.01, so speed 12 sets 1.2x.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    Math.abs(fragment.mediaPlayer.getPlaybackParams().getSpeed() - fragment.speed / 10f) > 0.01) {
                fragment.mediaPlayer.setPlaybackParams(fragment.mediaPlayer.getPlaybackParams().setSpeed(fragment.speed / 10f));
            }
            fragment.mediaPlayer.start();
        }

        // Starts a timer to track playback
        // duration based on reading speed.
        fragment.playTimer = fragment.new PlaybackTimer(
                (prepared ? fragment.mediaPlayer.getDuration() : 0) * 10 / fragment.speed, 17);
        // The timer lasts the clip length scaled by 10 / speed: a 2000 ms clip at speed 20 gives
        // 1000 ms, at speed 5 gives 4000 ms. Its 17 ms ticks do nothing because onTick is empty.
        fragment.playTimer.start();

        // Scrolls the list view if current item isn't visible.
        if (fragment.currentItem.port < fragment.wordListView.getFirstVisiblePosition() ||
                fragment.currentItem.port > fragment.wordListView.getLastVisiblePosition()) {
            fragment.wordListView.requestFocusFromTouch();
            fragment.wordListView.setSelection(fragment.currentItem.port);
        }
        // With this label the next click of the action button stops the run instead of starting
        // it.
        fragment.actionButton.setText("暂停");
    }

    /**
     * Tears down after the base class: dismisses the loading popup, cancels the timer and handler
     * posts, then stops and releases the player. Setting mediaPlayer to null makes stopPlayback,
     * playItem and the timer's onFinish return early afterwards.
     */
    @Override
    public void releaseResources() {
        super.releaseResources();
        if (loadingPopup != null) {
            loadingPopup.dismiss();
            loadingPopup = null;
        }
        if (playTimer != null) {
            playTimer.cancel();
            playTimer = null;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                                   ViewGroup container, Bundle savedInstanceState) {
        tag = "DTWordOnline";
        return inflater.inflate(R.layout.fragment_dtwordonline, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Returns before super.onViewCreated when there is no current unit, so no views, player or
        // listeners are set up.
        if(unitInfo == null) return;
        // Initializes UI elements.
        super.onViewCreated(view, savedInstanceState);
        activity.logEvent("听写助手", "单词在线听写");
        // Saves a note of the studied unit under a key made from "ItemStudied" and activity.mode.
        ScreenUtils.getEditor(activity, "YSGZYYDCTFiles", Context.MODE_PRIVATE)
                .putString(ScreenUtils.builderOf("ItemStudied").append(activity.mode).toString(),
                        ScreenUtils.builderOf("您听写了 ").append(unitInfo.unitname).append("的单词。").toString()).apply();
        // Built by ScreenUtils.buildPath from MainApp.filesDir plus "/book", the book id and
        // "/mp3/"; word-list file names are appended to it both for playback and for downloads.
        audioBaseUrl = ScreenUtils.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"),
                MainApp.currentBook.bookId, "/mp3/");

        // Lets onResponse skip files that are already on disk.
        downloadedFiles = ScreenUtils.list(audioBaseUrl);
        TextView titleTextView = rootView.findViewById(R.id.tvTitle);
        intervalLabel = rootView.findViewById(R.id.tvInterval);
        intervalSeekBar = rootView.findViewById(R.id.sbInterval);
        repeatLabel = rootView.findViewById(R.id.tvRepeat);
        repeatSeekBar = rootView.findViewById(R.id.sbRepeat);
        orderSwitch = rootView.findViewById(R.id.swOrder);
        loopSwitch = rootView.findViewById(R.id.swLoop);
        speedSeekBar = rootView.findViewById(R.id.sbSpeed);
        speedLabel = rootView.findViewById(R.id.tvSpeed);
        wordListView = rootView.findViewById(R.id.lvWordlist);
        actionButton = rootView.findViewById(R.id.btAction);
        Button spyButton = rootView.findViewById(R.id.btSpy);
        wordDisplay = rootView.findViewById(R.id.tvWorden);
        lettersLayout = rootView.findViewById(R.id.llLetters);
        Button clearButton = rootView.findViewById(R.id.btClear);
        Button deleteButton = rootView.findViewById(R.id.btDel);
        Button okButton = rootView.findViewById(R.id.btOK);
        clearButton.setText("清空");
        okButton.setText("确定");
        deleteButton.setText("删除");

        // Load saved settings from SharedPreferences.
        SharedPreferences sharedPreferences =
                activity.getApplicationContext().
                        getSharedPreferences("YSGZYYDCTFiles", Context.MODE_PRIVATE);
        // Defaults when nothing is saved: 6 seconds between plays, 3 repeats, list order kept, no
        // looping and normal speed 10.
        intervalSeconds = sharedPreferences.getInt("DTWordOnlineInterval", 6);
        repeatCount = sharedPreferences.getInt("DTWordOnlineRepeat", 3);
        randomOrder = sharedPreferences.getBoolean("DTWordOnlineDisturb", false);
        loopEnabled = sharedPreferences.getBoolean("DTWordOnlineLoop", false);
        speed = sharedPreferences.getInt("DTWordOnlineSpeed", 10);

        // Set up reading-interval seekbar.
        intervalSeekBar.setMax(8);
        intervalSeekBar.setProgress(intervalSeconds);
        intervalLabel.setText(String.format(Locale.getDefault(), "读音间隔：%d秒", intervalSeconds));

        // Set up repeat seekbar.
        repeatSeekBar.setMax(4);
        // Repeat bar progress stores the count minus one, so its range 0..4 stands for 1..5 plays.
        repeatSeekBar.setProgress(repeatCount - 1);
        repeatLabel.setText(String.format(Locale.getDefault(), "重复次数：%d次", repeatCount));

        // Set up switches.
        orderSwitch.setChecked(randomOrder);
        loopSwitch.setChecked(loopEnabled);

        // Set up speed seekbar.
        speedSeekBar.setProgress(speed - 3);
        String speedLabelText = String.format(Locale.CHINESE, "语速：%.1f", speed / 10d);
        speedLabelText = ScreenUtils.builderOf(speedLabelText).append(speed < 6 ? " 很慢" :
                speed < 8 ? " 较慢" :
                speed < 10 ? " 稍慢" :
                speed == 10 ? " 正常" :
                speed < 13 ? " 稍快" :
                speed < 16 ? " 较快" :
                " 很快").toString();
        speedLabel.setText(speedLabelText);

        // A cached list is shown at once; otherwise a loading popup stays up until onResponse or
        // the last download completion dismisses it.
        if (unitInfo.m_dtwordlist != null && unitInfo.m_dtwordlist.size() > 0) {
            buildWordList();
        } else {
            loadingPopup = new PopupWindow();
            loadingPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            loadingPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            loadingPopup.setFocusable(true);
            View popupView = View.inflate(getActivity(), R.layout.popwindow_loading, null);
            progressBar = popupView.findViewById(R.id.pbLoading);
            progressBar.setProgress(0);
            loadingPopup.setContentView(popupView);
            loadingPopup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            // The reply arrives in onResponse with commandId 33. This path runs only when the
            // unit has no cached word list.
            new RequestTask(activity).request(String.valueOf(33), String.valueOf(unitInfo._id));
        }

        // A fresh screen starts counting plays from the first one.
        repeatIndex = 0;
        titleTextView.setText(String.format(Locale.getDefault(), "听写 %s", unitInfo.unitname));
        actionButton.setText("开始");
        speedSeekBar.setProgress(speed - 3);
        speedLabel.setText((
                speed < 6 ? ScreenUtils.concat(String.format(Locale.CHINESE, "语速：%.1f", speed / 10d), " 很慢") :
                        speed < 8 ? ScreenUtils.concat(String.format(Locale.CHINESE, "语速：%.1f", speed / 10d), " 较慢") :
                                speed < 10 ? ScreenUtils.concat(String.format(Locale.CHINESE, "语速：%.1f", speed / 10d), " 稍慢") :
                                        speed == 10 ? ScreenUtils.concat(String.format(Locale.CHINESE, "语速：%.1f", speed / 10d), " 正常") :
                                                speed < 13 ? ScreenUtils.concat(String.format(Locale.CHINESE, "语速：%.1f", speed / 10d), " 稍快") :
                                                        speed < 16 ? ScreenUtils.concat(String.format(Locale.CHINESE, "语速：%.1f", speed / 10d), " 较快") :
                                                                ScreenUtils.concat(String.format(Locale.CHINESE, "语速：%.1f", speed / 10d), " 很快")).toString());

        // Player for the word audio.
        mediaPlayer = new MediaPlayer();
        // Clears the row's flag when the clip ends; moving on is left to the PlaybackTimer, not to
        // this listener.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                if (destroyed) {
                    return;
                }
                if (currentItem != null) {
                    currentItem.secure = false;
                    wordAdapter.notifyDataSetChanged();
                }
            }
        });
        // Clearing currentItem makes the next start begin at position 0. Returning false lets
        // MediaPlayer also call the completion listener.
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                if (currentItem != null) {
                    currentItem.secure = false;
                    currentItem = null;
                    wordAdapter.notifyDataSetChanged();
                }
                return false;
            }
        });

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Chooses by the button's current label: the start label resets repeatIndex and
                // plays from currentItem's position, or 0 when there is none, laying out new
                // tiles.
                if (actionButton.getText().toString().equals("开始")) {
                    repeatIndex = 0;
                    playItem(DtWordOnline.this, currentItem != null ? currentItem.port : 0, true);
                } else {
                    stopPlayback(DtWordOnline.this);
                }
            }
        });

        intervalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Only a real change plays the click sound and is saved; the progress maps
                // straight to seconds and applies to the next pause.
                if (intervalSeconds != i) {
                    activity.playClickSound();
                    String labelText = String.format(Locale.CHINESE, "读音间隔：%d秒", i);
                    intervalLabel.setText(labelText);
                    intervalSeconds = i;
                    ScreenUtils.getEditor(activity, "YSGZYYDCTFiles", Context.MODE_PRIVATE).putInt("DTWordOnlineInterval", intervalSeconds).apply();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        repeatSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Progress i stands for i + 1 plays; the new count is read by the timer at the end
                // of the current play.
                if ((i + 1) != repeatCount) {
                    activity.playClickSound();
                    String labelText = String.format(Locale.CHINESE, "重复次数：%d次", i + 1);
                    repeatLabel.setText(labelText);
                    repeatCount = i + 1;
                    ScreenUtils.getEditor(activity, "YSGZYYDCTFiles", Context.MODE_PRIVATE).putInt("DTWordOnlineRepeat", repeatCount).apply();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // loopEnabled is read only by the timer when the last item ends, to wrap to 0 or end the
        // run.
        loopSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(loopEnabled != b) {
                    activity.playClickSound();
                    loopEnabled = b;
                    ScreenUtils.getEditor(activity, "YSGZYYDCTFiles", Context.MODE_PRIVATE).putBoolean("DTWordOnlineLoop", loopEnabled).apply();
                }
            }
        });

        // Changing the order stops playback and rebuilds the list.
        orderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Playback is stopped before the list is rebuilt, since buildWordList renumbers
                // ports and a pending post would otherwise play a position from the old order.
                if (randomOrder != b) {
                    activity.playClickSound();
                    stopPlayback(DtWordOnline.this);
                    randomOrder = b;
                    ScreenUtils.getEditor(activity, "YSGZYYDCTFiles", Context.MODE_PRIVATE).putBoolean("DTWordOnlineDisturb", randomOrder).apply();
                    buildWordList();
                }
            }
        });

        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // The new rate takes effect at the next playItem; the clip already playing keeps
                // its rate. Every change is saved, with no equality check.
                speed = i + 3;
                String labelText = String.format(Locale.CHINESE, "语速：%.1f", speed / 10d);
                labelText = ScreenUtils.builderOf(labelText).append(speed < 6 ? " 很慢" :
                        speed < 8 ? " 较慢" :
                                speed < 10 ? " 稍慢" :
                                        speed == 10 ? " 正常" :
                                                speed < 13 ? " 稍快" :
                                                        speed < 16 ? " 较快" :
                                                                " 很快").toString();
                speedLabel.setText(labelText);
                ScreenUtils.getEditor(activity, "YSGZYYDCTFiles", Context.MODE_PRIVATE).putInt("DTWordOnlineSpeed", speed).apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Toggles showing the spelled word in the list.
        spyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switches on the button's own label and flips showOriginal, then redraws rows so
                // the region text appears or hides.
                if (spyButton.getText().toString().equals("看原文")) {
                    spyButton.setText("关原文");
                    showOriginal = true;
                } else {
                    spyButton.setText("看原文");
                    showOriginal = false;
                }
                if (wordAdapter != null) {
                    wordAdapter.notifyDataSetChanged();
                }
            }
        });

        // The three control buttons share one listener, which tells them apart by their labels.
        ControlButtonTouchListener tapListener = new ControlButtonTouchListener();
        clearButton.setOnTouchListener(tapListener);
        deleteButton.setOnTouchListener(tapListener);
        okButton.setOnTouchListener(tapListener);
    }

    @Override
    public void onResponse(int commandId, String resultMessage, JSONArray data, String html, byte[] files) {
        // Counters are reset before any download starts. When none was started, 0 >= 0 below
        // dismisses the popup here; otherwise the last download's completion callback does it.
        if (commandId == 33) {  // fetch book words list.
            totalRequests = 0;
            finishedCount = 0;
            progressBar.setProgress(0);
            // With null data the unit's list is left as it was and no list is built.
            if (data != null) {
                unitInfo.m_dtwordlist = new ArrayList<>();
                for (int i = 0; i < data.length(); i++) {
                    // Builds an item from each row and adds it to the unit's word list.
                    JSONArray array = data.optJSONArray(i);
                    String region = array.optString(0, ""); // Word to spell.
                    String key = array.optString(1, "");    // Text shown in the list.
                    String path = array.optString(2, "");
                    String host = array.optString(3, "");   // Audio file name.
                    String user = array.optString(4, "");   // Download source of the host file.
                    String password = array.optString(5, "");   // Second audio file name.
                    String domain = array.optString(6, "");   // Download source of the password file.
                    int timeout = array.optInt(7, 0);           // Word type.
                    // Save them to a ServerConfig object.
                    ServerConfig word = new ServerConfig();
                    word.region = region;
                    word.key = key;
                    word.path = path;
                    word.host = host;
                    word.user = user;
                    word.password = password;
                    word.domain = domain;
                    word.timeout = timeout;
                    unitInfo.m_dtwordlist.add(word);
                    // Downloads audio files not fetched yet.
                    if (user.length() > 2 && !downloadedFiles.contains(host) && isInAudioFolder(host)) {
                        downloadAudio(user, audioBaseUrl + host);
                        downloadedFiles.add(host);
                    }
                    if (domain.length() > 2 && !downloadedFiles.contains(password) && isInAudioFolder(password)) {
                        downloadAudio(domain, audioBaseUrl + password);
                        downloadedFiles.add(password);
                    }
                }
                buildWordList();
            }
            // The maximum can only be set after the loop, because totalRequests grows while rows
            // are read.
            progressBar.setMax(totalRequests);
            if (finishedCount >= totalRequests) {
                if (loadingPopup != null) {
                    loadingPopup.dismiss();
                    loadingPopup = null;
                }
            }
        }
    }

    /**
     * Keeps items whose timeout matches a set bit of the unit's m_wordtype (0 needs bit 1, 1 needs
     * 2, 3 needs 4, 5 needs 8; other values are dropped), so m_wordtype 5 keeps types 0 and 3.
     * Survivors are optionally shuffled and numbered so that port equals the adapter position,
     * which playItem, getItemView and the timer depend on.
     */
    public final void buildWordList() {
        if (unitInfo.m_dtwordlist != null && unitInfo.m_dtwordlist.size() > 0) {
            ArrayList<ServerConfig> selectedWords = new ArrayList<>();
            for (ServerConfig item : unitInfo.m_dtwordlist) {
                int wordType = ((item.timeout == 0) && ((unitInfo.m_wordtype & 1) > 0)) ? 0 :
                        ((item.timeout == 1) && ((unitInfo.m_wordtype & 2) > 0)) ? 1 :
                                ((item.timeout == 3) && ((unitInfo.m_wordtype & 4) > 0)) ? 3 :
                                        ((item.timeout == 5) && ((unitInfo.m_wordtype & 8) > 0)) ? 5 : -1;
                if (wordType >= 0) {
                    selectedWords.add(item);
                }
            }
            if (selectedWords.size() > 0) {
                // The old currentItem's port belongs to the previous numbering, so it is dropped;
                // when nothing matches, the list shown before stays.
                if (currentItem != null)
                {   currentItem.secure = false;
                    currentItem = null;
                }
                if (randomOrder) {
                    Collections.shuffle(selectedWords);
                }
                for (int i = 0; i < selectedWords.size(); i++) {
                    selectedWords.get(i).port = i;
                    selectedWords.get(i).secure = false;
                }
                wordAdapter = new WordListAdapter(getActivity(), selectedWords);
                wordListView.setAdapter(wordAdapter);
                wordListView.setOnItemClickListener(new WordClickListener());
            } else {
                Toast.makeText(getActivity(), "没有符合的单词。", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getActivity(), "单元没有单词信息。", Toast.LENGTH_LONG).show();
        }
    }

    // Returns the view for a list item, or null if not visible.
    public View getItemView(ListView listView, int position) {
        if (listView == null) {
            return null;
        }
        int firstVisible = listView.getFirstVisiblePosition();
        int lastVisible = listView.getLastVisiblePosition();
        if (position >= firstVisible && position <= lastVisible) {
            return listView.getChildAt(position - firstVisible);
        }
        return null;
    }

    /**
     * Rows are recycled, with their views cached in a holder stored as the row's tag.
     */
    public class WordListAdapter extends BaseAdapter {
        public ArrayList<ServerConfig> items;
        public LayoutInflater inflater;

        public WordListAdapter(Context context, ArrayList<ServerConfig> wordList) {
            items = wordList;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            WordLogHolder logHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_dtonline, parent, false);
                logHolder = new WordLogHolder();
                logHolder.playIcon = convertView.findViewById(R.id.ivclickplay);
                logHolder.englishText = convertView.findViewById(R.id.tvShowen);
                logHolder.chineseText = convertView.findViewById(R.id.tvTxtcn);
                convertView.setTag(logHolder);
            } else {
                logHolder = (WordLogHolder) convertView.getTag();
            }
            ServerConfig item = items.get(position);
            // Highlighting compares ports, so a recycled row shows the selection only when it is
            // bound to the current item.
            convertView.setBackgroundResource(currentItem != null && item.port == currentItem.port ?
                    R.drawable.shape_textview_p : R.drawable.shape_textview);
            logHolder.englishText.setText(item.key);
            if (showOriginal) {
                logHolder.chineseText.setText(item.region);
                logHolder.chineseText.setVisibility(View.VISIBLE);
            } else logHolder.chineseText.setVisibility(View.GONE);
            // The icon is drawn from the item's secure flag, so it follows the item rather than
            // the recycled view.
            logHolder.playIcon.setVisibility(item.secure ? View.VISIBLE : View.GONE);
            return convertView;
        }

        public class WordLogHolder {
            public TextView englishText, chineseText;
            public ImageView playIcon;
        }
    }

    // Handles word click events to play the mp3 audio.
    public class WordClickListener implements AdapterView.OnItemClickListener {
        /**
         * The clicked position equals the item's port, since buildWordList numbered ports by list
         * position.
         */
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            repeatIndex = 0;
            playItem(DtWordOnline.this, i, true);
        }
    }

    // Fills the first blank of the answer with the tapped letter.
    public class LetterTileTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Shows the pressed drawable on down and restores it on up or cancel; the letter is
            // entered on up or cancel.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                view.setBackgroundResource(R.drawable.gradual_blue_d);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                view.setBackgroundResource(R.drawable.gradual_blue);
                String wordDisplayContent = wordDisplay.getText().toString();
                // Replaces the '_' of the first blank and keeps its space, so "_ _ _ " with b
                // becomes "b _ _ "; with no blank left the wrong sound plays.
                int firstBlankIndex = wordDisplayContent.indexOf("_ ");
                if (firstBlankIndex > -1) {
                    activity.playClickSound();
                    String selectedText = ((TextView) view).getText().toString();
                    String updatedDisplayContent = wordDisplayContent.substring(0, firstBlankIndex) +
                            selectedText +
                            wordDisplayContent.substring(firstBlankIndex + 1);
                    wordDisplay.setText(updatedDisplayContent);
                } else activity.playWrongSound();
            }
            return true;
        }
    }

    // Handles the delete, clear and OK buttons of the answer.
    public class ControlButtonTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                view.setBackgroundResource(R.drawable.gradual_yellow_d);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                view.setBackgroundResource(R.drawable.gradual_yellow);
                // Without a current item the buttons only restore their background.
                if (currentItem == null) {
                    return false;
                }
                String buttonText = ((Button) view).getText().toString();
                // Dispatches on the button text, so the labels set in onViewCreated must
                // match these cases exactly.
                switch (buttonText) {
                    case "删除":
                        activity.playClickSound();
                        String digitString = wordDisplay.getText().toString();
                        int digitIndex = digitString.indexOf("_ ");
                        // Turns the letter before the first blank back into "_ ": "b o _ " has its
                        // blank at 4 and becomes "b _ _ ". With no blank left, the last two
                        // characters are replaced; with the blank at 0 that replaces the trailing
                        // "_ " with itself, so all-blank text stays the same.
                        String remainingDigits = digitIndex >= 2 ? digitString.substring(0, digitIndex - 2) + "_ " + digitString.substring(digitIndex) : digitString.length() < 2 ? digitString : digitString.substring(0, digitString.length() - 2) + "_ ";
                        wordDisplay.setText(remainingDigits);
                        break;
                    case "清空":
                        activity.playClickSound();
                        wordDisplay.setText(blankPattern);
                        break;
                    case "确定":
                        activity.playClickSound();
                        String originalWord = currentItem.region;
                        String wordContent = wordDisplay.getText().toString();
                        SpannableString spannableWord = new SpannableString(wordContent);
                        // Letter i sits at character i * 2, and each span covers the letter and
                        // its space. The check ignores case and an unfilled '_' counts as wrong:
                        // "book" answered as "b o c k " colors the third letter red.
                        for (int i = 0; i < originalWord.length(); i++) {
                            String expected = originalWord.substring(i, i + 1);
                            String typed = wordContent.substring(i * 2, i * 2 + 1);
                            ForegroundColorSpan letterColorSpan;
                            if (expected.toLowerCase().equals(typed.toLowerCase())) {
                                letterColorSpan = new ForegroundColorSpan(Color.GREEN);
                            } else {
                                letterColorSpan = new ForegroundColorSpan(Color.RED);
                            }
                            spannableWord.setSpan(letterColorSpan, i * 2, i * 2 + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        wordDisplay.setText(spannableWord);
                        break;
                }
            }
            return true;
        }
    }

    /**
     * Runs for the scaled clip length; only onFinish acts, deciding between a repeat, the next
     * item or the end of the run.
     */
    public class PlaybackTimer extends CountDownTimer {
        public PlaybackTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long l) {
        }

        @Override
        public void onFinish() {
            if (destroyed) {
                return;
            }
            // A timer already cleared by a cancel is ignored; clearing the field marks that no
            // timer is running.
            if (playTimer == null) {
                return;
            }
            playTimer = null;
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            if (activity.isFinishing() || destroyed || mediaPlayer == null) {
                return;
            }
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            if (currentItem == null) {
                return;
            }

            // Repeat the item or move to the next based on repeat settings.
            boolean sameItem = false;
            // With repeatCount 3, repeatIndex goes 0, 1, 2; at 2 the test 3 >= 3 gives -1, so the
            // item plays three times before the run advances with repeatIndex back at 0.
            int index = repeatIndex + 1 >= repeatCount ? -1 : repeatIndex + 1;
            if (index < 0) {
                repeatIndex = 0;
                currentItem.secure = false;
                View itemView = getItemView(wordListView, currentItem.port);
                if (itemView != null) {
                    itemView.findViewById(R.id.ivclickplay).setVisibility(View.GONE);
                }
                // After the last item the run wraps to 0 when looping is on and ends otherwise.
                index = currentItem.port >= wordAdapter.items.size() - 1 ? loopEnabled ? 0 : -1 : currentItem.port + 1;
            } else {
                sameItem = true;
                index = currentItem.port;
                repeatIndex += 1;
            }

            // Delay before playing the next item.
            if (index >= 0) {
                // Pending posts are removed through this handler by stopPlayback, playItem and
                // releaseResources. That keeps a stopped or restarted run from playing a stale
                // next item.
                handler = new Handler();
                int finalIndex = index;
                boolean finalSameItem = sameItem;
                // Waits intervalSeconds (0 means at once); a repeat passes false so the tiles and
                // typed answer are kept.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        playItem(DtWordOnline.this, finalIndex, !finalSameItem);
                    }
                }, intervalSeconds * 1000);
            } else {
                // End of run: the row is un-highlighted and currentItem cleared, so the next start
                // begins at position 0.
                View view = getItemView(wordListView, currentItem.port);
                if (view != null) {
                    ScreenUtils.applyItemState(view, R.drawable.shape_textview, R.id.ivclickplay, View.GONE);
                }
                currentItem.secure = false;
                currentItem = null;
                actionButton.setText("开始");
            }
        }
    }

    // Returns whether the named file resolves to a location inside the audio folder.
    private boolean isInAudioFolder(String name) {
        try {
            String base = new File(audioBaseUrl).getCanonicalPath();
            String target = new File(audioBaseUrl + name).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * totalRequests is raised before the task starts, so the count includes pending downloads;
     * each completion raises finishedCount and the progress bar, and the completion that reaches
     * the total dismisses the popup. Tasks run on RequestTask.executor with the source and the
     * local save path.
     */
    public final void downloadAudio(String serverUrl, String saveFile) {
        totalRequests++;
        new AudioDownloadTask(new AudioDownloadTask.DownloadCallback() {
            @Override
            public void onComplete(String saveFile) {
                int downloadProgress = ++finishedCount;
                progressBar.setProgress(downloadProgress);
                if (finishedCount >= totalRequests) {
                    if (loadingPopup != null) {
                        loadingPopup.dismiss();
                        loadingPopup = null;
                    }
                }
            }

            @Override
            public void onProgress(Integer... values) {
            }
        }).executeOnExecutor(RequestTask.executor, new String[]{serverUrl, saveFile});
    }
}
