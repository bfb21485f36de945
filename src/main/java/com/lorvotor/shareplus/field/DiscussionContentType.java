/*
 * Discussion kind: its menu appends a list-view entry after the default items, and it always
 * reports itself editable, so isCreatable depends only on the hidden flag.
 */
package com.lorvotor.shareplus.field;

import com.lorvotor.shareplus.ui.command.CommandType;

import java.util.List;

public class DiscussionContentType extends ContentType {
	@Override
	final public List<ViewItem> createMenuItems(SiteWrapper siteWrapper) {
		List<ViewItem> items = super.createDefaultMenuItems(siteWrapper);
		ViewItem i = new ViewItem(siteWrapper);

		i.setCallback(ItemKind.Properties);
		i.setView(CommandType.ViewList);

		items.add(i);
		return items;
	}

	@Override
	final public boolean isEditable() {
		return true;
	}
}
