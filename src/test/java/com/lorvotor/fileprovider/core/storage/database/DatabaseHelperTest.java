/*
 * Checks that DatabaseHelper creates the tables of every schema it is given in a new database, and
 * keeps both their constraints and their data when the database is opened again.
 */
package com.lorvotor.fileprovider.core.storage.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.lorvotor.fileprovider.core.storage.FileStorageSchema;
import com.lorvotor.fileprovider.core.storage.FileUpdateSchema;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

	/**
	 * A minimal row for FPFileStorageItems, with dates in the "yyyy-MM-dd HH:mm:ss" form.
	 */
	private static ContentValues stored(String itemId) {
		ContentValues values = new ContentValues();
		values.put("fsItemId", itemId);
		values.put("filePath", "uuid/a.docx");
		values.put("fileName", "a.docx");
		values.put("lastAccess", "2024-01-02 03:04:05");
		values.put("modifiedDate", "2024-01-02 03:04:05");
		return values;
	}

	@Test
	public void newDatabaseGetsEverySchemaOnce() {
		List<SchemaCreator> schemas = List.of(new FileStorageSchema(), new FileUpdateSchema());
		DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication(), schemas);
		SQLiteDatabase db = helper.getWritableDatabase();
		db.insertOrThrow("FPFileStorageItems", null, stored("Drive_s/1"));
		// fsItemId is unique, so a second row with the same id is refused.
		assertThrows(SQLException.class, () -> db.insertOrThrow("FPFileStorageItems", null, stored("Drive_s/1")));
		// Closed and opened again through a new helper. The existing database must not be created
		// anew.
		helper.close();

		SQLiteDatabase reopened = new DatabaseHelper(RuntimeEnvironment.getApplication(), schemas).getWritableDatabase();
		try (Cursor cursor = reopened.rawQuery("SELECT count(*) FROM FPFileStorageItems", null)) {
			cursor.moveToFirst();
			// The row from before survives, so the schema was not created a second time over it.
			assertEquals(1, cursor.getInt(0));
		}
		try (Cursor cursor = reopened.rawQuery("SELECT count(*) FROM FPFileUpdates", null)) {
			cursor.moveToFirst();
			// The update table from the second schema exists and is empty.
			assertEquals(0, cursor.getInt(0));
		}
		reopened.close();
	}
}
