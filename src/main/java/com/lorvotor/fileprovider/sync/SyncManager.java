/*
 * Starts upload runs, reports them to listeners, and lets callers cancel, retry, remove or list
 * pending uploads by source name.
 */
package com.lorvotor.fileprovider.sync;

import com.lorvotor.shareplus.field.SyncChange;

import java.util.List;

public interface SyncManager {
	void start();
	void addListener(SyncListener listener);
	boolean cancelUpload(String sourceName);
	boolean retryUpload(String sourceName);
	void addStatusListener(ItemStatusListener listener);
	boolean isRunning();
	boolean removeSource(String sourceName);
	List<SyncChange> getItems();
}
