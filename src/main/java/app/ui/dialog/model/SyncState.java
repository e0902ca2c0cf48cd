/*
 * Flags and text fields tracking a sync's progress and pending changes.
 */
package app.ui.dialog.model;

public class SyncState
{
    public boolean syncing = false;
    public boolean dirty = false;
    public String syncToken;
    public String lastSyncTime;
}
