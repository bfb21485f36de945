/*
 * Drives the offline synchronization of lists, keyed by item id. A request for an item registers a
 * waiting ticket; if the item has no running task, a task is started. It uploads pending changes
 * when there are any, otherwise it fetches server changes, followed by a document download for
 * libraries. Workers report back through the GetChangesListener and DownloadCallback methods.
 * Finishing an item releases the tickets created before the run began and runs the item again when
 * newer tickets remain. The task, ticket and batch state is read and changed under the object's
 * monitor, and most listener notices are queued on a single callback thread. The class also serves
 * cached document paths, downloading them on demand, and creates, submits, cancels, retries and
 * restores pending records.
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
import com.lorvotor.shareplus.api.ItemObserver;
import com.lorvotor.shareplus.api.ItemSetCallback;
import com.lorvotor.shareplus.api.LifecycleListener;
import com.lorvotor.shareplus.api.ProgressCallback;
import com.lorvotor.shareplus.api.QueryListener;
import com.lorvotor.shareplus.api.ShareManager;
import com.lorvotor.shareplus.api.StatusEvent;
import com.lorvotor.shareplus.api.SyncListItem;
import com.lorvotor.shareplus.api.SyncMode;
import com.lorvotor.shareplus.field.ContentType;
import com.lorvotor.shareplus.field.DocumentReference;
import com.lorvotor.shareplus.field.UploadResult;
import com.lorvotor.shareplus.field.ListItemUpdate;
import com.lorvotor.shareplus.field.ResultCode;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.field.SpList;
import com.lorvotor.shareplus.field.SpListStats;
import com.lorvotor.shareplus.field.SyncItem;
import com.lorvotor.shareplus.field.SyncStatus;
import com.lorvotor.shareplus.field.ListSyncStatus;
import com.lorvotor.shareplus.field.ListSyncStatus.SyncState;
import com.lorvotor.shareplus.field.ItemTally;
import com.lorvotor.shareplus.tasks.DownloadLibraryDocsTask;
import com.lorvotor.shareplus.tasks.DownloadLibraryDocsTask.DownloadCallback;
import com.lorvotor.shareplus.tasks.GetChangesTask;
import com.lorvotor.shareplus.tasks.GetChangesTask.GetChangesListener;
import com.lorvotor.shareplus.tasks.OperationTracker;
import com.lorvotor.shareplus.tasks.TaskResult;
import com.lorvotor.shareplus.svclient.ServiceException;
import com.lorvotor.shareplus.svclient.SharePointService;
import com.lorvotor.shareplus.ui.model.CacheValidator;
import com.lorvotor.utils.FileUtils;
import com.lorvotor.utils.ResourceStrings;
import com.lorvotor.utils.UriUtils;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Coordinates the offline synchronization of lists: uploads pending changes, fetches the changes
 * from the server, downloads the documents of libraries and notifies the registered listeners.
 */
public final class SyncManager implements ShareManager, DownloadCallback, GetChangesListener {
    /**
     * Phases of the sync worker.
     */
    private enum SyncStep {
        /**
         * Which worker an item currently runs. beginItemSync cancels only a DOWNLOAD_DOCUMENTS
         * step, deleteItemRecord cancels any step but UPLOAD, and NONE marks a fresh or canceled
         * task.
         */
        NONE, UPLOAD, GET_CHANGES_SINCE_TOKEN, DOWNLOAD_DOCUMENTS
    }

    private CacheStore context;
    private DataService dataAdapter;
    private SharePointService serviceClient;
    /**
     * While set, the public entry points that check it return without effect or with a false
     * result.
     */
    private boolean shutdown;
    private List<LifecycleListener> syncListeners;
    /**
     * Shared with the upload tasks. It is asked whether a document URI is being uploaded
     * (submitRecord) and to cancel the task for a URI (isRecordLocked).
     */
    private UploadTaskController lockManager;
    /**
     * Passed to every upload task. isRecordLocked asks it to stop the operation for an item update
     * index.
     */
    private OperationTracker changeTracker;
    /**
     * callbackExecutor has a single thread, so listener notices run one at a time in the order
     * they were queued. uploadExecutor also has one thread, so uploads run one after another,
     * while change fetches and downloads each run up to three at once.
     */
    private ExecutorService callbackExecutor, uploadExecutor, changesExecutor, downloadExecutor;
    /**
     * Tickets of the callers waiting for each item. An entry is created on the first request and
     * removed when the item finishes with no ticket left.
     */
    private Map<String, ItemWaiters> waitersByItem = new HashMap<String, ItemWaiters>();
    /**
     * One task per item being synchronized. Its size going from 0 to 1 and back to 0 decides when
     * the sync-started and sync-ended notices go out.
     */
    private Map<String, SyncTask> tasksByItem = new HashMap<String, SyncTask>();
    /**
     * Told onStarted or onFinished when offline sync is enabled or disabled for a list.
     * Copy-on-write iteration on the callback thread sees a snapshot, so concurrent add or remove
     * does not disturb it.
     */
    private CopyOnWriteArrayList<ProgressCallback> itemListeners = new CopyOnWriteArrayList<ProgressCallback>();
    private List<ItemSetCallback> documentListeners;
    private List<QueryListener> statusListeners;
    private List<ItemObserver> itemCacheListeners;
    /**
     * State of the single batch started by awaitSync. A new batch can start only after this one is
     * no longer active.
     */
    private SyncBatch syncBatch = new SyncBatch();
    /**
     * Documents currently being downloaded by getDocumentPath, keyed by label. A copy is handed to
     * each newly registered status listener.
     */
    private Map<String, SharePointItem> cachedDocuments = new HashMap<String, SharePointItem>();

    /**
     * The tickets a running batch still waits for, the latch awaitSync blocks on, and whether the
     * batch is running.
     */
    private static class SyncBatch {
        private ArrayList<Ticket> pendingTickets = new ArrayList<Ticket>();
        private CountDownLatch completionLatch;
        private boolean active;

        /**
         * Drops the released tickets and returns how many remain, where zero means every item of
         * the batch has finished. For example, a batch holding tickets a, b and c that gets {a}
         * back returns 2.
         */
        int removeCompleted(Collection<Ticket> ticketList) {
            pendingTickets.removeAll(ticketList);
            return pendingTickets.size();
        }
    }

    /**
     * The tickets of one item, in creation order.
     */
    private static class ItemWaiters {
        private ArrayList<Ticket> tickets = new ArrayList<Ticket>();

        void addTicket(Ticket ticket) {
            tickets.add(ticket);
        }

