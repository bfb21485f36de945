/*
 * Runs one sync pass for a single list, pushing locally queued list-item edits and then queued
 * document uploads to the SharePoint service. run() marks the list on the sync manager, drains
 * pending item updates, refreshes SyncFileHelper, drains pending documents, and finally refreshes
 * the list. Each drain loop re-queries the data service for Pending entries after every step and
 * skips indexes already handled in this pass. A loop stops when nothing is left, connectivity
 * drops, or onCancel sets the stop flag. Per-entry state lives in two trackers:
 * startTask/startOperation claim an entry, onTaskStatusChanged/updateOperationState record its
 * outcome, and getCurrentTaskData/getCurrent read back the final state that is broadcast as a
 * change notification.
 */
package com.lorvotor.shareplus.api.impl;

import android.net.Uri;
import android.util.Log;

import com.lorvotor.commons.CancelCallback;
import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.ConnectivityMonitor;
import com.lorvotor.shareplus.api.DataManagerException;
import com.lorvotor.shareplus.api.DataService;
import com.lorvotor.shareplus.api.ErrorType;
import com.lorvotor.shareplus.api.SPException;
import com.lorvotor.shareplus.api.ServiceLocator;
import com.lorvotor.shareplus.api.SyncMode;
import com.lorvotor.shareplus.field.ContentType;
import com.lorvotor.shareplus.field.EditMode;
import com.lorvotor.shareplus.field.DocumentReference;
import com.lorvotor.shareplus.field.ListItemUpdate;
import com.lorvotor.shareplus.field.ModelObjectType;
import com.lorvotor.shareplus.field.ServerResponse;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.shareplus.field.SpList;
import com.lorvotor.shareplus.field.SyncItem;
import com.lorvotor.shareplus.field.SyncStatus;
import com.lorvotor.shareplus.field.UploadResult;
import com.lorvotor.shareplus.tasks.OperationTracker;
import com.lorvotor.shareplus.logic.SyncFileHelper;
import com.lorvotor.shareplus.svclient.ServiceCallContext;
import com.lorvotor.shareplus.svclient.ServiceException;
import com.lorvotor.shareplus.svclient.ServicePreconditionFailedException;
import com.lorvotor.shareplus.svclient.SharePointService;
import com.lorvotor.shareplus.xmlparse.ExceptionLogger;
import com.lorvotor.utils.FileUtils;
import com.lorvotor.utils.ItemSaver;
import com.lorvotor.utils.ResourceStrings;
import com.lorvotor.utils.UriUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Task that synchronizes the list of pending item and document updates.
 */
class PendingUpdatesSyncTask implements CancelCallback, Runnable {

    private static final String LOG_TAG = "PendingUpdatesSyncTask";

    private final SyncManager syncStore;
    private DataService documentStore;
    private SharePointService serviceClient;
    /**
     * Tracks the document upload in progress; every document outcome is recorded here and read
     * back through getCurrentTaskData or getCurrentTask.
     */
    private UploadTaskController resultHolder;
    /**
     * Tracks the list-item operation in progress; finishItem writes outcomes into it and returns
     * its getCurrent snapshot.
     */
    private OperationTracker itemStore;
    private String listName;
    /**
     * Written by onCancel and read in both drain-loop conditions, so a cancel takes effect after
     * the entry being processed finishes.
     */
    private volatile boolean stopRequested = false;

    PendingUpdatesSyncTask(SyncManager syncStore,
                           DataService documentStore,
                           SharePointService serviceClient,
                           UploadTaskController resultHolder,
                           OperationTracker itemStore,
                           String listName) {
        this.syncStore = syncStore;
        this.documentStore = documentStore;
        this.serviceClient = serviceClient;
        this.resultHolder = resultHolder;
        this.itemStore = itemStore;
        this.listName = listName;
    }

