package com.lorvotor.fileprovider.api;

import java.util.List;

/**
 * Lists sources and named sources
 */
public interface SourceRegistry {
    List<SourceInfo> getSources();
    /**
     * Returns SourceInfo2 entries, while getSources returns SourceInfo values.
     */
    List<SourceInfo2> getSourceInfos();
}
