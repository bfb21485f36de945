/*
 * Discovers the per-list item tables in a SQLite database by querying sqlite_master for names
 * following OfflineDatabaseHelper.listTableName, then recovers each list's numeric id from the
 * table name.
 */
package com.lorvotor.shareplus.api.impl;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ListTables
{
    private static Pattern digitPattern = Pattern.compile("\\d+");

    public static List<String> findListTableNames(SQLiteDatabase db)
    {
        SQLiteQueryBuilder qry = new SQLiteQueryBuilder();
        qry.setTables("sqlite_master");
        String sql = "type='table' AND name LIKE ?";
        // listTableName(0) yields "OfflineListItems_0", and replacing "0" gives the LIKE pattern
        // "OfflineListItems_%"; in LIKE the underscore also matches any single character.
        String listTableNamePattern = OfflineDatabaseHelper.listTableName(0).replace("0", "%");
        String[] args = new String[] {listTableNamePattern};
        Cursor cursor = qry.query(db, new String[] {"name"}, sql, args, null, null, null);
        List<String> tables = new ArrayList<String>();
        try
        {
            while (cursor.moveToNext())
            {
                String tableName = cursor.getString(0);
                tables.add(tableName);
            }
        }
        finally
        {
            cursor.close();
        }
        return tables;
    }

    public static List<Integer> findListIds(SQLiteDatabase db, List<String> listTableNames)
    {
        List<Integer> listIds = new ArrayList<Integer>();
        // One id per name, in the same order as listTableNames.
        for (String tableName : listTableNames)
        {
            Integer listId = parseListId(tableName);
            listIds.add(listId);
        }
        return listIds;
    }

    /**
     * Takes the first run of digits: "OfflineListItems_12" gives 12, and a name without digits
     * gives -1.
     */
    private static Integer parseListId(String tableName)
    {
        int id = -1;
        Matcher m = digitPattern.matcher(tableName);
        if (m.find()) {
            id = Integer.valueOf(m.group());
        }
        return id;
    }
}
