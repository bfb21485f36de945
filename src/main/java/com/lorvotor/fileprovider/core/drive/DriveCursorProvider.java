/*
 * Answers folder queries with an Android Cursor of child items. query resolves the DriveSource
 * from the composite id and reduces the id to its Drive part. It then either builds a fixed root
 * listing locally or lists the folder's children through DriveApi. Rows in both branches fill the
 * same seven columns in the same order, so consumers read them alike.
 */
package com.lorvotor.fileprovider.core.drive;

import android.database.Cursor;
import android.database.MatrixCursor;

import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.File;
import com.lorvotor.commons.CancelSignal;
import com.lorvotor.fileprovider.api.FPConnectivityException;
import com.lorvotor.fileprovider.api.FPGenericException;
import com.lorvotor.fileprovider.api.FPPermissionsRequiredException;
import com.lorvotor.fileprovider.api.FPSourceNotFoundException;
import com.lorvotor.fileprovider.api.FileProviderContract.ItemColumns;
import com.lorvotor.fileprovider.callbacks.CursorQuery;
import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.xmlparse.DbUtils;
import com.lorvotor.utils.ResourceStrings;

import java.util.Date;
import java.util.List;

public final class DriveCursorProvider implements CursorQuery {
	private final SpecialFolders folderCache;
	private DriveApi driveApi;
	private DriveSourceManager sourceManager;

	public DriveCursorProvider(DriveSourceManager driveSourceManager, DriveApi driveApi, SpecialFolders specialFolderCache) {
		this.sourceManager = driveSourceManager;
		this.driveApi = driveApi;
		this.folderCache = specialFolderCache;
	}

	@Override
	public Cursor query(String parentItemId, CancelSignal signal) throws FPConnectivityException, FPGenericException, FPPermissionsRequiredException, FPSourceNotFoundException {
		DriveSource source = this.sourceManager.getSource(parentItemId);
		String itemId = DriveIds.getItemId(parentItemId);

		// The root level is built from local data only, so it makes no network call and cannot
		// fail on connectivity.
		return DriveIds.isRootId(itemId) ?
				buildRootCursor(source) :
				buildFolderCursor(itemId, source, signal);
	}

	private Cursor buildRootCursor(DriveSource source) {
		String sourceName = source.getKey();

		MatrixCursor cursor = new MatrixCursor(ItemColumns.getColumns());
		// Entries at the root level are always marked as folders, with a null date, size 0 and no
		// source title.
		cursor.addRow(new Object[]{
				DriveIds.buildId(sourceName, "root"),
				ResourceStrings.getString2(R.string.fp_MyDriveFolder),
				"application/vnd.lorvotor-file-providers.googleDriveRoot",
				DbUtils.boolToInt(true),
				null,
				0,
				null
		});

		// Special folders follow the My Drive entry, in the order getSpecialFolders returns them.
		for (SpecialFolder specialFolder : this.folderCache.getSpecialFolders()) {
			cursor.addRow(new Object[]{
					DriveIds.buildId(sourceName, specialFolder.getId()),
					ResourceStrings.getString2(specialFolder.getTitleResId()),
					specialFolder.getMimeType(),
					DbUtils.boolToInt(true),
					null,
					0,
					null
			});
		}

		return cursor;
	}

	private Cursor buildFolderCursor(String id, DriveSource source, CancelSignal signal) throws FPConnectivityException, FPGenericException, FPPermissionsRequiredException {
		String file;
		// An id found in the special-folder map uses that folder's stored query. Any other id is
		// treated as a Drive folder id and lists its non-trashed children; for example, id abc
		// gives trashed = false AND 'abc' IN parents.
		SpecialFolder specialFolder = (SpecialFolder) this.folderCache.getSpecialFolderMap().get(id);
		if (specialFolder != null) {
			file = specialFolder.getQuery();
		} else {
			file = String.format("trashed = false AND '%s' IN parents", id);
		}

		String resource = source.getTitle();

		// listFiles follows every result page before returning, so a large folder arrives as one
		// list.
		List<File> files = this.driveApi.listFiles(file, source, signal);

		MatrixCursor cursor = new MatrixCursor(ItemColumns.getColumns());
		for (File f : files) {
			// Only the Drive folder mime type counts as a folder, so native Drive documents appear
			// as plain items.
			boolean isFolder = "application/vnd.google-apps.folder".equals(f.getMimeType());
			cursor.addRow(new Object[]{
					DriveIds.buildId(source.getKey(), f.getId()),
					f.getTitle(),
					f.getMimeType(),
					DbUtils.boolToInt(isFolder),
					toDate(f.getModifiedDate()),
					f.getFileSize(),
					resource
			});
		}

		return cursor;
	}

	/**
	 * Drive's DateTime holds epoch milliseconds. A missing date stays null rather than becoming
	 * epoch 0.
	 */
	private Object toDate(DateTime modifiedDate) {
		return modifiedDate == null ? null : DbUtils.formatDate(new Date(modifiedDate.getValue()));
	}
}
