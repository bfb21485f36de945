package com.lorvotor.shareplus.api;

import com.lorvotor.shareplus.field.ListSyncStatus;

/**
 * The end of one item's sync run: the item (list) id, the error it ended with, if any, and its
 * status afterwards.
 */
public final class StatusEvent {
    private final String itemId;
    private final Exception error;
    private final ListSyncStatus status;

    public StatusEvent(String itemId, Exception error, ListSyncStatus status) {
        this.itemId = itemId;
        this.error = error;
        this.status = status;
    }

    public String getItemId() {
        return itemId;
    }

    public Exception getError() {
        return error;
    }

    public ListSyncStatus getStatus() {
        return status;
    }
}
