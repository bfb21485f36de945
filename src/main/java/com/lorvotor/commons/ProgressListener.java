package com.lorvotor.commons;

/**
 * ProgressListener.
 */
public interface ProgressListener {

	/**
	 * On progress, done of total (both in the same units)
	 * @param done
	 *            - done
	 * @param total
	 *            - total
	 */
	void onProgress(long done, long total);
}
