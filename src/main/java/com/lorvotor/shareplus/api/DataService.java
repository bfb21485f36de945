/*
 * Declares the storage operations of the data layer: accounts, sites and their root, child and
 * island webs, lists and list sync state, a cache of SharePoint items, favorites, search, and
 * queues of pending item and document updates. Item updates are addressed by an int id or by a
 * String key with an SpList, document updates by a content Uri or a DocumentReference. Methods
 * that declare DataAdapterException report failure by throwing it, while many others return a
 * boolean instead.
 */
package com.lorvotor.shareplus.api;

import android.database.Cursor;
import android.net.Uri;

import com.lorvotor.shareplus.api.impl.DataAdapterException;
import com.lorvotor.shareplus.loader.CursorPair;
import com.lorvotor.shareplus.field.ContentType;
import com.lorvotor.shareplus.field.DocumentReference;
import com.lorvotor.shareplus.field.ErrorDetails;
import com.lorvotor.shareplus.field.FavoriteItem;
import com.lorvotor.shareplus.field.FileProperties;
import com.lorvotor.shareplus.field.ItemFields;
import com.lorvotor.shareplus.field.ItemGroup;
import com.lorvotor.shareplus.field.ItemTally;
import com.lorvotor.shareplus.field.ListItemUpdate;
import com.lorvotor.shareplus.field.QueryOptions;
import com.lorvotor.shareplus.field.ResultCode;
import com.lorvotor.shareplus.field.SectionCache;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.field.SiteLibrary;
import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.shareplus.field.SpList;
import com.lorvotor.shareplus.field.SpListStats;
import com.lorvotor.shareplus.field.SyncItem;
import com.lorvotor.shareplus.field.SyncStatus;
import com.lorvotor.shareplus.field.UploadResult;
import com.lorvotor.shareplus.field.ValueHolder;

import java.io.File;
import java.net.URI;
import java.util.List;
import java.util.Map;

