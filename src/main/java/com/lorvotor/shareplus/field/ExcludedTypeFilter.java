/*
 * Content type whose menu is just the parent's default items, and which reports itself not
 * editable when its type id is in a fixed excluded set.
 */
package com.lorvotor.shareplus.field;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ExcludedTypeFilter extends ContentType {
	
	/**
	 * Read-only list. Any id found here makes isEditable return false.
	 */
	private List<ContentTypeId> excludedTypes = Collections.unmodifiableList(Arrays.asList(ContentTypeId.SPContentTypeEvent,
			ContentTypeId.SPContentTypeLink, ContentTypeId.SPContentTypeMessage, ContentTypeId.SPContentTypeComment,
			ContentTypeId.SPContentTypePost, ContentTypeId.SPContentTypeExternal));

	@Override
	public final List<ViewItem> createMenuItems(SiteWrapper site) {
		List<ViewItem> menuItems = super.createDefaultMenuItems(site);
		return menuItems;
	}
	
	@Override
	public final boolean isEditable() {
		return !this.excludedTypes.contains(getContentTypeId());
	}
}
