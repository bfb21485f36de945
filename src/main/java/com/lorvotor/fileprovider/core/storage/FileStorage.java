package com.lorvotor.fileprovider.core.storage;

import com.lorvotor.fileprovider.api.FPGenericException;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * Interface for storing files in the cache.
 */
public interface FileStorage {

    /**
     * Copies an input file into the cache.
     * Uses the {@see FileItem::itemId} for matching the cache with the existing file.
     *
     * @param sourceFile The file to copy.
     * @param fileItem   The file metadata. The {@link FileItem#getItemId()} is used for matching.
     * @return The copied file in the cache.
     * @throws FPGenericException An exception has occurred.
     */
    StoredFile store(File sourceFile, FileItem fileItem) throws FPGenericException;

    /**
     * Finds a file in the cache folder by its {@see StoredFile::itemId}.
     *
     * @param itemId The ID of the file.
     * @return The {@see StoredFile} if found or null otherwise.
     * @throws FPGenericException An exception has occurred.
     */
    StoredFile find(String itemId) throws FPGenericException;

    /**
     * Updates a file metadata in the cache folder.
     *
     * @param itemId       The ID as used when storing the file.
     * @param version      The new version.
     * @param modifiedDate The new modified date.
     * @return The updated {@see StoredFile}.
     * @throws FPGenericException An exception has occurred.
     */
    StoredFile updateMetadata(String itemId, Date modifiedDate, String version) throws FPGenericException;

    /**
     * Lists all files stored in the cache folder.
     *
     * @return A list of all stored items.
     * @throws FPGenericException An exception has occurred.
     */
    List<FileItem> listItems() throws FPGenericException;

    /**
     * Notifies about changes to a file.
     *
     * @param file The file to notify for.
     */
    void notifyChanged(StoredFile file);

    /**
     * Removes a stored file.
     *
     * @param itemId The ID of the item.
     * @throws FPGenericException An exception has occurred.
     */
    void remove(String itemId) throws FPGenericException;
}
