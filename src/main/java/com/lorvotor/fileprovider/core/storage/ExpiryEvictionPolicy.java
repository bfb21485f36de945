package com.lorvotor.fileprovider.core.storage;

import java.util.Date;

public final class ExpiryEvictionPolicy implements EvictionPolicy {

    /**
     * Evicts only items not accessed for more than 24 hours whose disk copy is not newer than the
     * recorded modifiedDate, so local edits are kept.
     */
    @Override
    public boolean shouldEvict(FileItem itemToClean) {
        // 24 × 60 × 60 × 1000 = 86,400,000 ms, well within int range.
        final long timeInMillis = 24 * 60 * 60 * 1000;

        //get the lastAccess date of the file and compute the expiration date
        Date lastAccess = itemToClean.getLastAccess();
        Date expirationDate = new Date(lastAccess.getTime() + timeInMillis);

        //check if the file has changes
        boolean hasChanges = itemToClean.getFileModified().after(itemToClean.getModifiedDate());

        //remove item when
        //- 24 hours have passed since the last access
        //- the file does not have changes
        boolean shouldEvict = new Date().after(expirationDate) && !hasChanges;
        return shouldEvict;
    }
}
