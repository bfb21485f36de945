/*
 * Saves a list item by handing it to the sync service inside an AsyncOperation, passing the
 * library and the item in a SaveParams holder.
 */
package com.lorvotor.utils;

import com.lorvotor.shareplus.api.AsyncOperation;
import com.lorvotor.shareplus.api.ServiceLocator;
import com.lorvotor.shareplus.api.SyncMode;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.field.SiteLibrary;

public final class ItemSaver {

	public static void saveItem(final SharePointItem item) {
		SiteLibrary list = item.getSite().getSiteLibrary();
		ItemSaver.saveItemWithList(list, item);
	}
	
	/**
	 * Does nothing unless a library is given or the item is a document. When a library is present,
	 * it is registered through addObservedWeb before the item section is updated.
	 */
	public static void saveItemWithList(final SiteLibrary list, final SharePointItem item) {
		
		if (list != null || (item != null && item.isDocumentType())) {
			new AsyncOperation<SaveParams, Void, Void>() {
				
				@Override
				protected Void runOperation(SyncMode mode, SaveParams... params) {
					SiteLibrary list = params[0].list;
					if (list != null) {
						ServiceLocator.getSyncService().addObservedWeb(list);
					}
					SharePointItem item = params[0].item;
					ServiceLocator.getSyncService().updateItemSection(item);
					return null;
				}
				
			}.execute(new SaveParams(list, item));
		}
	}
	    
	private static class SaveParams {
		public SiteLibrary list;
		public SharePointItem item;
		
		public SaveParams(SiteLibrary list, SharePointItem item) {
			this.list = list;
			this.item = item;
		}
	}
}
