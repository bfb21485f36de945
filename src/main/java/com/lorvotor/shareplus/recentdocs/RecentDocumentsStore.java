/*
 * Keeps a capped, newest-first list of recently used documents in the RecentDocuments table and
 * notifies observers of recentDocumentsUri after each change. Rows are keyed by splusId. setFilter
 * inserts or refreshes a row and then trims the table, insert removes one exact id, and delete
 * removes every id with a given prefix. Both query methods return cursors ordered by recentDate
 * descending.
 */
package com.lorvotor.shareplus.recentdocs;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;

import com.lorvotor.database.Database;
import com.lorvotor.shareplus.api.QueryStore;
import com.lorvotor.shareplus.field.SharedItem;
import com.lorvotor.shareplus.provider.RecentDocumentsContract;
import com.lorvotor.shareplus.xmlparse.DbUtils;
import com.lorvotor.utils.DateHelper;

public final class RecentDocumentsStore implements QueryStore {

    private final Database db;
    private final ContentResolver contentResolver;

    public RecentDocumentsStore(Database db, ContentResolver contentResolver) {
        this.db = db;
        this.contentResolver = contentResolver;
    }

    /**
     * Saving an already listed document updates its row and restamps recentDate, moving it to the
     * top without creating a duplicate. The lookup cursor is closed in finally even if the write
     * throws.
     */
    @Override
    public synchronized void setFilter(SharedItem document) {
        String id = document.getLabel();
        String date = DateHelper.nowIso();

        ContentValues values = new ContentValues();
        values.put("splusId", id);
        values.put("fileName", document.getFileName());
        values.put("description", document.getThumbnailUrl());
        values.put("recentDate", date);
        values.put("title", document.getLabel2());
        values.put("mimeType", document.getMimeType());

        Cursor c = findById(id);
        try {
            if (c.moveToFirst()) {
                db.safeUpdate("RecentDocuments", values,
                        "splusId = :splusId", new String[] {id});
            } else {
                db.insert("RecentDocuments", values);
            }
        } finally {
            c.close();
        }
        // Trimming after the write counts the saved document toward the limit; being newest, it
        // always survives.
        trimToLimit();
        contentResolver.notifyChange(RecentDocumentsContract.recentDocumentsUri, null);
    }

    @Override
    public synchronized void insert(String query) {
           db.delete("RecentDocuments", "splusId=:splusId", query);
           contentResolver.notifyChange(RecentDocumentsContract.recentDocumentsUri, null);
    }

    @Override
    public synchronized Cursor queryAll() {
        return queryDocuments(null, "recentDate DESC", null);
    }

    @Override
    public synchronized Cursor queryByName(String query) {
        // The query acts as a LIKE prefix, so abc matches abc1 and abcd, and any % or _ inside it
        // works as a wildcard.
        return queryDocuments("splusId like :prefix", "recentDate DESC",
                new String[] {query + "%"});
    }

    @Override
    public void delete(String name) {
        db.delete("RecentDocuments",
                "splusId like :prefix", name + "%");
        contentResolver.notifyChange(RecentDocumentsContract.recentDocumentsUri, null);
    }

    private Cursor findById(String id) {
        return queryDocuments("splusId = :splusId", null, new String[] {id});
    }

    private Cursor queryDocuments(String selection, String orderBy, String[] selectionArgs) {
        // serial is requested under the name _id, the row id column that Android cursor adapters
        // expect.
        String[] columns = {
                DbUtils.aliasColumn("serial", "_id"),
                "fileName",
                "splusId",
                "title",
                "mimeType",
                "description",
                "recentDate"
        };

        String sql = SQLiteQueryBuilder.buildQueryString(false, "RecentDocuments", columns,
                selection, null, null, orderBy, null);

        return db.rawQuery(sql, selectionArgs);
    }

    // keeps only the 12 most recent documents
    private void trimToLimit() {
        // Example: saving a 13th distinct document deletes the row with the oldest recentDate,
        // leaving 12.
        String innerSelect = "SELECT serial FROM RecentDocuments ORDER BY recentDate DESC LIMIT "
                + String.valueOf(12);

        db.delete("RecentDocuments", "serial NOT IN (" + innerSelect + ")");
    }
}
