/*
 * Persistence for pending updates. Items are found by item id but deleted by the integer store id,
 * and insert and saveWithPath may fail with FPGenericException.
 */
package com.lorvotor.fileprovider.core.storage;

import com.lorvotor.fileprovider.api.FPGenericException;

import java.util.Date;
import java.util.List;

public interface FileUpdateStore {
    void insert(String itemId, String fileName, String absolutePath, String version, Date modifiedDate, String mimeType) throws FPGenericException;

    List<PendingItem> listAll();

    void deleteById(int pendingItemId);

    PendingItem findByItemId(String itemId);

    void save(PendingItem item);

    void saveWithPath(PendingItem item, String path) throws FPGenericException;
}
