// Stand-in for the cloud text-to-speech service behind app.ui.dialog.base.SpeechSynthesisTask (not
// the real service). It renders the text as a WAV of tones: one per syllable (pitch from the
// syllable's vowel), with short pauses between syllables and longer ones between words.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import app.media.audio.util.WavUtils;

public class SpeechSynthesisService {
    static final int RATE = 16000;

    /** The WAV bytes of text; key and region are the caller's credentials for the real service. */
    public static byte[] synthesize(String key, String region, String text) throws IOException {
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        for (String word : text.trim().split("\\s+")) {
            String lower = word.toLowerCase();
            int syllables = Math.max(1, SpeechScoringService.syllables(lower));
            char vowel = 'a';
            for (int i = 0; i < lower.length(); i++) if ("aeiouy".indexOf(lower.charAt(i)) >= 0) vowel = lower.charAt(i);
            for (int s = 0; s < syllables; s++) {
                tone(pcm, 160 + 12 * (vowel - 'a') + 15 * (s % 2), 0.22);
                silence(pcm, 0.06);
            }
            silence(pcm, 0.12);
        }
        byte[] data = pcm.toByteArray();
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        wav.write(WavUtils.header(data.length, RATE, 1, 16));
        wav.write(data);
        return wav.toByteArray();
    }

    private static void tone(ByteArrayOutputStream out, double hz, double seconds) {
        int n = (int) (RATE * seconds);
        for (int i = 0; i < n; i++) {
            double envelope = Math.min(1, Math.min(i, n - i) / (RATE * 0.02));
            short v = (short) (8000 * envelope * Math.sin(2 * Math.PI * hz * i / RATE));
            out.write(v);
            out.write(v >> 8);
        }
    }

    private static void silence(ByteArrayOutputStream out, double seconds) {
        for (int i = (int) (RATE * seconds) * 2; i > 0; i--) out.write(0);
    }
}
