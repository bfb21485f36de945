/*
 * Stores and reads cross-site offline search results in the OfflineGlobalSearchResults table,
 * tagging each inserted row with one site row id. Rows arrive through the inherited insert
 * methods, which call bindRow once per source row using the id given to setSiteRowId. fetchResults
 * and countResults then read back only rows carrying that same id. setSiteRowId must therefore be
 * called before inserting or reading, while the select SQL and its row limit are fixed once in the
 * constructor.
 */
package com.lorvotor.shareplus.api.impl;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;

import com.lorvotor.shareplus.xmlparse.DbUtils;
import com.lorvotor.shareplus.field.SiteItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles the <code>OfflineGlobalSearchResults</code> table in the database.
 */
public class GlobalSearchResultsTable extends SearchIndexTable {
    private final String query;
    private final String siteName;
    /**
     * Defaults to 0 until setSiteRowId is called, and is shared by bindRow, fetchResults and
     * countResults.
     */
    private int siteRowId;

    public GlobalSearchResultsTable(SQLiteDatabase database, int resultLimit, String siteName) {
        super(database);
        // The select SQL is built once here, so only the siteRowId argument changes between
        // fetches.
        this.query = buildQuery(resultLimit);
        this.siteName = siteName;
    }

    public final void setSiteRowId(int siteRowId) {
        this.siteRowId = siteRowId;
    }

    @Override
    protected final String getTableName() {
        return "OfflineGlobalSearchResults";
    }

    @Override
    protected final String buildInsertSql() {
        StringBuilder sql = new StringBuilder();
        sql.append("INSERT INTO ").append(getTableName()).append(" (")
                .append("siteRowId").append(", ")
                .append("spID").append(", ")
                .append("iconName").append(", ")
                .append("title").append(", ")
                .append("rank").append(", ")
                .append("snippet")
                .append(" )")
                .append(" VALUES (?,?,?,?,?,?)");
        return sql.toString();
    }

    @Override
    protected final void bindRow(SQLiteStatement statement, Cursor sourceCursor, SearchRowAdapter rowAdapter) {
        // Parameter indexes follow the column order in buildInsertSql, and the rank comes from the
        // adapter alone, not from the cursor.
        statement.bindLong(1, siteRowId);
        statement.bindString(2, rowAdapter.getSpId(sourceCursor));
        statement.bindString(3, rowAdapter.getIconName(sourceCursor));
        statement.bindString(4, rowAdapter.getTitle(sourceCursor));
        statement.bindDouble(5, rowAdapter.getRank ());
        statement.bindString(6, rowAdapter.getSnippet (sourceCursor));
    }

    private String buildQuery(int resultLimit) {
        final String[] PROJ = {
                "serial",
                "spID",
                "iconName",
                "title",
                "snippet"
        };
        final String DEFAULT_SELECTION = "siteRowId=?";
        final String SORT_ORDER = "rank DESC";
        final String LIMIT = String.valueOf(resultLimit);
        // With resultLimit 20 this yields a query selecting the five columns from
        // OfflineGlobalSearchResults where siteRowId=?, ordered by rank DESC, with LIMIT 20.
        String query = SQLiteQueryBuilder.buildQueryString(
                false,
                "OfflineGlobalSearchResults",
                PROJ,
                DEFAULT_SELECTION,
                null, null,
                SORT_ORDER,
                LIMIT);
        return query;
    }

    public final List<SiteItem> fetchResults() {
        String siteRowIdStr = String.valueOf(siteRowId);
        // No matching rows gives an empty list, and the cursor is closed in finally even if
        // reading a row throws.
        Cursor cursor = getDatabase().rawQuery(query, new String[] {siteRowIdStr});
        List<SiteItem> results = new ArrayList<SiteItem>();
        try {
            while (cursor.moveToNext()) {
                results.add(readResult(cursor));
            }
        } finally {
            cursor.close();
        }
        return results;
    }

    public final long countResults() {
        String siteRowIdStr = String.valueOf(siteRowId);
        return DbUtils.countRows(getDatabase(), getTableName(), "siteRowId =?", new String[] {siteRowIdStr});
    }

    private SiteItem readResult(Cursor cursor) {
        // Reads by position, so indexes 0 to 4 must match the PROJ order in buildQuery; siteName
        // is not stored in the table and is attached from the constructor argument.
        SiteItem globalSearchResult = new SiteItem(
                cursor.getInt(0),
                cursor.getString(1),
                cursor.getString(2),
                cursor.getString(3),
                cursor.getString(4),
                siteName);
        return globalSearchResult;
    }
}
