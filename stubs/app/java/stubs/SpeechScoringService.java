// Stand-in for the outside speech-scoring service behind app.ui.dialog.record.PcmEncodeTask (not
// the real service). It scores a recorded WAV against its reference text from the audio itself:
// the voiced time of the take (20 ms frames above a level threshold) against the time the text
// needs when read aloud (0.3 s a syllable).
package stubs;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SpeechScoringService {
    static final double SECONDS_PER_SYLLABLE = 0.3;

    /** The score 0..100 of the take; an IOException names why there is none. */
    public static double score(String refText, String wavPath) throws IOException {
        short[] samples;
        int rate;
        try (DataInputStream in = new DataInputStream(new FileInputStream(wavPath))) {
            byte[] riff = new byte[12];
            in.readFully(riff);
            if (!"RIFF".equals(new String(riff, 0, 4, "US-ASCII")) || !"WAVE".equals(new String(riff, 8, 4, "US-ASCII")))
                throw new IOException("not a WAV file");
            rate = 0;
            int channels = 1;
            while (true) {
                byte[] id = new byte[4];
                in.readFully(id);
                int len = le32(in);
                String chunk = new String(id, "US-ASCII");
                if (chunk.equals("fmt ")) {
                    byte[] fmt = new byte[len];
                    in.readFully(fmt);
                    channels = fmt[2];
                    rate = (fmt[4] & 0xff) | (fmt[5] & 0xff) << 8 | (fmt[6] & 0xff) << 16 | (fmt[7] & 0xff) << 24;
                    if (fmt[0] != 1 || fmt[14] != 16) throw new IOException("not 16-bit PCM");
                } else if (chunk.equals("data")) {
                    if (rate <= 0) throw new IOException("no format chunk");
                    samples = read(in, len, channels);
                    break;
                } else {
                    in.skipBytes(len);
                }
            }
        }
        int frame = rate / 50, frames = samples.length / frame;
        double[] rms = new double[frames];
        double loudest = 0;
        for (int f = 0; f < frames; f++) {
            double sum = 0;
            for (int i = f * frame; i < (f + 1) * frame; i++) sum += (double) samples[i] * samples[i];
            rms[f] = Math.sqrt(sum / frame);
            loudest = Math.max(loudest, rms[f]);
        }
        double threshold = Math.max(300, loudest * 0.1);
        int voiced = 0;
        for (double r : rms) if (r > threshold) voiced++;
        double voicedSec = voiced * 0.02;
        if (voicedSec < 0.1) throw new IOException("no speech");
        double expected = Math.max(0.4, syllables(refText) * SECONDS_PER_SYLLABLE);
        return 100 * Math.min(voicedSec, expected) / Math.max(voicedSec, expected);
    }

    /** Vowel groups of each English word (at least one a word), one a CJK character or digit. */
    static int syllables(String text) {
        int count = 0;
        for (String word : (text == null ? "" : text.toLowerCase()).split("[^a-z'\\p{IsHan}0-9]+")) {
            int n = 0;
            boolean vowel = false;
            for (int i = 0; i < word.length(); i++) {
                char c = word.charAt(i);
                if (Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN || Character.isDigit(c)) {
                    count++;
                    vowel = false;
                    continue;
                }
                boolean v = "aeiouy".indexOf(c) >= 0;
                if (v && !vowel) n++;
                vowel = v;
            }
            if (n > 1 && word.endsWith("e") && !word.endsWith("le")) n--;
            if (n == 0 && word.matches(".*[a-z].*")) n = 1;
            count += n;
        }
        return count;
    }

    private static short[] read(InputStream in, int len, int channels) throws IOException {
        byte[] data = new byte[len];
        new DataInputStream(in).readFully(data);
        short[] s = new short[data.length / 2 / channels];
        for (int i = 0; i < s.length; i++) {
            int at = i * 2 * channels;
            s[i] = (short) ((data[at] & 0xff) | data[at + 1] << 8);
        }
        return s;
    }

    private static int le32(DataInputStream in) throws IOException {
        return Integer.reverseBytes(in.readInt());
    }
}
