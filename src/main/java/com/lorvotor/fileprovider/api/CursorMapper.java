package com.lorvotor.fileprovider.api;

import android.database.Cursor;

/**
 * Maps an item's mime type, folder flag and title to a content type, and a row to an icon resource
 */
public interface CursorMapper {
    /**
     * FPItem.getFavoriteItem uses this result as the favorite's content type.
     */
    String mapValue(String mimeType, boolean isFolder, String title);
    int getIconResource(Cursor cursor);
}
