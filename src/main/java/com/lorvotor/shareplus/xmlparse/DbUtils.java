package com.lorvotor.shareplus.xmlparse;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Class that contains various utility methods for database access.
 */
public final class DbUtils {
	/**
	 * Dates are stored as "yyyy-MM-dd HH:mm:ss" in GMT. SimpleDateFormat is not thread-safe, so
	 * every use locks on it.
	 */
	private static final DateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss", Locale.US);

	static {
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	/**
	 * Serialize a date value into string.
	 * 
	 * @param date
	 *            Date to serialize.
	 * @return String representation of the date.
	 */
	public static String formatDate(Date date) {
		synchronized (dateFormat) {
			return date == null ? null : dateFormat.format(date);
		}
	}

	/**
	 * Parse a date value from a string.
	 * 
	 * @param dateText
	 *            String representation of date.
	 * @return Date parsed from the string.
	 */
	public static Date parseDate(String dateText) {
		synchronized (dateFormat) {
			try {
				// null maps to null. Unparseable text throws RuntimeException wrapping the
				// ParseException.
				return dateText == null ? null : dateFormat.parse(dateText);
			} catch (ParseException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Get the value of a string column from a cursor by column name.
	 * 
	 * @param cursor
	 *            Cursor from which we get value.
	 * @param columnName
	 *            Name of the column to get.
	 * @return Value of the string column, or null if not found.
	 */
	public static String getStringColumn(Cursor cursor, String columnName) {
		int column = cursor.getColumnIndex(columnName);
		// Returns null both for a missing column and for a null cell.
		if (column == -1) {
			return null;
		}

		return cursor.getString(column);
	}

	/**
	 * Update one record in the database.
	 * 
	 * @param db
	 *            Database for the update.
	 * @param table
	 *            Table to update a record in.
	 * @param values
	 *            Values to update.
	 * @param whereClause
	 *            Where query.
	 * @param whereArgs
	 *            Arguments for the where query.
	 */
	public static void updateSingleRecord(SQLiteDatabase db, String table,
			ContentValues values, String whereClause,
			String[] whereArgs) {
		int modifiedFavorites = db.update(table, values, whereClause,
				whereArgs);
		// Throws on 0 or more than 1 rows. The update itself has already run, and only an
		// enclosing transaction can undo it.
		if (modifiedFavorites != 1) {
			throw new SQLException("Expected one updated record, but found "
					+ modifiedFavorites);
		}
	}

	/**
	 * Delete one record from the database.
	 * 
	 * @param db
	 *            Database for the delete.
	 * @param table
	 *            Table to delete a record from.
	 * @param whereClause
	 *            Where query.
	 * @param whereArgs
	 *            Arguments for the where query.
	 */
	public static void deleteSingleRecord(SQLiteDatabase db, String table,
			String whereClause, String[] whereArgs) {
		int modifiedFavorites = db.delete(table, whereClause, whereArgs);
		// Same rule as updateSingleRecord: the rows are already deleted when this throws.
		if (modifiedFavorites != 1) {
			throw new SQLException("Expected one deleted record, but found "
					+ modifiedFavorites);
		}
	}

	/**
	 * Create an alias for a column.
	 * 
	 * @param columnName
	 *            Name of the column.
	 * @param columnAlias
	 *            Alias of the column within the query.
	 * @return The created alias string.
	 */
	public static String aliasColumn(String columnName, String columnAlias) {
		return columnName + " AS " + columnAlias;
	}

	/**
	 * Convert a boolean to integer value in the database.
	 * 
	 * @param value
	 *            Value to convert.
	 * @return Database integer representation of boolean value.
	 */
	public static int boolToInt(boolean value) {
		// SQLite has no boolean type, so booleans are stored as 1 and 0.
		return value ? 1 : 0;
	}

	/**
	 * @param db
	 *            Database from where to retrieve row count.
	 * @param table
	 *            Table from where to retrieve row count.
	 * @param where
	 *            Condition of selected rows.
	 * @param whereArgs
	 *            Arguments for condition.
	 * @return Accurate number of entries without loading them all in memory.
	 */
	public static long countRows(SQLiteDatabase db, String table, String where,
			String[] whereArgs) {
		// Counts rows in the database without loading them.
		return DatabaseUtils.queryNumEntries(db, table, where, whereArgs);
	}
}
