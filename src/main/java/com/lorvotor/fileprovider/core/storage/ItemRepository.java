package com.lorvotor.fileprovider.core.storage;

import com.lorvotor.fileprovider.api.FPSyncProcessException;
import com.lorvotor.fileprovider.sync.ItemStatusListener;

import java.util.Collection;
import java.util.List;

/**
 * Interface for storing and finding items for concurrent update.
 */
public interface ItemRepository {
    /**
     * Starts the processing of item update.
     * Switches the state of the item from {@code SyncStatus.Pending} to {@code SyncStatus.Processing}.
     *
     * @param itemId The item id.
     * @throws FPSyncProcessException An exception occurred.
     */
    PendingItem startProcessing(String itemId) throws FPSyncProcessException;

    /**
     * Marks an item update as failed.
     * Switches the state of the item from {@code SyncStatus.Processing} to {@code SyncStatus.Error}.
     *
     * @param itemId       The item id.
     * @param errorMessage The error associated with the failure.
     * @throws FPSyncProcessException An exception occurred.
     */
    PendingItem markError(String itemId, String errorMessage) throws FPSyncProcessException;

    /**
     * Marks an item update as conflicting.
     * Switches the state of the item from {@code SyncStatus.Processing} to {@code SyncStatus.Conflict}.
     *
     * @param itemId           The item id.
     * @param errorMessage     The error associated with the failure.
     * @param serverLastModify The new version of the item.
     * @throws FPSyncProcessException An exception occurred.
     */
    PendingItem markConflict(String itemId, String errorMessage, String serverLastModify) throws FPSyncProcessException;

    /**
     * Collection of all updates pending processing.
     *
     * @return The collection of all pending items.
     */
    Collection<PendingItem> listPending();

    /**
     * Add a listener for receiving notification about item status.
     *
     * @param itemStatusListener The listener to notify.
     */
    void addListener(ItemStatusListener itemStatusListener);

    /**
     * Cancel item update.
     *
     * @param itemId The item id.
     * @throws FPSyncProcessException An exception occurred.
     */
    PendingItem cancelUpdate(String itemId) throws FPSyncProcessException;

    /**
     * Convert <see cref="SyncStatus.Error"> item to <see cref="SyncStatus.Pending"> for another attempt to update.
     *
     * @param itemId       The item id.
     * @param errorMessage The error that will be associated with the retry.
     * @return The retried update.
     * @throws FPSyncProcessException An exception occurred.
     */
    PendingItem retryUpdate(String itemId, String errorMessage) throws FPSyncProcessException;

    /**
     * Returns all items possibly in <see cref="SyncStatus.Conflict"> or <see cref="SyncStatus.Error">.
     *
     * @return List of all items from underlying data store.
     */
    List<PendingItem> listAll();

    /**
     * Cancels <see cref="SyncStatus.Processing"> item.
     *
     * @param itemId Identifier of the item.
     * @return Corresponding <see cref="PendingItem"> update with <see cref="SyncStatus.Canceled"> status.
     * @throws FPSyncProcessException An exception occurred.
     */
    PendingItem cancelProcessing(String itemId) throws FPSyncProcessException;

    /**
     * Convert <see cref="SyncStatus.Error"> item to <see cref="SyncStatus.Pending"> for another attempt to update.
     *
     * @param itemId       The item id.
     * @param errorMessage The error that will be associated with the retry.
     * @return The retried update.
     * @throws FPSyncProcessException An exception occurred.
     */
    PendingItem retryUpdateSilently(String itemId, String errorMessage) throws FPSyncProcessException;

    /**
     * Marks an item update as successful.
     * Switches the state of the item from {@code SyncStatus.Processing} to {@code SyncStatus.Finished}.
     *
     * @param itemId         The item id.
     * @param updatedVersion The updated version of the item.
     * @throws FPSyncProcessException An exception occurred.
     */
    PendingItem markFinished(String itemId, String updatedVersion) throws FPSyncProcessException;

}
