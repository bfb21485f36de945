package com.lorvotor.commons;

/**
 * CancelCallback.
 */
public interface CancelCallback {

	/**
	 * Called when cancel is called
	 */
	void onCancel();
}
