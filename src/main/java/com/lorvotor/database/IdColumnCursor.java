package com.lorvotor.database;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * Adds a virtual "_id" column, placed after the wrapped cursor's columns,
 * whose value is the current row position.
 */
public final class IdColumnCursor extends CursorWrapper {

	private final int idColumnIndex;

	public IdColumnCursor(Cursor cursor) {
		super(cursor);
		// The index equals the wrapped cursor's column count, e.g. with 3 columns (0 to 2), "_id"
		// gets index 3.
		idColumnIndex = cursor.getColumnCount();
	}

	@Override
	public int getColumnIndexOrThrow(String columnName) {
		// Only this method and getLong know the virtual column, and it shadows any real "_id".
		return "_id".equals(columnName)
				? idColumnIndex
				: super.getColumnIndexOrThrow(columnName);
	}

	@Override
	public long getLong(int columnIndex) {
		// Position is zero-based, so the first row reads as id 0.
		return columnIndex == idColumnIndex
				? getPosition()
				: super.getLong(columnIndex);
	}
}
