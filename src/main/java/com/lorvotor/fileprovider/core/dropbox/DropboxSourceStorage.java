package com.lorvotor.fileprovider.core.dropbox;

import com.lorvotor.fileprovider.api.FPSourceAlreadyExistsException;
import com.lorvotor.fileprovider.api.FPSourceNotFoundException;

import java.util.Collection;

/**
 * Represents a source of persistent storage for Dropbox sources.
 */
public interface DropboxSourceStorage
{
	/**
	 * Retrieves the {@link DropboxSource} with the specified name.
	 */
	DropboxSource getSource(String name);

	/**
	 * Retrieves the list of dropbox sources.
	 */
	Collection<DropboxSource> getAllSources();

	/**
	 * Adds a new source to this storage.
	 */
	public void addSource(DropboxSource source) throws FPSourceAlreadyExistsException;

	/**
	 * Updates an existing source in this storage.
	 */
	public void updateSource(DropboxSource source) throws FPSourceNotFoundException;

	/**
	 * Attempts to delete the specified source from this storage.
	 */
	public void removeSource(String identifier);
}
