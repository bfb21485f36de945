/*
 * SQLite open helper base that turns on foreign-key enforcement each time a connection is opened;
 * subclasses cannot override onOpen because it is final.
 */
package com.lorvotor.shareplus.api.impl;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

abstract class BaseDatabaseHelper extends SQLiteOpenHelper {
    public BaseDatabaseHelper(
            Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public final void onOpen(SQLiteDatabase db) {
        // Read-only connections are skipped, so foreign keys are enforced only on writable ones.
        if (!db.isReadOnly()) {
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }
}
