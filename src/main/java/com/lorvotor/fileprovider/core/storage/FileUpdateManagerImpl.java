/*
 * Tracks local file edits waiting for upload, moving each PendingItem through states kept in a
 * FileUpdateStore. Edits arrive through onFileChanged, and sync code drives the moves: Pending to
 * Processing, then Processing to Error, Conflict, Finished or Canceled, and back to Pending on
 * retry. Each move is saved, or deleted for Finished and Canceled, and then passed to every
 * registered ItemStatusListener. All public methods except addListener are synchronized on the
 * instance, so listeners run while that lock is held.
 */
package com.lorvotor.fileprovider.core.storage;

import android.util.Log;

import com.lorvotor.fileprovider.api.FPGenericException;
import com.lorvotor.fileprovider.api.FPSyncProcessException;
import com.lorvotor.fileprovider.sync.ItemStatusListener;
import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.field.SyncStatus;
import com.lorvotor.utils.CollectionUtils;
import com.lorvotor.utils.Predicate;
import com.lorvotor.utils.ResourceStrings;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FileUpdateManagerImpl implements FileChangeListener, ItemRepository {

    public FileUpdateManagerImpl(FileUpdateStore store) {

        this.store = store;
        // Copy-on-write: each dispatch iterates a snapshot, so a listener added during a dispatch
        // does not disturb the running loop.
        this.listeners = new CopyOnWriteArrayList<>();
    }

    @Override
    public synchronized Collection<PendingItem> listPending() {

        List<PendingItem> all = store.listAll();

        // Filters the full store list on every call; items in Error, Conflict or Processing are
        // left out.
        Collection<PendingItem> pending = CollectionUtils.filter(all, new Predicate<PendingItem>() {
            @Override
            public boolean matches(PendingItem value) {

                return value.getState() == SyncStatus.Pending;
            }
        });

        return pending;
    }

    @Override
    public synchronized List<PendingItem> listAll() {
        return store.listAll();
    }

    @Override
    public synchronized PendingItem startProcessing(String itemId) throws FPSyncProcessException {

        // Only a Pending item may start, so once the first call has saved Processing, a second
        // call for the same item fails with the invalid-state message.
        PendingItem item = store.findByItemId(itemId);

        if (item == null) {

            throw new FPSyncProcessException(ResourceStrings.getString2(R.string.fp_file_update_not_found));
        }

        if (item.getState() != SyncStatus.Pending) {

            throw new FPSyncProcessException(ResourceStrings.getString2(R.string.fp_file_update_invalid_state));
        }

        item.setState(SyncStatus.Processing);
        store.save(item);

        notifyListeners(item);

        return item;
    }

    @Override
    public synchronized PendingItem markError(String itemId, String errorMessage) throws FPSyncProcessException {

        PendingItem item = store.findByItemId(itemId);

        if (item == null) {

            throw new FPSyncProcessException(ResourceStrings.getString2(R.string.fp_file_update_not_found));
        }

        if (item.getState() != SyncStatus.Processing) {

            throw new FPSyncProcessException(ResourceStrings.getString2(R.string.fp_file_update_invalid_state));
        }

        // The message is saved with the Error state, in the item's errorMessage field.
        item.setState(SyncStatus.Error);
        item.setErrorMessage(errorMessage);
        store.save(item);

        notifyListeners(item);

        return item;
    }

    @Override
    public synchronized PendingItem markConflict(String itemId, String errorMessage, String serverLastModify) throws FPSyncProcessException {

        PendingItem item = store.findByItemId(itemId);

        if (item == null) {

            throw new FPSyncProcessException(ResourceStrings.getString2(R.string.fp_file_update_not_found));
        }

        if (item.getState() != SyncStatus.Processing) {

            throw new FPSyncProcessException(ResourceStrings.getString2(R.string.fp_file_update_invalid_state));
        }

        item.setState(SyncStatus.Conflict);
        item.setErrorMessage(errorMessage);
        // On conflict the item's version becomes the server's value, and a later retry keeps that
        // version.
        item.setVersion(serverLastModify);
        store.save(item);

        notifyListeners(item);

        return item;
    }

    @Override
    public synchronized PendingItem retryUpdate(String itemId, String supportedChanges) throws FPSyncProcessException {

        return retryFailed(itemId, supportedChanges, true);
    }

    /**
     * Shares retryFailed with retryUpdate; listeners are still called, but they receive
     * dispatchEvent false.
     */
    @Override
    public synchronized PendingItem retryUpdateSilently(String itemId, String supportedChanges) throws FPSyncProcessException {

        return retryFailed(itemId, supportedChanges, false);
    }

    private synchronized PendingItem retryFailed(String itemId, String supportedChanges, boolean notifyListeners) throws FPSyncProcessException {

        PendingItem item = store.findByItemId(itemId);

        if (item == null) {

            throw new FPSyncProcessException(ResourceStrings.getString2(R.string.fp_file_update_not_found));
        }

        // Processing is accepted as well, so an item in flight can be sent straight back to
        // Pending.
        if (item.getState() != SyncStatus.Error &&
                item.getState() != SyncStatus.Conflict &&
                item.getState() != SyncStatus.Processing) {

            throw new FPSyncProcessException(ResourceStrings.getString2(R.string.fp_file_update_invalid_state));
        }

        item.setState(SyncStatus.Pending);
        // The given text replaces any earlier error message on the item.
        item.setErrorMessage(supportedChanges);
        store.save(item);

        dispatchChange(item, notifyListeners);

        return item;
    }

    @Override
    public synchronized PendingItem markFinished(String itemId, String updatedVersion) throws FPSyncProcessException {

        PendingItem item = store.findByItemId(itemId);

        if (item == null) {

            throw new FPSyncProcessException(ResourceStrings.getString2(R.string.fp_file_update_not_found));
        }

        if (item.getState() != SyncStatus.Processing) {

            throw new FPSyncProcessException(ResourceStrings.getString2(R.string.fp_file_update_invalid_state));
        }

        item.setState(SyncStatus.Finished);
        item.setVersion(updatedVersion);
        // The row is deleted rather than saved. Listeners get the in-memory item, now Finished
        // with the new version, and FileStorageSyncListener uses it to update the cache.
        store.deleteById(item.getId());

        notifyListeners(item);

        return item;
    }

    @Override
    public synchronized PendingItem cancelUpdate(String itemId) throws FPSyncProcessException {

        PendingItem item = store.findByItemId(itemId);

        if (item == null) {

            throw new FPSyncProcessException(ResourceStrings.getString2(R.string.fp_file_update_not_found));
        }

        //invalid state
        if (item.getState() == SyncStatus.Processing) {

            // Only Processing is refused, so Pending, Error and Conflict items can be canceled
            // here; work in flight goes through cancelProcessing.
            throw new FPSyncProcessException(ResourceStrings.getString2(R.string.fp_file_update_invalid_state));
        }

        //change state to canceled
        item.setState(SyncStatus.Canceled);

        //remove item from database
        store.deleteById(item.getId());

        //notify listeners
        notifyListeners(item);

        return item;
    }

    @Override
    public synchronized PendingItem cancelProcessing(String itemId) throws FPSyncProcessException {

        PendingItem item = store.findByItemId(itemId);

        if (item == null) {

            throw new FPSyncProcessException(ResourceStrings.getString2(R.string.fp_file_update_not_found));
        }

        //invalid state
        if (item.getState() != SyncStatus.Processing) {

            throw new FPSyncProcessException(ResourceStrings.getString2(R.string.fp_file_update_invalid_state));
        }

        //change state to canceled
        item.setState(SyncStatus.Canceled);

        //remove item from database
        store.deleteById(item.getId());

        //notify listeners
        notifyListeners(item);

        return item;
    }

    @Override
    public synchronized void onFileChanged(String itemId, String fileName, String absolutePath, String version, Date modifiedDate, String mimeType) {

        // Called by the file storage when a cached file's disk time is later than its recorded
        // modified date.
        PendingItem item = store.findByItemId(itemId);
        // An item in Processing is neither updated nor notified, so an edit made during an upload
        // leaves no separate pending change.
        try {
            //no item found for the key
            if (item == null) {
                //create new entry
                store.insert(itemId, fileName, absolutePath, version, modifiedDate, mimeType);

                //retrieve the created item
                item = store.findByItemId(itemId);
                // The item is read back so listeners get the values the store assigned, such as
                // its id.
                notifyListeners(item);
            } //the item in database is not processing
            else if (item.getState() != SyncStatus.Processing) {
                //change to pending if already in error state
                if (item.getState() == SyncStatus.Error) {
                    // A new edit requeues a failed upload. Pending and Conflict items keep their
                    // state and only take the new version, date and path.
                    item.setState(SyncStatus.Pending);
                    item.setErrorMessage(ResourceStrings.getString2(R.string.pending_update_upload_failed_retry));
                }

                item.setVersion(version);

                item.setModifiedDate(modifiedDate);
                store.saveWithPath(item, absolutePath);

                notifyListeners(item);
            }
        } catch (FPGenericException e) {
            // Store failures are only logged; the storage's change notification gets no exception.
            Log.e("FPFileUpdateManagerImpl", e.getMessage(), e);
        }
    }

    /**
     * Always passes true; only retryUpdateSilently passes false.
     */
    private void notifyListeners(PendingItem item) {
        dispatchChange(item, true);
    }

    private void dispatchChange(PendingItem item, boolean dispatchEvent) {
        for (ItemStatusListener listener : listeners) {

            listener.onItemStatusChanged(item, dispatchEvent);
        }
    }

    @Override
    public void addListener(ItemStatusListener listener) {

        listeners.add(listener);
    }

    private FileUpdateStore store;
    private List<ItemStatusListener> listeners;
}
