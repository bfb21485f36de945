package com.lorvotor.fileprovider.core.drive;

import com.google.api.a.a.a.b;
import com.lorvotor.fileprovider.api.FPItem;

import java.util.Date;

public class DriveEntryMapper implements EntryMapper {
	@Override
	public final FPItem toEntry(DriveSource source, b file) {
		String itemId = DriveIds.buildId(source.getSourceId(), file.h());
		// A null g() value is reported as size 0.
		long size = file.g() == null ? 0L : file.g().longValue();
		String description = source.getDisplayName();
		return new FPItem(itemId, file.l(), file.i(), this.isFolder(file), size, new Date(file.k().a()), description);
	}

	private boolean isFolder(b file) {
		// Folders are recognised only by this exact mime type. i() must be non-null here.
		return file.i().equals("application/vnd.google-apps.folder");
	}
}
