package app.ui.dialog.record;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Locale;

import app.common.util.ui.ScreenUtils;
import app.ui.dialog.base.RequestTask;
import stubs.SpeechScoringService;

/**
 * Scores a recording: creating the task sends the WAV with its reference text to the speech-scoring
 * service, and the result reaches the listener on the main thread as (code, score, stars, comment):
 * code 0 with a score of 0..100, or code 1 with score "0" and the reason as the comment. The key,
 * unit id and audio type identify the take to the service.
 */
public class PcmEncodeTask {

    public interface ScoreListener {
        void onScore(int code, String score, int stars, String comment);
    }

    public PcmEncodeTask(final String refText, String key, final String wavPath, int unitId, String audioType,
                         final ScoreListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        final Thread caller = Thread.currentThread();
        RequestTask.executor.execute(() -> {
            // Started in a take's onDone, the score waits for onDone to end, so that what onDone posts
            // after starting it (the "scoring" display) reaches the screen before the score.
            if (RecordCallbacks.isCaptureThread(caller)) {
                try {
                    caller.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            int code = 0, stars;
            String score, comment;
            try {
                double value = SpeechScoringService.score(refText, wavPath);
                score = String.format(Locale.US, "%.1f", value);
                stars = ScreenUtils.toStars(value);
                comment = ScreenUtils.getScoreComment(value);
            } catch (IOException e) {
                code = 1;
                score = "0";
                stars = 0;
                comment = "评分失败：" + e.getMessage();
            }
            final int c = code, s = stars;
            final String sc = score, cm = comment;
            main.post(() -> {
                if (listener != null) listener.onScore(c, sc, s, cm);
            });
        });
    }
}
