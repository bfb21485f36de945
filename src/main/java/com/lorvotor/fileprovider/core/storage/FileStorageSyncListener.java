/*
 * Keeps the file cache in step with sync results. A finished upload writes its new version and
 * modified date into the cached record, then rechecks the file for newer edits. A canceled upload
 * drops the cached copy.
 */
package com.lorvotor.fileprovider.core.storage;

import com.lorvotor.fileprovider.api.FPGenericException;
import com.lorvotor.shareplus.field.SyncStatus;
import com.lorvotor.fileprovider.sync.ItemStatusListener;

import java.util.Date;

public final class FileStorageSyncListener implements ItemStatusListener {

    public FileStorageSyncListener(FileStorage storage) {
        this.storage = storage;
    }

    /**
     * States other than Finished and Canceled are ignored, and so is dispatchEvent.
     */
    @Override
    public void onItemStatusChanged(PendingItem item, boolean dispatchEvent) {
        //file has been updated so reset the file version
        if (item.getState() == SyncStatus.Finished) {
            storeFinished(item);
        } else if (item.getState() == SyncStatus.Canceled) {
            removeCanceled(item);
        }
    }

    private void storeFinished(PendingItem item) {
        try {
            Date newModifiedDate = item.getModifiedDate();
            String newVersion = item.getVersion();
            StoredFile stored = storage.updateMetadata(item.getItemId(), newModifiedDate, newVersion);
            // Runs after the update so the comparison uses the new modified date; the file-system
            // storage returns and skips null when no cached file exists.
            storage.notifyChanged(stored);
        } catch (FPGenericException e) {
            e.printStackTrace();
        }
    }

    private void removeCanceled(PendingItem item) {
        try {
            storage.remove(item.getItemId());
        } catch (FPGenericException e) {
            e.printStackTrace();
        }
    }

    private FileStorage storage;
}
