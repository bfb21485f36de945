/*
 * ItemFields sources: createSource builds one from an id and a type array, and the others list,
 * add and remove.
 */
package com.lorvotor.shareplus.api;

import com.lorvotor.shareplus.field.ItemFields;

import java.util.List;

public interface SourceRegistry {
    ItemFields createSource(String id, String[] types);
    List<ItemFields> getSources();
    void addSource(ItemFields aparent);
    void removeSource(ItemFields aparent);
}
