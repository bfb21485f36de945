/*
 * Storage contract for Drive sources keyed by id. add throws when the source already exists.
 */
package com.lorvotor.fileprovider.core.drive;

import com.lorvotor.fileprovider.api.FPSourceAlreadyExistsException;

import java.util.Collection;

public interface SourceRepository {
    DriveSource get(String sourceId);

    Collection<DriveSource> getAll();

    void add(DriveSource source) throws FPSourceAlreadyExistsException;

    void remove(String sourceId);
}
