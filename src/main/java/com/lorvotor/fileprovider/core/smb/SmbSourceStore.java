package com.lorvotor.fileprovider.core.smb;

import com.lorvotor.fileprovider.api.FPSourceAlreadyExistsException;

import java.util.Collection;

/**
 * Smb sources store.
 */
public interface SmbSourceStore {
    /**
     * Returns a SMB source from the store.
     * @param sourceId The id of the source to return.
     * @return The SMB source with the requested id.
     */
    public SmbSource getSource(String sourceId);

    /**
     * Returns all stored SMB sources from the store.
     * @return A collection with all SMB sources.
     */
    public Collection<SmbSource> getSources();
    /**
     * Adds a SMB source to the store.
     * @param source The source to be added.
     * @throws FPSourceAlreadyExistsException Thrown if a source with the same id already exists in the store.
     */
    public void addSource(SmbSource source) throws FPSourceAlreadyExistsException;

    /**
     * Removes a source from the store.
     * @param sourceId The source id to remove.
     */
    public void removeSource(String sourceId);
}
