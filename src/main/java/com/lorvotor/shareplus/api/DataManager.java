package com.lorvotor.shareplus.api;

import android.database.Cursor;
import android.net.Uri;

import com.lorvotor.shareplus.loader.CursorPair;
import com.lorvotor.shareplus.field.ColumnInfo;
import com.lorvotor.shareplus.field.ContentType;
import com.lorvotor.shareplus.field.FileProperties;
import com.lorvotor.shareplus.field.ItemFields;
import com.lorvotor.shareplus.field.ItemGroup;
import com.lorvotor.shareplus.field.ListItemUpdate;
import com.lorvotor.shareplus.field.ModelObjectType;
import com.lorvotor.shareplus.field.QueryOptions;
import com.lorvotor.shareplus.field.SectionCache;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.field.SpList;
import com.lorvotor.shareplus.field.SpListStats;
import com.lorvotor.shareplus.field.SyncItem;
import com.lorvotor.shareplus.field.SyncChange;
import com.lorvotor.shareplus.field.SearchRequest;
import com.lorvotor.shareplus.field.SearchResponse;
import com.lorvotor.shareplus.field.ErrorDetails;
import com.lorvotor.shareplus.field.FavoriteItem;
import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.shareplus.field.ItemTally;
import com.lorvotor.shareplus.field.ServerResponse;
import com.lorvotor.shareplus.field.SiteLibrary;
import com.lorvotor.shareplus.field.SiteContents;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Interface representing the access layer to the data in the provider
 */
public interface DataManager {
    
    void flush();

    /**
     * Methods taking a SyncMode let the caller choose the fetch mode. SyncMode.ensureCallbacks()
     * gives an online mode and SyncMode.createOffline() gives an offline one.
     */
    ItemGroup fetchDetails(QueryOptions data, SyncMode sync) throws DataManagerException;

    SharePointItem findItemByName(SpList item, String fileName, SyncMode mode)
            throws DataManagerException;

    SharePointItem findItemByPath(SiteLibrary file, String fileName, String parentId,
            SyncMode mode) throws DataManagerException;

    /**
     * Progress, query, observer, item and details registrations each have a matching remove method
     * that takes the same listener type.
     */
    void addProgressCallback(ProgressCallback callback);

    void removeProgressCallback(ProgressCallback callback);

    Cursor getCursor();

    /**
     * Unlike the other add methods, registering a query listener also returns a collection of
     * SharePointItem to the caller.
     */
    Collection<SharePointItem> addQueryListener(QueryListener listener);

    void removeQueryListener(QueryListener listener);

    void checkInFile(SharePointItem driveFile, String comment, boolean publish, SyncMode mode) throws DataManagerException;

    void addObserver(LifecycleListener processor);

    void removeObserver(LifecycleListener processor);

    void addItemListener(ItemObserver listener);

    void removeItemListener(ItemObserver listener);

    void addDetailsCallback(ItemSetCallback callback);

    void removeDetailsCallback(ItemSetCallback callback);

    /**
     * Outcomes come back as a LookupResult status. getItem() is null for every status-only result,
     * so check getStatus() before using the item.
     */
    LookupResult fetchLookup(URI parent, SyncMode level, ModelObjectType spf) throws DataManagerException;

    List<SiteSettings> getResources();

    Cursor queryCursor(SiteLibrary resource, String source, int sort);

    SiteLibrary parsePath(String path);

    SiteLibrary resolvePath(SiteSettings path, SyncMode ready) throws DataManagerException;

    SiteContents checkPath(SiteLibrary url, SyncMode options) throws DataManagerException;

    /**
     * getResourceAt, updatePropertiesAt, clearAccountAt, getAccountAt, getFolderAt and
     * removeAccountAt address entries by int position. Of these, only getFolderAt declares
     * DataManagerException.
     */
    SiteSettings getResourceAt(int position);

    String getUriName(Uri uri);

    String resolveItemString(SharePointItem item, SyncMode mode) throws DataManagerException;

    void cacheResource(SiteSettings resource, SyncMode mode) throws DataManagerException;

    SharePointItem createItemInSite(String site, String file, SpList listId);

    SpList getSiteByUrl(String site);

    void updateItemProperties(SharePointItem file, Map<String, Object> properties) throws DataManagerException;

    void updatePropertiesAt(int position, Map<String, Object> properties);

    boolean isConnected();

