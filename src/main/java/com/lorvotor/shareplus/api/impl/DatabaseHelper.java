/*
 * Creates and migrates the app's SQLite database of accounts, sites, favorites, list sync state
 * and pending document and item updates. onCreate builds the current schema in one pass. onUpgrade
 * moves an older database forward by running, in ascending order, every step whose version lies
 * above the old one. A database older than version 9 is dropped and rebuilt without its data.
 * Later steps rely on tables produced by earlier ones, so onCreate's statements and the last step
 * that changes each table must describe the same columns.
 */
package com.lorvotor.shareplus.api.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.lorvotor.crypto.ReferenceCodecImpl;
import com.lorvotor.shareplus.field.EditMode;
import com.lorvotor.shareplus.field.ResultCode;
import com.lorvotor.shareplus.field.SyncStatus;
import com.lorvotor.shareplus.xmlparse.DatabaseMigration;
import com.lorvotor.utils.Constants;
import com.lorvotor.utils.PathUtils;

import java.io.UnsupportedEncodingException;

public final class DatabaseHelper extends BaseDatabaseHelper {

    /**
     * ListSyncState schema shared by onCreate. listName uses NOCASE collation, so names that
     * differ only in case collide on the primary key. The latestSyncGlobalState default must match
     * the one that addLatestSyncGlobalState gives to rows of upgraded databases.
     */
    private static final String CREATE_LIST_SYNC_STATE = "CREATE TABLE ListSyncState (listName Varchar(38) PRIMARY KEY DEFAULT NULL COLLATE NOCASE, syncDate Varchar(255), syncToken Varchar(255), nextPage Varchar(255), listItemsCount INTEGER DEFAULT 0, listMustDownloadCount INTEGER DEFAULT 0, listDownloadErrorCount INTEGER DEFAULT 0, latestSyncGlobalState INTEGER NOT NULL DEFAULT "
            + ResultCode.Unknown.getCode() + ")";

    /**
     * With a user id, the file sits under a subpath named after that user, so "u1" gives
     * "u1/confbase.sqlite3" and each user gets a separate database. 21 is the version the
     * onUpgrade steps lead up to.
     */
    public DatabaseHelper(Context context, String userId) {
        super(context, (userId != null) ? PathUtils.joinPath(userId, "confbase.sqlite3") : "confbase.sqlite3", null, 21);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE \"Accounts\" (serial INTEGER PRIMARY KEY AUTOINCREMENT, alias TEXT DEFAULT NULL, domain TEXT DEFAULT NULL, userName TEXT DEFAULT NULL, passwordRef TEXT DEFAULT NULL, validated BOOLEAN, isDefault BOOLEAN, isPreConfigured BOOLEAN);");

        // order is bracketed because it is an SQL keyword; idx_sites indexes it together with
        // title.
        db.execSQL("CREATE TABLE Sites (serial integer PRIMARY KEY AUTOINCREMENT, title Varchar(255) DEFAULT NULL, url Varchar(255) DEFAULT NULL, [order] integer DEFAULT NULL," +
                " authenticationMethod INTEGER DEFAULT 0, accountId INTEGER DEFAULT NULL, settings BLOB, rootWebRowId integer DEFAULT NULL, isPreConfigured BOOLEAN, FOREIGN KEY (accountId) REFERENCES Accounts(serial));");

        // Each pending change has one PendingUpdate row, and DocumentPendingUpdate and
        // ItemPendingUpdate rows point back to it through pendingUpdateRowId. itemId is UNIQUE, so
        // a non-null item id can have only one pending update.
        db.execSQL("CREATE TABLE \"PendingUpdate\" (serial INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER NOT NULL, itemId TEXT UNIQUE, listName TEXT NOT NULL);");
        db.execSQL("CREATE TABLE \"DocumentPendingUpdate\" (serial INTEGER PRIMARY KEY AUTOINCREMENT, pendingUpdateRowId INTEGER NOT NULL, contentUri Varchar(255) NOT NULL, state INTEGER NOT NULL, resourceTag Varchar(255) NOT NULL, message TEXT, FOREIGN KEY (pendingUpdateRowId) REFERENCES PendingUpdate(serial))");

        db.execSQL(CREATE_LIST_SYNC_STATE);

        // Create table to store favorites.
        db.execSQL("CREATE TABLE \"Favorites\" (serial INTEGER PRIMARY KEY AUTOINCREMENT, spID VARCHAR(255) NOT NULL, type INTEGER NOT NULL, title VARCHAR(255) NOT NULL, description VARCHAR(255), iconName VARCHAR(255) NOT NULL)");

