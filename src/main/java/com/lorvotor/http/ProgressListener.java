/*
 * Callback with the total upload size and the number of bytes uploaded so far.
 */
package com.lorvotor.http;

public interface ProgressListener {
	void onProgress(long uploadSize, long uploaded);
}
