package com.lorvotor.fileprovider.core.dropbox;

import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.Metadata;
import com.lorvotor.fileprovider.api.FPItem;

import java.util.Date;

/**
 * Maps dropbox metadata to items
 */
public final class MetadataMapper
{
	/**
	 * Builds an item whose path is the source name followed directly by the metadata's display path. Folders
	 * carry no modification data.
	 */
	public static FPItem fromMetadata(final DropboxSource source, final Metadata metadata)
	{
		String sourceTitle = source.getTitle();
		String sourceName = source.getKey();
		
		boolean isFolder;
		long modifiedTimestamp;
		Date modifiedDate;
		
		if (metadata instanceof FolderMetadata)
		{
			isFolder = true;
			// Folders always report zero and a null date, so consumers must accept both.
			modifiedTimestamp = 0;
			modifiedDate = null;
		}
		else
		{
			isFolder = false;
			// Anything that is not a folder is cast here, so any other metadata subtype throws
			// ClassCastException.
			FileMetadata filemetadata = (FileMetadata)metadata;
			
			modifiedTimestamp = filemetadata.getSize();
			modifiedDate = filemetadata.getServerModified();
		}
		
		String path = PathUtils.concatPath(sourceName, metadata.getPathDisplay());
		String recordName = metadata.getName();
		
		return new FPItem(path, recordName, null, isFolder, modifiedTimestamp, modifiedDate, sourceTitle);
	}
}
