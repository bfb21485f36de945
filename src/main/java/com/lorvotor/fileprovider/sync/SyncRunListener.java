/*
 * Called when an upload run ends.
 */
package com.lorvotor.fileprovider.sync;

public interface SyncRunListener {
	void onRunFinished();
}
