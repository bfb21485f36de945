/*
 * Stores search results in the OfflineSearchResults table and returns the highest ranked ones as a
 * cursor. Rows are inserted through the inherited insert methods, with bindRow mapping adapter
 * values onto the five insert parameters, and queryResults reads them back highest rank first.
 */
package com.lorvotor.shareplus.api.impl;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;

import com.lorvotor.shareplus.xmlparse.DbUtils;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Handles the <code>OfflineSearchResults</code> table in the database.
 */
public class SearchResultsTable extends SearchIndexTable {

    public SearchResultsTable(SQLiteDatabase database) {
        super(database);
    }

    public final Cursor queryResults(int resultsNum) {
        // serial is aliased to _id, the column name Android cursor adapters require, and placed
        // ahead of the four display columns.
        final String[] query = ArrayUtils.addAll(
                new String[]{DbUtils.aliasColumn("serial", "_id")},
                new String[]{"title", "spID", "iconName", "snippet"});
        final String defaultOrder = "rank DESC";
        // With no selection every row is ranked, so with resultsNum 10 the cursor holds at most
        // the 10 highest ranked rows. The caller owns the returned cursor and must close it.
        String sql = SQLiteQueryBuilder.buildQueryString(false, getTableName(), query, null, null, null, defaultOrder, String.valueOf(resultsNum));
        return getDatabase().rawQuery(sql, null);
    }

    @Override
    protected final String getTableName() {
        return "OfflineSearchResults";
    }

    @Override
    protected final String buildInsertSql() {
        StringBuilder sql = new StringBuilder();
        sql.append("INSERT INTO ").append("OfflineSearchResults").append(" (")
           .append("title").append(" , ")
           .append("spID").append(" , ")
           .append("iconName").append(" , ")
           .append("rank").append(" , ")
           .append("snippet").append(")")
           .append(" VALUES (?, ?, ?, ?, ?)");
        return sql.toString();
    }

    @Override
    protected final void bindRow(SQLiteStatement statement, Cursor sourceCursor, SearchRowAdapter rowAdapter) {
        // Parameter order matches the column list in buildInsertSql: title, spID, iconName, rank,
        // snippet.
        statement.bindString(1, rowAdapter.getTitle(sourceCursor));
        statement.bindString(2, rowAdapter.getSpId(sourceCursor));
        statement.bindString(3, rowAdapter.getIconName(sourceCursor));
        statement.bindDouble(4, rowAdapter.getRank());
        statement.bindString(5, rowAdapter.getSnippet(sourceCursor));
    }
}
