/*
 * Robolectric tests for the request, recording and download layers beneath the pages. Page is a
 * BaseFragment that only counts its onResponse calls. sendAndWait makes it the current page, sends
 * a request and waits for RequestTask.running to empty, so the tests can check that an error reply
 * or a non-JSON body shows a toast and reaches no page. The other tests record through
 * RecordCallbacks.Holder.INSTANCE, convert the PCM to WAV and score it with PcmEncodeTask, restart
 * a recording on the same base path, and download one existing and one missing file through
 * AudioDownloadTask.
 */
package com.quaderel.gzyydct;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.quaderel.gzyydct.application.MainApp;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import app.media.audio.util.WavUtils;
import app.ui.dialog.base.AudioDownloadTask;
import app.ui.dialog.base.BaseFragment;
import app.ui.dialog.base.RequestTask;
import app.ui.dialog.record.PcmEncodeTask;
import app.ui.dialog.record.RecordCallbacks;

/** Server replies that are errors, recording and scoring, downloads. */
@RunWith(RobolectricTestRunner.class)
public class RequestAndMediaTest {

    /** The current page, counting the replies it is handed. */
    public static class Page extends BaseFragment {
        /**
         * Incremented on each onResponse call. It stays 0 when a reply is stopped before it
         * reaches the page.
         */
        int replies;

        @Override
        public void onResponse(int funcId, String tag, JSONArray data, String message, byte[] bytes) {
            replies++;
        }
    }

    private static Page sendAndWait(MainActivity main, RequestTask task, String funcid) {
        // The first wait makes sure no earlier request is still running. The counting page is then
        // installed before sending, so any delivery of this reply reaches it.
        AppRun.waitFor(RequestTask.running::isEmpty);
        Page page = new Page();
        main.permissionRequest = page;
        task.request(funcid);
        AppRun.waitFor(RequestTask.running::isEmpty);
        return page;
    }

    @Test
    public void aReplyWithAnErrorStatusShowsItsMessageAndReachesNoPage() throws Exception {
        MainActivity main = AppRun.start(101);
        // Funcid 9999 draws an error status whose message, 未知请求, is shown as a toast.
        Page page = sendAndWait(main, new RequestTask(main), "9999");
        assertEquals("未知请求", ShadowToast.getTextOfLatestToast());
        assertEquals(0, page.replies);
    }

    @Test
    public void aReplyThatIsNotJsonIsReported() throws Exception {
        MainActivity main = AppRun.start(101);
        RequestTask task = new RequestTask(main);
        // Pointing the task at an image makes the body fail to parse as JSON.
        task.url = "https://content.example/files/cover101.png";
        Page page = sendAndWait(main, task, "1");
        assertEquals("解析数据错误。", ShadowToast.getTextOfLatestToast());
        assertEquals(0, page.replies);
    }