    @Override
    public void run() {
        Log.v(LOG_TAG, "Start execution of PendingUpdatesSyncTask for list: " + this.listName);
        // touchItem comes before any work and refreshItem after both phases, so the list is
        // bracketed by these two calls on every run, even when nothing is pending.
        this.syncStore.touchItem(this.listName);
        this.processPendingItems();
        // Items are synced before documents because a successful item update can move a pending
        // document entry to a new URI (updateDocumentUri), and the document loop then reads the
        // moved entry.
        SyncFileHelper.refresh();
        this.processPendingDocuments();
        Log.v(LOG_TAG, "Finishes execution of PendingUpdatesSyncTask for list: " + this.listName);
        this.syncStore.refreshItem(this.listName);
    }

    private void processPendingDocuments() {
        // Indexes handled in this pass, whatever their outcome, so an entry left Pending by a
        // retryable failure is not picked again until a later run.
        HashSet<Integer> processed = new HashSet<>();
        Uri previousUri = null;

        // The list is fetched again after each document because processing can change, move or
        // remove entries in the store.
        List<DocumentReference> pending = this.fetchPendingDocuments(processed);
        while (pending.size() > 0
                && ConnectivityMonitor.getInstance().isConnected()
                && !this.stopRequested) {
            Log.v(LOG_TAG, "PendingUpdates task has " +
                            pending.size() +
                            " pending documents to process."
            );

            // Prefers an entry with the same URI as the document just processed; on the first pass
            // previousUri is null and the first entry is taken.
            DocumentReference next = this.pickDocument(pending, previousUri);

            previousUri = next.getUri();
            int index = next.getIndex();

            this.processDocument(next);

            processed.add(index);

            pending = this.fetchPendingDocuments(processed);
        }
    }

    /**
     * Reads this list's Pending document updates and keeps those whose index is not in synced, so
     * it returns an empty list once every pending index has been handled.
     */
    private List<DocumentReference> fetchPendingDocuments(HashSet<Integer> synced) {
        List<SyncItem> all = this.documentStore.getDocumentUpdates(
                this.listName,
                SyncStatus.Pending
        );

        ArrayList<DocumentReference> pending = new ArrayList<>();

        for (SyncItem i : all) {
            DocumentReference docRef = i.getUploadItem();
            if (!synced.contains(docRef.getIndex())) {
                pending.add(docRef);
            }
        }

        return pending;
    }

    /**
     * Precondition: pending is non-empty, which the caller's loop guarantees. Example: previousUri
     * is A and pending holds entries for B then A, so the scan returns the A entry; if no URI
     * matches, the first entry is used.
     */
    private DocumentReference pickDocument(List<DocumentReference> pending, Uri previousUri) {
        for (DocumentReference r : pending) {
            if (previousUri != null && r.getUri().compareTo(previousUri) == 0) {
                return r;
            }
        }

        return pending.get(0);
    }

    private void processDocument(DocumentReference docRef) {
        ServiceCallContext context = new ServiceCallContext();
        // If the tracker does not accept the task, the document is skipped with no notifications;
        // the caller still marks its index as processed.
        if (!this.resultHolder.startTask(docRef.getCount(), context)) {
            return;
        }

        // Announces the document as in progress before any network work, using the state the
        // tracker holds after startTask.
        this.syncStore.notifyDocumentChanged(this.resultHolder.getCurrentTaskData());

        SyncItem syncItem = this.documentStore.getPendingUpdate(docRef.getCount());

        DocumentReference finalState;
        // Only EditMode.Add goes through the add path; every other edit mode is treated as a
        // modification of an existing server file.
        if (syncItem.getEditMode() == EditMode.Add) {
            finalState = processAddedDocument(context, syncItem);
        } else {
            finalState = processModifiedDocument(context, syncItem);
        }

        // Null comes only from processAddedDocument when the sync item lacks its download or
        // upload part, in which case no final notification is sent.
        if (finalState == null) {
            return;
        }

        Log.v(LOG_TAG, "Finishes processing of pending update " +
                        finalState.getDisplayName() +
                        ", final state: " + finalState.getStatus()
        );

        this.syncStore.notifyDocumentChanged(finalState);
    }

