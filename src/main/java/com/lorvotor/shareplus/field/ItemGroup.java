/*
 * Pairs a heading title with the list of items under it, keeping the caller's list reference as
 * given.
 */
package com.lorvotor.shareplus.field;

import java.util.List;

public class ItemGroup {

	private List<SharePointItem> items;
	private String title;

	public ItemGroup(List<SharePointItem> items, String title) {
		this.items = items;
		this.title = title;
	}

	public final List<SharePointItem> getItems() {
		return items;
	}

	public final String getTitle() {
		return title;
	}
}
