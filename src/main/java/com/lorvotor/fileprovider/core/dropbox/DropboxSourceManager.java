/*
 * Manages the Dropbox source catalog on top of a DropboxSourceStorage. Bare names are turned into
 * storage keys of the form "Dropbox_<name>" through DropboxSources. Full identifiers such as
 * "Dropbox_work/Photos" are cut to their part before the first "/", so both forms reach the same
 * storage entries.
 */
package com.lorvotor.fileprovider.core.dropbox;

import com.lorvotor.fileprovider.api.FPSourceAlreadyExistsException;
import com.lorvotor.fileprovider.api.FPSourceNotFoundException;
import com.lorvotor.fileprovider.api.SourceInfo;
import com.lorvotor.fileprovider.api.SourceInfo2;
import com.lorvotor.shareplus.R;
import com.lorvotor.utils.ResourceStrings;

import java.util.ArrayList;
import java.util.Collection;

public final class DropboxSourceManager implements DropboxSourceStore
{
	private final SourceInfo sourceType;
	private final DropboxSourceStorage storage;
	
	public DropboxSourceManager(final SourceInfo sourceType, final DropboxSourceStorage storage)
	{
		this.sourceType = sourceType;
		this.storage = storage;
	}

	@Override
	public SourceInfo getInfo()
	{
		return sourceType;
	}

	@Override
	public Collection<SourceInfo2> getEntries()
	{
		Collection<DropboxSource> sources = storage.getAllSources();
		// Copies the sources into a fresh list typed as the base class, so callers get SourceInfo2
		// entries.
		ArrayList<SourceInfo2> infos = new ArrayList<SourceInfo2>(sources);
		
		return infos;
	}

	@Override
	public void addSource(final String sourceName, final String displayName, final String oauth2Token) throws FPSourceAlreadyExistsException
	{
		// Storage throws FPSourceAlreadyExistsException when the "Dropbox_" key is already taken.
		DropboxSource newSource = DropboxSources.createSource(sourceName, displayName, oauth2Token);
		storage.addSource(newSource);
	}

	@Override
	public void renameSource(final String sourceName, final String oauth2Token) throws FPSourceNotFoundException
	{
		// Takes the bare name ("work"), not a key or identifier; only the token is changed, and
		// the source is then written back.
		DropboxSource source = this.lookupSource(sourceName);
		if (source == null)
		{
			String errorMessage = ResourceStrings.getString2(R.string.fp_source_not_found, new Object[0]);
			throw new FPSourceNotFoundException(errorMessage);
		}
		
		source.setOauth2Token(oauth2Token);
		storage.updateSource(source);
	}

	@Override
	public Collection<String> getSourceNames()
	{
		Collection<SourceInfo2> sources = this.getEntries();
		ArrayList<String> result = new ArrayList<String>();
		
		for (SourceInfo2 baseSource : sources)
		{
			DropboxSource source = (DropboxSource)baseSource;
			// The bare names addSource takes, as "work".
			String sourceName = DropboxSources.getSourceName(source);
			
			result.add(sourceName);
		}
		
		return result;
	}

	@Override
	public DropboxSource getSource(final String identifier) throws FPSourceNotFoundException
	{
		PathUtils.PathParts parts = PathUtils.parsePath(identifier);
		
		String rawSourceId = parts.getSourceId();
		// "Dropbox_work/Photos" gives the key "Dropbox_work"; the identifier must contain a "/".
		DropboxSource source = storage.getSource(rawSourceId);
		
		if (source == null)
		{
			String errorMessage = ResourceStrings.getString2(R.string.fp_source_not_found, new Object[0]);
			throw new FPSourceNotFoundException(errorMessage);
		}
		
		return source;
	}

	@Override
	public void removeSource(final String identifier)
	{
		// The identifier is passed unchanged, so it must already be in the key form that storage
		// uses.
		storage.removeSource(identifier);
	}
	
	public DropboxSource lookupSource(final String sourceName)
	{
		// Builds a throwaway source only to derive the key, and returns null instead of throwing
		// when nothing is stored.
		DropboxSource lookupKey = DropboxSources.createSource(sourceName, null, null);
		String id = lookupKey.getKey();
		
		return storage.getSource(id);
	}
}
