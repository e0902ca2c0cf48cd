package app.ui.dialog.record;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The microphone recorder, one shared instance (Holder.INSTANCE). startRecording(base, listener)
 * starts capturing 16-bit mono PCM at SAMPLE_RATE into base + "_out.pcm"; stop() ends the take,
 * and once the file is complete the listener's onDone runs on the capture thread (not the UI
 * thread). release() aborts a take without calling the listener and deletes its file.
 */
public class RecordCallbacks {
    public static final int SAMPLE_RATE = 16000;

    public static class Holder {
        public static final RecordCallbacks INSTANCE = new RecordCallbacks();
    }

    public interface DoneListener {
        void onDone();
    }

    /** Input level of each buffer read, 0..100. */
    public interface LevelListener {
        void onLevel(int percent);
    }

    private static class Take {
        volatile boolean running = true;
        volatile boolean aborted;
    }

    private Take take;
    private Thread thread;
    private volatile LevelListener levelListener;

    /** Starts a take; a take still running is aborted first. */
    @SuppressLint("MissingPermission")
    public synchronized void startRecording(String basePath, final DoneListener listener) {
        release();
        final Take t = new Take();
        take = t;
        final File pcm = new File(basePath + "_out.pcm");
        final int size = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), SAMPLE_RATE / 10 * 2);
        final Thread prev = thread;
        thread = new CaptureThread(() -> {
            // The previous take's thread lets go of the file and the microphone first.
            if (prev != null) {
                try {
                    prev.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            capture(t, openRecord(size), pcm, size, listener);
        });
        thread.start();
    }

    @SuppressLint("MissingPermission")
    private static AudioRecord openRecord(int size) {
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            // No microphone: the take records nothing, and stop() still reports it done.
            record.release();
            return null;
        }
        record.startRecording();
        return record;
    }

    /** A take's capture thread, on which its onDone runs. */
    private static class CaptureThread extends Thread {
        CaptureThread(Runnable capture) {
            super(capture, "recorder");
        }
    }

    static boolean isCaptureThread(Thread t) {
        return t instanceof CaptureThread;
    }

    /** Sets the level listener (may be null); capture is already running since startRecording. */
    public void begin(LevelListener listener) {
        levelListener = listener;
    }

    /** Ends the current take; its listener fires once the PCM file is complete. */
    public synchronized void stop() {
        if (take != null) take.running = false;
        take = null;
    }

    /** Aborts the current take: no callback, and its PCM file is deleted. */
    public synchronized void release() {
        if (take != null) {
            take.aborted = true;
            take.running = false;
        }
        take = null;
        levelListener = null;
    }

    private void capture(Take t, AudioRecord r, File pcm, int size, DoneListener listener) {
        if (pcm.getParentFile() != null) pcm.getParentFile().mkdirs();
        short[] buffer = new short[size / 2];
        byte[] bytes = new byte[buffer.length * 2];
        try (OutputStream out = new FileOutputStream(pcm)) {
            while (t.running) {
                if (r == null) {
                    Thread.sleep(20);
                    continue;
                }
                int n = r.read(buffer, 0, buffer.length);
                if (n <= 0) continue;
                int peak = 0;
                for (int i = 0; i < n; i++) {
                    bytes[2 * i] = (byte) buffer[i];
                    bytes[2 * i + 1] = (byte) (buffer[i] >> 8);
                    peak = Math.max(peak, Math.abs((int) buffer[i]));
                }
                out.write(bytes, 0, 2 * n);
                LevelListener l = levelListener;
                if (l != null) l.onLevel(peak * 100 / 32768);
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (r != null) {
                try {
                    r.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                r.release();
            }
        }
        if (t.aborted) pcm.delete();
        else if (listener != null) listener.onDone();
    }
}