    /**
     * Looks up the list that owns target and checks the file out only if that list is a document
     * library; when no list is found it returns without a call. Lookup and service exceptions
     * propagate to uploadDocument, which turns them into a final status.
     */
    private void checkOut(URI target, ServiceCallContext context) throws DataManagerException, ServiceException {
        SpList list = (SpList) ServiceLocator.getSyncService().fetchLookup(
                target,
                new SyncMode(),
                ModelObjectType.MODEL_OBJECT_LIST
        ).getItem();

        if (list == null) {
            return;
        }

        if (list.isDocumentLibrary()) {
            Boolean retVal = this.serviceClient.checkOut(
                    list.getSiteLibrary(),
                    target.toString(),
                    context
            );

            if (!retVal.equals(Boolean.TRUE)) {
                // A false result only logs a warning, and the upload still goes ahead.
                Log.w(LOG_TAG, "Checkout failed, probably the file is checkouted");
            }
        }
    }

    /**
     * Item-side counterpart of checkOut; service and URI errors are logged and swallowed, so item
     * sync always continues to the add or update call.
     */
    private void checkOutItem(ListItemUpdate update, ServiceCallContext context) {
        SharePointItem original = update.getOriginalItem();
        if (original.getSite().isDocumentLibrary()) {
            Boolean retVal;
            try {
                retVal = this.serviceClient.checkOut(
                        original.getSite().getSiteLibrary(),
                        original.getUri().toString(),
                        context
                );
            } catch (ServiceException e) {
                Log.w(LOG_TAG, "Checkout failed due to a service problem", e);
                return;
            } catch (URISyntaxException e) {
                Log.w(LOG_TAG, "Checkout failed due to a problem with the document URI", e);
                return;
            }

            if (!retVal.equals(Boolean.TRUE)) {
                Log.w(LOG_TAG, "Checkout failed, probably the file is already checked out");
            }
        }
    }

    /**
     * Resolves the server record for an uploaded document and saves it with its list; a lookup
     * failure is only logged, so the upload's Finished status stands.
     */
    private void markAsRecent(DocumentReference uploadItem, SpList site) {
        try {
            SharePointItem item = this.syncStore.resolveDocumentRecord(
                    uploadItem,
                    site,
                    new SyncMode()
            );

            ItemSaver.saveItemWithList(item.getSite().getSiteLibrary(), item);
        } catch (DataManagerException e) {
            Log.e(LOG_TAG, "Failed to mark the added document as recent.");
        }
    }

    /**
     * Needs both halves of the sync item: the download item supplies the target list and file
     * name, the upload item supplies the local file. If either is missing, no upload happens and
     * null is returned.
     */
    private DocumentReference processAddedDocument(ServiceCallContext context, SyncItem syncItem) {
        DocumentReference docRef = null;
        UploadResult result = null;

        ListItemUpdate downloadItem = syncItem.getDownloadItem();
        DocumentReference uploadItem = syncItem.getUploadItem();

        if (downloadItem != null && uploadItem != null) {
            String localPath = this.documentStore.getDocumentPath(uploadItem);

            ItemUploader uploader = new ItemUploader(this.serviceClient);

            try {
                SharePointItem originalItem = downloadItem.getOriginalItem();
                // Without a cached original item the target list is unknown, so the entry is
                // failed with not_in_cache and returned straight away, skipping applyFinalState.
                if (originalItem == null) {
                    SyncStatus status = SyncStatus.Error;
                    String error = ResourceStrings.getString2(
                            R.string.not_in_cache
                    );

                    this.resultHolder.onTaskStatusChanged(
                            status,
                            null,
                            error
                    );
                    uploadItem.setMessage(error);
                    uploadItem.setStatus(status);
                    return uploadItem;
                }

                SpList site = originalItem.getSite();
                result = uploader.uploadFile(
                        site,
                        downloadItem.getFileName(),
                        localPath,
                        context
                );

                // Finished is recorded before markAsRecent, so a failure there cannot change the
                // outcome.
                this.resultHolder.onTaskStatusChanged(SyncStatus.Finished, result, "");
                this.markAsRecent(uploadItem, site);
            } catch (DataManagerException e) {
                ExceptionLogger.logError(LOG_TAG, e);
                this.handleUploadFailure(e);
            } catch (ServicePreconditionFailedException e) {
                Log.w(LOG_TAG, e);

                SyncStatus status = SyncStatus.Conflict;

                String error = ResourceStrings.getString2(
                        R.string.conflict_add_document,
                        syncItem.getDisplayName()
                );

                try {
                    URI itemUri = UriHelper.toJavaUri(uploadItem.getUri());
                    SiteSettings site = this.documentStore.findSiteForUri(itemUri);
                    result = this.serviceClient.getDownloadUrl(itemUri, site, context);
                } catch (URISyntaxException e1) {
                    Log.w(LOG_TAG, e1);
                    status = SyncStatus.Error;
                    error = e1.getLocalizedMessage();
                } catch (ServiceException e1) {
                    Log.w(LOG_TAG, e1);
                    status = SyncStatus.Error;
                    error = ResourceStrings.getString2(R.string.generic_application_error);
                }

                this.resultHolder.onTaskStatusChanged(status, result, error);
            } catch (ServiceException e) {
                Log.w(LOG_TAG, e);
                this.resultHolder.onTaskStatusChanged(SyncStatus.Error, null, e.getLocalizedMessage());
            }

            // Runs after every branch except the missing-original early return, so a linked item
            // update follows whatever status the upload ended in.
            applyFinalState();
            docRef = this.resultHolder.getCurrentTaskData();
        }

        return docRef;
    }

