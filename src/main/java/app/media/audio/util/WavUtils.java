package app.media.audio.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.ui.dialog.record.RecordCallbacks;

/** Wraps the recorder's raw PCM (16-bit mono, RecordCallbacks.SAMPLE_RATE) in a WAV file. */
public class WavUtils {

    /**
     * Writes wav as a 44-byte RIFF/WAVE header and the samples of pcm. A missing or empty PCM
     * writes nothing, so callers that check for the WAV see no recording. deletePcm removes the
     * PCM once the WAV is written.
     */
    public static void pcmToWav(String pcm, String wav, boolean deletePcm) {
        File in = new File(pcm);
        long dataLen = in.length();
        if (!in.isFile() || dataLen <= 0) return;
        try (InputStream is = new FileInputStream(in); OutputStream os = new FileOutputStream(wav)) {
            os.write(header(dataLen, RecordCallbacks.SAMPLE_RATE, 1, 16));
            byte[] buffer = new byte[8192];
            int n;
            while ((n = is.read(buffer)) > 0) os.write(buffer, 0, n);
        } catch (IOException e) {
            e.printStackTrace();
            new File(wav).delete();
            return;
        }
        if (deletePcm) in.delete();
    }

    /** The 44-byte header of a PCM WAV holding dataLen bytes of samples. */
    public static byte[] header(long dataLen, int rate, int channels, int bits) {
        int blockAlign = channels * bits / 8;
        byte[] h = new byte[44];
        ascii(h, 0, "RIFF");
        int32(h, 4, 36 + dataLen);
        ascii(h, 8, "WAVE");
        ascii(h, 12, "fmt ");
        int32(h, 16, 16);
        h[20] = 1; // PCM
        h[22] = (byte) channels;
        int32(h, 24, rate);
        int32(h, 28, (long) rate * blockAlign);
        h[32] = (byte) blockAlign;
        h[34] = (byte) bits;
        ascii(h, 36, "data");
        int32(h, 40, dataLen);
        return h;
    }

    private static void ascii(byte[] h, int at, String s) {
        for (int i = 0; i < 4; i++) h[at + i] = (byte) s.charAt(i);
    }

    private static void int32(byte[] h, int at, long v) {
        for (int i = 0; i < 4; i++) h[at + i] = (byte) (v >> (8 * i));
    }
}
