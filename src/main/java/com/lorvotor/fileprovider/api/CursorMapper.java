package com.lorvotor.fileprovider.api;

import android.database.Cursor;

/**
 * Maps an item's mime type, folder flag and title to a content type, and counts cursor rows
 */
public interface CursorMapper {
    /**
     * FPItem.getFavoriteItem uses this result as the favorite's content type.
     */
    String mapValue(String mimeType, boolean isFolder, String title);
    int countRows(Cursor cursor);
}