    List<SiteSettings> getAllResources();

    SearchResponse executeQuery(SearchRequest request, SyncMode mode) throws DataManagerException;

    SectionCache getSectionCache(List<SiteSettings> resources, String name, int value);

    void registerResource(SiteSettings site);

    void unregisterResource(SiteSettings site);

    void reset();

    ServerResponse downloadFile(SpList site, String url, String ticket, String userName, SyncMode offline) throws DataManagerException;

    void uploadFile(Uri targetPath, File temp) throws DataManagerException;

    List<ErrorDetails> getFolderList(int max);

    void removePath(SiteLibrary path);

    boolean isSiteAvailable(SpList site);

    void setSites(List<SpList> sites);

    void clearCache();

    SiteSettings resolveResource(URI uri);

    void submitUpload(FavoriteItem upload) throws DataManagerException;

    List<SyncItem> getSharedItems(SpList item);

    void clearAccountAt(int position);

    List<FileProperties> listChildren(String id, SyncMode mode, SharePointItem message) throws DataManagerException;

    ItemTally getItemState(String s);

    SpListStats getItemInfo(String url);

    void renameItem(SharePointItem selected, String newName) throws DataManagerException;

    void addAccount(ItemFields account);

    /**
     * updateAccount and deleteAccount both take the account's previous user name alongside the
     * ItemFields.
     */
    void updateAccount(ItemFields item, String oldUserName);

    ItemFields getCurrentAccount();

    ItemFields getAccountAt(int position);

    List<ItemFields> getAccounts();

    void deleteAccount(ItemFields item, String oldUserName) throws DataManagerException;

    ItemFields findAccount(String name);

    ListItemUpdate createFolder(String name, String ticket, SyncMode mode) throws DataManagerException;

    /**
     * deleteItem declares no checked exception, unlike renameItem.
     */
    void deleteItem(SharePointItem item);

    SpList getSite(SpList item, SyncMode mode) throws DataManagerException;

    ListItemUpdate getFolderAt(int folder) throws DataManagerException;

    /**
     * Unlike fetchItem below, createItem declares no DataManagerException, so its failures cannot
     * surface as that checked exception.
     */
    SharePointItem createItem(String site, String file, SyncMode mode);

    SharePointItem fetchItem(String site, String file, SyncMode mode) throws DataManagerException;

    List<SyncChange> getSyncItems();

    void dismissError(String account) throws DataManagerException;

    void cancelPending(String account) throws DataManagerException;

    void confirmDelete(String account) throws DataManagerException;

    SyncItem shareItem(SpList f, String category, String label, String path, ContentType type) throws DataManagerException;

    List<SyncListItem> getNotifications();

    boolean isPinned(String item);

    SyncItem shareWithOptions(String label, String path, String docName, Map<String, Object> extras);

    void setCurrentUser(String user);

    boolean isOnline();

    ServerResponse getItemDownload(SharePointItem item, SyncMode mode) throws DataManagerException;

    ListItemUpdate getFolder(String name, SpList site);

    boolean isAccountLinked(String string);

    /**
     * Same signature as ConnectionProvider.getConnection, returning a CursorPair.
     */
    CursorPair getConnection();

    /**
     * This is the only method whose failure is a java.net URISyntaxException rather than
     * DataManagerException, so callers must handle it separately.
     */
    Uri getItemUri(SharePointItem driveFile) throws URISyntaxException;

    /**
     * Same signature as ConnectionProvider.hasAccount.
     */
    boolean hasAccount(String value);

    boolean hasShareInCache(String itemUrl);

    boolean hasSite(String url);

    boolean hasItem(String url);

    SyncItem getSyncItem(String id);

    void downloadToFile(Uri url, File file) throws DataManagerException;

    boolean shouldDiscardFile(SharePointItem item, SyncMode mode) throws DataManagerException;

    boolean isItemLocked(SharePointItem account, SyncMode mode) throws DataManagerException;

    boolean isFolderPresent(String string);

    boolean isCached(String alertId);

    ColumnInfo lookupByUrl(String resource, SyncMode b) throws DataManagerException;

    void removeAccountAt(int position);

    boolean hasRecord(String key);

    /**
     * clearFlag and isFlagSet take an int flag. ItemRepository has methods with the same names.
     */
    void clearFlag(int flag);

    boolean isFlagSet(int i);

}
