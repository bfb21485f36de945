/*
 * Builds an FPItem from the cursor's current row by column name. It also makes placeholder items
 * with fixed metadata.
 */
package com.lorvotor.fileprovider.core;

import android.database.Cursor;

import com.lorvotor.database.CursorHelper;
import com.lorvotor.fileprovider.api.FPItem;

import java.util.Date;

public final class CursorItemMapper {
  public static FPItem itemFromCursor(Cursor cursor) {
    // Indexes are looked up by name on every call. getColumnIndex gives -1 for a missing column,
    // so each named column must be in the cursor's projection.
    int idx_itemId = cursor.getColumnIndex("itemId");
    int idx_title = cursor.getColumnIndex("title");
    int idx_mimeType = cursor.getColumnIndex("mimeType");
    int idx_isFolder = cursor.getColumnIndex("isFolder");
    int idx_size = cursor.getColumnIndex("size");
    int idx_modifiedDate = cursor.getColumnIndex("modifiedDateTS");
    int idx_description = cursor.getColumnIndex("description");

    String id = cursor.getString(idx_itemId);
    String title = cursor.getString(idx_title);
    String mimeType = cursor.getString(idx_mimeType);
    // Any positive integer means folder. Zero or a negative value means file.
    boolean isFolder = cursor.getInt(idx_isFolder) > 0;
    // getLong returns a primitive, so the boxed size is never null.
    Long size = cursor.getLong(idx_size);
    Date modifiedDate = CursorHelper.getDate(cursor, idx_modifiedDate);
    String description = cursor.getString(idx_description);

    return new FPItem(id, title, mimeType, isFolder, size, modifiedDate, description);
  }


  /**
   * Placeholder with size 0, the current time as its modified date, and the folder flag false.
   * Only id and title come from the caller.
   */
  public static FPItem dummyItem(String id, String title) {
    return new FPItem(
        id,
        title,
        "dummyMimeType",
        false,
        0L,
        new Date(),
        "dummyDescription");
  }
}
