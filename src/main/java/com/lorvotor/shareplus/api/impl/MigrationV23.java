/*
 * Schema migration that rebuilds RecentDocuments: a new RecentDocuments23 table gets the date
 * index, each old row is copied with a derived MIME type and a combined item key, the old table is
 * dropped and the new one renamed into its place. The copy in createIndexes must run before
 * migrateData drops the old table, and the rename in dropLegacy only after that drop, or the name
 * would still be taken.
 */
package com.lorvotor.shareplus.api.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.MimeTypeMap;

import com.lorvotor.shareplus.xmlparse.DatabaseMigration;
import com.lorvotor.utils.PathUtils;
import com.lorvotor.utils.SpIdentifiers;

import org.apache.commons.lang3.StringUtils;

public class MigrationV23 extends DatabaseMigration {
    @Override
    protected void createTables(SQLiteDatabase db) {
        // Index names are unique across the whole schema, so the old index must go before the same
        // name can be used on the new table.
        db.execSQL("DROP INDEX IF EXISTS idx_recent_documents");
        db.execSQL("CREATE TABLE RecentDocuments23 ("
                + "serial integer PRIMARY KEY AUTOINCREMENT, "
                + "fileName VARCHAR(255), "
                + "splusId VARCHAR(255) NOT NULL, "
                + "title VARCHAR(255) NOT NULL, "
                + "mimeType VARCHAR(255), "
                + "description VARCHAR(255), "
                + "recentDate VARCHAR(255) NOT NULL)");
        db.execSQL("CREATE INDEX idx_recent_documents ON RecentDocuments23 (recentDate DESC)");
    }

    @Override
    protected void createIndexes(SQLiteDatabase db) {
        Cursor recentCursor = db.rawQuery("SELECT * FROM RecentDocuments", null);
        try {
            int fileNameColumn = recentCursor.getColumnIndex("fileName");
            int listNameColumn = recentCursor.getColumnIndex("listName");
            int itemIdColumn = recentCursor.getColumnIndex("itemID");
            int iconNameColumn = recentCursor.getColumnIndex("iconName");
            int descriptionColumn = recentCursor.getColumnIndex("description");
            int recentDateColumn = recentCursor.getColumnIndex("recentDate");
            while (recentCursor.moveToNext()) {
                String fileName = recentCursor.getString(fileNameColumn);
                String extension = PathUtils.getFileExtension(fileName);
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                String storedFileName = fileName;
                // When the extension gives no MIME type, it is taken from the icon name: for file
                // name report and icon name icon_docx, the stored file name becomes report.docx
                // and the MIME type is looked up for docx.
                if (StringUtils.isEmpty((CharSequence) mimeType)) {
                    // The extension is taken from the last part of the icon name
                    String iconName = recentCursor.getString(iconNameColumn);
                    // With no underscore, the whole icon name is used as the extension.
                    String[] segments = iconName.split("_");
                    String ext = segments[segments.length - 1];
                    storedFileName = fileName + "." + ext;
                    mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                }
                String splusId = SpIdentifiers.toItemKey(
                        recentCursor.getString(listNameColumn),
                        recentCursor.getString(itemIdColumn)
                );
                ContentValues values = new ContentValues();
                values.put("fileName", storedFileName);
                values.put("splusId", splusId);
                // The title keeps the name from the old row, without any appended extension.
                values.put("title", fileName);
                values.put("description", recentCursor.getString(descriptionColumn));
                values.put("recentDate", recentCursor.getString(recentDateColumn));
                values.put("mimeType", mimeType);
                // Any failed insert throws and aborts the migration rather than skipping the row.
                db.insertOrThrow("RecentDocuments23", null, values);
            }
        } finally {
            recentCursor.close();
        }
    }

    @Override
    protected void migrateData(SQLiteDatabase db) {
        db.execSQL("DROP TABLE RecentDocuments");
    }

    @Override
    protected void dropLegacy(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE RecentDocuments23 RENAME TO RecentDocuments");
    }
}
