/*
 * Contract for reacting to a file provider exception raised for a target, with a callback the
 * handler calls when the flow retries.
 */
package com.lorvotor.fileprovider.ui;

import android.app.Activity;

import com.lorvotor.activity.ActivityResultRegistry;
import com.lorvotor.fileprovider.api.FPException;

public interface ErrorHandler {
	<TActivity extends Activity & ActivityResultRegistry> void handle(FPException exception, TActivity source, String targetId, RetryCallback retryCallback);

	interface RetryCallback {
		void onRetry();
	}
}
