/*
 * Keeps a query store in step with sources. On each message it looks up the item for the key and
 * sets that item as the store's filter. On each SourceDeleted event from the bus it deletes that
 * key from the store; the subscription is made in the constructor.
 */
package com.lorvotor.fileprovider.core;

import com.lorvotor.fileprovider.api.FPException;
import com.lorvotor.fileprovider.api.FPItem;
import com.lorvotor.fileprovider.api.Provider;
import com.lorvotor.fileprovider.callbacks.MessageCallback;
import com.lorvotor.shareplus.api.QueryStore;
import com.lorvotor.shareplus.xmlparse.ExceptionLogger;
import com.lorvotor.utils.ObserverRegistry;

import java.util.Observable;
import java.util.Observer;

public final class RecentSourcesManager implements MessageCallback {
	public RecentSourcesManager(final Provider sourceLookup, final QueryStore sourceRegistrar, ObserverRegistry eventBus) {
		this.sourceLookup = sourceLookup;
		this.sourceRegistrar = sourceRegistrar;
		
		eventBus.addObserver("FileProvider::SourceDeleted", new Observer() {
			@Override
			public void update(Observable o, Object arg) {
				// The event argument is cast to String, so publishers must send the source key as
				// a String.
				String sourceKey = (String) arg;
				sourceRegistrar.delete(sourceKey);
			}
		});
	}
	
	private final Provider sourceLookup;
	private final QueryStore sourceRegistrar;
	private static String tag = "FPRecentManager";
	
	@Override
	public void onMessage(String sourceKey) {
		FPItem item;
		try {
			item = sourceLookup.getItem(sourceKey);
		} catch (FPException e) {
			ExceptionLogger.logError(tag, e);
			return;
		}		
		
		sourceRegistrar.setFilter(item);
	}
}
