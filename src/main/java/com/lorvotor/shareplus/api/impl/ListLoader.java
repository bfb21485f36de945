/*
 * Loads one list record from the Lists table by its serial and rebuilds it from the stored
 * columns, decoding the JSON text columns into the list's properties, fields, content types and
 * views. findListBySerial runs the query and hands the first matching row to readList.
 */
package com.lorvotor.shareplus.api.impl;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.lorvotor.shareplus.api.impl.json.JsonCodecs;
import com.lorvotor.shareplus.xmlparse.DbUtils;
import com.lorvotor.shareplus.field.SpList;

/**
 * Reads a {@link SpList} object from the database.
 */
public class ListLoader {
    private final SQLiteDatabase database;

    public ListLoader(SQLiteDatabase database) {
        this.database = database;
    }

    public final SpList findListBySerial(int listSerial) {
        // Stays null when no row has the given serial, and that null is what the caller receives.
        SpList list = null;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("Lists");
        final String[] PROJ = {
                "serial",
                "webRowId",
                "attributes",
                "fields",
                "contentTypes",
                "views"
        };
        final String FILTER = "serial = ?";
        Cursor cursor = qb.query(database, PROJ, FILTER, new String[] {String.valueOf(listSerial)}, null, null,
                null);
        try {
            if (cursor.moveToNext()) {
                list = readList(cursor);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    private SpList readList(Cursor cursor) {
        SpList list = new SpList();
        // Positions 0 and 1 follow PROJ, so serial goes to the order index and webRowId to the
        // list type.
        list.setOrderIndex(cursor.getInt(0));
        list.setListType(cursor.getInt(1));
        String attributesString = DbUtils.getStringColumn(cursor, "attributes");
        if (attributesString != null) {
            list.setProperties(JsonCodecs.mapFromJson(attributesString));
        }
        // Called after the attributes are set so it can work from them; when the attributes column
        // is null it runs without them.
        list.populateFromProperties();
        String fieldsString = DbUtils.getStringColumn(cursor, "fields");
        // Each JSON column is decoded only when it is not null, so a null column leaves that part
        // of the list at its default.
        if (fieldsString != null) {
            list.setFields(JsonCodecs.fieldsFromJson(fieldsString));
        }
        String contentTypesString = DbUtils.getStringColumn(cursor, "contentTypes");
        if (contentTypesString != null) {
            list.setContentTypes(JsonCodecs.itemsFromJson(contentTypesString));
        }
        String viewsString = DbUtils.getStringColumn(cursor, "views");
        if (viewsString != null) {
            list.setViews(JsonCodecs.viewsFromJson(viewsString));
        }
        return list;
    }
}
