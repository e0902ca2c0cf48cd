package app.ui.dialog.common;

/**
 * Byte offsets of the letter clips in Letter.data: four groups of 26 letters (A-Z), clip k being
 * bytes [offsets[k], offsets[k + 1]). Groups 0/1 are the slow spelling voice (a letter inside a
 * word / the last letter), groups 2/3 the fast one. The clips are CLIP_BYTES long each.
 */
public class LetterSounds {
    public static final int CLIP_BYTES = 2048;
    public static final int[] offsets = new int[4 * 26 + 1];

    static {
        for (int i = 0; i < offsets.length; i++) offsets[i] = i * CLIP_BYTES;
    }
}
