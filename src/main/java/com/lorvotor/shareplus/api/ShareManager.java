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

/**
 * Front-end contract for sync work; progress, lifecycle, item and details listeners are each
 * registered and removed in add/remove pairs.
 */
public interface ShareManager {
    Collection<SharePointItem> queryItems(QueryListener query);
    void removeQueryListener(QueryListener query);
    void addProgressCallback(ProgressCallback callback);
    void removeProgressCallback(ProgressCallback callback);
    void addObserver(LifecycleListener observer);
    void removeObserver(LifecycleListener observer);
    /**
     * Methods declaring DataManagerException report failures as that type, which carries an
     * ErrorType.
     */
    void updateItemProperties(SharePointItem item, Map<String, Object> props) throws DataManagerException;
    String getItemDownloadPath(SharePointItem item, SyncMode factory, int flags) throws DataManagerException;
    void dismissError(String docId);
    void updateSettings(int estimate, Map<String, Object> settings);
    void setSites(List<SpList> alist);
    void addItemListener(ItemObserver observer);
    void removeItemListener(ItemObserver observer);
    SyncItem shareWithOptions(String folderUrl, String library, String fileName, Map<String, Object> props);
    void addDetailsCallback(ItemSetCallback callback);
    void removeDetailsCallback(ItemSetCallback callback);
    void retryItem(SyncItem item) throws DataManagerException;
    /**
     * Per-item checks such as isUploadPending, isDirty, canRetry and isSyncPending take the
     * SyncItem itself rather than an index.
     */
    boolean isUploadPending(SyncItem aitem);
    void saveFile(Uri uri, File file, boolean listener) throws DataManagerException;
    void reset();
    boolean isDirty(SyncItem item);
    boolean isOnline();
    void flush();
    boolean isFolderPresent(String folderUrl);
    boolean canRetry(SyncItem item);
    boolean isSyncPending(SyncItem item);
    boolean isIndexValid(int index);
    SyncItem shareItem(SpList alist, String tid, String docId, String folderUrl, ContentType contentType) throws DataManagerException;
    boolean isSiteAvailable(SpList host);
    boolean isCached(String docId);
    boolean isNotified(String folderUrl);
    List<SyncListItem> getSyncItems();
    boolean isSyncing();
}
