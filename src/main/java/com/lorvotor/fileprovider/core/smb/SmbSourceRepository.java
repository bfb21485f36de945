/*
 * Stores SMB sources in a generic SourceStore and passes SmbSourceSerializer on every read and
 * write to turn them into and out of stored strings. Listing returns only the sources under the
 * account id that idProvider supplies at call time.
 */
package com.lorvotor.fileprovider.core.smb;

import com.lorvotor.fileprovider.api.FPSourceAlreadyExistsException;
import com.lorvotor.fileprovider.api.SourceInfo;
import com.lorvotor.fileprovider.core.SourceStore;

import java.util.Collection;

/**
 * {@link SmbSourceStore} implementation backed by a {@link SourceStore}.
 */
public final class SmbSourceRepository implements SmbSourceStore {
    private final SourceStore backingStore;
    private final SourceInfo idProvider;
    private final SmbSourceSerializer serializer;

    public SmbSourceRepository(SourceStore backingStore, SourceInfo idProvider, SmbSourceSerializer serializer)
    {
        this.backingStore = backingStore;
        this.idProvider = idProvider;
        this.serializer = serializer;
    }

    @Override
    public void addSource(SmbSource source) throws FPSourceAlreadyExistsException {
        // Duplicate ids surface as FPSourceAlreadyExistsException from the backing store.
        backingStore.insertSource(source, serializer);
    }

    @Override
    public Collection<SmbSource> getSources() {
        String accountId = idProvider.getId();
        return backingStore.getSources(accountId, serializer);
    }

    @Override
    public SmbSource getSource(String sourceId) {
        // The serializer's deserialize always builds an SmbSource, so the cast holds for records
        // read through it.
        return (SmbSource)backingStore.getSource(sourceId, serializer);
    }

    @Override
    public void removeSource(String sourceId) {
        backingStore.removeSource(sourceId);
    }
}
