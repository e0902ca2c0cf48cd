/*
 * Shows one phonetic-symbol lesson built from GlobalState.bookDetails. The element at index 0
 * carries the lesson's tip text and video, and elements 1 to 3 fill up to three example rows, each
 * with a word, an HTML explanation and two audio clips. onViewCreated looks up the views, wires
 * each word row, explanation icon and explanation text to the static playAudio, fills or hides
 * rows by list size, and sets up the video; a null or empty list instead shows a message and
 * navigates to the phonetic home screen. Audio and video both come from a local cache file when a
 * non-empty one exists, and otherwise from a URL given by the app's proxy server. A single
 * MediaPlayer field holds the audio player across taps and is released in onDestroy.
 */
package com.quaderel.gzyydct.columns.phonetic;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

import app.common.util.ui.ScreenUtils;
import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.exercise.playback.PhoneticMainPrepared;
import app.ui.dialog.model.BookDetail;
import app.ui.dialog.model.GlobalState;
import app.ui.dialog.phonetic.playback.MainCompletionListener;
import app.ui.dialog.phonetic.playback.MainErrorListener;

public class PhoneticMain extends BaseFragment {

    /**
     * Filled from GlobalState.bookDetails in onViewCreated. The click handlers read it by fixed
     * index, so row n always plays items.get(n) and index 0 is never played as a row clip. The en
     * icons belong to rows that play audioName and the emp icons to rows that play empAudioName.
     */
    public ArrayList<BookDetail> items;public ImageView enPlayIcon1;public ImageView enPlayIcon2;
    public ImageView enPlayIcon3;public ImageView empPlayIcon1;public ImageView empPlayIcon2;public ImageView empPlayIcon3;public ImageView playButton;
    public VideoView videoView;
    public ProgressBar loadingBar;
    public ScrollView scrollView;
    public RelativeLayout hyLayout;
    public FrameLayout videoFrame;
    /**
     * Created in onViewCreated only when item 0 has a non-empty videoName, and anchored to
     * videoView.
     */
    public MediaController mediaController;
    /**
     * Created lazily by the first playAudio call and reused by later ones. onDestroy stops,
     * releases and clears it, so it is null both before any audio has played and after
     * destruction.
     */
    public MediaPlayer mediaPlayer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tag = "PhoneticMain";
        return inflater.inflate(R.layout.fragment_phoneticmain, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check makes this a no-op when no clip was ever played. stop is called only
        // while playing, and release frees the player before the reference is dropped.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Records an event through the activity's logEvent each time the view is created, so
        // returning to this screen logs again.
        activity.logEvent("国际音标", "跟我学");
        final TextView enTV1 = rootView.findViewById(R.id.en_tv1);
        final TextView enTV2 = rootView.findViewById(R.id.en_tv2);
        final TextView enTV3 = rootView.findViewById(R.id.en_tv3);
        final LinearLayout enLayout1 = rootView.findViewById(R.id.en_l1);
        final LinearLayout enLayout2 = rootView.findViewById(R.id.en_l2);
        final LinearLayout enLayout3 = rootView.findViewById(R.id.en_l3);
        enPlayIcon1 = rootView.findViewById(R.id.en_iv1);
        enPlayIcon2 = rootView.findViewById(R.id.en_iv2);
        enPlayIcon3 = rootView.findViewById(R.id.en_iv3);
        empPlayIcon1 = rootView.findViewById(R.id.emp_iv1);
        empPlayIcon2 = rootView.findViewById(R.id.emp_iv2);
        empPlayIcon3 = rootView.findViewById(R.id.emp_iv3);
        final TextView empTV1 = rootView.findViewById(R.id.emp_tv1);
        final TextView empTV2 = rootView.findViewById(R.id.emp_tv2);
        final TextView empTV3 = rootView.findViewById(R.id.emp_tv3);
        final LinearLayout empLayout2 = rootView.findViewById(R.id.emp_l2);
        final LinearLayout empLayout3 = rootView.findViewById(R.id.emp_l3);
        videoView = rootView.findViewById(R.id.video_view);
        scrollView = rootView.findViewById(R.id.scrollView);
        LinearLayout jqLayout = rootView.findViewById(R.id.jq_ll);
        Button button = rootView.findViewById(R.id.continue_bt);
        playButton = rootView.findViewById(R.id.play_iv);
        hyLayout = rootView.findViewById(R.id.hy_rl);
        videoFrame = rootView.findViewById(R.id.flVideo);
        loadingBar = rootView.findViewById(R.id.pbLoading);

        // Each word row first resets the other two word icons to the accent play image, then plays
        // its own clip and hands its own icon to playAudio. For example, tapping row 2 resets
        // icons 1 and 3 and plays items.get(2).audioName.
        enLayout1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enPlayIcon2.setImageResource(R.drawable.ic_play_accent);
                enPlayIcon3.setImageResource(R.drawable.ic_play_accent);
                playAudio(PhoneticMain.this, items.get(1).audioName, items.get(1).audioUrl, enPlayIcon1);
            }
        });

        enLayout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enPlayIcon1.setImageResource(R.drawable.ic_play_accent);
                enPlayIcon3.setImageResource(R.drawable.ic_play_accent);
                playAudio(PhoneticMain.this, items.get(2).audioName, items.get(2).audioUrl, enPlayIcon2);
            }
        });

        enLayout3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enPlayIcon1.setImageResource(R.drawable.ic_play_accent);
                enPlayIcon2.setImageResource(R.drawable.ic_play_accent);
                playAudio(PhoneticMain.this, items.get(3).audioName, items.get(3).audioUrl, enPlayIcon3);
            }
        });

        // The explanation icons follow the same pattern with the ic_playdd image and the emp clip
        // fields. The explanation-text handlers below repeat these, so a tap on the text behaves
        // like a tap on its icon.
        empPlayIcon1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                empPlayIcon2.setImageResource(R.drawable.ic_playdd);
                empPlayIcon3.setImageResource(R.drawable.ic_playdd);
                playAudio(PhoneticMain.this, items.get(1).empAudioName, items.get(1).empAudioUrl, empPlayIcon1);
            }
        });

        empPlayIcon2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                empPlayIcon1.setImageResource(R.drawable.ic_playdd);
                empPlayIcon3.setImageResource(R.drawable.ic_playdd);
                playAudio(PhoneticMain.this, items.get(2).empAudioName, items.get(2).empAudioUrl, empPlayIcon2);
            }
        });

        empPlayIcon3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                empPlayIcon2.setImageResource(R.drawable.ic_playdd);
                empPlayIcon1.setImageResource(R.drawable.ic_playdd);
                playAudio(PhoneticMain.this, items.get(3).empAudioName, items.get(3).empAudioUrl, empPlayIcon3);
            }
        });

        empTV1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                empPlayIcon2.setImageResource(R.drawable.ic_playdd);
                empPlayIcon3.setImageResource(R.drawable.ic_playdd);
                playAudio(PhoneticMain.this, items.get(1).empAudioName, items.get(1).empAudioUrl, empPlayIcon1);
            }
        });

        empTV2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                empPlayIcon1.setImageResource(R.drawable.ic_playdd);
                empPlayIcon3.setImageResource(R.drawable.ic_playdd);
                playAudio(PhoneticMain.this, items.get(2).empAudioName, items.get(2).empAudioUrl, empPlayIcon2);
            }
        });

        empTV3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                empPlayIcon2.setImageResource(R.drawable.ic_playdd);
                empPlayIcon1.setImageResource(R.drawable.ic_playdd);
                playAudio(PhoneticMain.this, items.get(3).empAudioName, items.get(3).empAudioUrl, empPlayIcon3);
            }
        });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The continue button moves to the phonetic reading destination with no arguments
                // or navigation options.
                activity.navController.navigate(R.id.id_phoneticread, null, null);
            }
        });

        // Hides the play button and overlay, reveals the video frame with a spinner, then installs
        // the prepared listener that hides the spinner, starts playback and shows the controller.
        // The listener is set again on every tap, replacing the one from any earlier tap.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playButton.setVisibility(View.GONE);
                hyLayout.setVisibility(View.GONE);
                videoFrame.setVisibility(View.VISIBLE);
                loadingBar.setVisibility(View.VISIBLE);
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        loadingBar.setVisibility(View.GONE);
                        videoView.start();
                        videoView.requestFocus();
                        mediaController.show();
                    }
                });
            }
        });

        // List size picks how many rows show. Size 1 hides all three word rows and the first
        // explanation text and icon. Size 2 fills row 1 and hides word rows 2 and 3. Size 3 fills
        // rows 1 and 2 and shows explanation row 2. Size 4 fills all three. A size above 4 matches
        // no branch, so no row text is set here.
        items = GlobalState.bookDetails;
        if (items != null && items.size() > 0) {
            if (items.size() == 1) {
                enLayout1.setVisibility(View.GONE);
                enLayout2.setVisibility(View.GONE);
                enLayout3.setVisibility(View.GONE);
                empTV1.setVisibility(View.GONE);
                empPlayIcon1.setVisibility(View.GONE);
            } else if (items.size() == 2) {
                // Explanations go through Html.fromHtml so their markup renders as styled text,
                // while words are set as plain strings.
                enTV1.setText(items.get(1).word);
                enLayout2.setVisibility(View.GONE);
                enLayout3.setVisibility(View.GONE);
                empTV1.setText(Html.fromHtml(items.get(1).explanation));
            } else if (items.size() == 3) {
                enTV1.setText(items.get(1).word);
                enTV2.setText(items.get(2).word);
                empTV1.setText(Html.fromHtml(items.get(1).explanation));
                empTV2.setText(Html.fromHtml(items.get(2).explanation));
                empLayout2.setVisibility(View.VISIBLE);
                enLayout3.setVisibility(View.GONE);
            } else if (items.size() == 4) {
                enTV1.setText(items.get(1).word);
                enTV2.setText(items.get(2).word);
                enTV3.setText(items.get(3).word);
                empTV1.setText(Html.fromHtml(items.get(1).explanation));
                empTV2.setText(Html.fromHtml(items.get(2).explanation));
                empTV3.setText(Html.fromHtml(items.get(3).explanation));
                empLayout2.setVisibility(View.VISIBLE);
                empLayout3.setVisibility(View.VISIBLE);
            }
            // Item 0's tip text is split on CRLF, and each piece becomes its own bullet TextView
            // with 2 dp margins on every side. For example, "a\r\nb" yields the bullets "•a" and
            // "•b", while text broken only by "\n" stays one bullet. Bullet text is also parsed as
            // HTML.
            String[] jqs = items.get(0).content.split("\r\n");
            for (String jq : jqs) {
                TextView textView = new TextView(activity);
                textView.setTextColor(Color.DKGRAY);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(ScreenUtils.dpToPx(activity, 2), ScreenUtils.dpToPx(activity, 2), ScreenUtils.dpToPx(activity, 2), ScreenUtils.dpToPx(activity, 2));
                textView.setLayoutParams(params);
                textView.setText(Html.fromHtml("•" + jq));
                jqLayout.addView(textView);
            }
            // With no videoName the video views are left untouched and no controller is created.
            if (!TextUtils.isEmpty(items.get(0).videoName)) {
                mediaController = new MediaController(activity);
                mediaController.setAnchorView(videoView);
                videoView.setMediaController(mediaController);
                // The cache name joins the directory, book id, "_" and file name, so book 12 with
                // video "v.mp4" is looked up as videoCacheDir + "12_v.mp4".
                String videoPath = MainApp.videoCacheDir + MainApp.currentBook.bookId + "_" + items.get(0).videoName;
                File videoFile = new File(videoPath);
                // A zero-length file counts as missing, so a cache file that exists but is empty
                // is bypassed in favour of the proxy URL.
                if (videoFile.exists() && videoFile.length() > 0) {
                    videoView.setVideoPath(videoPath);
                } else {
                    // The file name is appended to the remote URL as an extra "&filename="
                    // parameter, and the proxy server maps the result to the URL the VideoView
                    // plays.
                    videoPath = MainApp.getProxyServer().getProxyUrl(items.get(0).videoUrl + "&filename="+items.get(0).videoName);
                    videoView.setVideoPath(videoPath);
                }
                // 含这些音标的直接显示视频；其余的先显示遮罩层，点击后播放，播完重新显示遮罩层+控制按钮

                if (items.get(0).word.contains("eɪ")||items.get(0).word.contains("au")||items.get(0).word.contains("uə")||items.get(0).word.contains("tr")||items.get(0).word.contains("ts")) {
                    // Reached when item 0's word contains any of the five sequences as a
                    // substring, so longer words that include one also take this path.
                    hyLayout.setVisibility(View.GONE);
                    videoFrame.setVisibility(View.VISIBLE);
                    loadingBar.setVisibility(View.VISIBLE);
                    // start followed at once by pause leaves the video halted at its beginning
                    // with the controller visible. The scroll view is then put back at the top
                    // after the frame appears.
                    videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            loadingBar.setVisibility(View.GONE);
                            videoView.start();
                            videoView.requestFocus();
                            videoView.pause();
                            mediaController.show();
                            scrollView.scrollTo(0,0);
                        }
                    });
                    // On this path completion only shows the controller again, and the frame stays
                    // visible.
                    videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            if (destroyed) return;   // 避免fragment已被销毁，仍然异步调用外部activity
                            mediaController.show();
                        }
                    });
                } else {
                    hyLayout.setVisibility(View.VISIBLE);
                    videoFrame.setVisibility(View.GONE);
                    // Here completion hides the frame and restores the overlay and play button, so
                    // a new tap on playButton runs its handler again.
                    videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            if (destroyed) return;   // 避免fragment已被销毁，仍然异步调用外部activity
                            mediaController.show();
                            videoFrame.setVisibility(View.GONE);
                            playButton.setVisibility(View.VISIBLE);
                            hyLayout.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        } else {
            Toast.makeText(activity, "数据初始化失败", Toast.LENGTH_SHORT).show();
            // Reached when bookDetails is null or empty, so the user is sent to the phonetic home
            // destination instead of seeing a blank lesson.
            activity.navController.navigate(R.id.id_phonetichome, null, null);
        }
    }

    /**
     * One MediaPlayer per fragment is shared by all rows, so starting a clip replaces whatever was
     * playing. reset() returns a reused player to the idle state, where setDataSource is allowed
     * again. An IOException is printed and shown in a short message; the row icon is left as it
     * was.
     */
    public static void playAudio(PhoneticMain context, String audioName, String audioUrl, ImageView imageView) {
        // A null fragment fails here with a NullPointerException before any path or player work.
        Objects.requireNonNull(context);
        // The cache path is assembled from the cache directory, the current book id, "_" and
        // audioName.
        String audioPath = ScreenUtils.buildPath(new StringBuilder().append(MainApp.videoCacheDir), MainApp.currentBook.bookId, "_", audioName);
        File audioFile = new File(audioPath);
        // An existing non-empty file keeps the local path. Otherwise the clip is streamed through
        // the proxy URL with the file name appended as "&filename=".
        if (audioFile.exists() && audioFile.length() > 0) {
        } else {
            audioPath = MainApp.getProxyServer().getProxyUrl(audioUrl + "&filename="+audioName);
        }
        if (context.mediaPlayer == null) {
            context.mediaPlayer = new MediaPlayer();
        } else {
            context.mediaPlayer.reset();
        }
        try {
            // setDataSource can throw IOException, which is handled by the catch below.
            // prepareAsync returns at once, and what happens when the clip is ready, ends or fails
            // is left to the three listener objects. All three receive this fragment, and the
            // ready and completion listeners also receive the tapped icon.
            context.mediaPlayer.setDataSource(audioPath);
            context.mediaPlayer.prepareAsync();
            context.mediaPlayer.setOnPreparedListener(new PhoneticMainPrepared(context, imageView));
            context.mediaPlayer.setOnCompletionListener(new MainCompletionListener(context, imageView));
            context.mediaPlayer.setOnErrorListener(new MainErrorListener(context));
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(context.activity, "音频播放失败", Toast.LENGTH_SHORT).show();
        }
    }

}
