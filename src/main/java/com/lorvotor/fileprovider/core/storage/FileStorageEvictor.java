package com.lorvotor.fileprovider.core.storage;

import android.util.Log;

import com.lorvotor.fileprovider.api.FPGenericException;

import java.util.List;

/**
 * Task for evicting files from the cache folder.
 */
public final class FileStorageEvictor implements Runnable {

    private final FileStorage storage;
    private EvictionPolicy policy;

    /**
     * Initializes a new instance of the {@see FileStorageEvictor} class.
     *
     * @param storage   The storage from which to evict items from.
     * @param policy    The eviction policy.
     */
    public FileStorageEvictor(FileStorage storage, EvictionPolicy policy) {
        this.storage = storage;
        this.policy = policy;
    }

    /**
     * Runs one pass over the cache. If the items cannot be listed, the pass ends without removing
     * anything.
     */
    @Override
    public void run() {
        List<FileItem> items;

        //get stored items
        try {
            items = storage.listItems();
        } catch (FPGenericException e) {
            Log.e("FPFileStorageEvictor", e.getLocalizedMessage(), e);
            return;
        }

        //remove each evictable item
        for (FileItem item : items) {

            //skip items the policy keeps
            if (!policy.shouldEvict(item)) {
                continue;
            }

            String itemId = item.getItemId();
            try {
                // A failed removal is logged and the loop moves on, so one bad item does not stop
                // the rest.
                storage.remove(itemId);
            } catch (FPGenericException e) {
                Log.e("FPFileStorageEvictor", e.getLocalizedMessage(), e);
            }
        }
    }
}
