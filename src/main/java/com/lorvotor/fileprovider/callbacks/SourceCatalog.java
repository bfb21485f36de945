package com.lorvotor.fileprovider.callbacks;

import com.lorvotor.fileprovider.api.SourceInfo2;
import com.lorvotor.fileprovider.api.SourceInfo;

import java.util.Collection;

/**
 * Provides a source and a collection of named sources
 */
public interface SourceCatalog {

    SourceInfo getInfo();

    /**
     * Returned as a Collection, so callers should not rely on order or indexing.
     */
    Collection<SourceInfo2> getEntries();
}
