package com.lorvotor.shareplus.api.impl;

import android.net.Uri;

import com.lorvotor.shareplus.api.DataService;
import com.lorvotor.shareplus.field.DocumentReference;
import com.lorvotor.shareplus.field.EditMode;
import com.lorvotor.shareplus.field.SpList;
import com.lorvotor.shareplus.field.SyncItem;
import com.lorvotor.shareplus.field.SyncStatus;
import com.lorvotor.shareplus.field.UploadResult;
import com.lorvotor.shareplus.svclient.ServiceCallContext;

/**
 * Controls the upload flow of the current task.
 */
public final class UploadTaskController {
    private DataService taskService;

    private TaskHandle currentTask;

    public UploadTaskController(DataService taskService) {
        this.taskService = taskService;
    }

    /**
     * When no item exists at requestId this returns false and keeps the previous task. Otherwise
     * the previous task is replaced without being cancelled.
     */
    public synchronized boolean startTask(int requestId, ServiceCallContext transferCallback) {
        SyncItem downloadTask = taskService.claimPendingUpdate(requestId);
        boolean isStarted;
        if (downloadTask == null) {
            isStarted = false;
        } else {
            currentTask = new TaskHandle(downloadTask, transferCallback);
            isStarted = true;
        }
        return isStarted;
    }

    /**
     * Requires a task from startTask. Returns false when an error or conflict came from a cancelled
     * upload; nothing is reported then. Any status other than Finished, Error, Conflict or Pending
     * throws.
     */
    public synchronized boolean onTaskStatusChanged(SyncStatus status, UploadResult result, String message) {
        SyncItem currentTaskItem = currentTask.getTask();
        DocumentReference remoteFile = currentTaskItem.getUploadItem();
        Uri fileUri = remoteFile.getUri();
        if (status == SyncStatus.Finished) {
            if (currentTaskItem.getEditMode() == EditMode.Edit) {
                taskService.updateDocumentProperties(fileUri, result);
            } else {
                SpList siteList = currentTaskItem.getDownloadItem().getItem().getSite();
                taskService.addDocumentUpdate(remoteFile.getUri(), siteList, result);
            }
        } else if (status == SyncStatus.Error) {
            // Cancellation is checked first. A failure of a cancelled upload is marked Canceled and is
            // never reported as an error.
            if (currentTask.isCancelled()) {
                abortTask();
                return false;
            }
            taskService.markDocumentError(fileUri, message);
        } else if (status == SyncStatus.Conflict) {
            if (currentTask.isCancelled()) {
                abortTask();
                return false;
            }
            // result must not be null for a conflict.
            taskService.markDocumentConflict(fileUri, result.getResourceTag(), message);
        } else if (status == SyncStatus.Pending) {
            taskService.markDocumentPending(fileUri, message);
        } else {
            throw new IllegalArgumentException();
        }
        // The reported status is stored on the upload item. isProcessingFor reads it back through
        // getStatus.
        remoteFile.setStatus(status);
        remoteFile.setMessage(message);
        return true;
    }

    /**
     * Cancels the upload, marks it Canceled, and clears the stored message with null.
     */
    private void abortTask() {
        DocumentReference remoteFile = currentTask.getTask().getUploadItem();
        taskService.forceCancelDocumentUpdate(remoteFile.getUri());
        remoteFile.setStatus(SyncStatus.Canceled);
        remoteFile.setMessage(null);
    }

    /**
     * Cancels current upload, if <code>fileUri</code> matches current uri.
     */
    public synchronized boolean cancelTaskForUri(Uri fileUri) {
        boolean wasCurrentUriUpload;
        if (currentTask != null && currentTask.matchesUri(fileUri)) {
            currentTask.cancel();
            wasCurrentUriUpload = true;
        } else {
            wasCurrentUriUpload = false;
        }
        return wasCurrentUriUpload;
    }

    public synchronized void stopTask() {
        if (currentTask != null) {
            currentTask.cancel();
        }
    }

    /**
     * Needs a successful startTask first, because currentTask is null until then.
     */
    public synchronized SyncItem getCurrentTask() {
        return currentTask.getTask();
    }

    public synchronized DocumentReference getCurrentTaskData() {
        // Returns a new DocumentReference built from the upload item, not the stored instance.
        return new DocumentReference(currentTask.getTask().getUploadItem());
    }

    /**
     * Checks if the requested file is currently being processed.
     * 
     * @param fileUri
     *            filter according to current file's Uri
     * @return true if Uri matches and the file is being processed
     */
    public synchronized boolean isProcessingUri(Uri fileUri) {
        return currentTask != null && currentTask.isProcessingFor(fileUri);
    }

    private static final class TaskHandle {
        private SyncItem task;
        private ServiceCallContext transferCallback;

        public TaskHandle(SyncItem task, ServiceCallContext transferCallback) {
            this.task = task;
            this.transferCallback = transferCallback;
        }

        public boolean matchesUri(Uri fileUri) {
            return task.getUploadItem().getUri().equals(fileUri);
        }

        public void cancel() {
            transferCallback.cancel();
        }

        public boolean isCancelled() {
            return transferCallback.isCancelled();
        }

        public SyncItem getTask() {
            return task;
        }

        public boolean isProcessingFor(Uri fileUri) {
            // True only when the stored status is Processing and the Uri matches.
            return task.getUploadItem().getStatus() == SyncStatus.Processing && matchesUri(fileUri);
        }
    }
}
