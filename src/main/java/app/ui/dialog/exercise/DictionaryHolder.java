package app.ui.dialog.exercise;

import com.quaderel.gzyydct.columns.Dictionary;

import app.ui.dialog.download.Listeners;

/**
 * Holds the Dictionary for the read callback and adds no methods of its own.
 */
public class DictionaryHolder implements Listeners.ReadListener {
    public final Dictionary obstacle;

    public DictionaryHolder(Dictionary obstacle2) {
        this.obstacle = obstacle2;
    }
}
