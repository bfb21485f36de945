/*
 * Tracks the sync status of cached documents for one account and pushes status changes to
 * registered listeners. It keeps a map of cached items keyed by label, filled from the data
 * manager at construction and updated by item add and remove callbacks. It also keeps cached list
 * stats, reloaded from the sync service when events for this account arrive. computeStatus decides
 * an item's status from these two, but an entry for the item in the service's pending tally takes
 * precedence. Listeners receive per-item events, start and finish results and list change notices;
 * dispose detaches the tracker from the service.
 */
package com.lorvotor.shareplus.api.impl;

import com.lorvotor.shareplus.api.SyncListener;
import com.lorvotor.shareplus.api.SyncStatusItem;
import com.lorvotor.shareplus.field.ItemTally;
import com.lorvotor.shareplus.field.SyncItem;
import com.lorvotor.shareplus.field.SyncState;
import com.lorvotor.shareplus.field.ListSyncStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Implements status tracking of cached documents for one account.
 */
public final class SyncStatusTracker implements
		com.lorvotor.shareplus.api.ItemObserver,
		com.lorvotor.shareplus.api.QueryListener,
		com.lorvotor.shareplus.api.ProgressCallback {

    /**
     * Cached list stats for accountId; null means the service has none, which computeStatus
     * reports as NotSupported. It is assigned only under the tracker's lock in refreshSyncState.
     */
    private com.lorvotor.shareplus.field.SpListStats syncState;

    /**
     * A copy-on-write list, so listeners can be added or removed while a notification is iterating
     * over it.
     */
    private List<SyncListener> listeners = new CopyOnWriteArrayList<SyncListener>();

    /**
     * Cached items keyed by label; any item whose label is in this map is reported as
     * DownloadingDocs.
     */
    private Map<String, com.lorvotor.shareplus.field.SharePointItem> documents;

    private String accountId;

    /**
     * When true, addFilter still reloads the cached stats but does not send onListChanged.
     */
    private boolean refreshSuppressed;

    public SyncStatusTracker(String accountId, boolean refreshSuppressed) {
        this.documents = new HashMap<String, com.lorvotor.shareplus.field.SharePointItem>();

        this.accountId = accountId;
        this.refreshSuppressed = refreshSuppressed;

        com.lorvotor.shareplus.api.DataManager dataManager = com.lorvotor.shareplus.api.ServiceLocator
                .getSyncService();
        // The stats are loaded before the tracker registers as item observer and progress
        // callback, so callbacks that arrive right after registration find them already set.
        refreshSyncState();
        dataManager.addItemObserver(this);
        dataManager.addProgressCallback(this);

        // The initial fill holds the same lock as the synchronized callbacks, so an onItemAdded or
        // onItemRemoved arriving meanwhile waits until the map is filled.
        synchronized (this) {
            for (com.lorvotor.shareplus.field.SharePointItem item : dataManager
            		.getItems(this)) {
                documents.put(item.getLabel(), item);
            }
        }
    }

    /**
     * After this call the service stops delivering callbacks to the tracker, but listeners added
     * with addListener are not cleared.
     */
    public void dispose() {
        com.lorvotor.shareplus.api.DataManager dataService = com.lorvotor.shareplus.api.ServiceLocator
                .getSyncService();
        dataService.removeItemObserver(this);
        dataService.removeProgressCallback(this);
        dataService.removeQueryListener(this);
    }

    public List<SyncStatusItem> getItemStatuses(
            List<com.lorvotor.shareplus.field.SharePointItem> itemKeys) {
        List<SyncStatusItem> res = new ArrayList<SyncStatusItem>();
        com.lorvotor.shareplus.field.SpListStats spListStats = com.lorvotor.shareplus.api.ServiceLocator
                .getSyncService().getListStats(accountId);
        ItemTally pendingItems = com.lorvotor.shareplus.api.ServiceLocator
                .getSyncService().getTally(accountId);

        for (com.lorvotor.shareplus.field.SharePointItem item : itemKeys) {
            // computeStatus gives the default and a tally entry for the item replaces it; for
            // example, a cached item with a tally entry gets the tally's state instead of
            // DownloadingDocs.
            SyncState itemStatus = computeStatus(spListStats, item);
            SyncItem syncItem = pendingItems.findItem(item);
            if (syncItem != null) {
                itemStatus = syncItem.getSyncState();
            }
            res.add(new SyncStatusItem(item, itemStatus));
        }
        return res;
    }

    private synchronized SyncState computeStatus(
            com.lorvotor.shareplus.field.SpListStats syncState,
    		com.lorvotor.shareplus.field.SharePointItem item) {
        // if cached - downloading docs
        if (documents.containsKey(item.getLabel())) {
            return SyncState.DownloadingDocs;
        }

        // if sync was not performed or is not supported -> not supported
        // setting
        if (syncState == null) {
            return SyncState.NotSupported;
        }

        // sync has not finished yet -> pending
        if (syncState.getLastModified() == null) {
            return SyncState.SyncItemPending;
        }

        // catch all error flags
        if (item.isPending()) {
            // A pending item is reported as FinishedError before the new-item check, so an item
            // that is both pending and new ends as FinishedError.
            return SyncState.FinishedError;
        }

        // new -> not cached
        if (item.isNewItem()) {
            return SyncState.SyncDocsPending;
        }

        // not new, not listed as cached:
        return SyncState.FinishedOk;
    }

    // //////////////////////////////////////////
    // /////// SYNC ITEM LISTENER
    // //////////////////////////////////////////

    public void addListener(SyncListener listener) {
        listeners.add(listener);
    }

    public void removeListener(SyncListener listener) {
        listeners.remove(listener);
    }

    // //////////////////////////////////////////
    // /////// SYNCING LISTENER
    // //////////////////////////////////////////

    @Override
    public synchronized void onItemAdded(
    		com.lorvotor.shareplus.field.SharePointItem item) {
        // The item is always recorded as cached, but listeners hear about it only once the
        // account's stats have a last-modified value.
        documents.put(item.getLabel(), item);
        if (com.lorvotor.shareplus.field.SpListStats.hasLastModified(syncState)) {
            notifyItemStatus(item, SyncState.DownloadingDocs);
        }
    }

    @Override
    public synchronized void onItemRemoved(
    		com.lorvotor.shareplus.field.SharePointItem item) {
        if (documents.containsKey(item.getLabel())) {
            documents.remove(item.getLabel());
        }
        if (com.lorvotor.shareplus.field.SpListStats.hasLastModified(syncState)) {
            // Status is derived as in computeStatus without the cache check: a new item gives
            // SyncDocsPending, otherwise FinishedOk, and a pending item overrides both with
            // FinishedError.
            SyncState status = item.isNewItem() ? SyncState.SyncDocsPending
                    : SyncState.FinishedOk;
            status = item.isPending() ? SyncState.FinishedError : status;
            notifyItemStatus(item, status);
        }
    }

    private void notifyItemStatus(
    		com.lorvotor.shareplus.field.SharePointItem item,
            SyncState fallback) {
        // Events for items whose site name differs from accountId are dropped; when the tally has
        // an entry for the item, its state replaces the fallback.
        if (item.getSite().getName().equals(accountId)) {
            SyncItem syncItem = com.lorvotor.shareplus.api.ServiceLocator
                    .getSyncService().getTally(accountId)
                    .findItem(item);
            if (syncItem != null) {
                fallback = syncItem.getSyncState();
            }
            SyncStatusItem result = new SyncStatusItem(item, fallback);
            for (SyncListener listener : listeners) {
                listener.onEvent(result);
            }
        }
    }

    private void notifyStatusChanged(String accountId, SyncState state) {
        if (accountId.equals(this.accountId)) {
            // The cached stats are reloaded before listeners receive the result together with the
            // account's current tally.
            refreshSyncState();
            ItemTally syncstate = com.lorvotor.shareplus.api.ServiceLocator
                    .getSyncService().getTally(accountId);
            for (SyncListener listener : listeners) {
                listener.onResult(state, syncstate);
            }
        }
    }

    private void notifyRefreshed(String accountId) {
        if (accountId.equals(this.accountId)) {
            for (SyncListener listener : listeners) {
                listener.onListChanged();
            }
        }
    }

    @Override
    public void onStarted(String accountId) {
        // Start is reported to listeners as SyncItemPending and finish as NotSupported, each with
        // the current tally.
        notifyStatusChanged(accountId, SyncState.SyncItemPending);
    }

    @Override
    public void onFinished(String accountId) {
        notifyStatusChanged(accountId, SyncState.NotSupported);
    }

    private void refreshSyncState() {
        synchronized (this) {
            // Assigned under the tracker lock, the same lock used by computeStatus and the item
            // callbacks.
            syncState = com.lorvotor.shareplus.api.ServiceLocator
                    .getSyncService().getListStats(accountId);
        }
    }

    private void refreshIfAccount(String recordId) {
        if (recordId.equals(accountId)) {
            refreshSyncState();
        }
    }

    @Override
    public void removeValue(String accountId,
    		ListSyncStatus sharePointItemProjection) {
        // A removed value only reloads the stats, while appendValue also sends onListChanged.
        refreshIfAccount(accountId);
    }

    @Override
    public void appendValue(String accountId,
    		ListSyncStatus sharePointItemProjection) {
        refreshIfAccount(accountId);
        notifyRefreshed(accountId);
    }

    @Override
    public void addFilter(com.lorvotor.shareplus.api.StatusEvent statusInfo) {
        String accountId = statusInfo.getItemId();
        // The cached info is always refreshed for this account. Only the onListChanged notification
        // depends on refreshSuppressed and connectivity.
        refreshIfAccount(accountId);
        // notify only when refreshing is not suppressed and the device is connected
        if (!refreshSuppressed && com.lorvotor.shareplus.api.ConnectivityMonitor.getInstance().isConnected()) {
            notifyRefreshed(accountId);
        }
    }

    /**
     * Set and removeFilter events are ignored by this tracker.
     */
    @Override
    public void setValue(String recordId,
                         ListSyncStatus sharePointItemProjection) { }

    @Override
    public void removeFilter(com.lorvotor.shareplus.api.StatusEvent statusInfo) { }
}
