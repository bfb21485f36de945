/*
 * Tracks recently used webs in the Webs table's recentDate column and passes item keys for a web's
 * lists to a QueryStore. addObserver stamps a web with the current time, getObservers reads back
 * the most recently stamped webs newest first, and removeObserver hands the store the keys of
 * items in that web's lists. All three methods synchronize on the instance, so calls through one
 * object do not interleave.
 */
package com.lorvotor.shareplus.api.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.lorvotor.shareplus.api.ObservableStore;
import com.lorvotor.shareplus.api.QueryStore;
import com.lorvotor.shareplus.field.ErrorDetails;
import com.lorvotor.shareplus.field.SiteLibrary;
import com.lorvotor.utils.DateHelper;
import com.lorvotor.utils.SpIdentifiers;

import java.util.ArrayList;
import java.util.List;

public final class RecentWebDao implements ObservableStore {
    private final SQLiteDatabase database;
    private final QueryStore store;

    public RecentWebDao(SQLiteDatabase db, QueryStore itemStore) {
        database = db;
        store = itemStore;
    }

    @Override
    public synchronized void addObserver(SiteLibrary args) {
        // Stamping the current time puts the web first in getObservers. The row is matched on
        // rowId equal to args.getRowId().
        String dateString = DateHelper.nowIso();
        ContentValues webValues = new ContentValues();
        webValues.put("recentDate", dateString);
        // SQLite binds the :rowId placeholder from the single argument; if no row matches, nothing
        // changes and no error is raised.
        database.update("Webs", webValues,
                "rowId=:rowId", new String[]{String.valueOf(args.getRowId())});
    }

    @Override
    public synchronized List<ErrorDetails> getObservers(int count) {
        // Only stamped webs are returned, and count becomes the SQL LIMIT, so a count of 5 gives
        // the five newest.
        String query = SQLiteQueryBuilder.buildQueryString(
                false,
                "Webs",
                new String[]{"serial", "guid", "url", "title"},
                "recentDate IS NOT NULL",
                null,
                null,
                "recentDate DESC",
                String.valueOf(count));
        Cursor webCursor = database.rawQuery(query, new String[0]);
        try {
            List<ErrorDetails> sites = new ArrayList<>();
            while (webCursor.moveToNext()) {
                // The serial in column 0 is not read; indexes 1 to 3 follow the projection order
                // guid, url, title.
                String webId = webCursor.getString(1);
                String url = webCursor.getString(2);
                String title = webCursor.getString(3);
                sites.add(new ErrorDetails(webId, url, title));
            }
            return sites;
        } finally {
            webCursor.close();
        }
    }

    @Override
    public synchronized void removeObserver(SiteLibrary args) {
        // First collects the names of every list whose webRowId is this web's row id.
        Cursor titleCursor = database.query(
                "Lists",
                new String[]{"name"},
                "webRowId=:webRowId",
                new String[]{String.valueOf(args.getRowId())},
                null,
                null,
                null);
        List<String> names;
        try {
            names = new ArrayList<>();
            while (titleCursor.moveToNext()) {
                names.add(titleCursor.getString(0));
            }
        } finally {
            titleCursor.close();
        }
        // Then, for each row the store returns for sp_, the splusId is passed to store.insert when
        // its second segment is one of those list names.
        Cursor cursor = store.queryByName("sp_");
        try {
            int splusIdColumn = cursor.getColumnIndex("splusId");
            while (cursor.moveToNext()) {
                String splusId = cursor.getString(splusIdColumn);
                String listName = SpIdentifiers.getSecondSegment(splusId);
                if (names.contains(listName)) {
                    store.insert(splusId);
                }
            }
        } finally {
            cursor.close();
        }
    }
}
