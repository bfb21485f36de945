/*
 * Creates cancelable progress objects for uploads.
 */
package com.lorvotor.fileprovider.sync;

import com.lorvotor.commons.CancelableProgress;

public interface ProgressFactory {
	CancelableProgress createProgress();
}
