/*
 * Told when a sync run starts and when it finishes.
 */
package com.lorvotor.fileprovider.sync;

public interface SyncListener {
	void onSyncStarted();
	void onSyncFinished();
}
