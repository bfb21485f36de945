/*
 * Mutable record of one pending upload; the update manager reads and changes it in place, then
 * writes it back through its store.
 */
package com.lorvotor.fileprovider.core.storage;

import com.lorvotor.shareplus.field.SyncStatus;

import java.util.Date;

public final class PendingItem {

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public SyncStatus getState() {
        return state;
    }

    public void setState(SyncStatus state) {
        this.state = state;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getAbsolutePath() {
        return absolutePath;
    }

    public void setAbsolutePath(String absolutePath) {
        this.absolutePath = absolutePath;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * The store's integer key, used by deleteById; it differs from itemId, which matches the file
     * storage's item id. A new instance starts at 0.
     */
    private int id;
    private String itemId;
    /**
     * Null until set; the manager checks it against SyncStatus values to decide which moves are
     * allowed.
     */
    private SyncStatus state;
    private String fileName;
    private String absolutePath;
    private String mimeType;
    /**
     * Holds the failure text for Error and Conflict, and also the note given to a retry.
     */
    private String errorMessage;
    private String version;
    private Date modifiedDate;
}
