/*
 * Told when the list set changes, on each sync status event, and of a SyncState with its
 * ItemTally.
 */
package com.lorvotor.shareplus.api;

import com.lorvotor.shareplus.field.SyncState;
import com.lorvotor.shareplus.field.ItemTally;

public interface SyncListener {
    void onListChanged();

    void onEvent(SyncStatusItem event);

    void onResult(SyncState state, ItemTally changes);
}
