package com.lorvotor.shareplus.xmlparse;

import android.database.sqlite.SQLiteDatabase;

/**
 * Helper class for encapsulating migration logic that is common among
 * generations.
 */
public abstract class DatabaseMigration {
	/**
	 * Perform database migration.
	 * 
	 * @param db
	 *            Database for which to migrate.
	 */
	public final void migrate(SQLiteDatabase db) {
		// Fixed order. Data migrates after the new tables and indexes exist and before legacy
		// tables are dropped, so old rows can still be read. final keeps subclasses from
		// reordering the steps.
		createTables(db);
		createIndexes(db);
		migrateData(db);
		dropLegacy(db);
	}

	/**
	 * Migrate schema by creating tables.
	 * 
	 * @param db
	 *            Database for migration.
	 */
	protected void createTables(SQLiteDatabase db) {
	}

	/**
	 * Migrate schema by creating indexes.
	 * 
	 * @param db
	 *            Database for migration.
	 */
	protected void createIndexes(SQLiteDatabase db) {
	}

	/**
	 * Migrate data from previous version of the database.
	 * 
	 * @param db
	 *            Database for migration.
	 */
	protected void migrateData(SQLiteDatabase db) {
	}

	/**
	 * Migrate schema by deleting tables not use. Default implementation does
	 * nothing.
	 * 
	 * @param db
	 *            Database for migration.
	 */
	protected void dropLegacy(SQLiteDatabase db) {
	}
}
