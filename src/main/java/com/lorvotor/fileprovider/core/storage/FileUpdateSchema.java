/*
 * Creates the FPFileUpdates table that FileUpdateStoreImpl uses to keep pending item updates.
 */
package com.lorvotor.fileprovider.core.storage;

import android.database.sqlite.SQLiteDatabase;

import com.lorvotor.fileprovider.core.storage.database.SchemaCreator;

public final class FileUpdateSchema implements SchemaCreator {
  @Override public void create(SQLiteDatabase db) {
    // itemId is UNIQUE, so each item has at most one row; serial is the id the store updates and
    // deletes by.
    String cmd = "CREATE TABLE \"FPFileUpdates\" (serial INTEGER PRIMARY KEY AUTOINCREMENT, " +
        "itemId TEXT UNIQUE NOT NULL, state INTEGER NOT NULL, title TEXT NOT NULL, filePath " +
        "TEXT NOT NULL, message TEXT, version TEXT,modifiedDate TEXT NOT NULL, mimeType TEXT);";
    db.execSQL(cmd);
  }
}
