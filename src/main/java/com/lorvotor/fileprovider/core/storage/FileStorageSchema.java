/*
 * Creates the SQLite table behind the file-system storage, with one row for each cached item.
 */
package com.lorvotor.fileprovider.core.storage;

import android.database.sqlite.SQLiteDatabase;

import com.lorvotor.fileprovider.core.storage.database.SchemaCreator;

public final class FileStorageSchema implements SchemaCreator {

    @Override
    public void create(SQLiteDatabase db) {
        // fsItemId is UNIQUE, so a second insert for the same item fails. Dates are kept as
        // formatted text, while version and mimeType may be null.
        String sql =
                "CREATE TABLE \"FPFileStorageItems\" (" +
                        "serial INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "fsItemId TEXT UNIQUE NOT NULL, " +
                        "filePath TEXT NOT NULL, " +
                        "fileName TEXT NOT NULL, " +
                        "version TEXT, " +
                        "lastAccess TEXT NOT NULL, " +
                        "modifiedDate TEXT NOT NULL, " +
                        "mimeType TEXT);";
        db.execSQL(sql);
    }
}
