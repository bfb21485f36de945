/*
 * Creates and upgrades the offline SQLite database that caches webs, lists, items, recent
 * documents and search results, at schema version 23. onCreate builds the full version-23 schema
 * directly, while onUpgrade either drops the known tables and rebuilds them for files older than
 * version 16, or applies each numbered step from the file's version up to 23 in ascending order.
 * Several steps read existing rows through ListLoader, ItemsDataAdapter or JSON attribute maps and
 * write derived values back. listTableName defines the naming scheme for the per-list item tables
 * that ListTables later searches for.
 */
package com.lorvotor.shareplus.api.impl;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.lorvotor.shareplus.field.SiteLibrary;
import com.lorvotor.shareplus.field.SpList;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.xmlparse.ContentIcons;
import com.lorvotor.shareplus.xmlparse.DatabaseMigration;
import com.lorvotor.utils.PathUtils;
import com.lorvotor.utils.SpIdentifiers;
import com.lorvotor.shareplus.api.impl.json.JsonCodecs;

import java.util.List;
import java.util.Map;

/**
 * Helper to create and upgrade the offline database tables.
 */
public final class OfflineDatabaseHelper extends BaseDatabaseHelper{
    /**
     * The file lives under a folder named by sharePlusID via PathUtils.joinPath, or directly as
     * "database.sqlite3" when the id is null, so each id gets its own database; 23 is the schema
     * version the onUpgrade steps must reach.
     */
    public OfflineDatabaseHelper(Context context, String sharePlusID) {
        super(context,
              sharePlusID != null ?
              PathUtils.joinPath(sharePlusID, "database.sqlite3") :
              "database.sqlite3", null, 23);
    }
    /**
     * listTableName(5) gives "OfflineListItems_5"; the char '_' is appended as text because the
     * left operand is already a String.
     */
    public static String listTableName(int listSerialID){
        return "OfflineListItems" + '_' + listSerialID;
    }


