/*
 * Holds one SharePointItem, set once in the constructor and read through getItem.
 */
package com.lorvotor.shareplus.ui.model;

import com.lorvotor.shareplus.field.SharePointItem;

public class ItemHolder {
	private SharePointItem item;

	public ItemHolder(SharePointItem item) {
		super();
		this.item = item;
	}

	/**
	 * @return the item
	 */
	public final SharePointItem getItem() {
		return item;
	}

}
