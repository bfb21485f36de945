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

/**
 * Data-layer contract over sites, libraries, lists, synced items and pending updates; only methods
 * declaring DataAdapterException report storage failures by throwing.
 */
public interface DataService {
    /**
     * Four addItem overloads: by filter index with a field map, by url and folder path, by list
     * and ids with a content type (which can throw), and by SharePointItem.
     */
    SyncItem addItem(int filterIndex, Map<String, Object> item);
    boolean syncItems(SpList list, List<SharePointItem> items, List<ValueHolder> values, String field, String prefix, boolean force) throws DataAdapterException;
    /**
     * relocate, save, apply, lookupUpdate, buildUpdate, updateItem, findUpdate and getUpdate share
     * their signatures with ShareRepository.
     */
    void relocate(Uri oldUri, Uri newUri) throws DataAdapterException;
    void save(DocumentReference ref, File tmpFile, boolean append) throws DataAdapterException;
    boolean apply(Uri uri, SpList list, UploadResult res);
    ListItemUpdate lookupUpdate(String id, SpList list) throws DataAdapterException;
    List<SpList> getListsOf(SiteLibrary activeLibrary);
    void addField(ItemFields field);
    ListItemUpdate buildUpdate(SharePointItem item, Map<String, Object> cv) throws DataAdapterException;
    SyncItem getSyncItem(String title);
    /**
     * linkSite and moveSite both take a library and a site, and both can fail with
     * DataAdapterException.
     */
    void linkSite(SiteLibrary library, SiteSettings site) throws DataAdapterException;
    List<ItemFields> getFields();
    boolean isListEnabled(SpList list);
    SharePointItem findItemByName(SpList list, String name);
    ListItemUpdate getUpdate(int pos) throws DataAdapterException;
    ItemGroup queryGroups(QueryOptions opts) throws DataAdapterException;
    void setName(DocumentReference ref, String value);
    boolean matchesCode(String docId, ResultCode code);
    ItemFields getFieldAt(int index);
    SyncItem updateItem(SyncItem aitem, SharePointItem parent) throws DataAdapterException;
    /**
     * Takes java.net.URI, unlike every other method here, which uses android.net.Uri.
     */
    SiteSettings resolveSite(URI uri);
    void markItem(boolean b, SharePointItem item) throws DataAdapterException;
    SiteLibrary toLibrary(SiteSettings site);
    ItemFields getRootField();
    String getUriName(Uri uri);
    String buildPath(SharePointItem item, String fileName, UploadResult res) throws DataAdapterException;
    SharePointItem findItemInFolder(SpList list, String idValue);
    ListItemUpdate findUpdate(String id, SpList list);
    boolean hasValue(int count, String title);
    void syncFolder(SpList alist, List<SharePointItem> list, SharePointItem parent);
    void removeField(ItemFields field);
    List<SiteSettings> getAllSites();
    List<SiteSettings> getSites();
    /**
     * Same signature as CursorProvider.getSection, and queryCursor matches CursorProvider.query.
     */
    SectionCache getSection(List<SiteSettings> items, String aliasName, int pageSize);
    SpList findList(SiteLibrary activeLibrary, String sectionTitle);
    SiteLibrary findLibrary(String url);
    /**
     * setLists and setChildren replace a library's lists or child libraries and can fail with
     * DataAdapterException.
     */
    void setLists(SiteLibrary library, List<SpList> lists) throws DataAdapterException;
    void addSite(SiteSettings asite);
    boolean isValueSet(int count, String title);
    List<SiteLibrary> getSubLibraries(SiteLibrary activeLibrary);
    void addFavorite(FavoriteItem item);
    SiteSettings getSiteAt(int filterIndex);
    SpList getListByName(String id);
    SpListStats getListStats(String id);
    void refreshLibrary(SiteLibrary library);
    DocumentReference getDocument(Uri uri);
    /**
     * isRecordAt, isHiddenAt, isAttached, isLocked, isPinnedAt and isAvailableAt all take a
     * position rather than an id.
     */
    boolean isRecordAt(int index);
    List<SpList> getLists();
    UploadResult getResult(String docId);
    /**
     * The caller closes Cursors returned here, from queryCursor and those held in the CursorPair.
     */
    Cursor getCursor();
    boolean isRemoved(Uri uri);
    boolean checkValue(int count, String title, String docId);
    ItemTally getTally(String docId);
    boolean hasFlag(int flags);
    boolean isListPinned(SpList aholder);
    void setChildren(SiteLibrary library, List<SiteLibrary> dirs) throws DataAdapterException;
    List<SyncItem> getItemsOf(SpList list);
    List<SyncItem> getItems();
    List<SyncItem> getItems(String docId, SyncStatus status);
    /**
     * An empty statuses argument is allowed by the varargs signature.
     */
    List<SyncItem> getItems(SyncStatus... statuses);
    boolean isHiddenAt(int index);
    String getPath(DocumentReference ref);
    boolean containsValue(Uri uri, String value);
    String getDecodedName(Uri uri);
    SyncItem addItem(String url, String title, String folderPath, Map<String, Object> fields);
    void moveSite(SiteLibrary library, SiteSettings site) throws DataAdapterException;
    boolean isAttached(int index);
    SyncItem addItem(SpList list, String tid, String docId, String folderPath, ContentType contentType) throws DataAdapterException;
    ListItemUpdate getUpdateAt(int index);
    boolean isUriValid(Uri uri);
    List<ErrorDetails> getErrorDetails(int pos);
    boolean isAvailableAt(int position);
    SyncItem getItemAt(int pos);
    boolean isLocked(int index);
    List<ListItemUpdate> getUpdates(SyncStatus downloadStatus);
    Cursor queryCursor(SiteLibrary field, String srfId, int count);
    boolean isReady(Uri uri);
    void addItem(SharePointItem item);
    boolean containsItem(SharePointItem item);
    boolean matchesBoth(Uri uri, String docId, String fileName);
    ItemFields getFieldByName(String id);
    List<ListItemUpdate> getUpdatesFor(String title, SyncStatus downloadStatus);
    SyncItem getSyncItemAt(int pos);
    void removeList(SpList aremove);
    boolean hasValue(Uri uri, String value);
    void clearItem(String docId);
    SharePointItem findItem(String id, String name, SpList list);
    void removeItemAt(int pos);
    boolean isCheckedOut(String aid);
    boolean exists(String id);
    boolean isTracked(String id);
    CursorPair getCursorPair();
    boolean apply(Uri uri, UploadResult res);
    boolean matches(Uri uri, String value);
    void removeSite(SiteSettings asite);
    boolean isFolderUri(Uri uri);
    List<FileProperties> getFileProperties(String title, SharePointItem parent);
    boolean isPinnedAt(int index);
    void clearFolder(String id);
}
