/*
 * Reads, inserts, updates and removes item records, using an integer id for reads and removal and
 * a uuid for writes.
 */
package com.lorvotor.fileprovider.core;

import com.lorvotor.fileprovider.api.FPGenericException;
import com.lorvotor.shareplus.field.ItemFields;

public interface ItemStore {
	ItemFields getItemRecord(int itemId);
	void insertItem(ItemFields item, String uuid);
	void updateItem(ItemFields item, String uuid) throws FPGenericException;
	void deleteItem(int serial);
}
