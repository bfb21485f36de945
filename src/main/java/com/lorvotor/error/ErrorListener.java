package com.lorvotor.error;

/**
 * Error Listener.
 */
public interface ErrorListener {

	/**
	 * On Error.
	 * 
	 * @param error
	 *            - error that occurred
	 */
	void onError(Throwable error);
}
