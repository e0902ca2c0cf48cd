package com.quaderel.gzyydct.columns.textbook;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.userdata.BookInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

import app.textbook.audio.convert.ConvertPlayTask;
import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.base.RequestTask;
import app.ui.dialog.model.ServerConfig;
import app.ui.dialog.record.PcmEncodeTask;
import app.ui.dialog.record.RecordCallbacks;

/**
 * 课本朗读: the unit's sentences (request 117). The reader picks a sentence, records it (a second tap
 * on the record icon ends the take), gets its score and plays the recording back (ConvertPlayTask).
 * State: 0 idle, 1 recording, 2 converting, 3 the take is ready to play.
 */
public class TextbookMain extends BaseFragment {
    public static class TextbookHolder {
        public final TextbookMain owner;

        public TextbookHolder(TextbookMain owner) {
            this.owner = owner;
        }
    }

    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;
    /** The sentences: region the text, content its score once read. */
    public ArrayList<ServerConfig> settingsList = new ArrayList<>();
    public int currentIndex = -1;
    public int state, progress;
    public boolean loading, autoPlay, converting, isSelectorMode = true;
    public TextView titleView, nameView, timeText, scoreText;
    public ProgressBar progressBar;
    public View progressView;
    public ImageView playButton, statusIcon, cacheIcon, currentIcon, recordButton;
    public MediaPlayer player;
    public String cacheDir, fileName, currentPath;
    public ArrayAdapter<ServerConfig> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tag = "TextbookMain";
        return inflater.inflate(R.layout.fragment_textbookmain, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles(unitInfo.unitname, "课本朗读");
        cacheDir = MainApp.filesDir + "/book" + MainApp.currentBook.bookId + "/audio/";
        titleView = rootView.findViewById(R.id.tvTitle);
        nameView = rootView.findViewById(R.id.tvName);
        scoreText = rootView.findViewById(R.id.tvScore);
        timeText = rootView.findViewById(R.id.tvTime);
        progressBar = rootView.findViewById(R.id.pbPlay);
        progressView = rootView.findViewById(R.id.llProgress);
        playButton = rootView.findViewById(R.id.ivPlay);
        statusIcon = rootView.findViewById(R.id.ivPlayrecord);
        cacheIcon = rootView.findViewById(R.id.ivCache);
        recordButton = rootView.findViewById(R.id.ivRecord);
        player = new MediaPlayer();
        player.setOnCompletionListener(mp -> {
            if (destroyed) return;
            playButton.setImageResource(R.drawable.ic_bottom_play);
            resetAudioIcon(statusIcon);
        });
        adapter = new ArrayAdapter<ServerConfig>(activity, R.layout.item_phonetic_read, settingsList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(activity).inflate(R.layout.item_phonetic_read, parent, false);
                    convertView.findViewById(R.id.play_iv).setVisibility(View.GONE);
                }
                ServerConfig sentence = settingsList.get(position);
                ((TextView) convertView.findViewById(R.id.tv1)).setText(sentence.region);
                ((TextView) convertView.findViewById(R.id.tv2)).setText(sentence.content == null ? "" : "得分：" + sentence.content);
                return convertView;
            }
        };
        ListView list = rootView.findViewById(R.id.lvSentences);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, v, position, id) -> select(position));
        recordButton.setOnClickListener(v -> record());
        playButton.setOnClickListener(v -> {
            if (state != 3 && state != 0 || currentPath == null) return;
            if (player.isPlaying()) {
                player.pause();
                playButton.setImageResource(R.drawable.ic_bottom_play);
            } else {
                player.start();
                playButton.setImageResource(R.drawable.ic_pause);
            }
        });
        RequestTask task = new RequestTask(activity);
        HashMap<String, String> params = new HashMap<>();
        params.put("funcid", String.valueOf(117));
        params.put("unitid", String.valueOf(unitInfo._id));
        task.setParams(params);
        task.url = "https://app.service.example/v3/diandu2/getsentence";
        task.executeOnExecutor(RequestTask.executor);
    }

    /** Rows [no, text, Chinese]. */
    @Override
    public void onResponse(int funcId, String tag, JSONArray data, String message, byte[] bytes) {
        if (funcId != 117 || data == null) return;
        settingsList.clear();
        for (int i = 0; i < data.length(); i++) {
            ServerConfig sentence = new ServerConfig();
            sentence.headers = data.optJSONArray(i).optInt(0, 0);
            sentence.region = data.optJSONArray(i).optString(1, "");
            sentence.name = data.optJSONArray(i).optString(2, "");
            settingsList.add(sentence);
        }
        adapter.notifyDataSetChanged();
        if (settingsList.isEmpty()) Toast.makeText(activity, "数据整理中...", Toast.LENGTH_SHORT).show();
        else select(0);
    }

    /** Makes the sentence the one to read; ignored while a take is recorded or converted. */
    public final void select(int index) {
        if (state == 1 || state == 2) return;
        currentIndex = index;
        ServerConfig sentence = settingsList.get(index);
        nameView.setText(sentence.region);
        titleView.setText(sentence.name);
        fileName = "textbook" + unitInfo._id + "_" + sentence.headers;
        scoreText.setText("");
        // Nothing of the earlier sentence's take is left to play.
        currentPath = null;
        if (player.isPlaying()) player.stop();
        playButton.setImageResource(R.drawable.ic_bottom_play);
    }

    /** Starts a take of the current sentence, or ends the take that runs. */
    public final void record() {
        if (currentIndex < 0) return;
        if (state == 1) {
            RecordCallbacks.Holder.INSTANCE.stop();
            recordButton.setImageResource(R.drawable.ic_record);
            return;
        }
        if (state != 0 && state != 3) return;
        activity.requestPermissionsWithRationale(9, (code, results) -> {
            if (results.length == 0 || results[0] != 0) {
                Toast.makeText(activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                return;
            }
            if (player.isPlaying()) player.pause();
            state = 1;
            converting = true;
            recordButton.setImageResource(R.drawable.ic_record_u);
            String name = MainApp.settings.userId + "_" + fileName;
            statusIcon.setTag(cacheDir + name + ".wav");
            RecordCallbacks.Holder.INSTANCE.startRecording(cacheDir + name, new ConvertPlayTask(new TextbookHolder(this), cacheDir + name, name));
            RecordCallbacks.Holder.INSTANCE.begin(null);
        }, "android.permission.RECORD_AUDIO");
    }

    /** The length in ms from start to end of the loaded take; 0, 0 is all of it. */
    public long getPosition(int start, int end) {
        return end > start ? end - start : player.getDuration();
    }

    public void updateSeekBar(long duration) {
        progressBar.setMax((int) duration);
        progressBar.setProgress(0);
        timeText.setText(String.format(Locale.CHINESE, "%.1f秒", duration / 1000.0));
    }

    /** The score of the take: shown, and kept with its sentence. */
    public class PcmCallback implements PcmEncodeTask.ScoreListener {
        public final int index = currentIndex;

        @Override
        public void onScore(int code, String score, int stars, String comment) {
            if (destroyed) return;
            settingsList.get(index).content = score;
            adapter.notifyDataSetChanged();
            if (index == currentIndex) scoreText.setText("得分：" + score + "——" + comment);
        }
    }

    @Override
    public void releaseResources() {
        if (state == 1) RecordCallbacks.Holder.INSTANCE.release();
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
