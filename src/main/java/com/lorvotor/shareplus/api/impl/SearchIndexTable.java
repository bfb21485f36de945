/*
 * Fills one search results table from source cursors; subclasses supply the table name, the insert
 * SQL and how each row's values are bound. Each insert method builds a row adapter that resolves
 * column indexes once for its cursor and returns a fixed rank. inserterRows then walks the cursor
 * and runs the single compiled insert statement once per row. The expected call order is
 * beginBatch, then the inserts, then markBatchSuccessful, then close; close ends the transaction,
 * which is rolled back unless it was marked successful, and releases the statement.
 */
package com.lorvotor.shareplus.api.impl;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.lorvotor.utils.SpIdentifiers;

import java.io.Closeable;

/**
 * Provides methods for inserting search documents to a single table.
 */
public abstract class SearchIndexTable implements Closeable {

    private SQLiteStatement insertStatement;
    private SQLiteDatabase database;

    public SearchIndexTable(SQLiteDatabase database) {
        this.database = database;
        // buildInsertSql runs here, inside the base constructor, before any subclass field is
        // assigned, so the SQL it returns must not depend on subclass instance state.
        insertStatement = database.compileStatement(buildInsertSql());
    }

    protected final SQLiteDatabase getDatabase() {
        return database;
    }

    /* Service Methods */

    private void insertRows(Cursor cursor, SearchRowAdapter rowAdapter) {
        // Moves forward from the cursor's current position, so rows before that position are not
        // inserted; the same statement is rebound and reused for each row.
        while (cursor.moveToNext()) {
            bindRow(insertStatement, cursor, rowAdapter);
            insertStatement.executeInsert();
        }
    }

    /* Public API */

    public final void clearTable() {
        // With no where clause, every row of the table is deleted.
        database.delete(getTableName(), null, null);
    }

    public final void insertSearchRows(Cursor cursor) {
        SearchRowAdapter rowAdapter = new SearchRowAdapter() {
            // These indexes are looked up once, when the adapter is created, rather than for each
            // row.
            private int titleIndex = cursor.getColumnIndex("title");
            private int guidIndex = cursor.getColumnIndex("guid");
            private int snippetIndex = cursor.getColumnIndex("snippet");

            @Override
            public String getTitle(Cursor cursor) {
                return cursor.getString(titleIndex);
            }

            @Override
            public String getSpId(Cursor cursor) {
                return SpIdentifiers.toWebKey(cursor.getString(guidIndex));
            }

            @Override
            public String getIconName(Cursor cursor) {
                // Every row from this source gets the same icon name instead of one read from the
                // cursor.
                return "ic_site_view";
            }

            @Override
            public double getRank() {
                // Rank 0.0 places these rows after Splus rows (0.5) and custom rows (1.0) when
                // results are read in rank DESC order.
                return 0.0;
            }

            @Override
            public String getSnippet(Cursor cursor) {
                return cursor.getString(snippetIndex);
            }
        };
        insertRows(cursor, rowAdapter);
    }

    public final void insertSplusRows(Cursor cursor) {
        // Indexes are resolved before the adapter is built and captured as final locals.
        final int splusIdIndex = cursor.getColumnIndex("splusId");
        final int iconNameIndex = cursor.getColumnIndex("iconName");
        final int titleIndex = cursor.getColumnIndex("title");
        final int snippetIndex = cursor.getColumnIndex("snippet");
        SearchRowAdapter rowAdapter = new SearchRowAdapter() {
            @Override
            public String getTitle(Cursor cursor) {
                return cursor.getString(titleIndex);
            }

            @Override
            public String getSpId(Cursor cursor) {
                return cursor.getString(splusIdIndex);
            }

            @Override
            public String getIconName(Cursor cursor) {
                return cursor.getString(iconNameIndex);
            }

            @Override
            public double getRank() {
                return 0.5;
            }

            @Override
            public String getSnippet(Cursor cursor) { return cursor.getString(snippetIndex); }
        };
        insertRows(cursor, rowAdapter);
    }

    /**
     * Inserts rows from a cursor whose columns are named after the item columns.
     */
    public final void insertCustomRows(Cursor cursor) {
        // Column names come from the ItemColumn enum constant names, so renaming a constant
        // changes which cursor column is read; the title is read from the titleToShow column.
        final String SPLUS_ID_COL = ItemsDataAdapter.ItemColumn.splusId.name();
        final String ICON_NAME_COL = ItemsDataAdapter.ItemColumn.iconName.name();
        final String TITLE_COL = ItemsDataAdapter.ItemColumn.titleToShow.name();
        SearchRowAdapter rowAdapter = new SearchRowAdapter() {
            private int titleIndex = cursor.getColumnIndex(TITLE_COL);
            private int splusIdIndex = cursor.getColumnIndex(SPLUS_ID_COL);
            private int iconNameIndex = cursor.getColumnIndex(ICON_NAME_COL);
            private int snippetIndex = cursor.getColumnIndex("snippet");

            @Override
            public String getTitle(Cursor cursor) {
                return cursor.getString(titleIndex);
            }

            @Override
            public String getSpId(Cursor cursor) {
                return cursor.getString(splusIdIndex);
            }

            @Override
            public String getIconName(Cursor cursor) {
                return cursor.getString(iconNameIndex);
            }

            @Override
            public double getRank() {
                // This is the highest rank of the three sources, so these rows sort first.
                return 1.0;
            }

            @Override
            public String getSnippet(Cursor cursor) {
                return cursor.getString(snippetIndex);
            }
        };
        insertRows(cursor, rowAdapter);
    }

    public final void beginBatch() {
        database.beginTransaction();
    }

    public final void markBatchSuccessful() {
        database.setTransactionSuccessful();
    }

    @Override
    public final void close() {
        // Ends the transaction opened by beginBatch; if markBatchSuccessful was not called first,
        // the inserts and deletes made in it are rolled back.
        database.endTransaction();
        insertStatement.close();
    }

    /* Interface To Override */

    protected abstract String getTableName();
    
    /**
     * Called once per source row with the shared statement; it binds each parameter that
     * buildInsertSql declares, in that order.
     */
    protected abstract void bindRow(SQLiteStatement statement, Cursor sourceCursor, SearchRowAdapter rowAdapter);

    /**
     * Supplies row reading logic for inserting search documents.
     */
    protected interface SearchRowAdapter {
        /**
         * Read the title for the search document from the row
         */
        String getTitle(Cursor cursor);

        /**
         * Read the identifier for the search document from the row
         */
        String getSpId(Cursor cursor);

        /**
         * Read the icon name from the row
         */
        String getIconName(Cursor cursor);

        /**
         * Read the snippet from the row
         */
        String getSnippet(Cursor cursor);

        /**
         * Get a rank for the search document.
         */
        double getRank();
    }

    /**
     * Builds an SQL statement for inserting new rows
     */
    protected abstract String buildInsertSql();
}
