/*
 * SQLite open helper that builds the database schema. When the database file is first created,
 * each registered SchemaCreator adds its part of the schema.
 */
package com.lorvotor.fileprovider.core.storage.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Collection;

public final class DatabaseHelper extends SQLiteOpenHelper {
    private final Collection<SchemaCreator> schemas;

    public DatabaseHelper(Context context, Collection<SchemaCreator> schemas) {
        this(context, "FPDataBase.sqlite3", schemas);
    }

    public DatabaseHelper(Context context, String dbName, Collection<SchemaCreator> schemas) {
        // The schema version is fixed at 1, and no cursor factory is used.
        super(context, dbName, null, 1);
        this.schemas = schemas;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Creators run in the iteration order of the collection passed in.
        for(SchemaCreator schema : this.schemas) {
            schema.create(db);
        }
    }

    /**
     * The version stays 1, so this method is reached only if that number changes.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