    /**
     * Connection-type failures leave the entry Pending with a retry message for a later run; any
     * other failure is final with the exception's message. No upload result is attached in either
     * case.
     */
    private void handleUploadFailure(DataManagerException e) {
        String userMessage;
        SyncStatus finalStatus;

        if (this.isRetryable(e)) {
            finalStatus = SyncStatus.Pending;
            userMessage = ResourceStrings.getString2(R.string.pending_update_upload_failed_retry);
        } else {
            finalStatus = SyncStatus.Error;
            userMessage = e.getLocalizedMessage();
        }

        this.resultHolder.onTaskStatusChanged(finalStatus, null, userMessage);
    }

    /**
     * A Finished upload then syncs its linked list-item update through syncItemById, and a
     * Canceled one removes that item update from the store. Error, Conflict and Pending leave it
     * in place.
     */
    private void applyFinalState() {
        SyncItem currentItem = this.resultHolder.getCurrentTask();
        ListItemUpdate downloadItem = currentItem.getDownloadItem();
        DocumentReference uploadItem = currentItem.getUploadItem();
        if (uploadItem.getStatus() == SyncStatus.Finished) {
            syncItemById(currentItem.getDownloadItem().getIndex());
        } else if (uploadItem.getStatus() == SyncStatus.Canceled) {
            this.documentStore.removeItemUpdate(downloadItem.getIndex());
        }
    }

    /**
     * Converts the Android Uri into a normalized java.net.URI and opens the cached local copy.
     * Either failure is recorded as Error and returned without any server call.
     */
    private DocumentReference processModifiedDocument(ServiceCallContext context, SyncItem syncItem) {
        DocumentReference docRef = syncItem.getUploadItem();
        Uri uri = docRef.getUri();
        URI javaUri;
        try {
            javaUri = new URI(UriHelper.normalizeUri(uri).toString());
        } catch (URISyntaxException e) {
            Log.e(LOG_TAG, "error syncing file", e);
            this.resultHolder.onTaskStatusChanged(
                    SyncStatus.Error,
                    null,
                    ResourceStrings.getString2(R.string.generic_application_error)
            );
            return this.resultHolder.getCurrentTaskData();
        }

        String localPath = this.documentStore.getDocumentPath(docRef);

        InputStream inStream = null;
        try {
            inStream = this.openFile(localPath);
        } catch (FileNotFoundException e) {
            Log.e(LOG_TAG, "error syncing file", e);
            this.resultHolder.onTaskStatusChanged(
                    SyncStatus.Error,
                    null,
                    ResourceStrings.getString2(R.string.file_not_found_syncing_document)
            );
            return this.resultHolder.getCurrentTaskData();
        }
        try {
            return this.uploadDocument(context, docRef, javaUri, inStream);
        } finally {
            // Runs on every exit from uploadDocument, so the stream opened above is always closed.
            FileUtils.closeQuietly((Closeable) inStream);
        }
    }

