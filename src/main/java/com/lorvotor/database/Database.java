package com.lorvotor.database;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Database.
 * Database abstraction.
 */
public interface Database {
	/**
	 * Execute an insert statement.
	 * 
	 * @param table - destination table
	 * @param values - values to insert
	 * @return inserted row id (valid for sqlite)
	 */
	long insert(String table, ContentValues values);
	
	/**
	 * Execute an UPDATE query.
	 * 
	 * @param table The table to update.
	 * @param values Values of the columns to update.
	 * @param whereClause Conditions to identify only one record.
	 * @param whereArgs Arguments to use in the where clause.
	 */
	void safeUpdate(String table, ContentValues values, String whereClause, String[] whereArgs);

	/**
	 * Execute an UPDATE query.
	 * 
	 * @param table The table to update.
	 * @param values Values of the columns to update.
	 * @param whereClause Conditions to filter the rows which are updated.
	 * @param whereArgs Arguments to use in the where clause.
	 * @return Number of rows affected.
	 */
	int update(String table, ContentValues values, String whereClause, String[] whereArgs);
	
	/**
	 * Execute a DELETE query.
	 * 
	 * @param table The table to delete from.
	 * @param whereClause Conditions to filter the rows.
	 * @param whereArgs Arguments to use in the where clause.
	 * @return Number of deleted rows.
	 */
	long delete(String table, String whereClause, String... whereArgs);
	
	/**
	 * Execute a DELETE query.
	 * 
	 * @param table The table to delete from.
	 * @param whereClause Conditions to filter the rows.
	 * @param whereArgs Arguments to use in the where clause.
	 */
	void safeDelete(String table, String whereClause, String[] whereArgs);
	
	/**
	 * Execute arbitrary query.
	 * 
	 * @param sql SQL query
	 * @param selectionArgs arguments for the query
	 * @return resulting cursor
	 */
	Cursor rawQuery(String sql, String[] selectionArgs);	
	
	/**
	 * Starts a transaction.
	 */
	void beginTransaction();
	
	/**
	 * Marks the current transaction as successful.
	 */
	void setTransactionSuccessful();

	/**
	 * Ends the currently active transaction.
	 */
	void endTransaction();
}