        db.execSQL("CREATE INDEX idx_sites ON Sites ([order],title);");
        // UNIQUE (itemid, listname) allows one pending item edit per item and list.
        db.execSQL("CREATE TABLE ItemPendingUpdate(serial INTEGER PRIMARY KEY AUTOINCREMENT, pendingUpdateRowId INTEGER NOT NULL, itemid VARCHAR(255), listname VARCHAR(255), folder TEXT, attributes TEXT, editedAttributes TEXT, contentTypeId TEXT, state INTEGER NOT NULL, message TEXT, lockedForEdit BOOLEAN NOT NULL, baseVersion TEXT, UNIQUE (itemid, listname), FOREIGN KEY (pendingUpdateRowId) REFERENCES PendingUpdate(serial))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Versions below 9 are not migrated; onCreate recreates the tables, and all stored
        // accounts, sites and pending data are lost.
        if (oldVersion < 9) {
            Log.w(OfflineDatabaseHelper.class.getName(),
                    "Upgrading database from version " + oldVersion + " to "
                            + newVersion + ", which will destroy all old data");
            db.execSQL("DROP INDEX IF EXISTS idx_favorites");
            db.execSQL("DROP INDEX IF EXISTS idx_favorites2");
            db.execSQL("DROP INDEX IF EXISTS idx_sites");
            db.execSQL("DROP TABLE IF EXISTS Accounts");
            db.execSQL("DROP TABLE IF EXISTS Sites");
            db.execSQL("DROP TABLE IF EXISTS Favorites");
            db.execSQL("DROP TABLE IF EXISTS AlertsDefinitions");
            db.execSQL("DROP TABLE IF EXISTS DocumentPendingUpdate");
            db.execSQL("DROP TABLE IF EXISTS ListSyncState");
            this.onCreate(db);
        } else {
            if (oldVersion < 11) {
                migrateAccountsPasswords(db);
            }

            if (oldVersion < 12) {
                renamePendingUpdates(db);
            }

            if (oldVersion < 13) {
                rebuildDocumentPendingUpdate(db);
            }

            if (oldVersion < 14) {
                addListCountColumns(db);
            }

            if (oldVersion < 15) {
                addBaseVersionToItemPending(db);
            }

            if (oldVersion < 16) {
                addIsDefaultToAccounts(db);
            }

            if (oldVersion < 17) {
                addPreConfiguredToSites(db);
            }

            if (oldVersion < 18) {
                addPreConfiguredToAccounts(db);
            }

            if (oldVersion < 19) {
                dropFavoritesAndAlerts(db);
            }

            if (oldVersion < 20) {
                createFavoritesTable(db);
            }

            if (oldVersion < 21) {
                addLatestSyncGlobalState(db);
            }
            // An oldVersion above 21 is rejected with a RuntimeException instead of being left as
            // it is.
            if (oldVersion > 21) {
                throw new RuntimeException("Hey you, what about upgrading the database?");
            }
        }
    }

    private void addLatestSyncGlobalState(SQLiteDatabase db) {
        // SQLite accepts an added NOT NULL column only with a non-null default. Existing rows get
        // the ResultCode.Unknown code, the same default that CREATE_LIST_SYNC_STATE declares.
        db.execSQL("ALTER TABLE ListSyncState ADD COLUMN latestSyncGlobalState INTEGER NOT NULL DEFAULT " + ResultCode.Unknown.getCode());
    }

    private void createFavoritesTable(SQLiteDatabase db) {
        // Same statement as in onCreate; both must stay identical so that upgraded and fresh
        // databases match.
        db.execSQL("CREATE TABLE \"Favorites\" (serial INTEGER PRIMARY KEY AUTOINCREMENT, spID VARCHAR(255) NOT NULL, type INTEGER NOT NULL, title VARCHAR(255) NOT NULL, description VARCHAR(255), iconName VARCHAR(255) NOT NULL)");
    }

    private void dropFavoritesAndAlerts(SQLiteDatabase db) {
        // Version 19 step. Favorites is recreated by the version 20 step, and AlertsDefinitions is
        // not recreated here.
        db.execSQL("DROP TABLE IF EXISTS Favorites");
        db.execSQL("DROP TABLE IF EXISTS AlertsDefinitions");
    }

    private void addPreConfiguredToAccounts(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE Accounts ADD COLUMN isPreConfigured BOOLEAN");
        // Existing accounts are marked not pre-configured instead of staying NULL.
        db.execSQL("UPDATE Accounts SET isPreConfigured = 0");
    }

    private void addPreConfiguredToSites(SQLiteDatabase db) {
        // Existing sites are set to 0 rather than NULL, as accounts are in the version 18 step.
        db.execSQL("ALTER TABLE Sites ADD COLUMN isPreConfigured BOOLEAN");
        db.execSQL("UPDATE Sites SET isPreConfigured = 0");
    }

