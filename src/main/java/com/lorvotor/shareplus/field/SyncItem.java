/*
 * Combines an optional upload side and an optional download side into one status, display name,
 * message and icon. getStatus picks the more severe of the two sides' statuses via
 * SyncStatus.mostSevere, and getSyncState maps that status onto a SyncState.
 */
package com.lorvotor.shareplus.field;

import android.content.Context;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.ui.util.IconResolver;
import com.lorvotor.utils.UriUtils;

/**
 * Information about a sync operation which may be from an upload item
 * and/or download item.
 */
public class SyncItem {
    private int localId;
    private String title;
    private EditMode editMode;

    private ListItemUpdate downloadItem;
    private DocumentReference uploadItem;
    private String remoteUrl;

    public final int getLocalId() {
        return localId;
    }
    public final void setLocalId(int value) {
        localId = value;
    }

    public final String getTitle() {
        return title;
    }

    public final void setTitle(String value) {
        title = value;
    }

    public final EditMode getEditMode() {
        return editMode;
    }

    public final void setEditMode(EditMode value) {
        editMode = value;
    }

    public final SyncStatus getStatus() {
        // A missing side contributes null, which ranks lowest, so the present side's status wins;
        // with both sides absent the result is null.
        return SyncStatus.mostSevere(uploadItem != null ? uploadItem.getStatus() : null, downloadItem != null ? downloadItem.getStatus() : null);
    }

    public final SyncState getSyncState() {
        SyncStatus s = getStatus();
        // Only Pending, Processing, Conflict and Error get specific states; Finished, WaitingFile,
        // Canceled, WaitingForRequiredFields and null give NotSupported.
        return s == SyncStatus.Pending ? SyncState.SyncEditItemPending
            : s == SyncStatus.Processing ? SyncState.UploadingChanges
            : SyncStatus.isFailure(s) ? SyncState.FinishedError
            : SyncState.NotSupported;
    }

    public final DocumentReference getUploadItem() {
        return uploadItem;
    }

    public final void setUploadItem(DocumentReference value) {
        uploadItem = value;
    }

    public final ListItemUpdate getDownloadItem() {
        return downloadItem;
    }

    public final void setDownloadItem(ListItemUpdate value) {
        downloadItem = value;
    }

    public final String getRemoteUrl() {
        return remoteUrl;
    }

    public final void setRemoteUrl(String value) {
        remoteUrl = value;
    }

    /**
     * Prefers the download title and uses the upload name only if the download side is absent or
     * its title is null.
     */
    public final String getDisplayName() {
        String d = null;

        if (downloadItem != null) {
            d = downloadItem.getDisplayTitle();
            if (d != null) {
                return d;
            }
        }

        if (uploadItem != null) {
            d = uploadItem.getDisplayName();
        }

        return d;
    }

    public final String getErrorMessage() {
        // An upload error wins over a download error; for a failed download the label serves as
        // the message.
        return uploadItem != null && uploadItem.getStatus() == SyncStatus.Error
            ? uploadItem.getMessage()
            : downloadItem != null && downloadItem.getStatus() == SyncStatus.Error
                ? downloadItem.getLabel()
                : null;
    }

    public final String getPendingMessage() {
        String r;

        // Same order as getErrorMessage, but a pending upload with a null message falls through to
        // the download side.
        if (uploadItem != null && uploadItem.getStatus() == SyncStatus.Pending) {
            r = uploadItem.getMessage();
            if (r != null) {
                return r;
            }
        }

        if (downloadItem != null && downloadItem.getStatus() == SyncStatus.Pending) {
            r = downloadItem.getLabel();
            if (r != null) {
                return r;
            }
        }

        return null;
    }

    public final int getIconRes(Context context) {
        // The upload URI's extension decides if an upload exists, else the downloaded item, else
        // the generic document drawable.
        return uploadItem != null
            ? IconResolver.getIconForExtension(context, UriUtils.getFileExtension(uploadItem.getUri().toString()))
            : (downloadItem != null && downloadItem.getItem() != null
                ? IconResolver.getIconForFile(context, downloadItem.getItem(), false)
                : R.drawable.ic_item_generic_document);
    }
}
