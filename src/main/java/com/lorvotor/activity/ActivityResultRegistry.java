package com.lorvotor.activity;

/**
 * ActivityResultRegistry.
 * This class can be used to register listeners for activity results
 */
public interface ActivityResultRegistry {

	/**
	 * Add a listener for activity results.
	 * @param x
	 *            - new listener
	 */
	void addListener(ActivityResultListener x);

	/**
	 * Remove listener.
	 * @param x
	 *            - listener to be removed
	 *
	 */
	void removeListener(ActivityResultListener x);
}
