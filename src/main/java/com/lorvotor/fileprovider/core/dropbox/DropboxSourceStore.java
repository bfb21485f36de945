package com.lorvotor.fileprovider.core.dropbox;

import com.lorvotor.fileprovider.api.FPSourceAlreadyExistsException;
import com.lorvotor.fileprovider.api.FPSourceNotFoundException;
import com.lorvotor.fileprovider.callbacks.SourceCatalog;

import java.util.Collection;

/**
 * Catalog of Dropbox sources. addSource and renameSource take bare names like "work". getSource
 * takes a full identifier like "Dropbox_work/docs", which must contain "/".
 */
public interface DropboxSourceStore extends SourceCatalog
{
	/**
	 * Retrieves the names of all the dropbox sources.
	 */
	Collection<String> getSourceNames();

	/**
	 * Retrieves the {@link DropboxSource} for the specified identifier.
	 */
	DropboxSource getSource(String identifier) throws FPSourceNotFoundException;

	/**
	 * Adds a new Dropbox source by name with an access token.
	 */
	void addSource(String sourceName, String displayName, String oauth2Token) throws FPSourceAlreadyExistsException;

	/**
	 * Replaces the access token of an existing dropbox source.
	 */
	void renameSource(String sourceName, String oauth2Token) throws FPSourceNotFoundException;

	/**
	 * Removes the specified source.
	 */
	void removeSource(String identifier);
}
