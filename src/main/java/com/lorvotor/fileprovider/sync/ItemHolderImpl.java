/*
 * Pairs a pending item with its upload's progress object and returns the item; the progress object
 * is stored but not exposed.
 */
package com.lorvotor.fileprovider.sync;

import com.lorvotor.commons.CancelableProgress;
import com.lorvotor.fileprovider.core.storage.PendingItem;

public final class ItemHolderImpl implements ItemHolder {
	public ItemHolderImpl(PendingItem item, CancelableProgress progress) {
		this.item = item;
		this.progress = progress;
	}
	
	private PendingItem item;
	private CancelableProgress progress;

	@Override
	public PendingItem getItem() {
		return item;
	}
}
