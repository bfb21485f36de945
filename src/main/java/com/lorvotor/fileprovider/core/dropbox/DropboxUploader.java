/*
 * Uploads a local file to Dropbox for the ItemUploader callback. The identifier names the
 * destination, including the file name. Its part before the first "/" picks the source and the
 * rest is the Dropbox path, and the file API performs the upload with the optional rev and the
 * progress signal.
 */
package com.lorvotor.fileprovider.core.dropbox;

import com.dropbox.core.v2.files.FileMetadata;
import com.lorvotor.commons.CancelableProgress;
import com.lorvotor.fileprovider.api.FPConnectivityException;
import com.lorvotor.fileprovider.api.FPGenericException;
import com.lorvotor.fileprovider.api.FPItemNotFoundException;
import com.lorvotor.fileprovider.api.FPItemUploadCancelledException;
import com.lorvotor.fileprovider.api.FPItemUploadConflictException;
import com.lorvotor.fileprovider.api.FPPermissionsRequiredException;
import com.lorvotor.fileprovider.api.FPSourceNotFoundException;
import com.lorvotor.fileprovider.callbacks.ItemUploader;

import java.io.File;

public final class DropboxUploader implements ItemUploader
{
	private DropboxFileApi client;
	private DropboxSourceStore sources;

	public DropboxUploader(final DropboxFileApi ui, final DropboxSourceStore repository)
	{
		this.client = ui;
		this.sources = repository;
	}

	@Override
	public String uploadFile(final String identifier, final File localFile, final String overwriteFileId, final CancelableProgress cancelSignal)
			throws FPConnectivityException, FPGenericException,
				FPItemNotFoundException, FPItemUploadCancelledException,
				FPItemUploadConflictException, FPPermissionsRequiredException,
				FPSourceNotFoundException

	{
		DropboxSource source = this.sources.getSource(identifier);
		String lookupPath = PathUtils.parsePath(identifier).getPath();
		FileMetadata result;
		// overwriteFileId is passed through unchanged; DropboxProvider fills the same argument
		// with the existing file's rev, or with null.
		result = client.uploadFile(source, lookupPath, localFile, overwriteFileId, cancelSignal);
		// Returns the uploaded file's rev, not a path identifier.
		return result.getRev();
	}
}