        /**
         * Releases and returns the tickets whose timestamp lies outside (startedAt, now]. Tickets
         * created while the current run was underway stay, because they need another run. It
         * iterates over a copy since releaseTicket removes from the list. Example: startedAt 1000,
         * now 2000, tickets at 900 and 1500; 900 is released and 1500 is kept.
         */
        Collection<Ticket> collectExpired(long startedAt) {
            ArrayList<Ticket> completed = new ArrayList<Ticket>();
            long endedAt = System.currentTimeMillis();
            for(Ticket ticket: new ArrayList<Ticket>(tickets)) {
                if(ticket.timestamp > startedAt && ticket.timestamp <= endedAt) {
                    continue;
                }
                releaseTicket(ticket);
                completed.add(ticket);
            }
            return completed;
        }

        /**
         * Counting the latch down wakes a caller blocked in awaitItem. Because the latch starts at
         * 1, any later count-down of the same ticket has no further effect.
         */
        void releaseTicket(Ticket ticket) {
            tickets.remove(ticket);
            ticket.latch.countDown();
        }

        /**
         * True as soon as one ticket was created strictly after startedAt; a ticket in the same
         * millisecond does not count.
         */
        boolean hasNewerTicket(long startedAt) {
            boolean newer = false;
            for(Ticket ticket: tickets) {
                if(ticket.timestamp > startedAt) {
                    newer = true;
                    break;
                }
            }
            return newer;
        }

        /**
         * True when the item has waiters and none asked again after the run started. Example:
         * startedAt 1000 with a ticket at 900 gives true; adding a ticket at 1200 gives false.
         */
        boolean hasTicketSince(long startedAt) {
            return tickets.size() > 0 && !hasNewerTicket(startedAt);
        }
    }

    /**
     * One request for an item. Its creation time in milliseconds is compared with the run start,
     * and its latch is released once.
     */
    private static class Ticket {
        private String itemId;
        private long timestamp;
        private CountDownLatch latch = new CountDownLatch(1);
    }

    /**
     * Run state of one item: the current step, the start time used as the ticket boundary, the
     * last published status and the worker that cancel reaches.
     */
    private static class SyncTask {
        private String itemId;
        private SyncStep step = SyncStep.NONE;
        private long startedAt;
        private ListSyncStatus status = new ListSyncStatus(SyncState.Pending);
        private CancelCallback worker;

        /**
         * Acts only while a worker is set. Clearing the worker and resetting the step makes
         * repeated calls no-ops and keeps beginItemSync from canceling again.
         */
        void cancel() {
            if(worker != null) {
                worker.onCancel();
                worker = null;
                step = SyncStep.NONE;
            }
        }
    }

    /**
     * The listener lists are copy-on-write so that the callback thread can iterate them while
     * other threads register. recoverInterruptedWork runs last, so updates found in the Processing
     * state are failed before any sync can start.
     */
    public SyncManager(DataService dataAdapter, SharePointService serviceClient, CacheStore context) {
        this.dataAdapter = dataAdapter;
        this.serviceClient = serviceClient;
        this.context = context;
        syncListeners = new CopyOnWriteArrayList<LifecycleListener>();
        documentListeners = new CopyOnWriteArrayList<ItemSetCallback>();
        statusListeners = new CopyOnWriteArrayList<QueryListener>();
        itemCacheListeners = new CopyOnWriteArrayList<ItemObserver>();
        callbackExecutor = Executors.newFixedThreadPool(1);
        uploadExecutor = Executors.newFixedThreadPool(1);
        changesExecutor = Executors.newFixedThreadPool(3);
        downloadExecutor = Executors.newFixedThreadPool(3);
        lockManager = new UploadTaskController(dataAdapter);
        changeTracker = new OperationTracker(dataAdapter);
        recoverInterruptedWork(dataAdapter);
    }

    /**
     * Fire-and-forget request: the ticket's latch is never awaited, but the ticket still keeps the
     * item tracked until a finish releases it.
     */
    @Override
    public synchronized void ensureItemSynced(final String itemId) {
        if(shutdown) {
            return;
        }
        beginItemSync(itemId);
    }

    /**
     * The ticket is created under the monitor, but the wait happens outside it, because the
     * finishing callbacks synchronize on this object and could not run while the waiter held it.
     * Returns true once the ticket is released by a finish or by endBatch, and false on shutdown
     * or interruption.
     */
    @Override
    public boolean awaitItem(final String itemId) {
        boolean completed = false;
        Ticket task;
        synchronized(this) {
            if(shutdown) {
                return false;
            }
            task = beginItemSync(itemId);
        }
        try {
            task.latch.await();
            completed = true;
        } catch(InterruptedException ex) {
            Log.e("SyncManager", "Interrupted", ex);
        }
        return completed;
    }

