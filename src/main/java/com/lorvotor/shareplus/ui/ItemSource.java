/*
 * Supplies sidebar items: the full list and a list of recent ones.
 */
package com.lorvotor.shareplus.ui;

import com.lorvotor.shareplus.ui.model.SidebarItem;

import java.util.List;

public interface ItemSource {
	List<SidebarItem> getItems();
	
	List<SidebarItem> getRecentItems();
}
