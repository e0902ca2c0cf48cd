/*
 * Lists the phoneme's items for type() and plays an item's audio when its row is tapped, reusing
 * one MediaPlayer for the page. onViewCreated gets the items from PhoneticFollow.lessons, and
 * navigates to the follow page when none are returned. play resets the player, attaches prepared,
 * completion and error listeners that receive the tapped row's icon, and prepares asynchronously,
 * so the audio can only start from the prepared listener. type() decides the subtitle, the play
 * icon and whether the continue button shows.
 */
package com.quaderel.gzyydct.columns.phonetic;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaderel.gzyydct.R;

import java.io.IOException;
import java.util.ArrayList;

import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.exercise.playback.PhoneticExerciseError;
import app.ui.dialog.model.LessonRecord;
import app.ui.dialog.phonetic.playback.ExerciseCompletionListener;
import app.ui.dialog.phonetic.playback.ExercisePreparedListener;

/**
 * 练习: the phoneme's exercise items (type 8 of request 139, kept as 1), each with its audio; "继续"
 * opens say-fast (PhoneticSayfast).
 */
public class PhoneticExercise extends BaseFragment {
    public MediaPlayer mediaPlayer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tag = "PhoneticExercise";
        return inflater.inflate(R.layout.fragment_phoneticfollow, container, false);
    }

    /** The exercise type shown. */
    public int type() {
        // Any value other than 1 gives the 绕口令 subtitle, the other play icon and a hidden continue
        // button.
        return 1;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles("国际音标", type() == 1 ? "练习" : "绕口令");
        final ArrayList<LessonRecord> items = PhoneticFollow.lessons(type());
        // With a null list, the page shows a toast and navigates to the follow page instead of
        // building the list.
        if (items == null) {
            Toast.makeText(activity, "数据初始化失败", Toast.LENGTH_SHORT).show();
            activity.navController.navigate(R.id.id_phoneticfollow, null, null);
            return;
        }
        ListView list = rootView.findViewById(R.id.lvPhonetic);
        list.setAdapter(new ArrayAdapter<LessonRecord>(activity, R.layout.item_phonetic_read, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The icon is set only when a row is first inflated, because it depends on type()
                // alone. The text is set again each time a row is reused.
                if (convertView == null) {
                    convertView = LayoutInflater.from(activity).inflate(R.layout.item_phonetic_read, parent, false);
                    ((ImageView) convertView.findViewById(R.id.play_iv)).setImageResource(type() == 1 ? R.drawable.ic_play_accent : R.drawable.ic_playdd);
                }
                ((TextView) convertView.findViewById(R.id.tv1)).setText(items.get(position).chapterName);
                return convertView;
            }
        });
        // Each tap passes the tapped row's own icon to the listeners, so they update that row.
        list.setOnItemClickListener((parent, row, position, id) ->
                play(PhoneticFollow.audioPath(items.get(position)), row.findViewById(R.id.play_iv)));
        View next = rootView.findViewById(R.id.continue_bt);
        if (type() == 1) next.setOnClickListener(v -> {
            activity.prepareNavigation();
            activity.navController.navigate(R.id.id_phoneticsayfast, null, null);
        });
        else next.setVisibility(View.GONE);
    }

    /** Plays the item's audio on the page's player. */
    public void play(String path, ImageView icon) {
        // reset brings a reused player back to the idle state that setDataSource requires. The
        // listeners are attached again each time, with the new row's icon.
        if (mediaPlayer == null) mediaPlayer = new MediaPlayer();
        else mediaPlayer.reset();
        try {
            mediaPlayer.setDataSource(path);
            listen(icon);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(activity, "音频播放失败", Toast.LENGTH_SHORT).show();
        }
    }

    public void listen(ImageView icon) {
        mediaPlayer.setOnPreparedListener(new ExercisePreparedListener(this, icon));
        mediaPlayer.setOnCompletionListener(new ExerciseCompletionListener(this, icon));
        mediaPlayer.setOnErrorListener(new PhoneticExerciseError(this, icon));
    }

    @Override
    public void releaseResources() {
        // Releasing frees the native player, and setting the field to null makes the next play
        // create a new one.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
