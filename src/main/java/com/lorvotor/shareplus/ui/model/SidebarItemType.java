package com.lorvotor.shareplus.ui.model;

/**
 * Sidebar item type
 */
public enum SidebarItemType {
	/**
	 * SidebarItem.isHeader() is true only for this constant.
	 */
	Header,
	Row
}
