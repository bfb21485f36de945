/*
 * Uploads one source, can be cancelled, and reports its source key.
 */
package com.lorvotor.fileprovider.sync;

import com.lorvotor.fileprovider.api.FPSyncProcessException;

public interface UploadTask {
	void upload() throws FPSyncProcessException;
	boolean cancel();
	String getSourceKey();
}
