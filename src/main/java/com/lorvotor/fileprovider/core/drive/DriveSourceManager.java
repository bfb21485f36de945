/*
 * Adds typed lookup, removal and creation of Drive sources to the source catalog, so callers
 * receive DriveSource objects.
 */
package com.lorvotor.fileprovider.core.drive;

import com.lorvotor.fileprovider.api.FPSourceAlreadyExistsException;
import com.lorvotor.fileprovider.api.FPSourceNotFoundException;
import com.lorvotor.fileprovider.callbacks.SourceCatalog;

public interface DriveSourceManager extends SourceCatalog {
	DriveSource getSource(String sourceId) throws FPSourceNotFoundException;

	void removeSource(String sourceId);

	void addSource(String name, String source) throws FPSourceAlreadyExistsException;
}
