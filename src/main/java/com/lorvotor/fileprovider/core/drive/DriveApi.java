/*
 * Declares the Google Drive operations the file provider relies on: reading account info, listing
 * files by query, fetching one file's metadata, checking for and finding files by name,
 * downloading a file to a local path, and uploading new or replacement content. Every method
 * except getAccountInfo takes a DriveSource, which names the account to act as. Listing can be
 * stopped through a CancelSignal, and transfers report through a CancelableProgress.
 */
package com.lorvotor.fileprovider.core.drive;

import com.google.api.client.http.FileContent;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;
import com.lorvotor.commons.CancelSignal;
import com.lorvotor.commons.CancelableProgress;
import com.lorvotor.fileprovider.api.FPConnectivityException;
import com.lorvotor.fileprovider.api.FPGenericException;
import com.lorvotor.fileprovider.api.FPItemNotFoundException;
import com.lorvotor.fileprovider.api.FPItemUploadCancelledException;
import com.lorvotor.fileprovider.api.FPItemUploadConflictException;
import com.lorvotor.fileprovider.api.FPPermissionsRequiredException;

import java.util.List;

public interface DriveApi {
	About getAccountInfo(String accountName) throws FPConnectivityException, FPGenericException, FPPermissionsRequiredException;

	List<File> listFiles(String query, DriveSource source, CancelSignal signal) throws FPConnectivityException, FPGenericException, FPPermissionsRequiredException;

	/**
	 * Returns the path of a local copy, not a stream, so the caller owns the resulting file once
	 * the call returns.
	 */
	String downloadFile(File file, DriveSource source, CancelableProgress progress) throws FPConnectivityException, FPGenericException, FPPermissionsRequiredException;

	File getFile(String fileId, DriveSource source) throws FPConnectivityException, FPGenericException, FPItemNotFoundException, FPPermissionsRequiredException;

	/**
	 * Of these methods, only updateFile declares FPItemUploadConflictException, which reports that
	 * the remote copy no longer matches the metadata passed in.
	 */
	File updateFile(DriveSource source, File file, FileContent content, CancelableProgress progress) throws FPConnectivityException, FPGenericException, FPItemNotFoundException, FPItemUploadCancelledException, FPItemUploadConflictException, FPPermissionsRequiredException;

	boolean fileExists(String name, String parentId, DriveSource source) throws FPConnectivityException, FPGenericException, FPPermissionsRequiredException;

	File uploadFile(String name, String parentId, DriveSource source, String path, boolean replaceExisting, CancelableProgress progress) throws FPConnectivityException, FPGenericException, FPItemNotFoundException, FPItemUploadCancelledException, FPPermissionsRequiredException;
}
