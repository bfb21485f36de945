package com.lorvotor.shareplus.ui;

import android.view.View;

import com.lorvotor.shareplus.ui.model.SidebarItem;

/**
 * Keeps the sidebar item last bound to a row, so click handlers can read it back from the view
 * tag.
 */
public abstract class ListRowHolder {
	private SidebarItem item;

	/**
	 * Getter of the property <tt>item</tt>
	 * @return  Returns the item.
	 */
	public final SidebarItem getItem() {
		return this.item;
	}

	/**
	 * Setter of the property <tt>item</tt>
	 * @param item  The item to set.
	 */
	public final void setItem(SidebarItem item) {
		this.item = item;
	}

	abstract void bindViews(View view);

	abstract void bindItem(SidebarItem item);
}