    @Test
    public void aRecordingBecomesAWavAndItsScoreArrivesOnTheMainThread() throws Exception {
        MainActivity main = AppRun.start(101);
        // Multiplying before dividing keeps the integer result exact; if the rate were 16000, this
        // would give 14400 samples, 0.9 s.
        int toneSamples = RecordCallbacks.SAMPLE_RATE * 9 / 10; // "good morning": 3 syllables
        AtomicInteger delivered = AppRun.microphone(toneSamples);
        String base = MainApp.filesDir + "/book101/audio/0_1";
        Object[] score = new Object[3];
        // Request code 9 asks for RECORD_AUDIO. Recording starts only when the first result is 0,
        // which is PackageManager.PERMISSION_GRANTED.
        main.requestPermissionsWithRationale(9, (code, results) -> {
            if (results.length > 0 && results[0] == 0) RecordCallbacks.Holder.INSTANCE.startRecording(base, () -> {
                // When the take ends, base_out.pcm becomes base.wav, and PcmEncodeTask then scores
                // it against "good morning". The listener stores the code, the stars and whether
                // it ran on the main looper.
                WavUtils.pcmToWav(base + "_out.pcm", base + ".wav", true);
                new PcmEncodeTask("good morning", "0_1", base + ".wav", 0, "pcm", (c, s, stars, comment) -> {
                    score[0] = c;
                    score[1] = stars;
                    score[2] = Looper.myLooper() == Looper.getMainLooper();
                });
            });
        }, Manifest.permission.RECORD_AUDIO);
        RecordCallbacks.Holder.INSTANCE.begin(null);
        // Waits until the source has delivered more than twice the tone's samples before stopping,
        // so the whole tone has been read.
        AppRun.waitFor(() -> delivered.get() > toneSamples * 2);
        RecordCallbacks.Holder.INSTANCE.stop();
        AppRun.waitFor(() -> score[0] != null);
        ShadowAudioRecord.clearSource();

        byte[] wav = Files.readAllBytes(new File(base + ".wav").toPath());
        // The header fields are little-endian, as WAV requires, so the buffer is read in that
        // order.
        ByteBuffer h = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertArrayEquals("RIFF".getBytes(), new byte[]{wav[0], wav[1], wav[2], wav[3]});
        // The RIFF size counts everything after its own 8 bytes. For example, a 1000-byte file has
        // a RIFF size of 992 and 956 data bytes after the 44-byte header.
        assertEquals(wav.length - 8, h.getInt(4));
        assertEquals("WAVEfmt ", new String(wav, 8, 8));
        // Offset 20 holds format 1 (PCM), offset 22 holds 1 channel, offset 24 the sample rate and
        // offset 34 holds 16 bits per sample.
        assertEquals(1, h.getShort(20));
        assertEquals(1, h.getShort(22));
        assertEquals(RecordCallbacks.SAMPLE_RATE, h.getInt(24));
        assertEquals(16, h.getShort(34));
        assertEquals("data", new String(wav, 36, 4));
        assertEquals(wav.length - 44, h.getInt(40));
        // The intermediate PCM file is gone once the WAV exists.
        assertFalse(new File(base + "_out.pcm").exists());
        // The expected result is code 0 and 5 stars, delivered on the main thread.
        assertEquals(0, score[0]);
        assertEquals(5, score[1]);
        assertEquals(true, score[2]);
    }

    @Test
    public void aNewTakeOfTheSameSentenceKeepsItsRecording() throws Exception {
        AppRun.host();
        AtomicInteger reads = new AtomicInteger();
        // Each read fills the whole buffer and is counted, so the test can wait on the read count
        // for progress.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offset, int size, boolean blocking) {
                reads.incrementAndGet();
                try {
                    Thread.sleep(size * 1000L / RecordCallbacks.SAMPLE_RATE); // a buffer takes as long as it holds
                } catch (InterruptedException e) {
                    // Catching the exception clears the interrupt flag, so it is set again for the
                    // recording thread to see.
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        String base = RuntimeEnvironment.getApplication().getFilesDir() + "/0_2";
        Boolean[] kept = new Boolean[1];
        // The first take has no end callback. The second start on the same base comes after at
        // least two reads, and its callback records whether base_out.pcm is non-empty when the
        // take ends.
        RecordCallbacks.Holder.INSTANCE.startRecording(base, null);
        AppRun.waitFor(() -> reads.get() > 1);
        RecordCallbacks.Holder.INSTANCE.startRecording(base, () -> kept[0] = new File(base + "_out.pcm").length() > 0);
        int first = reads.get();
        // Three more reads after the restart come before the stop, so the second take has input of
        // its own.
        AppRun.waitFor(() -> reads.get() > first + 3);
        RecordCallbacks.Holder.INSTANCE.stop();
        AppRun.waitFor(() -> kept[0] != null);
        ShadowAudioRecord.clearSource();
        assertTrue(kept[0]);
    }

    @Test
    public void aDownloadReportsItsLocalPathOrItsError() throws Exception {
        AppRun.host();
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        String[] results = new String[2];
        String good = new File(dir, "cover.png").getPath(), missing = new File(dir, "none.mp3").getPath();
        // Both downloads run on RequestTask.executor, and each reports through its own slot in
        // results.
        new AudioDownloadTask(new AudioDownloadTask.DownloadCallback() {
            @Override
            public void onComplete(String result) {
                results[0] = result;
            }
        }).executeOnExecutor(RequestTask.executor, "https://cdn.example/files/cover101.png", good);
        new AudioDownloadTask(new AudioDownloadTask.DownloadCallback() {
            @Override
            public void onComplete(String result) {
                results[1] = result;
            }
        }).executeOnExecutor(RequestTask.executor, "https://cdn.example/files/none.mp3", missing);
        AppRun.waitFor(() -> results[0] != null && results[1] != null);
        // A successful download reports its local path and leaves a non-empty file there. A failed
        // one reports something other than the path and leaves no file.
        assertEquals(good, results[0]);
        assertTrue(new File(good).length() > 0);
        assertNotEquals(missing, results[1]);
        assertFalse(new File(missing).exists());
    }
}
