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
 * Contract for the pending-change store. It covers item updates (ListItemUpdate, keyed by int row
 * id or by item id with an SpList), document updates (DocumentReference, keyed by Uri) and
 * SyncItem records that move between SyncStatus states. Several methods mirror DataService
 * operations with different names.
 */
public interface ShareRepository {
    /**
     * forceTagResolution is passed through as given; failure is reported by throwing
     * DataAdapterException.
     */
    void saveDocumentFile(DocumentReference doc, File binary, boolean forceTagResolution) throws DataAdapterException;
    boolean submitUploadedFile(Uri resourceUri, SpList site, UploadResult uploadResult);
    boolean submitUploadResult(Uri resourceName, UploadResult uploadResult);
    void discardDocumentUpdate(DocumentReference document, boolean deleteArtifacts);
    boolean deleteItemUpdate(ListItemUpdate itemUpdate);
    void setErrorState(DocumentReference payload, String state);
    boolean markDocumentConflict(Uri resourceName, String baseVersion, String state);
    boolean markDocumentError(Uri resourceName, String state);
    SyncItem updateItemAttributes(int pendingUpdateId, Map<String, Object> attributeObjects);
    /**
     * Creating a document update and converting an add into an edit against a destination
     * SharePointItem both throw DataAdapterException rather than returning null.
     */
    SyncItem createDocumentUpdate(SpList site, String remotePath, String binaryPath, String resourceTitle, ContentType contentType) throws DataAdapterException;
    void replaceDocumentUri(Uri oldUri, Uri newUri) throws DataAdapterException;
    SyncItem convertAddToEdit(SyncItem item, SharePointItem destination) throws DataAdapterException;
    String getDocumentFilePathByUri(Uri uri);
    SyncItem addItemUpdate(String listName, String folderPath, String contentTypeId, Map<String, Object> attributes);
    /**
     * Locking by row id or by item id with an SpList can throw DataAdapterException, while
     * unlockItem takes the row id and answers with a boolean.
     */
    ListItemUpdate lockItemById(int itemUpdateId) throws DataAdapterException;
    ListItemUpdate getItemUpdateById(int itemUpdateRowId);
    ListItemUpdate getItemUpdate(String itemUniqueId, SpList list);
    ListItemUpdate lockItem(String itemId, SpList site) throws DataAdapterException;
    ListItemUpdate startProcessing(int pendingId);
    ListItemUpdate saveItemEdit(SharePointItem item, Map<String, Object> changeset) throws DataAdapterException;
    DocumentReference getDocumentUpdate(Uri uri);
    void updateDocumentRow(DocumentReference document);
    SyncItem findPendingUpdate(String signature, boolean attachFile);
    String getDocumentFilePath(DocumentReference doc);
    ItemTally getListUpdates(String listName);
    List<SyncItem> getEditAndAddUpdates();
    SyncItem getPendingUpdate(int pendingUpdateId);
    boolean unlockItem(int itemUpdateId);
    /**
     * The caller names both the state it expects the record to be in and the new state, together
     * with document state and reason strings; the boolean reports the outcome.
     */
    boolean transitionState(int syncItemUniqueId, SyncStatus expectedState, SyncStatus newState, String documentState, String reason);
    List<ListItemUpdate> getItemUpdatesByState(SyncStatus syncStatus);
    List<ListItemUpdate> getItemUpdatesInList(String listName, SyncStatus pendingStatus);
    /**
     * Variable number of states, so one query can collect updates in several SyncStatus values.
     */
    List<SyncItem> getUpdatesByState(SyncStatus... states);
    List<SyncItem> getEditUpdates(SpList list);
    List<SyncItem> getUpdatesForListByState(String listName, SyncStatus state);
    void discardPendingUpdate(SyncItem pendingItemUpdate);
    boolean markDocumentPending(Uri resourceName, String state);
}
