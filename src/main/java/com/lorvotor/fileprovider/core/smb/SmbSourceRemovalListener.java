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
    public void resolveName(String providerId) {
        // The provider id handed to resolveName is used as the SMB source id to remove.
        sourceRepository.removeSource(providerId);
    }
}
