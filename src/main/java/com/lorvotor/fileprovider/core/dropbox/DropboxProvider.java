/*
 * Answers single-item requests for Dropbox sources: item lookup, existence checks and uploads.
 * Each call first resolves the source from the identifier's text before its first "/" and uses the
 * path after it, then goes through the shared file API. Returned metadata is mapped with
 * MetadataMapper, so item ids keep the form of the source key followed by the display path.
 */
package com.lorvotor.fileprovider.core.dropbox;

import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.Metadata;
import com.lorvotor.commons.CancelableProgress;
import com.lorvotor.fileprovider.api.FPConnectivityException;
import com.lorvotor.fileprovider.api.FPGenericException;
import com.lorvotor.fileprovider.api.FPItem;
import com.lorvotor.fileprovider.api.FPItemNotFoundException;
import com.lorvotor.fileprovider.api.FPItemUploadCancelledException;
import com.lorvotor.fileprovider.api.FPItemUploadConflictException;
import com.lorvotor.fileprovider.api.FPPermissionsRequiredException;
import com.lorvotor.fileprovider.api.FPSourceNotFoundException;
import com.lorvotor.fileprovider.api.Provider;

import java.io.File;

public final class DropboxProvider implements Provider
{
	private final DropboxSourceStore sources;
	private final DropboxFileApi client;
	
	public DropboxProvider(final DropboxSourceStore sources, final DropboxFileApi client)
	{
		this.sources = sources;
		this.client = client;
	}
	
	@Override
	public FPItem getItem(final String identifier) throws FPConnectivityException, FPGenericException, FPItemNotFoundException, FPPermissionsRequiredException, FPSourceNotFoundException
	{
		DropboxSource source = sources.getSource(identifier);
		// Unlike the cursor query, the root is not special-cased here: "Dropbox_work/" looks up
		// "/". An identifier with no "/" makes parsePath fail.
		String lookupPath = PathUtils.parsePath(identifier).getPath();
		
		Metadata metadata = client.getMetadata(source, lookupPath);
		FPItem fpItem = MetadataMapper.fromMetadata(source, metadata);
		
		return fpItem;
	}

	@Override
	public boolean isProviderInstalled(final String packageName)
	{
		return true;
	}

	@Override
	public boolean isProviderEnabled(final String identifier)
	{
		boolean isRootPath = PathUtils.isRootPath(identifier);
		// Only non-root identifiers count as enabled, so "Dropbox_work/" gives false and
		// "Dropbox_work/a.txt" gives true.
		return !isRootPath;
	}

	@Override
	public boolean checkAccess(final String id, final String identifier) throws FPConnectivityException, FPGenericException, FPPermissionsRequiredException, FPSourceNotFoundException
	{
		DropboxSource source = sources.getSource(identifier);
		
		String lookupPath = PathUtils.parsePath(identifier).getPath();
		// id is treated as a child name under the identifier's folder path, and the joined path is
		// what the file API checks for existence.
		String candidatePath = com.lorvotor.utils.PathUtils.joinPath(lookupPath, id);
		
		return client.exists(source, candidatePath);
	}

	@Override
	public String uploadItem(final String destIdentifier, final String targetFileName, final String localResourcePath, final boolean overwrite, final CancelableProgress cancelSignal) throws FPConnectivityException, FPGenericException, FPItemNotFoundException, FPItemUploadCancelledException, FPItemUploadConflictException, FPPermissionsRequiredException, FPSourceNotFoundException
	{
		DropboxSource source = sources.getSource(destIdentifier);
		
		String lookupPath = PathUtils.parsePath(destIdentifier).getPath();
		String candidatePath = com.lorvotor.utils.PathUtils.joinPath(lookupPath, targetFileName);
		
		File localFile = new File(localResourcePath);
		String overwriteFileId = null;
		// With overwrite set, the existing file's rev is read first and handed to the upload;
		// without it, null is passed. The cast assumes the target is a file, not a folder.
		if (overwrite)
		{
			FileMetadata existingFile = (FileMetadata)client.getMetadata(source, candidatePath);
			overwriteFileId = existingFile.getRev();
		}
		
		FileMetadata dropboxFile = client.uploadFile(source, candidatePath, localFile, overwriteFileId, cancelSignal);
		FPItem fpFile = MetadataMapper.fromMetadata(source, dropboxFile);
		
		// The id is built by MetadataMapper from the uploaded file's display path, so it is a full
		// identifier usable with getItem, unlike DropboxUploader, which returns a rev.
		String uploadResult = fpFile.getId();
		return uploadResult;
	}
}
