/*
 * Exercises SqliteDatabase and the cursor helpers on a fresh in-memory database per test. Each
 * test creates an item table with text, integer and nullable columns. The cases are null handling
 * in CursorHelper, the one-row rule of safeUpdate and safeDelete, transaction rollback, and the
 * _id column that IdColumnCursor adds.
 */
package com.lorvotor.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.lorvotor.database.sqlite.SqliteDatabase;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SqliteDatabaseTest {

	private SQLiteDatabase sqlite;
	private Database db;

	@Before
	public void open() {
		// A null path gives an in-memory database, so every test starts empty and close() discards
		// it.
		sqlite = SQLiteDatabase.create(null);
		sqlite.execSQL("CREATE TABLE item (name TEXT, size INTEGER, flag INTEGER, modified TEXT)");
		db = new SqliteDatabase(sqlite);
	}

	@After
	public void close() {
		sqlite.close();
	}

	/**
	 * A null size is stored as SQL NULL, which lets the tests read missing values.
	 */
	private static ContentValues row(String name, Long size, int flag, String modified) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("size", size);
		values.put("flag", flag);
		values.put("modified", modified);
		return values;
	}

	@Test
	public void storesAndReadsRowsThroughCursorHelper() {
		db.insert("item", row("a.docx", 12L, 3, "2024-01-02 03:04:05"));
		db.insert("item", row("b.docx", null, 0, null));

		try (Cursor cursor = db.rawQuery("SELECT size, flag, modified FROM item ORDER BY name", null)) {
			assertTrue(cursor.moveToFirst());
			assertEquals(Long.valueOf(12), CursorHelper.getLong(cursor, 0));
			// The flag stored as 3 reads as true, so any nonzero value counts, while 0 reads as
			// false.
			assertTrue(CursorHelper.getBoolean(cursor, 1));
			assertEquals(new Date(1704164645000L), CursorHelper.getDate(cursor, 2));
			assertTrue(cursor.moveToNext());
			assertNull(CursorHelper.getLong(cursor, 0));
			assertFalse(CursorHelper.getBoolean(cursor, 1));
			assertNull(CursorHelper.getDate(cursor, 2));
		}
	}

	@Test
	public void safeUpdateAndDeleteDemandExactlyOneRow() {
		db.insert("item", row("a", 1L, 0, null));
		db.insert("item", row("b", 1L, 0, null));

		// Exactly one row matches "a", so this update passes.
		db.safeUpdate("item", row("a", 2L, 1, null), "name = ?", new String[] {"a"});
		assertThrows(SQLException.class, () -> db.safeDelete("item", "name = ?", new String[] {"none"}));
		db.safeDelete("item", "name = ?", new String[] {"a"});
		// The row named "a" was already removed by safeDelete, so a plain delete finds nothing and
		// returns 0 instead of throwing.
		assertEquals(0, db.delete("item", "name = ?", "a"));
		db.insert("item", row("c", 1L, 0, null));
		// Both "b" and "c" match "name <> 'none'", so an update touching two rows throws.
		assertThrows(SQLException.class,
				() -> db.safeUpdate("item", row("x", 2L, 1, null), "name <> ?", new String[] {"none"}));
	}

	@Test
	public void transactionRollsBackUnlessMarkedSuccessful() {
		// This transaction ends without setTransactionSuccessful, so its insert is rolled back and
		// only "kept" survives.
		db.beginTransaction();
		try {
			db.insert("item", row("lost", 1L, 0, null));
		} finally {
			db.endTransaction();
		}
		db.beginTransaction();
		try {
			db.insert("item", row("kept", 1L, 0, null));
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		try (Cursor cursor = db.rawQuery("SELECT name FROM item", null)) {
			assertEquals(1, cursor.getCount());
			cursor.moveToFirst();
			assertEquals("kept", cursor.getString(0));
		}
	}

	@Test
	public void idColumnCursorNumbersRowsByPosition() {
		db.insert("item", row("a", 7L, 0, null));
		db.insert("item", row("b", 9L, 0, null));
		try (Cursor cursor = new IdColumnCursor(db.rawQuery("SELECT name, size FROM item ORDER BY name", null))) {
			int id = cursor.getColumnIndexOrThrow("_id");
			// The _id column comes after the query's two columns, at index 2. Its value equals the
			// row position, so position 1 reads 1.
			assertEquals(2, id);
			cursor.moveToPosition(1);
			assertEquals(1, cursor.getLong(id));
			assertEquals(9, cursor.getLong(cursor.getColumnIndexOrThrow("size")));
		}
	}
}
