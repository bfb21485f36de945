/*
 * Declares how SMB sources are looked up by path, registered from a label, host and credentials,
 * and removed, on top of the SourceCatalog contract.
 */
package com.lorvotor.fileprovider.core.smb;

import com.lorvotor.fileprovider.api.FPSourceAlreadyExistsException;
import com.lorvotor.fileprovider.api.FPSourceNotFoundException;
import com.lorvotor.fileprovider.callbacks.SourceCatalog;
import com.lorvotor.shareplus.field.ItemFields;

public interface SourceRepository extends SourceCatalog {

    public SmbSource getSource(String sourcePath)
            throws FPSourceNotFoundException;

    public void addSource(String label, String host, ItemFields credentials)
            throws FPSourceAlreadyExistsException;

    public void removeSource(String sourcePath);
}
