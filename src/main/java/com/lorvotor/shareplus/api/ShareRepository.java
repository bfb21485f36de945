package com.lorvotor.shareplus.api;

import android.net.Uri;

import com.lorvotor.shareplus.api.impl.DataAdapterException;
import com.lorvotor.shareplus.field.ContentType;
import com.lorvotor.shareplus.field.DocumentReference;
import com.lorvotor.shareplus.field.ItemTally;
import com.lorvotor.shareplus.field.ListItemUpdate;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.field.SpList;
import com.lorvotor.shareplus.field.SyncItem;
import com.lorvotor.shareplus.field.SyncStatus;
import com.lorvotor.shareplus.field.UploadResult;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Storage contract for synced items, pending list-item updates and local document references,
 * looked up by Uri, document id or position.
 */
public interface ShareRepository {
    /**
     * Shares its signature with DataService.save, where the flag is named append.
     */
    void save(DocumentReference aref, File tmpFile, boolean f) throws DataAdapterException;
    boolean apply(Uri uri, SpList alist, UploadResult res);
    boolean apply(Uri uri, UploadResult res);
    void setFlag(DocumentReference aref, boolean b);
    boolean applyUpdate(ListItemUpdate alu);
    void setName(DocumentReference aref, String name);
    boolean matchesBoth(Uri uri, String docId, String fileName);
    boolean matches(Uri uri, String fileName);
    /**
     * Three addItem overloads: by position with a field map, by list and ids with a content type,
     * and by url with a field map.
     */
    SyncItem addItem(int pos, Map<String, Object> fields);
    SyncItem addItem(SpList alist, String docId, String title, String folderPath, ContentType contentType) throws DataAdapterException;
    /**
     * Only the list-based addItem, relocate and updateItem among these can fail with
     * DataAdapterException.
     */
    void relocate(Uri oldUri, Uri newUri) throws DataAdapterException;
    SyncItem updateItem(SyncItem aitem, SharePointItem parent) throws DataAdapterException;
    String getUriName(Uri uri);
    SyncItem addItem(String url, String title, String folderPath, Map<String, Object> fields);
    /**
     * getUpdateAt, findUpdateAt and getUpdate all look up by index, but only getUpdate declares
     * DataAdapterException.
     */
    ListItemUpdate getUpdateAt(int index);
    ListItemUpdate findUpdateAt(int index);
    ListItemUpdate lookupUpdate(String id, SpList list) throws DataAdapterException;
    ListItemUpdate findUpdate(String id, SpList list);
    ListItemUpdate getUpdate(int index) throws DataAdapterException;
    ListItemUpdate buildUpdate(SharePointItem item, Map<String, Object> values) throws DataAdapterException;
    DocumentReference getDocument(Uri uri);
    void delete(DocumentReference aref);
    SyncItem findItem(String title, boolean checkRemoved);
    String getPath(DocumentReference aref);
    ItemTally getTally(String docId);
    List<SyncItem> getItems();
    SyncItem getItemAt(int index);
    boolean hasRecord(int index);
    /**
     * Moves a group from one SyncStatus to another, recording a tag and a message, and returns a
     * boolean result.
     */
    boolean transition(int group, SyncStatus from, SyncStatus to, String tag, String message);
    List<ListItemUpdate> getUpdates(SyncStatus status);
    List<ListItemUpdate> getUpdates(String docId, SyncStatus status);
    /**
     * An empty statuses argument is allowed by the varargs signature.
     */
    List<SyncItem> getItems(SyncStatus... statuses);
    List<SyncItem> getItems(SpList alist);
    List<SyncItem> getItems(String docId, SyncStatus status);
    void removeItem(SyncItem aitem);
    boolean check(Uri uri, String fileName);
}
