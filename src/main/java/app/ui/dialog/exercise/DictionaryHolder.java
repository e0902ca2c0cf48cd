/*
 * Wraps a Dictionary so it can be handed to code that expects an
 * AudioDownloadTask.DownloadCallback.
 */
package app.ui.dialog.exercise;

import com.quaderel.gzyydct.columns.Dictionary;

import app.ui.dialog.base.AudioDownloadTask;

public class DictionaryHolder implements AudioDownloadTask.DownloadCallback {
    public final Dictionary dictionary;

    public DictionaryHolder(Dictionary dictionary) {
        this.dictionary = dictionary;
    }
}
