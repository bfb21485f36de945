/*
 * Contract of the sync coordinator. It pairs add and remove methods for status, item progress,
 * sync lifecycle, item cache and document listeners with operations that create, submit, cancel,
 * retry and restore SyncItem records, upload files, resolve document paths and manage batches and
 * synced lists.
 */
package com.lorvotor.shareplus.api;

import android.net.Uri;

import com.lorvotor.shareplus.field.ContentType;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.field.SpList;
import com.lorvotor.shareplus.field.SyncItem;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface ShareManager {
    /**
     * Unlike the other registration methods, this one returns a Collection of SharePointItem along
     * with registering the listener.
     */
    Collection<SharePointItem> registerStatusListener(QueryListener listener);
    void unregisterStatusListener(QueryListener listener);
    void addItemListener(ProgressCallback listener);
    void removeItemListener(ProgressCallback listener);
    void addSyncListener(LifecycleListener listener);
    void removeSyncListener(LifecycleListener listener);
    /**
     * Only applyDocumentChange, getDocumentPath, submitRecord, uploadFile and createItemRecord
     * declare DataManagerException; the others report through booleans or not at all.
     */
    void applyDocumentChange(SharePointItem item, Map<String, Object> changes) throws DataManagerException;
    /**
     * Takes a SyncMode, the type AsyncOperation hands to runOperation, so code inside an operation
     * can pass that object along.
     */
    String getDocumentPath(SharePointItem item, SyncMode syncMode, int vector) throws DataManagerException;
    void ensureItemSynced(String itemId);
    void onRemoteChange(int recordId, Map<String, Object> result);
    void refreshStatuses(List<SpList> itemList);
    void addItemCacheListener(ItemObserver listener);
    void removeItemCacheListener(ItemObserver listener);
    SyncItem createRecord(String site, String name, String reason, Map<String, Object> changes);
    void addDocumentListener(ItemSetCallback listener);
    void removeDocumentListener(ItemSetCallback listener);
    void submitRecord(SyncItem record) throws DataManagerException;
    boolean cancelRecord(SyncItem record);
    void uploadFile(Uri site, File file, boolean replace) throws DataManagerException;
    void awaitSync();
    boolean isRecordLocked(SyncItem record);
    boolean hasPendingTasks();
    void endBatch();
    boolean awaitItem(String itemId);
    boolean retryRecord(SyncItem record);
    boolean restoreRecord(SyncItem record);
    boolean cancelRecordById(int recordId);
    SyncItem createItemRecord(SpList site, String description, String fileName, String reason, ContentType changes) throws DataManagerException;
    boolean deleteItemRecord(SpList spList);
    boolean isTracked(String itemId);
    boolean deleteItem(String itemId);
    List<SyncListItem> getItems();
    boolean isBatchRunning();
}