public interface DataService {
    /**
     * Pending updates are addressed by their int id here and in getPendingUpdate,
     * claimPendingUpdate and the remove and retry methods; values is a map from field name to new
     * value.
     */
    SyncItem updatePendingItem(int id, Map<String, Object> values);
    /**
     * One call carries the items to store, the per-item ValueHolder changes, the sync token, the
     * next-page marker and the truncated flag, so the list's stored contents and its paging state
     * are passed together.
     */
    boolean applyListSyncUpdate(SpList list, List<SharePointItem> itemsToSave, List<ValueHolder> itemChanges, String syncToken, String nextPage, boolean truncated) throws DataAdapterException;
    /**
     * Document updates are moved between Uris, saved with a File, or added for an SpList with
     * UploadResult properties; the first two throw DataAdapterException, while addDocumentUpdate
     * answers with a boolean.
     */
    void moveDocumentUpdate(Uri source, Uri target) throws DataAdapterException;
    void saveDocumentUpdate(DocumentReference document, File file, boolean flag) throws DataAdapterException;
    boolean addDocumentUpdate(Uri uri, SpList list, UploadResult properties);
    ListItemUpdate getItemUpdate(String key, SpList list);
    List<SpList> getListsForWeb(SiteLibrary web);
    void saveAccount(ItemFields account);
    ListItemUpdate addItemChanges(SharePointItem item, Map<String, Object> changes) throws DataAdapterException;
    SyncItem getPendingUpdateByKey(String key);
    void saveRootWeb(SiteLibrary rootWeb, SiteSettings site) throws DataAdapterException;
    List<ItemFields> getAccounts();
    boolean refreshList(SpList list);
    SharePointItem getCacheItem(SpList list, String id);
    ListItemUpdate loadItemUpdate(int id) throws DataAdapterException;
    ItemGroup queryItems(QueryOptions query) throws DataAdapterException;
    void setErrorState(DocumentReference document, String value);
    /**
     * List sync state is addressed by list name in this method and in getListSyncState,
     * createListSyncState and resetListSyncState, rather than by an SpList object.
     */
    boolean setListSyncGlobalState(String listName, ResultCode state);
    ItemFields getAccount(int accountId);
    SyncItem attachItemToUpdate(SyncItem update, SharePointItem item) throws DataAdapterException;
    SiteSettings findSiteForUri(URI uri);
    void updateItemDownloadState(boolean downloaded, SharePointItem item) throws DataAdapterException;
    SiteLibrary getSiteRootWeb(SiteSettings site);
    ItemFields getDefaultAccount();
    String getPendingDocumentPath(Uri uri);
    String startDocumentEdit(SharePointItem item, String fileName, UploadResult properties) throws DataAdapterException;
    SharePointItem findCachedItem(SpList list, String id);
    ListItemUpdate getOrCreateItemUpdate(String key, SpList list) throws DataAdapterException;
    /**
     * The markItemUpdate methods move an item update, found by int id, into the failed, pending or
     * conflicted state; the conflicted variant takes two strings instead of one.
     */
    boolean markItemUpdateFailed(int id, String error);
    void saveListItems(SpList list, List<SharePointItem> items, SharePointItem parent);
    void deleteAccount(ItemFields account);
    /**
     * Sites are read as three lists (primary, secondary and all) and are otherwise addressed by
     * their int row id.
     */
    List<SiteSettings> getPrimarySites();
    List<SiteSettings> getSecondarySites();
    List<SiteSettings> getAllSites();
    void deleteWebCacheItems(SiteLibrary web);
    /**
     * searchSites has the same shape as CursorProvider.runSearch and searchWeb the same as
     * CursorProvider.search: a text, a result limit, and either several sites or one web.
     */
    SectionCache searchSites(List<SiteSettings> sites, String text, int limit);
    SpList findList(SiteLibrary activeLibrary, String sectionTitle);
    SiteLibrary getRootWebByGuid(String guid);
    SiteLibrary getWebByUrl(String url);
    void saveWebLists(SiteLibrary web, List<SpList> lists) throws DataAdapterException;
    void addSite(SiteSettings asite);
    boolean markItemUpdatePending(int id, String value);
    List<SiteLibrary> getChildWebs(SiteLibrary web);
    /**
     * Favorites are keyed by a String: adding, removing one and removing by prefix can throw
     * DataAdapterException, isFavorite answers by key, and getFavorites returns them as a
     * CursorPair.
     */
    void addFavorite(FavoriteItem item) throws DataAdapterException;
    SiteSettings getSite(int siteRowId);
    SpList findSite(String listName);
    SpListStats getListSyncState(String listName);
    /**
     * Matches ObservableStore.addObserver, which also takes a SiteLibrary.
     */
    void addObservedWeb(SiteLibrary web);
    DocumentReference getDocumentUpdate(Uri uri);
    boolean hasSite(int siteRowId);
    List<SpList> getSyncedLists();
    UploadResult getFileProperties(String key);
    Cursor getItemCacheCursor();
    boolean cancelDocumentUpdate(Uri uri);
    boolean markItemUpdateConflicted(int id, String first, String second);
    ItemTally getItemTally(String key);
    boolean deleteItemUpdate(int id);
    boolean disableListSync(SpList list);
    /**
     * Saving webs, whether a root with its children, a root web for a site or an island web,
     * throws DataAdapterException on failure.
     */
    void saveWebs(SiteLibrary rootWeb, List<SiteLibrary> childWebs) throws DataAdapterException;
    List<SyncItem> getPendingUpdates(SpList list);
    List<SyncItem> getAllPendingUpdates();
    List<SyncItem> getDocumentUpdates(String key, SyncStatus state);
    /**
     * Takes a variable number of states, so a caller can collect updates in several SyncStatus
     * values in one query.
     */
    List<SyncItem> getItemUpdatesByState(SyncStatus... states);
    boolean removeProcessingItemUpdate(int id);
    String getDocumentPath(DocumentReference document);
    /**
     * Document counterparts of the item-update state changes, keyed by Uri: error, conflict,
     * pending, retry after failure or conflict, and normal or forced cancellation, each returning
     * a boolean.
     */
    boolean markDocumentError(Uri uri, String value);
    String getDocumentFilePath(Uri uri);
    SyncItem addNewItem(String first, String second, String third, Map<String, Object> values);
    void saveIslandWeb(SiteLibrary web, SiteSettings site) throws DataAdapterException;
    boolean removeIdleItemUpdate(int id);
    SyncItem addDocument(SpList list, String first, String second, String third, ContentType options) throws DataAdapterException;
    ListItemUpdate findItemUpdate(int id);
    boolean forceCancelDocumentUpdate(Uri uri);
    List<ErrorDetails> getErrorDetails(int pos);
    boolean removeItemUpdate(int id);
    SyncItem claimPendingUpdate(int id);
    boolean retryFailedItemUpdate(int id);
    List<ListItemUpdate> getItemUpdates(SyncStatus state);
    Cursor searchWeb(SiteLibrary web, String text, int limit);
    boolean retryFailedDocumentUpdate(Uri uri);
    void addToItemCache(SharePointItem item);
    boolean isMustDownload(SharePointItem item);
    boolean markDocumentConflict(Uri uri, String first, String second);
    ItemFields getAccountByAlias(String alias);
    List<ListItemUpdate> getListItemUpdates(String key, SyncStatus state);
    SyncItem getPendingUpdate(int id);
    void resetListDownloadErrors(SpList list);
    boolean markDocumentPending(Uri uri, String value);
    void removeFavorite(String key) throws DataAdapterException;
    SharePointItem findItem(String id, String name, SpList list);
    void deleteSite(int siteRowId);
    boolean createListSyncState(String listName);
    boolean resetListSyncState(String listName);
    boolean isFavorite(String key);
    CursorPair getFavorites();
    boolean updateDocumentProperties(Uri uri, UploadResult properties);
    boolean setDocumentUpdateComment(Uri uri, String comment);
    void updateSite(SiteSettings site);
    boolean retryConflictedDocumentUpdate(Uri uri);
    List<FileProperties> getCachedItems(String listName, SharePointItem folder);
    boolean retryConflictedItemUpdate(int id);
    void removeFavoritesByPrefix(String prefix) throws DataAdapterException;
    void updateLocalPath(Uri uri, String baseRt);
}
