/*
 * Maps each item-store call onto one of the data manager's account methods.
 */
package com.lorvotor.fileprovider.core;

import com.lorvotor.fileprovider.api.FPGenericException;
import com.lorvotor.shareplus.api.DataManager;
import com.lorvotor.shareplus.api.DataManagerException;
import com.lorvotor.shareplus.field.ItemFields;

public final class ItemStoreImpl implements ItemStore {
	public ItemStoreImpl(DataManager dataManager) {
		this.dataManager = dataManager;
	}
	
	private final DataManager dataManager;
	
	@Override
	public ItemFields getItemRecord(int itemId) {
		return dataManager.getAccount(itemId);
	}

	@Override
	public void insertItem(ItemFields item, String uuid) {
		dataManager.saveAccount(item, uuid);
	}

	@Override
	public void updateItem(ItemFields item, String uuid) throws FPGenericException {
		// Only updates wrap a checked failure: a DataManagerException becomes FPGenericException
		// with the same message and cause, while insert, read and remove pass straight through.
		try {
			dataManager.updateAccount(item, uuid);
		} catch (DataManagerException e) {
			throw new FPGenericException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public void deleteItem(int serial) {
		dataManager.markAccountValidated(serial);
	}

}