    /**
     * With no site configured for the URI it records Error with the decoded URL and makes no
     * server call. Otherwise it checks the file out, uploads the stream, and records Finished with
     * the upload result.
     */
    private DocumentReference uploadDocument(ServiceCallContext context, DocumentReference docRef,
                                             URI uri, InputStream inStream) {
        UploadResult result = null;
        SyncStatus finalStatus;
        String userMessage;
        SiteSettings siteSettings = this.documentStore.findSiteForUri(uri);
        try {
            if (siteSettings != null) {
                String name = docRef.getTitle();
                checkOut(uri, context);
                result = this.serviceClient.uploadStream(
                        siteSettings,
                        uri,
                        name,
                        inStream,
                        true,
                        context
                );
                finalStatus = SyncStatus.Finished;
                userMessage = null;
            } else {
                finalStatus = SyncStatus.Error;
                userMessage = ResourceStrings.getString2(
                        R.string.no_sites_for_url,
                        UriUtils.urlDecode(uri.toString())
                );
            }
            this.resultHolder.onTaskStatusChanged(finalStatus, result, userMessage);
        } catch (ServicePreconditionFailedException e) {
            Log.w(LOG_TAG, e);
            userMessage = e.getLocalizedMessage();
            finalStatus = SyncStatus.Conflict;

            try {
                String version = this.serviceClient.getServerVersion(uri, siteSettings, context);
                result = new UploadResult(version, null);
            } catch (ServiceException e1) {
                finalStatus = SyncStatus.Error;
                userMessage = e1.getLocalizedMessage();
            }
            this.resultHolder.onTaskStatusChanged(finalStatus, result, userMessage);
        } catch (ServiceException e) {
            Log.w(LOG_TAG, e);

            finalStatus = SyncStatus.Error;
            // Mapping for other service failures: UPLOAD_CONFLICT gives Error with a conflict
            // message, connection-type codes give Pending for a later retry, and anything else
            // gives Error with the exception's message.
            if (e.getErrorCode() == ErrorType.UPLOAD_CONFLICT) {
                userMessage = ResourceStrings.getString2(R.string.upload_conflict_error);
            } else if (this.isRetryable(e)) {
                finalStatus = SyncStatus.Pending;
                userMessage = ResourceStrings.getString2(R.string.pending_update_upload_failed_retry);
            } else {
                userMessage = e.getLocalizedMessage();
            }

            this.resultHolder.onTaskStatusChanged(finalStatus, null, userMessage);
        } catch (DataManagerException e) {
            Log.w(LOG_TAG, e);
            this.handleUploadFailure(e);
        }

        // Returns the tracker's view rather than docRef, so callers see whatever status and
        // message onTaskStatusChanged recorded.
        docRef = this.resultHolder.getCurrentTaskData();
        return docRef;
    }

    /**
     * Throws FileNotFoundException when the path cannot be opened; the caller owns the returned
     * stream and must close it.
     */
    private InputStream openFile(String path) throws FileNotFoundException {
        File file = new File(path);
        return new FileInputStream(file);
    }

    /**
     * Same drain pattern as processPendingDocuments, except it always takes the first remaining
     * entry and hands only its index to syncItemById.
     */
    private void processPendingItems() {
        HashSet<Integer> processed = new HashSet<>();

        List<ListItemUpdate> pending = this.fetchPendingItems(processed);
        while (pending.size() > 0
                && ConnectivityMonitor.getInstance().isConnected()
                && !this.stopRequested) {
            Log.v(LOG_TAG, "PendingUpdates task has " +
                            pending.size() +
                            " pending items to process."
            );

            int index = pending.get(0).getIndex();

            this.syncItemById(index);

            processed.add(index);

            pending = this.fetchPendingItems(processed);
        }
    }

