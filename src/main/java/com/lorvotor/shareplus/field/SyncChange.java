/*
 * Mutable record of one sync change: its name, edit mode, status, error message, local path and
 * retry count. It holds no logic; references start null and retryCount starts at 0 until callers
 * set them.
 */
package com.lorvotor.shareplus.field;

/**
 * Status of synchronization operation which may be involved into upload/download operations
 */
public final class SyncChange {
    private String name;
    private EditMode editMode;

    private SyncStatus status;
    private String errorMessage;
    private String localPath;
    /**
     * Nothing here counts retries; callers set the value.
     */
    private int retryCount;

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }

    public EditMode getEditMode() {
        return editMode;
    }
    public void setEditMode(EditMode editMode) {
        this.editMode = editMode;
    }

    public SyncStatus getStatus() {
        return status;
    }

    public void setStatus(SyncStatus value) {
        status = value;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String value) {
        localPath = value;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String value) {
        errorMessage = value;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int value) {
        retryCount = value;
    }
}
