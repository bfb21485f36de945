/*
 * Callback that creates one part of the schema in a newly created database.
 */
package com.lorvotor.fileprovider.core.storage.database;

import android.database.sqlite.SQLiteDatabase;

public interface SchemaCreator {
    void create(SQLiteDatabase db);
}