    /**
     * Dirty entries are skipped and logged as locked, along with indexes already in synced, so the
     * caller's loop ends once every clean pending item has been tried once.
     */
    private List<ListItemUpdate> fetchPendingItems(HashSet<Integer> synced) {
        List<ListItemUpdate> all = this.documentStore.getListItemUpdates(
                this.listName,
                SyncStatus.Pending
        );

        ArrayList<ListItemUpdate> pending = new ArrayList<>();

        for (ListItemUpdate pu : all) {
            int index = pu.getIndex();
            if (pu.isDirty() || synced.contains(index)) {
                Log.d(LOG_TAG, "Ignored locked pu: " + index);
                continue;
            }

            pending.add(pu);
        }

        return pending;
    }

    /**
     * Used both by the item loop and by applyFinalState during the document phase. When
     * startOperation returns null the item is not claimed, and nothing is sent or notified.
     */
    private void syncItemById(int itemId) {
        ServiceCallContext callCtx = new ServiceCallContext();
        ListItemUpdate update = this.itemStore.startOperation(itemId, callCtx);

        if (update != null) {
            Log.v(LOG_TAG, "Processing of " + update.getIndex() + " will start.");
            this.syncStore.notifyItemChanged(update);
            ListItemUpdate finalUpdate = syncItem(callCtx, update);
            Log.v(LOG_TAG, "Processing of " + update.getIndex() + " has finished. Final state: " + finalUpdate.getStatus());
            this.syncStore.notifyItemChanged(finalUpdate);
        }
    }

    /**
     * The error argument carries the server version header in the conflict case and is null
     * otherwise. The returned value is the tracker's updated current operation.
     */
    private ListItemUpdate finishItem(SyncStatus finalStatus, String error, String message) {
        this.itemStore.updateOperationState(finalStatus, error, message);

        return this.itemStore.getCurrent();
    }

    /**
     * Success updates any pending document's URI, marks Finished, records the server version only
     * if the copy was up to date before the write, and tries an automatic check-in. Example: a
     * not-found response carrying ows_owshiddenversion becomes Conflict with that value; without
     * it the item becomes Error.
     */
    private ListItemUpdate applyServiceResult(ServerResponse result, ListItemUpdate update, SharePointItem original, boolean isUpToDate, ServiceCallContext context) {
        SyncStatus status;
        String versionHeader = null;
        String message = null;

        if (result.isSuccess()) {
            this.updateDocumentUri(original, result);
            status = SyncStatus.Finished;

            if (isUpToDate) {
                this.recordBaseRt(original, context);
            }

            this.autoCheckIn(update, original);
        } else if (result.isNotFound()) {
            status = SyncStatus.Conflict;
            versionHeader = this.getVersionHeader(result);
            if (versionHeader == null) {
                status = SyncStatus.Error;
            }
            message = result.getMessage();
        } else {
            status = SyncStatus.Error;
            message = result.getMessage();
        }

        return this.finishItem(
                status,
                versionHeader,
                message
        );
    }

    /**
     * Uses the same retry rule as document uploads: connection-type codes leave the item Pending
     * with a retry message, and every other code ends it as Error.
     */
    private ListItemUpdate failItem(ServiceException e) {
        SyncStatus status;
        String message;

        if (isRetryable(e)) {
            status = SyncStatus.Pending;
            message = ResourceStrings.getString2(
                    R.string.pending_update_upload_failed_retry
            );
        } else {
            status = SyncStatus.Error;
            message = e.getLocalizedMessage();
        }

        return this.finishItem(
                status,
                null,
                message
        );
    }

