/*
 * Cursor-backed record store: insert or delete by String id, query all or by name, with a
 * SharedItem filter.
 */
package com.lorvotor.shareplus.api;

import android.database.Cursor;

import com.lorvotor.shareplus.field.SharedItem;

public interface QueryStore {
    void setFilter(SharedItem item);
    Cursor queryByName(String name);
    void insert(String recordId);
    Cursor queryAll();
    void delete(String id);
}