    private static void addIsDefaultToAccounts(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE Accounts ADD COLUMN isDefault BOOLEAN");
        db.execSQL("UPDATE Accounts SET isDefault = 0");
    }

    private static void addBaseVersionToItemPending(SQLiteDatabase db) {
        // Pending edits created before this column existed get baseVersion '1', stored as text.
        db.execSQL("ALTER TABLE ItemPendingUpdate ADD COLUMN baseVersion TEXT");
        db.execSQL("UPDATE ItemPendingUpdate SET baseVersion = '1'");
    }

    private static void addListCountColumns(SQLiteDatabase db) {
        // Existing ListSyncState rows receive 0 for each counter through the column defaults.
        db.execSQL("ALTER TABLE ListSyncState ADD COLUMN listItemsCount INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE ListSyncState ADD COLUMN listMustDownloadCount INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE ListSyncState ADD COLUMN listDownloadErrorCount INTEGER DEFAULT 0");
}

    /**
     * Version 13 step that gives each document pending update a parent PendingUpdate row. Existing
     * rows are parked in DocumentPendingUpdateTemp while the tables are recreated. Each kept row
     * is then reinserted with its old serial and a link to a new PendingUpdate row of type Edit.
     * ItemPendingUpdate is dropped first and recreated empty at the end, so its rows do not
     * survive, and it comes back without baseVersion, which the version 15 step adds.
     */
    private static void rebuildDocumentPendingUpdate(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS ItemPendingUpdate");
        db.execSQL("CREATE TABLE "+ "DocumentPendingUpdate"+"Temp" + " (serial INTEGER PRIMARY KEY AUTOINCREMENT," +
                "contentUri Varchar(255) NOT NULL, " +
                "state INTEGER NOT NULL, " +
                "resourceTag Varchar(255) NOT NULL, " +
                "message TEXT);");
        db.execSQL("INSERT INTO " + "DocumentPendingUpdate"+"Temp" + " (serial, contentUri, state, resourceTag, message)" +
                " SELECT serial, contentUri, state, resourceTag, message FROM " + "DocumentPendingUpdate");
        db.execSQL("DROP TABLE IF EXISTS DocumentPendingUpdate");
        db.execSQL("CREATE TABLE \"PendingUpdate\" (serial INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER NOT NULL, itemId TEXT UNIQUE, listName TEXT NOT NULL);");
        db.execSQL("CREATE TABLE \"DocumentPendingUpdate\" (serial INTEGER PRIMARY KEY AUTOINCREMENT, pendingUpdateRowId INTEGER NOT NULL, contentUri Varchar(255) NOT NULL, state INTEGER NOT NULL, resourceTag Varchar(255) NOT NULL, message TEXT, FOREIGN KEY (pendingUpdateRowId) REFERENCES PendingUpdate(serial))");

        // The column indexes below follow this projection order, not the table order: 0 serial, 1
        // state, 2 contentUri, 3 resourceTag, 4 message.
        Cursor cursor = db.query("DocumentPendingUpdate"+"Temp", new String[] {"serial", "state", "contentUri", "resourceTag","message"}, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                int rawState = cursor.getInt(1);
                SyncStatus state = SyncStatus.fromCode(rawState);
                // entries still waiting or being processed are not carried over
                if (state == SyncStatus.WaitingFile || state == SyncStatus.Processing) {
                    continue;
                }

                // The parent row is inserted first because its rowId becomes the document row's
                // pendingUpdateRowId. itemId and listName come from the stored content URI's query
                // parameters. PendingUpdate.itemId is UNIQUE and listName is NOT NULL, so a second
                // row for the same item, or a URI without listName, makes insertOrThrow throw out
                // of onUpgrade.
                ContentValues insertPair = new ContentValues();
                insertPair.put("type", EditMode.Edit.ordinal());
                Uri contentUri = Uri.parse(cursor.getString(2));
                insertPair.put("itemId", CacheManager.getItemIdOf(contentUri));
                insertPair.put("listName", CacheManager.getListNameOf(contentUri));
                long rowId = db.insertOrThrow("PendingUpdate", null, insertPair);

                ContentValues pair = new ContentValues();
                // Reusing the old serial keeps the document row ids unchanged across the rebuild.
                pair.put("serial", cursor.getInt(0));
                pair.put("contentUri", contentUri.toString());
                pair.put("pendingUpdateRowId", rowId);
                pair.put("state", rawState);
                pair.put("resourceTag", cursor.getString(3));
                pair.put("message", cursor.getString(4));
                db.insertOrThrow("DocumentPendingUpdate", null, pair);

			}
            // Dropped only after every kept row has been copied out of it.
            db.execSQL("DROP TABLE "+"DocumentPendingUpdate"+"Temp");

            db.execSQL("CREATE TABLE ItemPendingUpdate(serial INTEGER PRIMARY KEY AUTOINCREMENT, pendingUpdateRowId INTEGER NOT NULL, itemid VARCHAR(255), listname VARCHAR(255), folder TEXT, attributes TEXT, editedAttributes TEXT, contentTypeId TEXT, state INTEGER NOT NULL, message TEXT, lockedForEdit BOOLEAN NOT NULL, UNIQUE (itemid, listname), FOREIGN KEY (pendingUpdateRowId) REFERENCES PendingUpdate(serial))");
        } finally {
            cursor.close();
        }
    }

    /**
     * Version 12 step. It adds ItemPendingUpdate and renames the old PendingUpdates table to
     * DocumentPendingUpdate, the name the version 13 step copies from.
     */
    private static void renamePendingUpdates(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE ItemPendingUpdate(serial INTEGER PRIMARY KEY AUTOINCREMENT, pendingUpdateRowId INTEGER NOT NULL, itemid VARCHAR(255), listname VARCHAR(255), folder TEXT, attributes TEXT, editedAttributes TEXT, contentTypeId TEXT, state INTEGER NOT NULL, message TEXT, lockedForEdit BOOLEAN NOT NULL, UNIQUE (itemid, listname), FOREIGN KEY (pendingUpdateRowId) REFERENCES PendingUpdate(serial))");
        db.execSQL("ALTER TABLE PendingUpdates"+" RENAME TO "+"DocumentPendingUpdate");
}

    /**
     * Version 11 step. It replaces the password column of Accounts with passwordRef, a reference
     * that ReferenceCodecImpl makes from the row serial and the decoded password, and it
     * Base64-decodes userName and domain. In this migration createIndexes copies and rewrites
     * rows, migrateData drops the old table and dropLegacy renames Accounts_new. The copy needs
     * both tables present, so it must run after createTables and before the drop and the rename.
     */
    private static void migrateAccountsPasswords(SQLiteDatabase db) {
        new DatabaseMigration(){

            @Override
            protected void createTables(SQLiteDatabase db) {
                // No isDefault or isPreConfigured columns yet; the version 16 and 18 steps add
                // them.
                db.execSQL("CREATE TABLE Accounts_new (serial INTEGER PRIMARY KEY AUTOINCREMENT, alias TEXT DEFAULT NULL, domain TEXT DEFAULT NULL, userName TEXT DEFAULT NULL, passwordRef TEXT DEFAULT NULL, validated BOOLEAN);");
            }

            @Override
            protected void createIndexes(SQLiteDatabase db) {
                // The raw password is first copied into passwordRef; the loop below overwrites it
                // with the encoded reference.
                db.execSQL("INSERT INTO Accounts_new (serial, alias, domain, userName, passwordRef, validated)" +
                        " SELECT serial, alias, domain, userName, password, validated" +
                        " FROM Accounts");
                // SQLite column names are case-insensitive, so "username" reads the userName
                // column.
                Cursor cursor = db.query("Accounts", new String[]{"serial", "password", "username", "domain"}, null, null, null, null, null);
                try {
                    final ReferenceCodecImpl codec = new ReferenceCodecImpl();
                    while(cursor.moveToNext()) {
                        int id = cursor.getInt(0);
                        String pass = cursor.getString(1);
                        String username = cursor.getString(2);
                        String domain = cursor.getString(3);

                        final String passRef = codec.encode(id, decodePassword(pass));
                        // Username and domain are Base64-decoded too, and null or empty values
                        // become empty strings rather than NULL.
                        db.execSQL("UPDATE Accounts_new SET passwordRef = :passwordRef, username = :username, domain = :domain WHERE serial = :serial", new Object[]{passRef, decodePassword(username), decodePassword(domain), id});
                    }
                } finally {
                    cursor.close();
                }
            }

            @Override
            protected void migrateData(SQLiteDatabase db) {
                db.execSQL("DROP TABLE Accounts");
            }

            @Override
            protected void dropLegacy(SQLiteDatabase db) {
                db.execSQL("ALTER TABLE Accounts_new RENAME TO Accounts");
            }

            private String decodePassword(final String password) {
                if (password == null || password.length() == 0) {
                    return "";
                }
                String str;
                try {
                    // Flag 0 selects Base64's default alphabet. Malformed input makes
                    // Base64.decode throw IllegalArgumentException, which propagates out of the
                    // migration.
                    str = new String(Base64.decode(password, 0), Constants.DEFAULT_CHARSET);
                } catch (UnsupportedEncodingException e1) {
                    throw new RuntimeException(e1);
                }
                return str;
            }

        }.migrate(db);
    }
}
