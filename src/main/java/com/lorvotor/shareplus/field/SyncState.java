package com.lorvotor.shareplus.field;

import com.lorvotor.shareplus.R;

/**
 * Combined status of pending sync operations
 */
public enum SyncState {
    /**
     * NotSupported has no icon, so getDrawableRes() returns null for it.
     */
    NotSupported(null),
    SyncItemPending(R.drawable.ic_sync_status_item_pending),
    SyncDocsPending(R.drawable.ic_sync_status_pending),
    SyncEditItemPending(R.drawable.ic_sync_status_item_edited),

    /**
     * Downloading updated item files
     */
    DownloadingDocs(R.drawable.ic_sync_status_item_downloading),

    /**
     * Uploading updated item data
     */
    UploadingChanges(R.drawable.ic_sync_status_processing),

    /**
     * No errors
     */
    FinishedOk(R.drawable.ic_sync),

    /**
     * Failed to sync item data or files.
     */
    FinishedError(R.drawable.ic_sync_status_error);

    /**
     * Integer rather than int, so that NotSupported can carry null; callers must check before
     * using the value as a resource id.
     */
    SyncState(Integer res) {
        drawableRes = res;
    }

    private final Integer drawableRes;

    public Integer getDrawableRes() {
        return drawableRes;
    }
}
