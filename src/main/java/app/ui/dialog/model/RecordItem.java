package app.ui.dialog.model;

/**
 * One sentence of a picture-book page with the state of its recording: recording (encoding),
 * converted to the WAV at playPath, scored (durationKnown, the score floored in durationSec),
 * and its playback.
 */
public class RecordItem {
    public String text;
    public int durationSec;
    public boolean durationKnown;
    public boolean encoding;
    public boolean converted;
    public String playPath;
    public boolean playing;
}
