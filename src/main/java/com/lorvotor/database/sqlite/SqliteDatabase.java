/*
 * Adapts an Android SQLiteDatabase to the Database interface and passes most calls straight
 * through, while single-record update and delete go to DbUtils helpers. Transactions follow the
 * platform pattern: call beginTransaction, then setTransactionSuccessful, then endTransaction in a
 * finally block. Ending a transaction without marking it successful rolls the work back.
 */
package com.lorvotor.database.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorvotor.database.Database;
import com.lorvotor.shareplus.xmlparse.DbUtils;

public final class SqliteDatabase implements Database {
	
	private final SQLiteDatabase database;
	
	public SqliteDatabase(SQLiteDatabase database) {
		this.database = database;
	}

	@Override
	public long insert(String table, ContentValues values) {
		// insertOrThrow raises SQLException on failure instead of returning -1, so a returned
		// value is a real row id.
		return database.insertOrThrow(table, null, values);
	}
	
	@Override
	public void safeUpdate(String table, ContentValues values, String whereClause, String[] whereArgs){
		DbUtils.updateSingleRecord(database, table, values, whereClause, whereArgs);
	}
	
	
	@Override
	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return database.update(table, values, whereClause, whereArgs);
	}

	@Override
	public long delete(String table, String whereClause, String... whereArgs) {
		// A null whereClause deletes every row in the table.
		return database.delete(table, whereClause, whereArgs);
	}

	@Override
	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return database.rawQuery(sql, selectionArgs);
	}

	@Override
	public void safeDelete(String table, String whereClause, String[] whereArgs) {
		DbUtils.deleteSingleRecord(database, table, whereClause, whereArgs);
	}
	
	@Override
	public void beginTransaction() {
		database.beginTransaction();
	}

	@Override
	public void setTransactionSuccessful() {
		database.setTransactionSuccessful();
	}

	@Override
	public void endTransaction() {
		database.endTransaction();
	}
}
