/*
 * Provider that serves files from the app's cache directory, chosen by the last segment of the
 * requested URI, and answers no queries.
 */
package com.lorvotor.shareplus.provider;

import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.lorvotor.shareplus.SharePlusApplication;
import com.lorvotor.utils.PathUtils;

import java.io.File;
import java.io.FileNotFoundException;

public final class EmailAttachmentProvider 
	extends ContentProviderBase   {

	@Override
	public boolean onCreate() {
		// Initializes the application from here because providers are created before the
		// application's own onCreate runs.
		SharePlusApplication.initialize(getContext());
		return true;
	}
	
	
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// The last segment passes through PathUtils.getFileName before it is joined under the
		// cache directory.
		String filePath = getContext().getCacheDir() + File.separator + PathUtils.getFileName(uri.getLastPathSegment());
		
		ParcelFileDescriptor pfd = DocumentFiles.openLocalFile(filePath);
		return pfd;
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}
}