    /**
     * An item with no cached original fails immediately. Otherwise it checks out, may resolve the
     * server document, measures isUpToDate, aligns the content type, then calls addItem or
     * updateItem and maps the response.
     */
    private ListItemUpdate syncItem(ServiceCallContext context, ListItemUpdate update) {
        ListItemUpdate retVal;

        SharePointItem original = update.getOriginalItem();
        if (original == null) {
            return this.finishItem(
                    SyncStatus.Error,
                    null,
                    ResourceStrings.getString2(R.string.not_in_cache)
            );
        }

        this.checkOutItem(update, context);

        // An item without an id has not been created on the server yet.
        boolean isAdd = original.getItemId() == null;

        boolean isDoc = ContentType.isItemType(update.getContentTypeId());

        // A new document-type item is not created with addItem; its server record is resolved
        // first and then updated like an existing item. A lookup failure ends the item as Error.
        if (isAdd && isDoc) {
            try {
                original = this.syncStore.resolveItemDocument(
                        update,
                        original.getSite(),
                        new SyncMode()
                );
            } catch (DataManagerException e) {
                Log.e(LOG_TAG, "Failed to get the item from SharePoint.");
                return this.finishItem(
                        SyncStatus.Error,
                        null,
                        e.getLocalizedMessage()
                );
            }
        }

        try {
            // Computed before the add or update call and used only afterwards, by
            // applyServiceResult on success.
            boolean isUpToDate = this.isUpToDate(original, context);
            this.syncItemName(update, original);
            ServerResponse result;
            // Only new non-document items are created with addItem; new document items and all
            // existing items go through updateItem on original.
            if (isAdd && !isDoc) {
                result = this.serviceClient.addItem(
                        original.getSite(),
                        update.getContentTypeId(),
                        update.getFieldValues(),
                        update.getFileName(),
                        context
                );
            } else {
                result = this.serviceClient.updateItem(
                        original,
                        update.getFieldValues(),
                        context
                );
            }

            retVal = this.applyServiceResult(
                    result,
                    update,
                    original,
                    isUpToDate,
                    context
            );
        } catch (ServiceException e) {
            retVal = failItem(e);
        }

        return retVal;
    }

    /**
     * If the update names a different content type that the list knows, the item switches to it.
     * An unknown id leaves the item's current type unchanged.
     */
    private void syncItemName(ListItemUpdate u, SharePointItem item) {
        String ctId = u.getContentTypeId();
        if (!item.getContentTypeId().equals(ctId)) {
            ContentType ct = item.getSite().findContentType(ctId);
            if (ct != null) {
                item.setContentTypeId(ctId);
                item.setContentType(ct);
            }
        }
    }

    /**
     * Applies only to updates whose getEditMode() is EditMode.Add. A failed call is logged and
     * does not change the item's Finished status.
     */
    private void autoCheckIn(ListItemUpdate update, SharePointItem result) {
        if (update.getEditMode() == EditMode.Add) {
            SpList site = result.getSite();
            boolean isDocLibrary = site.isDocumentLibrary();
            ContentType ct = site.findContentType(update.getContentTypeId());
            String ext = (String) update.getFieldValues().get("FileLeafRef");

            // Checks in when the list is a document library, or when the update's content type
            // matches the FileLeafRef field value. The check-in is sent with an empty comment.
            boolean canCheckIn = isDocLibrary || (ct != null && ct.hasMatchingFields(ext));
            if (canCheckIn) {
                try {
                    this.serviceClient.checkIn(result, "", new SyncMode());
                } catch (ServiceException e) {
                    Log.w(LOG_TAG, "Attempt to automatically check-in the added document failed.", e);
                }
            }
        }
    }

    /**
     * Only the three connection-type codes count as retryable; every other code, including null,
     * is treated as a final failure.
     */
    private boolean isRetryable(SPException e) {
        ErrorType errorCode = e.getErrorCode();
        return errorCode == ErrorType.CONNECTION_ERROR
                || errorCode == ErrorType.SERVER_CONNECT_ERROR
                || errorCode == ErrorType.SERVER_CONNECT_TIMEOUT;
    }

    /**
     * True only for a document-type item that has a pending document with a title, and only when
     * the server version fetched for that document equals the title. Any lookup or service failure
     * yields false.
     */
    private boolean isUpToDate(SharePointItem item, ServiceCallContext context) {
        boolean retVal = false;

        if (item.isDocumentType()) {
            DocumentReference dRef = this.findPendingDocument(item.getUrl());
            if (dRef != null && dRef.getTitle() != null) {
                String baseRt = this.fetchBaseRt(
                        item,
                        dRef.getUri(),
                        context
                );

                if (baseRt != null && baseRt.equals(dRef.getTitle())) {
                    retVal = true;
                }
            }
        }

        return retVal;
    }

