package com.lorvotor.fileprovider.core.storage;

import java.util.Date;

/**
 * Interface for receiving events about file changes.
 */
public interface FileChangeListener {

    /**
     * Triggered by file changes.
     *
     * @param itemId       The item ID.
     * @param fileName     The file name.
     * @param absolutePath The item path.
     * @param version      The item version.
     * @param modifiedDate The item modified date.
     * @param mimeType     The mime type of the file.
     */
    void onFileChanged(String itemId, String fileName, String absolutePath, String version, Date modifiedDate, String mimeType);
}
