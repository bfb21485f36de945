/*
 * Creates the FPSources table and publishes its column list for queries.
 */
package com.lorvotor.fileprovider.core;

import android.database.sqlite.SQLiteDatabase;

import com.lorvotor.fileprovider.core.storage.database.SchemaCreator;

public final class SourceTableSchema implements SchemaCreator {
	/**
	 * Must match the table created below, because SqliteSourceStore uses this array as the
	 * projection of every query.
	 */
	public static final String[] columns = {
		"serial",
		"sourceId",
		"providerId",
		"serializedContent",
	};
	
	@Override
	public void create(SQLiteDatabase database) {
		database.execSQL("CREATE TABLE \"FPSources\" (serial INTEGER PRIMARY KEY AUTOINCREMENT, sourceId TEXT UNIQUE NOT NULL, providerId TEXT NOT NULL, serializedContent TEXT);");
	}
}
