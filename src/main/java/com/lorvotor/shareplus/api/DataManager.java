/*
 * Declares the app's data-access surface: sites and their libraries, lists and items, accounts,
 * favorites, the sync queue and search. Many calls take a SyncMode, which marks the request as
 * online or offline, and many of them declare DataManagerException. Listener-style members come in
 * add/remove pairs (progress, query, lifecycle, item observer and document listeners), so a caller
 * that registers one should remove that same instance when done. Sync is driven through setUpSync,
 * startSync and stopSync, plus the per-list and per-item queue members.
 */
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
    
    void setUpSync();

    ItemGroup fetchDetails(QueryOptions data, SyncMode sync) throws DataManagerException;

    /**
     * findItem and findItemByPath declare DataManagerException, whereas the cached lookups
     * getCachedItem and findCachedItem declare no checked exception.
     */
    SharePointItem findItem(SpList list, String itemUrl, SyncMode syncMode) throws DataManagerException;

    SharePointItem findItemByPath(SiteLibrary file, String fileName, String parentId,
            SyncMode mode) throws DataManagerException;

    /**
     * Removal needs the same instance that was added; ProgressCallback reports start and finish
     * per url.
     */
    void addProgressCallback(ProgressCallback callback);

    void removeProgressCallback(ProgressCallback callback);

    /**
     * As an Android Cursor it holds resources, so the caller should close it when done, as with
     * the one searchItems returns.
     */
    Cursor getCacheCursor();


    /**
     * Paired with addQueryListener; the same QueryListener type also serves as the filter for
     * getItems and clearItems.
     */
    void removeQueryListener(QueryListener listener);


    void addLifecycleListener(LifecycleListener listener);

    void removeLifecycleListener(LifecycleListener listener);

    void addItemObserver(ItemObserver listener);

    void removeItemObserver(ItemObserver listener);



    /**
     * Outcomes other than a thrown failure come back as a LookupResult status (FOUND, NOT_FOUND,
     * SITE_NOT_FOUND, UNKNOWN_OBJECT_TYPE), so callers check getStatus before using getItem.
     */
    LookupResult fetchLookup(URI parent, SyncMode level, ModelObjectType spf) throws DataManagerException;

    List<SiteSettings> getSites();

    Cursor searchItems(SiteLibrary site, String fragment, int limit);

    SiteLibrary getWeb(String webUrl);

    SiteLibrary findSite(String webGuid);

    SiteLibrary resolvePath(SiteSettings path, SyncMode ready) throws DataManagerException;

    SiteContents checkPath(SiteLibrary url, SyncMode options) throws DataManagerException;

    SiteSettings getSite(int siteId);

    String getLocalPath(Uri uri);

    String getItemFile(SharePointItem item, SyncMode syncMode) throws DataManagerException;

    void verifyCredentials(SiteSettings site, SyncMode syncMode) throws DataManagerException;

    SharePointItem getCachedItem(String listUrl, String itemUrl, SpList list);

    SpList getList(String listUrl);

    void saveItemFields(SharePointItem sharePointItem, Map<String, Object> detectedValues) throws DataManagerException;

    /**
     * Keyed by an integer sync id and declares no checked exception, so it offers no
     * DataManagerException to catch.
     */
    void updateSyncFields(int syncId, Map<String, Object> copiedFields);

    boolean isSyncRunning();

    List<SiteSettings> getAllSites();

    List<SiteSettings> getAllResources();

    SearchResponse executeQuery(SearchRequest request, SyncMode mode) throws DataManagerException;


    void addSite(SiteSettings site);

    void updateSite(SiteSettings site);

    void startSync();

    ServerResponse createFolder(SpList list, String itemUrl, String fileName, String uniqueName, SyncMode syncMode) throws DataManagerException;

    void copyToFile(Uri itemUri, File file) throws DataManagerException;


    void clearWeb(SiteLibrary web);

    /**
     * Returns a boolean for a single list, while syncLists takes several and returns nothing.
     */
    boolean syncList(SpList list);

    /**
     * Stops keeping the list on the device: its sync is turned off and a running sync of it stops.
     */
    void removeItem(SpList list);

    void syncLists(List<SpList> lists);

    void stopSync();

    /**
     * Overloads findSite(String): this one takes a URI and returns SiteSettings, the other takes a
     * string and returns a SiteLibrary.
     */
    SiteSettings findSite(URI siteUrl);

    /**
     * Declares DataManagerException here, unlike ConnectionProvider.saveFavorite, which declares
     * none.
     */
    void saveFavorite(FavoriteItem item) throws DataManagerException;

    List<SyncItem> getListSyncItems(SpList metadata);


    List<FileProperties> listChildren(String id, SyncMode mode, SharePointItem message) throws DataManagerException;

    ItemTally getTally(String siteId);

    SpListStats getListStats(String listUrl);

    void downloadItemToFile(SharePointItem sharePointItem, String destFileName) throws DataManagerException;

    void removeAccount(ItemFields account);

    void updateAccount(ItemFields item, String oldUserName) throws DataManagerException;

    ItemFields getDefaultAccount();

    ItemFields getAccount(int id);

    List<ItemFields> getAccounts();

    void saveAccount(ItemFields account, String password);

    ItemFields getAccountByName(String username);

    ListItemUpdate loadListItemUpdate(String listUrl, String changeKey, SyncMode syncMode) throws DataManagerException;

    void updateItemSection(SharePointItem item);

    SpList resolveList(SpList list, SyncMode syncMode) throws DataManagerException;

    ListItemUpdate getListItemUpdateById(int itemId) throws DataManagerException;

    SharePointItem findCachedItem(String listUrl, String itemId, SyncMode syncMode);

    SharePointItem loadItem(String listUrl, String itemId, SyncMode syncMode) throws DataManagerException;

    List<SyncChange> getSyncChanges();

    /**
     * The sync queue is addressed two ways: by file path (removeFromSyncQueue, isQueued) and by
     * change key (cancelSyncItem, retrySyncItem, discardSyncItem, canDiscardSyncItem,
     * restoreSyncItem).
     */
    void removeFromSyncQueue(String filePath);

    void cancelSyncItem(String changeKey) throws DataManagerException;

    /**
     * ConnectionProvider.deleteFavoritesByPrefix takes a prefix in the same way but declares no
     * exception.
     */
    void removeFavoritesUnder(String prefix) throws DataManagerException;

    SyncItem moveItem(SpList list, String fileName, String fullPath, String uniqueName, ContentType contentType) throws DataManagerException;

    List<SyncListItem> getSyncListItems();

    boolean isSiteSyncing(String siteId);

    SyncItem copyItem(String url, String fileName, String uniqueName, Map<String, Object> copiedFields);

    void removeFavorite(String serverRelativeUrl) throws DataManagerException;

    boolean isSyncIdle();

    ServerResponse deleteServerItem(SharePointItem sharePointItem, SyncMode syncMode) throws DataManagerException;

    ListItemUpdate getListItemUpdate(String serverRelativeUrl, SpList list);

    boolean retrySyncItem(String changeKey);


    /**
     * Fails with the checked URISyntaxException rather than DataManagerException, so callers must
     * handle that exception type.
     */
    Uri getItemUri(SharePointItem driveFile) throws URISyntaxException;

    /**
     * Same signature as ConnectionProvider.hasFavorite.
     */
    boolean discardSyncItem(String changeKey);

    /**
     * Lets a caller test a change key before passing it to discardSyncItem.
     */
    boolean canDiscardSyncItem(String changeKey);

    boolean restoreSyncItem(String changeKey);

    boolean isListSyncing(String listUrl);

    SyncItem getSyncItem(String id);

    void downloadToFile(Uri url, File file) throws DataManagerException;

    /**
     * discardCheckOut, checkOutItem and checkInItem each return a boolean, take a SyncMode and
     * declare DataManagerException.
     */
    boolean discardCheckOut(SharePointItem sharePointItem, SyncMode syncMode) throws DataManagerException;

    boolean checkOutItem(SharePointItem account, SyncMode mode) throws DataManagerException;

    boolean isQueued(String filePath);

    boolean hasListStats(String itemUrl);

    ColumnInfo lookupByKey(String key, SyncMode b) throws DataManagerException;

    void removeSite(int siteId);

    boolean isFavorite(String key);

    void deleteItem(int itemId);

    boolean isItemPending(int itemId);

    void addQueryListener(QueryListener itemFilter);
    boolean checkInItem(SharePointItem sharePointItem, String csvNode, boolean force, SyncMode syncMode) throws DataManagerException;
    /**
     * The QueryListener passed here acts as the filter selecting which items getItems returns and
     * clearItems clears.
     */
    Collection<SharePointItem> getItems(QueryListener filter);
    void clearItems(QueryListener filter);
    SectionCache searchSites(List<SiteSettings> sites, String fragment, int limit);
    CursorPair getFavorites();
    void addObservedWeb(SiteLibrary web);
    List<ErrorDetails> getErrorDetails(int count);
    void addDocumentListener(ItemSetCallback listener);
    void removeDocumentListener(ItemSetCallback listener);
    void releaseAccount(ItemFields account);
    /**
     * Takes the integer id also used by getAccount, whereas releaseAccount and removeAccount take
     * the ItemFields object.
     */
    void markAccountValidated(int id);
}