    /**
     * A fresh database gets the version-23 layout at once, so none of the migration steps below
     * run for it; any column a future step adds must also be added here.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        //add Webs table, guid is unique
        db.execSQL(
            "CREATE TABLE Webs(" +
            "serial integer PRIMARY KEY AUTOINCREMENT, " +
            "title Varchar(255), " +
            "url Varchar(255) DEFAULT NULL COLLATE NOCASE, " +
            "description TEXT, " +
            "key1 VARCHAR(255), " +
            "key2 VARCHAR(255), " +
            "key3 VARCHAR(255), " +
            "key4 VARCHAR(255), " +
            "key5 VARCHAR(255), " +
            "attributes BLOB, " +
            "parentWebRowId INTEGER, " +
            "guid Varchar(255) UNIQUE COLLATE NOCASE, " +
            "childWebsSaved BOOLEAN NOT NULL, " +
            "childListsSaved BOOLEAN NOT NULL, " +
            "islandRootSiteRowId INTEGER, " +
            "recentDate VARCHAR(255) DEFAULT NULL, " +
            "FOREIGN KEY (parentWebRowId) REFERENCES Webs(serial)" +
            ")"
        );
        // Composite index on parent row and title; idx_lists below pairs webRowId with title the
        // same way.
        db.execSQL("CREATE INDEX idx_webs ON Webs (parentWebRowId, title)");

        //add Lists table
        db.execSQL(
            "CREATE TABLE Lists(" +
            "serial integer PRIMARY KEY AUTOINCREMENT, " +
            "splusId TEXT, " +
            "iconName TEXT, " +
            "name Varchar(38) UNIQUE COLLATE NOCASE, " +
            "title Varchar(255), " +
            "url Varchar(255), " +
            "description TEXT, " +
            "key1 VARCHAR(255), " +
            "key2 VARCHAR(255), " +
            "key3 VARCHAR(255), " +
            "key4 VARCHAR(255), " +
            "key5 VARCHAR(255), " +
            "attributes TEXT, " +
            "fields TEXT, " +
            "views TEXT, " +
            "contentTypes TEXT, " +
            "webRowId integer, " +
            "childItemsSaved BOOLEAN NOT NULL, " +
            "isHidden BOOLEAN, " +
            "FOREIGN KEY (WebRowId) REFERENCES Webs(serial)" +
            ")"
        );
        db.execSQL("CREATE INDEX idx_lists ON Lists (webRowId, title)");

        db.execSQL("CREATE TABLE \"RecentDocuments\" (serial integer PRIMARY KEY AUTOINCREMENT, fileName VARCHAR(255), splusId VARCHAR(255) NOT NULL, title VARCHAR(255) NOT NULL, mimeType VARCHAR(255), description VARCHAR(255), recentDate VARCHAR(255) NOT NULL)");

        db.execSQL(
            "CREATE TABLE CacheItems(" +
            "serial integer PRIMARY KEY AUTOINCREMENT, " +
            "id VARCHAR(255), " +
            "title VARCHAR(255), " +
            "iconName VARCHAR(255), " +
            "isDocument BOOLEAN NOT NULL, " +
            "modifiedDate VARCHAR(255), " +
            "fileName VARCHAR(255), " +
            "description TEXT, " +
            "isFolder BOOLEAN NOT NULL, " +
            "folder TEXT, " +
            "attributes TEXT, " +
            "listRowId integer, " +
            "FOREIGN KEY (ListRowId) REFERENCES Lists(serial)" +
            ")"
        );
        // These two search tables and the global search index are defined identically in
        // migrateToVersion22, so fresh and upgraded databases share one layout.
        db.execSQL("CREATE TABLE OfflineSearchResults(" +
                   "serial INTEGER PRIMARY KEY AUTOINCREMENT, " +
                   "spID VARCHAR(255) NOT NULL, " +
                   "title VARCHAR(255) NOT NULL, " +
                   "iconName VARCHAR(255) NOT NULL, " +
                   "rank REAL NOT NULL, " +
                   "snippet TEXT" +
                   ");"
        );
        db.execSQL("CREATE INDEX idx_cache_items ON CacheItems (listRowId)");

        db.execSQL("CREATE INDEX idx_recent_documents ON \"RecentDocuments\" (recentDate DESC)");

        db.execSQL("CREATE TABLE OfflineGlobalSearchResults(" +
                   "serial INTEGER PRIMARY KEY AUTOINCREMENT, " +
                   "siteRowId INTEGER NOT NULL, " +
                   "spID VARCHAR(255) NOT NULL, " +
                   "title VARCHAR(255) NOT NULL, " +
                   "iconName VARCHAR(255) NOT NULL, " +
                   "rank REAL NOT NULL, " +
                   "snippet TEXT" +
                   ");"
                   );
        db.execSQL("CREATE INDEX idx_global_search_results ON OfflineGlobalSearchResults (siteRowId)");
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Files older than version 16 are not migrated: the listed tables and indexes are dropped,
        // their data is lost, and onCreate rebuilds the current schema.
        if (oldVersion < 16) {
            Log.w(OfflineDatabaseHelper.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
            //drop indices
            db.execSQL("DROP INDEX IF EXISTS idx_webs");
            db.execSQL("DROP INDEX IF EXISTS idx_lists");
            db.execSQL("DROP INDEX IF EXISTS idx_items");
            db.execSQL("DROP INDEX IF EXISTS idx_cache_items");
            db.execSQL("DROP INDEX IF EXISTS idx_offline_items");
            db.execSQL("DROP INDEX IF EXISTS idx_recent_documents");
            //drop tables
            db.execSQL("DROP TABLE IF EXISTS OfflineItems");
            db.execSQL("DROP TABLE IF EXISTS CacheItems");
            db.execSQL("DROP TABLE IF EXISTS Webs");
            db.execSQL("DROP TABLE IF EXISTS Lists");
            db.execSQL("DROP TABLE IF EXISTS RecentDocuments");
            db.execSQL("DROP INDEX IF EXISTS Items");
            db.execSQL("DROP TABLE IF EXISTS ListSettings");
            db.execSQL("DROP TABLE IF EXISTS WebSettings");
            onCreate(db);
        } else {
            // Independent ifs rather than else-if: a version-18 file runs the steps for 19, 20,
            // 21, 22 and 23 in that order, and each step assumes the tables left by the ones
            // before it, such as step 21 rebuilding the table step 20 creates.
            if (oldVersion < 17)
            {
                dropOfflineItems(db);
            }

            if (oldVersion < 18)
            {
                migrateToVersion18(db);
            }

            if (oldVersion < 19)
            {
                addRecentDateColumn(db);
            }

            if (oldVersion < 20)
            {
                createRecentDocumentsTable(db);
            }

            if (oldVersion < 21)
            {
                rebuildRecentDocumentsTable(db);
            }

            if (oldVersion < 22)
            {
                migrateToVersion22(db);
            }

            if (oldVersion < 23) {
              migrateToVersion23(db);
            }

            // Throws for a stored version newer than 23, which none of the steps above cover.
            if (oldVersion > 23)
            {
                throw new RuntimeException("Hey you, what about upgrading the database?");
            }
        }
    }

    private void dropOfflineItems(SQLiteDatabase db)
    {
        String dropOfflineItemsSql = "DROP TABLE IF EXISTS OfflineItems";
        db.execSQL(dropOfflineItemsSql);
    }

    /**
     * Sets fields, views and contentTypes to NULL in every Lists row, then adds
     * islandRootSiteRowId to Webs; existing webs get NULL in the new column.
     */
    private void migrateToVersion18(SQLiteDatabase db)
    {
        //blank out the list fields, views and content types
        StringBuilder blankListsSqlBuilder = new StringBuilder();
        blankListsSqlBuilder.append("UPDATE Lists");
        blankListsSqlBuilder.append(" SET fields = NULL");
        blankListsSqlBuilder.append(", views = NULL");
        blankListsSqlBuilder.append(", contentTypes = NULL");
        db.execSQL(blankListsSqlBuilder.toString());
        //add islandRootSiteRowId to Webs
        String addWebRowIdSql = "ALTER TABLE Webs ADD COLUMN islandRootSiteRowId INTEGER";
        db.execSQL(addWebRowIdSql);
    }

