/*
 * Holds a list's synchronization state together with its counts, and combines the counts into
 * error, pending and item totals for display. Each state may carry a drawable icon, and whether
 * the status counts as settled depends on that icon and the active flag.
 */
package com.lorvotor.shareplus.field;

import com.lorvotor.shareplus.R;

/**
 * Synchronization state with counts of errors, pending, added and visible items.
 */
public class ListSyncStatus
{
    /**
     * Starts true, and it gates isSettled for every state that has an icon.
     */
    private boolean active = true;

    private SyncState state;
    private int problemCount = 0;
    private int downloadErrorCount = 0;
    private int pendingItemCount = 0;
    private int addedCount = 0;
    private int mustDownloadCount = 0;
    private int visibleCount = 0;

	public enum SyncState
    {
        /**
         * This state has no icon, so hasIcon is false, getIcon returns null and isSettled returns
         * false for it.
         */
        OfflineSupportNotEnabled(null),
        Pending(R.drawable.ic_sync_status_pending),
        ProcessingItems(R.drawable.ic_sync_list_processing),
        ProcessingDocuments(R.drawable.ic_sync_list_processing),
        FinishedOk(R.drawable.ic_sync),
        PartialOk(R.drawable.ic_sync_status_pending),
        FinishedError(R.drawable.ic_sync_list_error),
        CredentialsNeeded(R.drawable.ic_sync_list_error);

        private SyncState(Integer icon)
        {
            this.icon = icon;
        }

        private Integer getIcon()
        {
            return this.icon;
        }

        private boolean hasIcon()
        {
            return this.icon != null;
        }

        private final Integer icon;
    }

    /**
     * With this constructor every count stays 0, so all the totals below are 0.
     */
    public ListSyncStatus(SyncState state)
    {
        this.state = state;
    }

    public ListSyncStatus(SyncState state, int problemCount, int downloadErrorCount, int pendingItemCount, int addedCount, int mustDownloadCount, int visibleCount)
    {
        this.state = state;
        this.problemCount = problemCount;
        this.downloadErrorCount = downloadErrorCount;
        this.pendingItemCount = pendingItemCount;
        this.addedCount = addedCount;
        this.mustDownloadCount = mustDownloadCount;
        this.visibleCount = visibleCount;
    }

    public final boolean isSettled()
    {
        // && binds before ||, so FinishedError is settled even when inactive, while for example
        // Pending with active false gives false.
        return this.state.hasIcon() && this.active || this.state == SyncState.FinishedError;
    }

    /**
     * Null for OfflineSupportNotEnabled, so callers must check before using it as a resource id.
     */
    public final Integer getIcon()
    {
        return this.state.getIcon();
    }

    public final SyncState getState() { return state; }
    
    /**
     * Problem items and download errors are summed; for example 3 problem items plus 2 download
     * errors gives 5.
     */
    public final int getErrorCount() { return this.problemCount + this.downloadErrorCount; }

    /**
     * For example 4 pending items plus 1 item that must be downloaded gives 5.
     */
    public final int getPendingCount() { return this.pendingItemCount + this.mustDownloadCount; }

    public final int getVisibleCount() { return this.visibleCount; }

    public final int getAddedCount() { return this.addedCount; }

    /**
     * For example 10 visible items plus 2 added items gives 12.
     */
    public final int getItemCount() { return this.visibleCount + this.addedCount; }
    
    public final boolean isActive() { return this.active; }
    
    public final void setActive(boolean b) { this.active = b; }
}
