/*
 * Adapts a SettingResolver to CursorMapper. Both methods pass mime type, folder flag and title to
 * the resolver. One reads them from the current cursor row for an int result; the other takes them
 * as arguments for a string result.
 */
package com.lorvotor.fileprovider.core;

import android.database.Cursor;

import com.lorvotor.database.CursorHelper;
import com.lorvotor.fileprovider.api.CursorMapper;
import com.lorvotor.shareplus.api.SettingResolver;

public final class CursorSortKeyAdapter implements CursorMapper {
  private SettingResolver delegate;


  public CursorSortKeyAdapter(SettingResolver resolver) {
    this.delegate = resolver;
  }


  @Override
  public int getIconResource(Cursor cursor) {
    int idx_isFolder = cursor.getColumnIndex("isFolder");
    int idx_mimeType = cursor.getColumnIndex("mimeType");
    int idx_title = cursor.getColumnIndex("title");

    // Unlike CursorItemMapper, this reads the folder flag through CursorHelper.getBoolean rather
    // than comparing an int.
    boolean isFolder = CursorHelper.getBoolean(cursor, idx_isFolder);
    String mimeType = cursor.getString(idx_mimeType);
    String title = cursor.getString(idx_title);

    return delegate.resolveInt(mimeType, isFolder, title);
  }


  @Override
  public String mapValue(String mimeType, boolean isFolder, String title) {
    return delegate.resolveString(mimeType, isFolder, title);
  }
}