    private void addRecentDateColumn(SQLiteDatabase db)
    {
        // Existing webs get NULL, the column default.
        String sql = "ALTER TABLE Webs ADD COLUMN recentDate VARCHAR(255) DEFAULT NULL";
        db.execSQL(sql);
    }

    private void createRecentDocumentsTable(SQLiteDatabase db)
    {
        // Version-20 layout; webName here is copied into description when step 21 rebuilds the
        // table.
        String sql = "CREATE TABLE RecentDocuments(serial integer PRIMARY KEY AUTOINCREMENT, fileName VARCHAR(255) NOT NULL, listName VARCHAR(38) NOT NULL, itemID VARCHAR(255) NOT NULL, iconName VARCHAR(255) NOT NULL, webName VARCHAR(255), recentDate VARCHAR(255) NOT NULL)";
        db.execSQL(sql);

        sql = "CREATE INDEX idx_recent_documents ON \"RecentDocuments\" (recentDate DESC)";
        db.execSQL(sql);
    }

    /**
     * The table is rebuilt rather than altered: create a temporary table with the new layout, copy
     * the rows, drop the old table, then rename the temporary one. The four overrides below carry
     * out those steps, with createTables creating, createIndexes copying, migrateData dropping and
     * dropLegacy renaming, and they only give this result when run in that order.
     */
    private void rebuildRecentDocumentsTable(SQLiteDatabase db)
    {
        final String indexName = "idx_recent_documents";
        final String tableName = "RecentDocuments";
        final String tempTableName = "Recent_Documents_new";
        // The old index is dropped first because SQLite index names are shared across a schema, so
        // creating idx_recent_documents on the temporary table would fail while the old one
        // exists; the new index follows its table through the rename.
        String sql = "DROP INDEX IF EXISTS " + indexName;
        db.execSQL(sql);

        new DatabaseMigration()
        {
            @Override
            protected void createTables(SQLiteDatabase db)
            {
                String sql = "CREATE TABLE " + tempTableName + " (serial integer PRIMARY KEY AUTOINCREMENT, fileName VARCHAR(255) NOT NULL, listName VARCHAR(38) NOT NULL, itemID VARCHAR(255) NOT NULL, iconName VARCHAR(255) NOT NULL, description VARCHAR(255), recentDate VARCHAR(255) NOT NULL)";
                db.execSQL(sql);

                sql = "CREATE INDEX " + indexName + " ON " + tempTableName + " (recentDate DESC)";
                db.execSQL(sql);
            }

            @Override
            protected void createIndexes(SQLiteDatabase db)
            {
                // Copies webName into the new description column; serial is left out, so serial
                // values are newly assigned rather than copied.
                String sql = "INSERT INTO " + tempTableName + " (fileName, listName, itemID, iconName, description, recentDate) SELECT fileName, listName, itemID, iconName, webName, recentDate FROM " + tableName;
                db.execSQL(sql);
            }

            @Override
            protected void migrateData(SQLiteDatabase db)
            {
                String sql = "DROP TABLE " + tableName;
                db.execSQL(sql);
            }

            @Override
            protected void dropLegacy(SQLiteDatabase db)
            {
                String sql = "ALTER TABLE " + tempTableName + " RENAME TO " + tableName;
                db.execSQL(sql);
            }
        }.migrate(db);
    }