    /**
     * The caller holds the monitor. Every call adds a ticket, but only the first request for an
     * idle item creates its task and starts work. Notices are queued instead of called, so
     * listeners never run under the lock.
     */
    private Ticket beginItemSync(final String itemId) {
        boolean started = false;
        Ticket task = createTask(itemId);
        SyncTask service = tasksByItem.get(itemId);
        // no task for the item yet: register a new one
        if(service == null) {
            started = true;
            tasksByItem.put(itemId, service = new SyncTask());
            service.itemId = itemId;
            final ListSyncStatus result = service.status;
            // A size of 1 means this is the only tracked item, so synchronization as a whole just
            // went from idle to busy. The sync-started notice is queued ahead of the item's
            // status.
            if(tasksByItem.size() == 1) {
                callbackExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        notifySyncStarting();
                        notifyStatusStarted(itemId, result);
                    }
                });
            }
            else {
                callbackExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        notifyStatusStarted(itemId, result);
                    }
                });
            }
        }
        // start the work of a new task, or cancel a running document download
        if(started) {
            startPendingWork(itemId);
        }
        else if(service.step == SyncStep.DOWNLOAD_DOCUMENTS) {
            service.cancel();
        }
        return task;
    }

    /**
     * Any pending document or list item update sends the item to upload first. Otherwise startedAt
     * is stamped here, and this is the boundary that collectExpired and hasTicketSince use to
     * decide which tickets the coming run serves.
     */
    private void startPendingWork(final String itemId) {
        // pending uploads come first
        if((dataAdapter.getDocumentUpdates(itemId, SyncStatus.Pending).size()
                + dataAdapter.getListItemUpdates(itemId, SyncStatus.Pending).size()) > 0) {
            startUpload(itemId);
        }
        else {
            final SyncTask task = tasksByItem.get(itemId);
            task.startedAt = System.currentTimeMillis();
            startChangesFetch(itemId);
        }
    }

    /**
     * Storing the worker lets cancel and endBatch reach it. Step UPLOAD keeps deleteItemRecord
     * from canceling it, and the single upload thread queues it behind other uploads.
     */
    private void startUpload(final String itemId) {
        PendingUpdatesSyncTask uploadTask = new PendingUpdatesSyncTask(this, dataAdapter, serviceClient,
                lockManager, changeTracker, itemId);
        SyncTask service = tasksByItem.get(itemId);
        service.worker = uploadTask;
        service.step = SyncStep.UPLOAD;
        uploadExecutor.execute(uploadTask);
    }

    /**
     * Moves the item's ticket boundary to now, so tickets created up to this moment count as
     * served by the current run. The item must be tracked, since its task is used directly.
     */
    public synchronized void touchItem(String itemId) {
        if(shutdown) {
            return;
        }
        SyncTask service = tasksByItem.get(itemId);
        service.startedAt = System.currentTimeMillis();
    }

    /**
     * Request the refresh of the element referred by the given item
     * 
     * @param itemId the unique identification of the item
     */
    public synchronized void refreshItem(String itemId) {
        if(shutdown) {
            return;
        }
        if(dataAdapter.getListSyncState(itemId) != null) {
            startChangesFetch(itemId);
        }
        else {
            finishItem(false, itemId);
        }
    }

    /**
     * Replaces the task's status with ProcessingItems and publishes it through removeValue. The
     * captured final status object is the one published, even if task.status changes before the
     * runnable runs.
     */
    @Override
    public synchronized void onChangesStarted(String itemId) {
        if(shutdown) {
            return;
        }
        final SyncTask task = tasksByItem.get(itemId);
        final ListSyncStatus status = new ListSyncStatus(SyncState.ProcessingItems);
        task.status = status;
        callbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                notifyStatusUpdated(task.itemId, status);
            }
        });
    }

    /**
     * Goes on to the download only when the fetch succeeded, the list is a document library and no
     * ticket arrived since the run started. Otherwise the item finishes with the result's error,
     * which is null on success, and downloadFinished set, so a filter-added event goes out. If a
     * newer ticket exists, finishing keeps it and restarts the item instead of downloading stale
     * state.
     */
    @Override
    public synchronized void onChangesReceived(String itemId, TaskResult result, SpList spList) {
        if(shutdown) {
            return;
        }
        final SyncTask task = tasksByItem.get(itemId);
        ItemWaiters waiters = waitersByItem.get(itemId);
        if(result.isSuccess() && spList.isDocumentLibrary() && waiters.hasTicketSince(task.startedAt)) {
            startDownload(spList, task);
        }
        else {
            finishItemWithError(true, itemId, result.getError());
        }
    }

    /**
     * The list name serves as the item id, as in getItems. The ProcessingDocuments status is
     * published through appendValue, and setting the step lets a new request cancel this download.
     */
    private void startDownload(final SpList spList, SyncTask service) {
        callbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                notifyStatusChanged(spList.getName(), new ListSyncStatus(SyncState.ProcessingDocuments));
            }
        });
        DownloadLibraryDocsTask downloadTask = new DownloadLibraryDocsTask(dataAdapter, spList, this);
        service.worker = downloadTask;
        service.step = SyncStep.DOWNLOAD_DOCUMENTS;
        service.status = new ListSyncStatus(SyncState.ProcessingDocuments);
        downloadExecutor.execute(downloadTask);
    }

    /**
     * A completed download finishes the item with downloadFinished set and no error.
     */
    @Override
    public synchronized void onDownloadFinished(String itemId) {
        if(shutdown) {
            return;
        }
        finishItem(true, itemId);
    }

    private void finishItem(boolean downloadFinished, String itemId) {
        finishItemWithError(downloadFinished, itemId, null);
    }

    /**
     * Publishes the recomputed status, releases the tickets from before the run, then either drops
     * the item or runs it again, and finally advances the batch. Tickets are released before the
     * size check, so the check sees only requests made during the run.
     */
    private void finishItemWithError(boolean downloadFinished, String itemId, Exception error) {
        // finalize the current work
        final SyncTask task = tasksByItem.get(itemId);
        // The in-progress status is replaced by one computed from stored statistics, so a task
        // that is kept for another run reports the last result through getItemStatus.
        ListSyncStatus result = task.status = computeItemStatus(itemId);
        final StatusEvent detail = new StatusEvent(itemId, error, result);
        if(downloadFinished) {
            callbackExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    notifyFilterAdded(detail);
                }
            });
        }
        ItemWaiters waiters = waitersByItem.get(itemId);
        // release the tickets that were not created during the current run
        Collection<Ticket> completed = waiters.collectExpired(task.startedAt);
        // without further waiters the item is done, otherwise it runs again
        if(waiters.tickets.size() == 0) {
            waitersByItem.remove(itemId);
            tasksByItem.remove(itemId);
            // No tracked item is left, so the sync-ended notice follows the filter-removed notice
            // in the same runnable, which keeps their order.
            if(tasksByItem.size() == 0) {
                callbackExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        notifyFilterRemoved(detail);
                        notifySyncEnded();
                    }
                });
            }
            else {
                callbackExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        notifyFilterRemoved(detail);
                    }
                });
            }
        }
        else {
            // Tickets kept for another run are released by a later finish, once the new run's
            // startedAt is at or after their timestamps.
            startPendingWork(itemId);
        }
        // Removes this finish's released tickets from the batch; the batch ends when none remain.
        // Example: batch tickets {a, b}; finishing a leaves 1, and finishing b leaves 0 and calls
        // notifyAllFinished.
        if(syncBatch.active && syncBatch.removeCompleted(completed) == 0) {
            notifyAllFinished();
        }
    }

    /**
     * The caller holds the monitor. active is cleared before the latch is counted down, so the
     * thread woken in awaitSync already sees the batch as over and can start another.
     */
    private void notifyAllFinished() {
        callbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                notifyBatchFinished();
            }
        });
        syncBatch.active = false;
        syncBatch.completionLatch.countDown();
    }

    /**
     * Creates the waiters entry on demand. The millisecond timestamp means a ticket made in the
     * same millisecond as startedAt counts as older, not newer.
     */
    private Ticket createTask(String itemId) {
        ItemWaiters waiters = waitersByItem.get(itemId);
        if(waiters == null) {
            waitersByItem.put(itemId, waiters = new ItemWaiters());
        }
        Ticket task = new Ticket();
        task.itemId = itemId;
        task.timestamp = System.currentTimeMillis();
        waiters.addTicket(task);
        return task;
    }

    /**
     * Fetches for different lists can overlap on the three-thread executor. Replacing the worker
     * and step makes cancel reach the fetch, and the item must already have a task.
     */
    private void startChangesFetch(final String itemId) {
        GetChangesTask changesTask = new GetChangesTask(dataAdapter, serviceClient, itemId, this);
        SyncTask info = tasksByItem.get(itemId);
        info.worker = changesTask;
        info.step = SyncStep.GET_CHANGES_SINCE_TOKEN;
        changesExecutor.execute(changesTask);
    }

    @Override
    public synchronized boolean isTracked(String itemId) {
        return tasksByItem.get(itemId) != null;
    }

    /**
     * Starts a batch over every synced list and every list with pending updates, then blocks until
     * all its tickets are released or endBatch runs. It returns at once on shutdown, while another
     * batch is active or when there is nothing to sync (null latch). Interruption is rethrown as
     * IllegalStateException.
     */
    @Override
    public void awaitSync() {
        CountDownLatch latch = beginBatch();
        if(latch != null) {
            try {
                latch.await();
            } catch(InterruptedException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    /**
     * The batch-started notice is queued before the tickets are made. Ids already running just
     * gain a ticket through beginItemSync, which also counts toward the batch.
     */
    private synchronized CountDownLatch beginBatch() {
        CountDownLatch result = null;
        if(!shutdown && !syncBatch.active) {
            Collection<String> id = collectPendingIds();
            if(id.size() != 0) {
                callbackExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        notifyBatchStarted();
                    }
                });
                syncBatch.active = true;
                syncBatch.completionLatch = new CountDownLatch(1);
                for(String item: id) {
                    Ticket ticket = beginItemSync(item);
                    syncBatch.pendingTickets.add(ticket);
                }
                result = syncBatch.completionLatch;
            }
        }
        return result;
    }

    /**
     * The LinkedHashSet merges both sources by string equality and keeps order: synced list names
     * first, then the remote URLs of Pending updates. A list appears once only when its name
     * equals the URL string.
     */
    private Collection<String> collectPendingIds() {
        LinkedHashSet<String> pendingLibs = new LinkedHashSet<String>();
        for(SpList spList: dataAdapter.getSyncedLists()) {
            pendingLibs.add(spList.getName());
        }
        for(SyncItem item: dataAdapter.getAllPendingUpdates()) {
            if(item.getStatus() == SyncStatus.Pending) {
                pendingLibs.add(item.getRemoteUrl());
            }
        }
        return pendingLibs;
    }

    /**
     * Releases every batch ticket early, cancels the worker of items that have no other waiter,
     * and ends the batch, which wakes awaitSync. Items still awaited by other callers keep
     * running.
     */
    @Override
    public synchronized void endBatch() {
        if(shutdown) {
            return;
        }
        if(syncBatch.active) {
            for(Ticket ticket: syncBatch.pendingTickets) {
                ItemWaiters list = waitersByItem.get(ticket.itemId);
                list.releaseTicket(ticket);
                SyncTask task = tasksByItem.get(ticket.itemId);
                if(list.tickets.size() == 0) {
                    task.cancel();
                }
            }
            syncBatch.pendingTickets.clear();
            notifyAllFinished();
        }
    }

    @Override
    public void addItemListener(ProgressCallback listener) {
        itemListeners.add(listener);
    }

    @Override
    public void removeItemListener(ProgressCallback listener) {
        itemListeners.remove(listener);
    }

    /**
     * For a known site whose sync state is created, the list joins a running batch so awaitSync
     * also waits for it, and item listeners get onStarted. Outside a batch no sync is started
     * here. Returns false on shutdown, for an unknown site, or when the sync state is not created.
     */
    @Override
    public synchronized boolean deleteItem(final String itemId) {
        boolean result = false;
        if(shutdown) {
            return result;
        }
        if(dataAdapter.findSite(itemId) != null && (result = dataAdapter.createListSyncState(itemId))) {
            if(syncBatch.active) {
                Ticket task = beginItemSync(itemId);
                syncBatch.pendingTickets.add(task);
            }
            callbackExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    for(ProgressCallback listener: itemListeners) {
                        listener.onStarted(itemId);
                    }
                }
            });
        }
        return result;
    }

    /**
     * Disables sync for the list and cancels its running fetch or download. An upload is left to
     * finish the pending changes. Item listeners get onFinished, and the method returns true only
     * when the adapter disabled the sync.
     */
    @Override
    public synchronized boolean deleteItemRecord(SpList spList) {
        boolean result = false;
        if(shutdown) {
            return result;
        }
        if(dataAdapter.disableListSync(spList)) {
            final String itemId = spList.getName();
            SyncTask task = tasksByItem.get(itemId);
            // check if the library is currently active
            if(task != null && task.step != SyncStep.UPLOAD) {
                task.cancel();
            }
            callbackExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    for(ProgressCallback listener: itemListeners) {
                        listener.onFinished(itemId);
                    }
                }
            });
            result = true;
        }
        return result;
    }

    /**
     * The map is changed under the monitor that registerStatusListener also holds, so its snapshot
     * never sees a half-made change. Items with the same label share one entry.
     */
    private void notifyDocumentAdded(final SharePointItem item) {
        synchronized(this) {
            cachedDocuments.put(item.getLabel(), item);
        }
        callbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for(ItemObserver listener: itemCacheListeners) {
                    listener.onItemAdded(item);
                }
            }
        });
    }

    /**
     * The counterpart of notifyDocumentAdded: removes the label under the monitor and queues
     * onItemRemoved for the item cache listeners.
     */
    private void notifyDocumentRemoved(final SharePointItem item) {
        synchronized(this) {
            cachedDocuments.remove(item.getLabel());
        }
        callbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for(ItemObserver listener: itemCacheListeners) {
                    listener.onItemRemoved(item);
                }
            }
        });
    }

    /**
     * Pairs each synced list with its live status if tracked, otherwise with one computed from
     * stored statistics.
     */
    @Override
    public synchronized List<SyncListItem> getItems() {
        List<SyncListItem> cacheItemList = new ArrayList<SyncListItem>();
        for(SpList spList: dataAdapter.getSyncedLists()) {
            cacheItemList.add(new SyncListItem(spList, getItemStatus(spList.getName())));
        }
        return cacheItemList;
    }

    /**
     * Returns the local file path of a cached document, downloading it when absent and a
     * connection exists. The add notice goes out before the download and the remove notice in the
     * finally block, so observers see the document only while it downloads; vector is passed
     * through to the service download.
     */
    @Override
    public String getDocumentPath(SharePointItem item, SyncMode syncMode, int vector)
            throws DataManagerException {
        URI location;
        Uri uri;
        try {
            location = item.getUri();
            uri = UriHelper.buildUri(context, item);
        } catch(URISyntaxException ex) {
            throw new DataManagerException(ErrorType.GENERIC_APPLICATION_ERROR,
                    ResourceStrings.getString2(R.string.generic_application_error),
                    ex);
        }
        String path = dataAdapter.getDocumentFilePath(uri);
        // the document is not yet in the cache
        if(path == null) {
            SpList spList = item.getSite();
            SpListStats stats = dataAdapter.getListSyncState(spList.getName());
            // the parent library was synced and the document has no server change
            if(SpListStats.hasLastModified(stats) && !dataAdapter.isMustDownload(item)) {
                // use the previously downloaded copy if there is one
                path = dataAdapter.getDocumentFilePath(uri);
                if(path != null) {
                    return path;
                }
            }
            // if there is no data connection there is nothing we can do
            ConnectivityMonitor monitor = ConnectivityMonitor.getInstance();
            // Connectivity is checked only after the cache lookups, so documents already cached
            // are served offline.
            if(!monitor.isConnected()) {
                throw new DataManagerException(new ServiceException(ErrorType.CONNECTION_ERROR,
                        ResourceStrings.getString2(R.string.no_data_connection)));
            }
            // cache callback
            notifyDocumentAdded(item);
            // now download the document
            try {
                path = downloadDocument(item, location, uri, syncMode, vector);
            } catch(ServiceException ex) {
                // The item's download state is reset before the failure is rethrown, with the
                // service error kept as the cause.
                discardDocument(item, syncMode);
                throw new DataManagerException(ex);
            } catch(DataAdapterException ex) {
                discardDocument(item, syncMode);
                throw new DataManagerException(ErrorType.GENERIC_APPLICATION_ERROR, ResourceStrings
                        .getString2(R.string.generic_application_error), ex);
            } finally {
                // notify the end
                notifyDocumentRemoved(item);
            }
        }
        return path;
    }

    /**
     * Outside offline mode, marks the item as not downloaded. A failure here is only logged, so
     * the caller's original exception is the one thrown.
     */
    private void discardDocument(SharePointItem item, SyncMode syncMode) {
        if(!syncMode.isOffline()) {
            try {
                dataAdapter.updateItemDownloadState(false, item);
            } catch(DataAdapterException overrideEx) {
                Log.v("SyncManager", "Item's url: " + item.getUrl(), overrideEx);
            }
        }
    }

    /**
     * Conditional download using the ETag of an existing local copy. With no copy, the validator
     * stays null. On not-modified, the existing path is kept and the item is marked downloaded;
     * otherwise the adapter stores the temporary file with the new validator and returns the new
     * path. The finally block deletes the temporary file whether the download succeeded or threw.
     */
    private String downloadDocument(SharePointItem item, URI location, Uri uri, SyncMode syncMode,
            int vector) throws DataManagerException, DataAdapterException, ServiceException {
        String path, localFile = null, validator = null;
        // create a temporary file
        File tempFile = FileUtils.createCacheTempFile("download");
        try {
            // check if the document was previously synced
            path = dataAdapter.getDocumentFilePath(uri);
            // check if there was a previous validator
            if(!org.apache.commons.lang3.StringUtils.isEmpty(path)) {
                // get the expired document if any
                UploadResult expiredItem = dataAdapter.getFileProperties(path);
                // get the last existing validator for this item
                if(expiredItem != null) {
                    validator = expiredItem.getETag();
                }
            }
            // download into the temporary file
            CacheValidator cache = serviceClient.downloadFile(location, tempFile
                    .getAbsolutePath(), item.getSite().getSiteLibrary().getSourceItem(), syncMode, vector,
                    validator);
            // check if the item was modified after the last validator
            if(cache.isNotModified()) {
                dataAdapter.updateItemDownloadState(true, item);
            }
            // store in the data adapter
            else {
                localFile = tempFile.getAbsolutePath();
                path = dataAdapter.startDocumentEdit(item, localFile, cache.getValidator());
            }
        } finally {
            // ensure the temporary file is deleted
            FileUtils.deleteIfExists(tempFile);
        }
        return path;
    }

    /**
     * Applies the server values to the pending record. The document notice runs on the calling
     * thread, while the item record notice is queued, and then the record's list is synced.
     */
    @Override
    public void onRemoteChange(int recordId, Map<String, Object> result) {
        SyncItem record = dataAdapter.updatePendingItem(recordId, result);
        DocumentReference docItem = record.getUploadItem();
        if(docItem != null) {
            notifyDocumentChanged(docItem);
        }
        ListItemUpdate list = record.getDownloadItem();
        notifyItemRecordChanged(list);
        // trigger a synchronization
        ensureItemSynced(record.getRemoteUrl());
    }

    /**
     * Stores the user's column changes and syncs the list by site name. An adapter failure becomes
     * a GENERIC_ERROR carrying only the localized message.
     */
    @Override
    public void applyDocumentChange(SharePointItem item, Map<String, Object> changes)
            throws DataManagerException {
        ListItemUpdate recordItem;
        try {
            recordItem = dataAdapter.addItemChanges(item, changes);
        } catch(DataAdapterException ex) {
            throw new DataManagerException(ErrorType.GENERIC_ERROR, ex.getLocalizedMessage());
        }
        notifyItemRecordChanged(recordItem);
        // trigger a synchronization
        ensureItemSynced(item.getSite().getName());
    }

    /**
     * Creates a record in the cache
     * 
     * @param site the remote URL of the list
     * @param changes the changes as column-value pairs
     * @return the created record
     */
    @Override
    public SyncItem createRecord(String site, String name, String reason, Map<String, Object> changes) {
        // notifyItemChanged runs the document listeners on the calling thread before the sync
        // request.
        SyncItem recordItem = dataAdapter.addNewItem(site, name, reason, changes);
        notifyItemChanged(recordItem.getDownloadItem());
        // trigger a synchronization
        ensureItemSynced(site);
        return recordItem;
    }

    /**
     * Creates an item record for the given list.
     * 
     * @return the created record
     * @throws DataManagerException if the record could not be stored
     */
    @Override
    public SyncItem createItemRecord(SpList site, String description, String fileName,
            String reason, ContentType changes) throws DataManagerException {
        SyncItem record;
        try {
            // An adapter failure is wrapped with the original exception kept as the cause.
            record = dataAdapter.addDocument(site, description, fileName, reason, changes);
        } catch(DataAdapterException ex) {
            throw new DataManagerException(ErrorType.GENERIC_ERROR, ex.getMessage(), ex);
        }
        // check if the record is ready for uploading (does not have required fields to fill in)
        if(!changes.hasMatchingFields(reason)) {
            notifyDocumentChanged(record.getUploadItem());
            // trigger a synchronization
            ensureItemSynced(site.getName());
        }
        return record;
    }

    /**
     * Queued counterpart of notifyItemChanged; both call onResult with the item update.
     */
    private void notifyItemRecordChanged(final ListItemUpdate item) {
        callbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for(ItemSetCallback listener: documentListeners) {
                    listener.onResult(item);
                }
            }
        });
    }

    /**
     * Marks the uploads that were still processing when the manager was created as failed.
     */
    private void recoverInterruptedWork(DataService dataAdapter2) {
        // Document updates found in Processing are flagged by URI, and item updates by index, each
        // with its own recovery message. It uses the passed adapter, not the field.
        for(SyncItem record: dataAdapter2.getItemUpdatesByState(new SyncStatus[] {SyncStatus.Processing})) {
            // mark the interrupted document upload as failed
            dataAdapter2.markDocumentError(record.getUploadItem().getUri(),
                    ResourceStrings.getString2(R.string.upload_document_attempt_failed_recovery));
        }
        for(ListItemUpdate record: dataAdapter2.getItemUpdates(SyncStatus.Processing)) {
            // mark the interrupted item upload as failed
            dataAdapter2.markItemUpdateFailed(record.getIndex(), ResourceStrings.getString2(R.string.upload_item_attempt_failed_recovery));
        }
    }

    /**
     * Stores the specified file for uploading
     * 
     * @param site
     *            the URI of the file
     * @param file
     *            the source file to upload
     * @param replace
     *            option to replace (overwrite) the previous remote file
     * @throws DataManagerException
     */
    @Override
    public void uploadFile(Uri site, File file, boolean replace)
            throws DataManagerException {
        // Reuses the stored update for this URI or makes a new reference. The status after saving
        // decides whether the upload is announced and synced now; a non-Pending update waits.
        DocumentReference docItem = dataAdapter.getDocumentUpdate(site);
        if(docItem == null) {
            docItem = new DocumentReference();
            docItem.setUri(site.toString());
        }
        try {
            dataAdapter.saveDocumentUpdate(docItem, file, replace);
        } catch(DataAdapterException ex) {
            throw new DataManagerException(ErrorType.GENERIC_APPLICATION_ERROR,
                    ResourceStrings.getString2(R.string.generic_application_error),
                    ex);
        }
        // check if the record is ready for uploading
        if(docItem.getStatus() == SyncStatus.Pending) {
            notifyDocumentChanged(docItem);
            // trigger a synchronization
            ensureItemSynced(docItem.getServerUrl());
        }
    }

    /**
     * Submits a record for uploading and synchronization with SharePoint.
     * 
     * @param record
     *            the notification associated to the record
     * @throws DataManagerException
     */
    @Override
    public synchronized void submitRecord(SyncItem record) throws DataManagerException {
        // Runs under the monitor. A record with no original item only gets an error state, and no
        // exception is thrown.
        DocumentReference docItem = record.getUploadItem();
        ListItemUpdate recordItem = record.getDownloadItem();
        if(recordItem.getOriginalItem() == null) {
            String reason = ResourceStrings.getString2(R.string.not_in_cache);
            dataAdapter.setErrorState(docItem, reason);
        }
        else {
            // check if a document needs uploading
            SharePointItem document = resolveDocumentRecord(docItem, recordItem.getOriginalItem()
                    .getSite(), new SyncMode());
            // The upload lock is checked only while some item is tracked. A document URI that is
            // being uploaded makes the submission fail with the already-locked message.
            if(hasPendingTasks()) {
                try {
                    Uri uri = UriHelper.buildUri(context, document);
                    if(lockManager.isProcessingUri(uri)) {
                        throw new DataManagerException(ErrorType.GENERIC_ERROR,
                                ResourceStrings
                                .getString2(R.string.lock_error_document_already_locked));
                    }
                } catch(URISyntaxException ex) {
                    throw new DataManagerException(ErrorType.GENERIC_ERROR, ex
                            .getLocalizedMessage(), ex);
                }
            }
            SyncItem newRecord;
            try {
                newRecord = dataAdapter.attachItemToUpdate(record, document);
            } catch(DataAdapterException ex) {
                throw new DataManagerException(ErrorType.GENERIC_ERROR, ex.getLocalizedMessage(),
                        ex);
            }
            // Only a record the adapter left Pending is announced and synced.
            if(newRecord != null && newRecord.getStatus() == SyncStatus.Pending) {
                notifyRecordChanged(newRecord);
            }
        }
    }

    private void notifyRecordChanged(SyncItem record) {
        DocumentReference docItem = record.getUploadItem();
        if(docItem != null) {
            notifyDocumentChanged(docItem);
        }
        ListItemUpdate recordItem = record.getDownloadItem();
        if(recordItem != null) {
            notifyItemChanged(recordItem);
        }
        // trigger a synchronization
        ensureItemSynced(record.getRemoteUrl());
    }

    /**
     * Resolves the document of the given item changes.
     * 
     * @param recordItem
     *            the item changes generated by the end user
     * @param site
     *            the list through which the resolved document is accessed
     * @return the document resolved
     * @throws DataManagerException
     *             an exception was thrown while accessing the data service
     */
    public SharePointItem resolveItemDocument(ListItemUpdate recordItem, SpList site,
            SyncMode syncMode) throws DataManagerException {
        // get the original item
        SharePointItem item = recordItem.getOriginalItem();
        // retrieve the service URI from the original item and new fileName location
        URI siteUri;
        // Builds the target URI from the list, the new file name and the original file name. A
        // syntax error becomes a generic error without the cause.
        try {
            siteUri = UriUtils.resolveSharePointUri(site, recordItem.getFileName(),
                    item.getFileName());
        } catch(URISyntaxException ex) {
            throw new DataManagerException(ErrorType.GENERIC_ERROR, ResourceStrings
                    .getString2(R.string.generic_application_error));
        }
        // retrieve the document given the new URI
        return loadDocument(siteUri, site, syncMode);
    }

    /**
     * Resolves the given document changes to the target document.
     * 
     * @param docChange
     *            the document changes generated by the end user during an operation over a document
     * @param site
     *            the list through which the resolved document is accessed
     * @return the document resolved
     * @throws DataManagerException
     *             an exception was thrown while accessing the data service
     */
    public SharePointItem resolveDocumentRecord(DocumentReference docChange, SpList site,
            SyncMode syncMode) throws DataManagerException {
        // The stored URI string is normalized and parsed with URI.create, which throws
        // IllegalArgumentException on bad syntax instead of a DataManagerException.
        URI siteUri = URI.create(UriHelper.normalizeUri(docChange.getUri()).toString());
        // retrieve the document given the new URI
        return loadDocument(siteUri, site, syncMode);
    }

    /**
     * Only the URI path is sent to the service. A null answer becomes OBJECT_NOT_FOUND, so callers
     * get either an item or an exception.
     */
    private SharePointItem loadDocument(URI siteUri, SpList site, SyncMode syncMode)
            throws DataManagerException {
        SharePointItem item;
        try {
            item = serviceClient.getListInfo(siteUri.getPath(), site, syncMode);
        } catch(ServiceException ex) {
            throw new DataManagerException(ex);
        }
        if(item == null) {
            throw new DataManagerException(ErrorType.OBJECT_NOT_FOUND,
                    ResourceStrings.getString2(R.string.generic_application_error));
        }
        return item;
    }

    /**
     * Cancels a record that is waiting for required fields
     * 
     * @param recordId
     *            the record ID
     * @return <b>true</b> if the record was canceled successfully, <b>false</b> otherwise
     */
    @Override
    public boolean cancelRecordById(int recordId) {
        // Only document updates waiting for required fields can be canceled by id; any other state
        // returns false.
        SyncItem record = dataAdapter.getPendingUpdate(recordId);
        DocumentReference docItem = record.getUploadItem();
        if (docItem != null && docItem.getStatus() == SyncStatus.WaitingForRequiredFields) {
            return cancelRecord(record);
        }
        return false;
    }

    /**
     * Cancels the item and document uploads of the record.
     * 
     * @param record the record to cancel
     * @return <code>true</code> if anything was canceled
     */
    @Override
    public boolean cancelRecord(SyncItem record) {
        // Both parts are tried independently, and each local status becomes Canceled only when the
        // adapter accepted it. The result is true if either part was canceled.
        boolean directoryChange = false, result = false;
        ListItemUpdate recordItem = record.getDownloadItem();
        if (recordItem != null && dataAdapter.removeIdleItemUpdate(recordItem.getIndex())) {
            recordItem.setStatus(SyncStatus.Canceled);
            notifyItemChanged(recordItem);
            directoryChange = true;
        }
        DocumentReference docItem = record.getUploadItem();
        if (docItem != null && dataAdapter.cancelDocumentUpdate(docItem.getUri())) {
            docItem.setStatus(SyncStatus.Canceled);
            notifyDocumentChanged(docItem);
            directoryChange = true;
        }
        if (directoryChange) {
            result = true;
        }
        return result;
    }

    /**
     * Checks if the record's resources are used by the service.
     * 
     * @param record the notification object
     * @return <code>true</code> if the resources are used, else <code>false</code>
     */
    @Override
    public boolean isRecordLocked(SyncItem record) {
        ListItemUpdate recordItem = record.getDownloadItem();
        // Both calls have side effects: the item operation is stopped first, then the document's
        // upload task is canceled. The result is true if either reports true. Example: stop false
        // and cancel true gives true.
        boolean result = recordItem != null && changeTracker.stopOperation(recordItem.getIndex());
        DocumentReference docItem = record.getUploadItem();
        return docItem != null && lockManager.cancelTaskForUri(docItem.getUri()) ? true : result;
    }

    /**
     * Marks the failed parts of the record as pending again.
     * 
     * @param record the record to retry
     * @return <code>true</code> if anything was marked as pending
     */
    @Override
    public boolean retryRecord(SyncItem record) {
        boolean somethingChanged = false, result = false;
        ListItemUpdate recordItem = record.getDownloadItem();
        // Only parts in Error are retried, and the adapter must accept the retry before the local
        // status turns Pending. One sync request covers both parts.
        if (recordItem != null && recordItem.getStatus() == SyncStatus.Error &&
                dataAdapter.retryFailedItemUpdate(recordItem.getIndex())) {
            recordItem.setStatus(SyncStatus.Pending);
            notifyItemChanged(recordItem);
            somethingChanged = true;
        }
        DocumentReference docItem = record.getUploadItem();
        if (docItem != null && docItem.getStatus() == SyncStatus.Error &&
                dataAdapter.retryFailedDocumentUpdate(docItem.getUri())) {
            docItem.setStatus(SyncStatus.Pending);
            notifyDocumentChanged(docItem);
            somethingChanged = true;
        }
        if (somethingChanged) {
            result = true;
            // trigger a synchronization
            ensureItemSynced(record.getRemoteUrl());
        }
        return result;
    }

    /**
     * Restores or marks a record as pending for uploading to SharePoint. Only parts marked as
     * "Conflict" or "Error" are considered.
     * 
     * @param record
     *            the notification associated to the record
     * @return <b>true</b> if the operation was accepted <b>false</b> otherwise
     */
    @Override
    public boolean restoreRecord(SyncItem record) {
        // Takes parts in Conflict or Error. The helpers below perform the adapter's retry, so the
        // Pending status is set only after it succeeded.
        boolean itemChanged = false, result = false;
        ListItemUpdate recordItem = record.getDownloadItem();
        if (recordItem != null && isItemInError(recordItem)) {
            recordItem.setStatus(SyncStatus.Pending);
            notifyItemChanged(recordItem);
            itemChanged = true;
        }
        DocumentReference docItem = record.getUploadItem();
        if (docItem != null && isDocumentInError(docItem)) {
            docItem.setStatus(SyncStatus.Pending);
            notifyDocumentChanged(docItem);
            itemChanged = true;
        }
        if (itemChanged) {
            result = true;
            // trigger a synchronization
            ensureItemSynced(record.getRemoteUrl());
        }
        return result;
    }

    /**
     * Besides testing the status, calls the adapter's retry for that status. The short-circuit
     * runs only the retry matching the current status and returns its result.
     */
    private boolean isItemInError(ListItemUpdate recordItem) {
        return recordItem.getStatus() == SyncStatus.Conflict && dataAdapter.retryConflictedItemUpdate(recordItem.getIndex()) ||
                recordItem.getStatus() == SyncStatus.Error && dataAdapter.retryFailedItemUpdate(recordItem.getIndex());
    }

    /**
     * Same as isItemInError for document updates, keyed by URI.
     */
    private boolean isDocumentInError(DocumentReference docItem) {
        return docItem.getStatus() == SyncStatus.Conflict && dataAdapter.retryConflictedDocumentUpdate(docItem.getUri()) ||
                docItem.getStatus() == SyncStatus.Error && dataAdapter.retryFailedDocumentUpdate(docItem.getUri());
    }

    @Override
    public void addSyncListener(LifecycleListener listener) {
        syncListeners.add(listener);
    }

    @Override
    public void removeSyncListener(LifecycleListener listener) {
        syncListeners.remove(listener);
    }

    @Override
    public void addDocumentListener(ItemSetCallback listener) {
        documentListeners.add(listener);
    }

    @Override
    public void removeDocumentListener(ItemSetCallback listener) {
        documentListeners.remove(listener);
    }

    /**
     * Runs the listeners on the calling thread, which may hold the monitor when reached from
     * submitRecord.
     */
    public void notifyDocumentChanged(DocumentReference docItem) {
        for(ItemSetCallback listener: documentListeners) {
            listener.addFilter(docItem);
        }
    }

    public void notifyItemChanged(ListItemUpdate item) {
        for(ItemSetCallback listener: documentListeners) {
            listener.onResult(item);
        }
    }

    private void notifySyncStarting() {
        for(LifecycleListener listener: syncListeners) {
            listener.onSyncStarted();
        }
    }

    private void notifySyncEnded() {
        for(LifecycleListener listener: syncListeners) {
            listener.onSyncStopped();
        }
    }

    /**
     * The batch start is reported to the lifecycle listeners as onSyncPaused, and its end
     * (notifyBatchFinished) as onSyncResumed.
     */
    private void notifyBatchStarted() {
        for(LifecycleListener listener: syncListeners) {
            listener.onSyncPaused();
        }
    }

    private void notifyBatchFinished() {
        for(LifecycleListener listener: syncListeners) {
            listener.onSyncResumed();
        }
    }

    /**
     * The active flag is set from the current sync state on the callback thread, just before the
     * status is published.
     */
    private void notifyStatusStarted(String itemId, ListSyncStatus result) {
        result.setActive(dataAdapter.getListSyncState(itemId) != null);
        for(QueryListener listener: statusListeners) {
            listener.setValue(itemId, result);
        }
    }

    private void notifyStatusUpdated(String item, ListSyncStatus result) {
        for(QueryListener listener: statusListeners) {
            listener.removeValue(item, result);
        }
    }

    private void notifyStatusChanged(String item, ListSyncStatus result) {
        for(QueryListener listener: statusListeners) {
            listener.appendValue(item, result);
        }
    }

    private void notifyFilterAdded(StatusEvent detail) {
        for(QueryListener listener: statusListeners) {
            listener.addFilter(detail);
        }
    }

    private void notifyFilterRemoved(StatusEvent detail) {
        for(QueryListener listener: statusListeners) {
            listener.removeFilter(detail);
        }
    }

    /**
     * Registration and the copy happen under the monitor that notifyDocumentAdded and
     * notifyDocumentRemoved hold while changing the map, so the returned documents are those in
     * download at that moment.
     */
    @Override
    public synchronized Collection<SharePointItem> registerStatusListener(QueryListener listener) {
        // register the listener and return the documents currently being downloaded
        statusListeners.add(listener);
        return new ArrayList<SharePointItem>(cachedDocuments.values());
    }

    @Override
    public void unregisterStatusListener(QueryListener listener) {
        statusListeners.remove(listener);
    }

    @Override
    public void addItemCacheListener(ItemObserver listener) {
        itemCacheListeners.add(listener);
    }

    @Override
    public void removeItemCacheListener(ItemObserver listener) {
        itemCacheListeners.remove(listener);
    }

    /**
     * A tracked item reports its task's latest status; otherwise the status is computed from
     * stored data.
     */
    private synchronized ListSyncStatus getItemStatus(String itemId) {
        SyncTask task = tasksByItem.get(itemId);
        return task != null ? task.status : computeItemStatus(itemId);
    }

    /**
     * Precedence: no statistics gives FinishedError when the tally has problems, otherwise
     * OfflineSupportNotEnabled. Then come CredentialsNeeded, then Pending with no last-modified
     * date, then FinishedError for problems or errors, then PartialOk for pending updates or
     * hidden items, else FinishedOk. Example: last-modified set, no errors or problems, 40 visible
     * of 50 items gives PartialOk.
     */
    private ListSyncStatus computeItemStatus(String itemId) {
        ListSyncStatus result;
        SpListStats stats = dataAdapter.getListSyncState(itemId);
        ItemTally sum = dataAdapter.getItemTally(itemId);
        boolean active = stats != null;
        // all items were applied successfully
        SyncState status = SyncState.FinishedOk;
        int errorCount = 0, foldCount = 0, validCount = 0;
        // no statistics: the list is not available offline
        if(stats == null) {
            status = sum.hasProblems() ? SyncState.FinishedError : SyncState.OfflineSupportNotEnabled;
        }
        else {
            errorCount = stats.getErrorCount();
            foldCount = stats.getFolderCount();
            validCount = stats.getVisibleCount();
            // check if authorization was required
            if(stats.getStatus() == ResultCode.NeedsCredentials) {
                status = SyncState.CredentialsNeeded;
            }
            // the last modified-date is null
            else if(stats.getLastModified() == null) {
                status = SyncState.Pending;
            }
            else if(sum.hasProblems() || stats.getErrorCount() > 0) {
                status = SyncState.FinishedError;
            }
            else if(sum.hasPending() || stats.getVisibleCount() < stats.getItemCount()) {
                status = SyncState.PartialOk;
            }
        }
        // Without statistics, the error, folder and visible counts stay 0, and only the tally's
        // counts are reported.
        result = new ListSyncStatus(status, sum.getProblemCount(), errorCount, sum.getPendingCount(), sum
                .getAddCount(), foldCount, validCount);
        result.setActive(active);
        return result;
    }

    /**
     * Going through getItemStatus means lists being synchronized show their live status rather
     * than a recomputed one.
     */
    @Override
    public void refreshStatuses(List<SpList> itemList) {
        // recompute the sync status of each list
        for(SpList item: itemList) {
            ListSyncStatus result = getItemStatus(item.getName());
            item.setSyncStatus(result);
        }
    }

    /**
     * True while any item is tracked; submitRecord uses this to decide whether to check upload
     * locks.
     */
    @Override
    public synchronized boolean hasPendingTasks() {
        return tasksByItem.size() > 0;
    }

    @Override
    public synchronized boolean isBatchRunning() {
        return syncBatch.active;
    }
}
