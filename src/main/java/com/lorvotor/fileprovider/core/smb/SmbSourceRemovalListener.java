package com.lorvotor.fileprovider.core.smb;

import com.lorvotor.fileprovider.core.resolver.BaseResolver;

/**
 * Perform cleanup when an SMB source is removed.
 */
public final class SmbSourceRemovalListener extends BaseResolver {
    private final SourceRepository sourceRepository;

    public SmbSourceRemovalListener(SourceRepository sourceRepository) {
        this.sourceRepository = sourceRepository;
    }

    @Override
    public void resolveName(String sourceKey) {
        // The source key handed to resolveName is used as the SMB source id to remove.
        sourceRepository.removeSource(sourceKey);
    }
}