    /**
     * Each column is added before it is filled: per-list item tables first, then Webs description,
     * then the Lists columns, and finally the two search tables and their index are created.
     */
    private void migrateToVersion22(SQLiteDatabase db)
    {
        List<String> listTables = addSplusColumnsToListTables(db);
        updateAllListTables(db, listTables);

        //update web description
        addWebDescriptionColumn(db);
        fillWebDescriptions(db);

        //update list columns
        addListColumns(db);
        fillListColumns(db);

        //add offline search table
        String createOfflineSearch =
            "CREATE TABLE OfflineSearchResults(" +
            "serial INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "spID VARCHAR(255) NOT NULL, " +
            "title VARCHAR(255) NOT NULL, " +
            "iconName VARCHAR(255) NOT NULL, " +
            "rank REAL NOT NULL, " +
            "snippet TEXT" +
            ");";
        db.execSQL(createOfflineSearch);

        //add offline global search table
        String createOfflineGlobalSearch =
            "CREATE TABLE OfflineGlobalSearchResults(" +
            "serial INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "siteRowId INTEGER NOT NULL, " +
            "spID VARCHAR(255) NOT NULL, " +
            "title VARCHAR(255) NOT NULL, " +
            "iconName VARCHAR(255) NOT NULL, " +
            "rank REAL NOT NULL, " +
            "snippet TEXT" +
            ");";
        db.execSQL(createOfflineGlobalSearch);

        String createIndex = "CREATE INDEX idx_global_search_results ON OfflineGlobalSearchResults (siteRowId)";
        db.execSQL(createIndex);
    }

    private List<String> addSplusColumnsToListTables(SQLiteDatabase db)
    {
        // Column definitions come from ItemsDataAdapter.ItemColumn, so the added columns use the
        // same definitions the adapter declares.
        final String splusIdColDef = ItemsDataAdapter.ItemColumn.splusId.columnDefinition();
        final String iconColDef = ItemsDataAdapter.ItemColumn.iconName.columnDefinition();
        final String titleColDef = ItemsDataAdapter.ItemColumn.titleToShow.columnDefinition();

        final List<String> listTables = ListTables.findListTableNames(db);
        // SQLite's ADD COLUMN takes one column per statement, hence three ALTERs per table; the
        // same names list is returned so the fill step reuses it.
        for (String tableName : listTables)
        {
            String sql1 = new StringBuilder().append("ALTER TABLE ").append(tableName).append(" ADD COLUMN ").append(splusIdColDef).toString();
            db.execSQL(sql1);
            String sql2 = new StringBuilder().append("ALTER TABLE ").append(tableName).append(" ADD COLUMN ").append(iconColDef).toString();
            db.execSQL(sql2);
            String sql3 = new StringBuilder().append("ALTER TABLE ").append(tableName).append(" ADD COLUMN ").append(titleColDef).toString();
            db.execSQL(sql3);
        }
        return listTables;
    }

    /**
     * Each table name's numeric suffix is treated as a list serial: the list is loaded by that
     * serial, its items are read through the adapter, and the derived values are written into the
     * table named from the list's order index.
     */
    private void updateAllListTables(SQLiteDatabase db, List<String> listTables)
    {
        List<Integer> listIds = ListTables.findListIds(db, listTables);

        ListLoader listLoader = new ListLoader(db);
        ItemsDataAdapter adapter = new ItemsDataAdapter(null, db, null);

        for (Integer id : listIds)
        {
            SpList list = listLoader.findListBySerial(id);
            List<SharePointItem> items = adapter.listItems(list);
            updateListTableRows(db, list, items);
        }
    }

