package com.lorvotor.fileprovider.core.storage;

/**
 * Represents a policy for evicting stored files.
 */
public interface EvictionPolicy {

    /**
     * Returns true when the item should be removed from the cache; false keeps it.
     */
    boolean shouldEvict(FileItem item);
}
