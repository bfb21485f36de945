/*
 * Drive source repository backed by a shared SourceStore. DriveSourceSerializer converts between
 * stored entries and DriveSource objects on every call.
 */
package com.lorvotor.fileprovider.core.drive;

import com.lorvotor.fileprovider.api.FPSourceAlreadyExistsException;
import com.lorvotor.fileprovider.api.SourceInfo;
import com.lorvotor.fileprovider.core.SourceStore;

import java.util.Collection;

public final class DriveSourceRepository implements SourceRepository {
    private final SourceStore sourceStore;
    private final SourceInfo accountProvider;
    private final DriveSourceSerializer entryConverter;

    public DriveSourceRepository(SourceStore sourceStore, SourceInfo accountProvider, DriveSourceSerializer entryConverter) {
        this.sourceStore = sourceStore;
        this.accountProvider = accountProvider;
        this.entryConverter = entryConverter;
    }

    @Override
    public void add(DriveSource source) throws FPSourceAlreadyExistsException {
        this.sourceStore.insertSource(source, this.entryConverter);
    }

    @Override
    public Collection<DriveSource> getAll() {
        // getAll returns only the sources in the namespace given by the SourceInfo id. get and
        // remove look up by source id alone.
        String namespace = this.accountProvider.getId();
        return this.sourceStore.getSources(namespace, this.entryConverter);
    }

    @Override
    public DriveSource get(String sourceId) {
        // The cast assumes the entry stored under this id was written through the Drive
        // serializer.
        return (DriveSource) this.sourceStore.getSource(sourceId, this.entryConverter);
    }

    @Override
    public void remove(String sourceId) {
        this.sourceStore.removeSource(sourceId);
    }
}