    private void updateListTableRows(SQLiteDatabase db, SpList list, List<SharePointItem> items)
    {
        // The target table is named from getOrderIndex, so rows land in the table the id was
        // parsed from only when the order index equals that serial.
        String tableName = listTableName(list.getOrderIndex());
        String serialName = ItemsDataAdapter.ItemColumn.serial.name();
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("UPDATE ").append(tableName).append(" SET ");
        sqlBuilder.append(ItemsDataAdapter.ItemColumn.splusId.name()).append("=?, ");
        sqlBuilder.append(ItemsDataAdapter.ItemColumn.iconName.name()).append("=?, ");
        sqlBuilder.append(ItemsDataAdapter.ItemColumn.titleToShow.name()).append("=? ");
        sqlBuilder.append("WHERE ").append(serialName).append("=?");
        SQLiteStatement statement = db.compileStatement(sqlBuilder.toString());
        // The inner finally ends the transaction, rolling it back if any update threw before
        // setTransactionSuccessful; the outer finally closes the compiled statement either way.
        try {
            db.beginTransaction();
            try {
                for (SharePointItem item: items)
                {
                    // Indexes 1 to 3 bind label to splusId, the icon name to iconName and title to
                    // titleToShow; index 4 binds the item's sort index against the serial column,
                    // and clearBindings resets all four before the next item.
                    statement.bindAllArgsAsStrings(new String[] {item.getLabel(), ContentIcons.getItemIconName(item), item.getTitle()});
                    statement.bindLong(4, item.getSortIndex());
                    statement.executeUpdateDelete();
                    statement.clearBindings();
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            statement.close();
        }
    }

    private void addListColumns(SQLiteDatabase db)
    {
        // Each new Lists column starts NULL in existing rows until fillListColumns sets it.
        db.execSQL("ALTER TABLE Lists ADD COLUMN splusId TEXT");
        db.execSQL("ALTER TABLE Lists ADD COLUMN iconName TEXT");
        db.execSQL("ALTER TABLE Lists ADD COLUMN isHidden BOOLEAN");
        db.execSQL("ALTER TABLE Lists ADD COLUMN description TEXT");
    }

    /**
     * For each Lists row, derives splusId from the name through SpIdentifiers.toListKey and the
     * icon, hidden flag and description from the row's JSON attributes, updating by serial inside
     * one transaction.
     */
    private void fillListColumns(SQLiteDatabase db)
    {
        StringBuilder sql = new StringBuilder();
        sql.append("UPDATE Lists SET ");
        sql.append("splusId=?, ");
        sql.append(" iconName=?, ");
        sql.append(" isHidden=?, ");
        sql.append(" description=? ");
        sql.append(" WHERE serial=?");
        SQLiteStatement statement = db.compileStatement(sql.toString());
        Cursor lists = db.rawQuery("select serial, name, attributes from Lists", null);
        try{
            db.beginTransaction();
            while (lists.moveToNext()) {
                int rowId = lists.getInt(0);
                String id = lists.getString(1);
                Map<String, String> attributes = JsonCodecs.mapFromJson(lists.getString(2));
                // The hidden flag is bound as the text "1" or "0"; the BOOLEAN column has NUMERIC
                // affinity in SQLite, so it is stored as the integer 1 or 0.
                statement.bindAllArgsAsStrings(new String[]{SpIdentifiers.toListKey(id), SpList.listIconNameFor(attributes), SpList.isHiddenInMap(attributes) ? "1" : "0", SpList.descriptionFrom(attributes), String.valueOf(rowId)});
                statement.executeUpdateDelete();
                statement.clearBindings();
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }finally{
            lists.close();
        }
        statement.close();
    }

    private void addWebDescriptionColumn(SQLiteDatabase db){
        db.execSQL("ALTER TABLE Webs ADD COLUMN description TEXT");
    }

    /**
     * Same pattern as fillListColumns for Webs: each row's description is taken from its JSON
     * attributes via SiteLibrary.getDescription and written back by serial.
     */
    private void fillWebDescriptions(SQLiteDatabase db){

        StringBuilder sql = new StringBuilder();

        sql.append("UPDATE Webs SET ");
        sql.append("description=? ");
        sql.append(" WHERE serial=?");

        SQLiteStatement statement = db.compileStatement(sql.toString());

        Cursor lists = db.rawQuery("select serial, attributes from Webs", null);

        try{
            db.beginTransaction();
            while (lists.moveToNext()) {
                int rowId = lists.getInt(0);
                Map<String, String> attributes = JsonCodecs.mapFromJson(lists.getString(1));
                statement.bindAllArgsAsStrings(new String[]{SiteLibrary.getDescription(attributes), String.valueOf(rowId)});

                statement.executeUpdateDelete();
                statement.clearBindings();
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }finally{
            lists.close();
        }
        statement.close();
    }


    private void migrateToVersion23(SQLiteDatabase db) {
      new MigrationV23()
        .migrate(db);
    }

}
