/*
 * Reads nullable columns from an Android Cursor: SQL NULL becomes Java null for dates and longs,
 * while booleans are stored as integers.
 */
package com.lorvotor.database;

import android.database.Cursor;

import com.lorvotor.shareplus.xmlparse.DbUtils;

import java.util.Date;

public final class CursorHelper {

	public static Date getDate(Cursor cursor, int index) {
		return cursor.isNull(index) ? null : DbUtils.parseDate(cursor.getString(index));
	}

	public static Long getLong(Cursor cursor, int index) {
		return cursor.isNull(index) ? null : cursor.getLong(index);
	}

	/**
	 * Any nonzero integer reads as true, for example 2 or -1.
	 */
	public static boolean getBoolean(Cursor cursor, int index) {
		return cursor.getInt(index) != 0;
	}
}
