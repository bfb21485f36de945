/*
 * Keeps Dropbox sources in a shared SourceStore, which holds each one as text produced by
 * DropboxSourceSerializer. Each method is a single delegation, and the serializer is handed along
 * so the store can write sources and rebuild them as DropboxSource objects.
 */
package com.lorvotor.fileprovider.core.dropbox;

import com.lorvotor.fileprovider.api.FPSourceAlreadyExistsException;
import com.lorvotor.fileprovider.api.FPSourceNotFoundException;
import com.lorvotor.fileprovider.api.SourceInfo;
import com.lorvotor.fileprovider.core.SourceStore;

import java.util.Collection;

/**
 * Stores DropboxSources in a {@link SourceStore}.
 */
public final class PreferenceSourceStorage implements DropboxSourceStorage
{
	private final SourceStore cache;
	private final  DropboxSourceSerializer serializer;
	private final SourceInfo sourceType;
	
	/**
	 * Creates a new preference source storage.
	 */
	public PreferenceSourceStorage(final SourceStore cache, final SourceInfo sourceType, final DropboxSourceSerializer serializer)
	{
		this.cache = cache;
		this.sourceType = sourceType;
		this.serializer = serializer;
	}

	@Override
	public DropboxSource getSource(final String key)
	{
		// The key is the full source key, such as "Dropbox_work"; the cast relies on the
		// serializer having built the object.
		DropboxSource source = (DropboxSource)cache.getSource(key, serializer);

		return source;
	}

	@Override
	public Collection<DropboxSource> getAllSources()
	{
		String typeName = sourceType.getId();
		
		// Passes the source type's id so the store can select only Dropbox entries.
		Collection<DropboxSource> result = cache.getSources(typeName, serializer);

		return result;
	}
	
	@Override
	public void updateSource(final DropboxSource source) throws FPSourceNotFoundException
	{
		cache.updateSource(source, serializer);
	}

	@Override
	public void addSource(final DropboxSource source) throws FPSourceAlreadyExistsException
	{
		cache.insertSource(source, serializer);
	}

	@Override
	public void removeSource(final String identifier)
	{
		cache.removeSource(identifier);
	}
}
