package com.lorvotor.fileprovider.core.drive;

import com.google.api.services.drive.model.File;
import com.lorvotor.fileprovider.api.FPItem;

import java.util.Date;

public class DriveEntryMapper implements EntryMapper {
	@Override
	public final FPItem toEntry(DriveSource source, File file) {
		String itemId = DriveIds.buildId(source.getKey(), file.getId());
		// A null getFileSize() value is reported as size 0.
		long size = file.getFileSize() == null ? 0L : file.getFileSize().longValue();
		String description = source.getTitle();
		// A missing modified date gives a null date, as in DriveCursorProvider.
		Date modified = file.getModifiedDate() == null ? null : new Date(file.getModifiedDate().getValue());
		return new FPItem(itemId, file.getTitle(), file.getMimeType(), this.isFolder(file), size, modified, description);
	}

	private boolean isFolder(File file) {
		// Folders are recognised only by this exact mime type. getMimeType() must be non-null here.
		return file.getMimeType().equals("application/vnd.google-apps.folder");
	}
}
