package app.ui.dialog.phonetic.playback;

import com.quaderel.gzyydct.columns.phonetic.PhoneticRead;

import app.ui.dialog.exercise.AudioFileUtils;

public class ReadCallbackAdapter implements AudioFileUtils {
    public ReadCallbackAdapter(PhoneticRead read) {

    }

    @Override
    public void onTextResult(String result) {

    }

    @Override
    public void onScores(Integer... scores) {

    }
}
