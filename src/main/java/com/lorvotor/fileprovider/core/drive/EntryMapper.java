/*
 * Converts a Drive file into an FPItem, given the source the file belongs to.
 */
package com.lorvotor.fileprovider.core.drive;

import com.google.api.services.drive.model.File;
import com.lorvotor.fileprovider.api.FPItem;

public interface EntryMapper {
    FPItem toEntry(DriveSource source, File file);
}
