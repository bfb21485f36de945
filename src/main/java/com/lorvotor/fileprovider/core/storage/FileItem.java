package com.lorvotor.fileprovider.core.storage;

import java.util.Date;

/**
 * Immutable metadata about a file stored in the cache.
 */
public final class FileItem {

    /**
     * Initializes the instance of the file item.
     *
     * @param itemId   The item ID.
     * @param version  The version of the item.
     * @param fileName The name of the file.
     * @param mimeType The mime type of the file.
     */
    public FileItem(
            String itemId,
            String version,
            String fileName,
            String mimeType) {

        // All dates stay null here, so such items must not reach code that reads them, such as
        // ExpiryEvictionPolicy or notifyChanged.
        this(itemId, version, fileName, null, null, null, mimeType);
    }

    /**
     * Initializes the instance of the file item.
     *
     * @param itemId       The item ID.
     * @param version      The version of the item.
     * @param fileName     The name of the file.
     * @param lastAccess   The last access date to the file.
     * @param modifiedDate The modified date of the file in the database.
     * @param fileModified The modified date of the file in the file system.
     * @param mimeType     The mime type of the file.
     */
    public FileItem(
            String itemId,
            String version,
            String fileName,
            Date lastAccess,
            Date modifiedDate,
            Date fileModified,
            String mimeType) {

        // modifiedDate is the date recorded in the database and fileModified the one on disk. A
        // later fileModified is treated as a local edit.
        this.itemId = itemId;
        this.version = version;
        this.fileName = fileName;
        this.lastAccess = lastAccess;
        this.modifiedDate = modifiedDate;
        this.fileModified = fileModified;
        this.mimeType = mimeType;
    }

    public String getVersion() {
        return version;
    }

    public String getFileName() {
        return fileName;
    }

    public Date getLastAccess() {
        return lastAccess;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public String getItemId() {
        return itemId;
    }

    public Date getFileModified() {
        return fileModified;
    }

    public String getMimeType() {
        return mimeType;
    }

    /**
     * There are no setters, so a changed item is always built as a new instance, as updateMetadata
     * and overwriteFile do.
     */
    private String itemId;
    private String version;
    private String fileName;
    private Date lastAccess;
    private Date modifiedDate;
    private Date fileModified;
    private String mimeType;
}
