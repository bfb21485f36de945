/*
 * Resolves an item to its context by wrapping it in a new SiteWrapper on each call, so no wrapper
 * is cached or shared.
 */
package com.lorvotor.shareplus.logic.actions;

import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.field.SiteWrapper;
import com.lorvotor.shareplus.logic.DocumentResolver;

public class ItemContextFactory implements DocumentResolver {
	
	@Override
	public final SiteWrapper resolveDocument(SharePointItem item) {
		return new SiteWrapper(item);
	}
}
