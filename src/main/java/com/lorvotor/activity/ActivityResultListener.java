package com.lorvotor.activity;

import android.content.Intent;

/**
 * ActivityResultListener.
 * This class represents a listener for onActivityResult callback.
 */
public interface ActivityResultListener {

	/**
	 * This method is called when onActivityResult is called for an activity.
	 * @param requestCode
	 *            - original request code
	 * @param resultCode
	 *            - result code
	 * @param data
	 *            - result data
	 */
	void onActivityResult(int requestCode, int resultCode, Intent data);
}