    /**
     * Scans Pending document updates by state, which is not filtered by this task's list name, and
     * returns the first one whose relative path equals url, or null.
     */
    private DocumentReference findPendingDocument(String url) {
        DocumentReference retVal = null;

        List<SyncItem> pending = this.documentStore.getItemUpdatesByState(
                new SyncStatus[]{SyncStatus.Pending}
        );

        for (SyncItem s : pending) {
            String uri = s.getUploadItem().getRelativePath();
            if (uri != null && uri.equals(url)) {
                retVal = s.getUploadItem();
                break;
            }
        }

        return retVal;
    }

    /**
     * Returns null when the URI cannot be normalized or the version request fails; both cases are
     * only logged.
     */
    private String fetchBaseRt(SharePointItem item, Uri itemUri, ServiceCallContext context) {
        String rt = null;

        URI uri;
        try {
            uri = new URI(UriHelper.normalizeUri(itemUri).toString());
        } catch (URISyntaxException e) {
            Log.e(LOG_TAG, "Unable to parse uri", e);
            return rt;
        }

        try {
            rt = this.serviceClient.getServerVersion(
                    uri,
                    item.getSite().getSiteLibrary().getSourceItem(),
                    context
            );
        } catch (ServiceException e) {
            Log.e(LOG_TAG, "Unable to get the current base rt", e);
        }

        return rt;
    }

    /**
     * After a successful write, stores the server's current version against the pending document's
     * URI through updateLocalPath. Nothing is stored when no document matches or the version fetch
     * returns null.
     */
    private void recordBaseRt(SharePointItem item, ServiceCallContext context) {
        DocumentReference dRef = this.findPendingDocument(item.getUrl());
        if (dRef != null) {
            String baseRt = this.fetchBaseRt(
                    item,
                    dRef.getUri(),
                    context
            );
            if (baseRt != null) {
                this.documentStore.updateLocalPath(dRef.getUri(), baseRt);
            }
        }
    }

    /**
     * Null when the response has no headers or lacks ows_owshiddenversion; applyServiceResult then
     * downgrades a not-found result from Conflict to Error.
     */
    private String getVersionHeader(ServerResponse result) {
        return result.getHeaders() != null
                ? result.getHeaders().get("ows_owshiddenversion")
                : null;
    }

    /**
     * Builds a temporary item from the response headers to work out the document's URI after the
     * update. If it differs from the pending document's URI, the pending entry is moved. Failures
     * are logged and leave the entry where it was.
     */
    private void updateDocumentUri(SharePointItem item,
					               ServerResponse result) {
        DocumentReference docRef = this.findPendingDocument(item.getUrl());
        if (docRef != null) {
            Uri oldUri = docRef.getUri();
            Map<String, String> headers = result.getHeaders();
            if (headers != null) {
                SharePointItem item1 = new SharePointItem();
                item1.setSite(item.getSite());
                item1.setProperties(headers);
                item1.applyProperties();
                Uri uri;
                try {
                    uri = ServiceLocator.getSyncService().getItemUri(item1);
                } catch (URISyntaxException e) {
                    Log.e(LOG_TAG, "Couldn't create a document URI", e);
                    return;
                }
                if (!uri.equals(oldUri)) {
                    try {
                        this.documentStore.moveDocumentUpdate(oldUri, uri);
                    } catch (DataAdapterException e) {
                        Log.e(LOG_TAG, "Couldn't update a document name", e);
                    }
                }
            }
        }
    }

    @Override
    public void onCancel() {
        // The flag is set first so neither loop starts another entry; the two stop calls then act
        // on any upload or item operation already in progress.
        this.stopRequested = true;
        this.resultHolder.stopTask();
        this.itemStore.stopCurrent();
    }
}
