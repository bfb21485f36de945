/*
 * Stores accounts in the Accounts table by mapping ItemFields members onto account columns: title
 * to alias, path to domain, kind to userName, author to passwordRef, and the hidden, locked and
 * pinned flags to validated, isDefault and isPreConfigured, with sortOrder carrying the serial row
 * id. addSource updates the row matched by id or alias, or inserts a new one, inside a
 * transaction; saving an account marked default clears isDefault on every other row. createSource
 * and getSources read rows back through readAccount, and removeSource deletes preconfigured
 * accounts that no site references.
 */
package com.lorvotor.shareplus.api.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.lorvotor.shareplus.api.SourceRegistry;
import com.lorvotor.shareplus.field.ItemFields;

import java.util.ArrayList;
import java.util.List;

public final class SqlAccountStore implements SourceRegistry {
    /**
     * readAccount reads these by position, 0 to 7, so the order must stay in step with it.
     */
    private static final String[] COLUMNS = {
            "serial", "alias", "domain", "userName",
            "passwordRef", "validated", "isDefault", "isPreConfigured",
    };

    private final SQLiteDatabase database;

    public SqlAccountStore(SQLiteDatabase db) {
        database = db;
    }

    /**
     * serial is never put, so an update cannot change the row id and SQLite assigns it on insert.
     */
    private ContentValues toContentValues(ItemFields args) {
        ContentValues values = new ContentValues();
        values.put("alias", args.getTitle());
        values.put("domain", args.getPath());
        values.put("userName", args.getKind());
        values.put("passwordRef", args.getAuthor());
        values.put("validated", args.isHidden() ? 1 : 0);
        values.put("isDefault", args.isLocked() ? 1 : 0);
        values.put("isPreConfigured", args.isPinned() ? 1 : 0);
        return values;
    }

    private void clearOtherDefaults(ItemFields args) {
        // Runs only when the saved account is the default; saving serial 4 as default clears
        // isDefault on rows 1, 2 and 3.
        if (args.isLocked()) {
            ContentValues values = new ContentValues();
            values.put("isDefault", 0);
            database.update(
                    "Accounts",
                    values,
                    "serial != :rowId",
                    new String[]{String.valueOf(args.getSortOrder())});
        }
    }

    @Override
    public void addSource(ItemFields args) {
        database.beginTransaction();
        try {
            // A sortOrder of zero or less means the row id is unknown; the account is then found
            // by alias, and the found serial, or -1, is written back into args.
            int rowId = args.getSortOrder();
            if (rowId <= 0) {
                rowId = findSerialByAlias(args.getTitle());
                args.setSortOrder(rowId);
            }
            if (rowId > 0) {
                updateAccount(args);
            } else {
                insertAccount(args);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    private int findSerialByAlias(String name) {
        // Stays -1 when the name is null or no row has that alias; if several rows share the
        // alias, the first one the cursor returns wins.
        int rowId = -1;
        if (name != null) {
            String query = SQLiteQueryBuilder.buildQueryString(
                    false, "Accounts",
                    new String[]{"serial"},
                    "alias=:alias", null, null, null, null);
            Cursor accountCursor = database.rawQuery(query, new String[]{name});
            try {
                if (accountCursor.moveToFirst()) {
                    rowId = accountCursor.getInt(0);
                }
            } finally {
                accountCursor.close();
            }
        }
        return rowId;
    }

    private void insertAccount(ItemFields args) {
        ContentValues values = toContentValues(args);
        long rowId = database.insertOrThrow("Accounts", null, values);
        // The new serial is written back before clearOtherDefaults, which needs it to spare the
        // new row.
        args.setSortOrder((int) rowId);
        clearOtherDefaults(args);
    }

    private void updateAccount(ItemFields args) {
        ContentValues values = toContentValues(args);
        int rowId = args.getSortOrder();
        database.update("Accounts", values,
                "serial = :rowId", new String[]{String.valueOf(rowId)});
        clearOtherDefaults(args);
    }

    @Override
    public ItemFields createSource(String whereClause, String[] params) {
        String query = SQLiteQueryBuilder.buildQueryString(
                false, "Accounts", COLUMNS, whereClause, null, null, null, null);
        Cursor accountCursor = database.rawQuery(query, params);
        try {
            if (accountCursor.moveToFirst()) {
                return readAccount(accountCursor);
            }
            return null;
        } finally {
            accountCursor.close();
        }
    }

    @Override
    public List<ItemFields> getSources() {
        String query = SQLiteQueryBuilder.buildQueryString(
                false, "Accounts", COLUMNS, null, null, null, null, null);
        Cursor accountCursor = database.rawQuery(query, new String[0]);
        try {
            List<ItemFields> accounts = new ArrayList<>();
            while (accountCursor.moveToNext()) {
                accounts.add(readAccount(accountCursor));
            }
            return accounts;
        } finally {
            accountCursor.close();
        }
    }

    private ItemFields readAccount(Cursor accountCursor) {
        ItemFields args = new ItemFields();
        args.setSortOrder(accountCursor.getInt(0));
        args.setTitle(accountCursor.getString(1));
        args.setPath(accountCursor.getString(2));
        args.setKind(accountCursor.getString(3));
        args.setAuthor(accountCursor.getString(4));
        // Flags are stored as 1 or 0; any other stored value reads as false.
        args.setHidden(accountCursor.getInt(5) == 1);
        args.setLocked(accountCursor.getInt(6) == 1);
        args.setPinned(accountCursor.getInt(7) == 1);
        return args;
    }

    @Override
    public void removeSource(ItemFields args) {
        database.beginTransaction();
        try {
            // String.format fills %1$s with Accounts, %2$s with Sites and %3$s with the kept
            // serial: for sortOrder 5 the clause reads Accounts.isPreConfigured = 1 AND
            // Accounts.serial != 5 AND NOT EXISTS (SELECT * FROM Sites AS s WHERE Accounts.serial
            // = s.accountId). With null args, every preconfigured account without a site is
            // deleted.
            StringBuilder condition = new StringBuilder("%1$s.isPreConfigured = 1");
            List<Object> params = new ArrayList<>();
            params.add("Accounts");
            params.add("Sites");
            if (args != null) {
                condition.append(" AND %1$s.serial != %3$s");
                params.add(String.valueOf(args.getSortOrder()));
            }
            condition.append(" AND NOT EXISTS (SELECT * FROM %2$s AS s WHERE %1$s.serial = s.accountId)");
            String clause = String.format(condition.toString(), params.toArray(new Object[params.size()]));
            database.delete("Accounts", clause, null);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
}
