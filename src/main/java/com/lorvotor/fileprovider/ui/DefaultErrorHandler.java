/*
 * Routes a file provider exception to one of two recoveries, each of which ends by calling the
 * caller's retry callback. An authentication-needed exception goes to the registry's core helper,
 * which runs authentication for the target and retries once it reports completion. Any other
 * exception is shown through the injected ErrorDisplay, and a click on its dialog retries.
 */
package com.lorvotor.fileprovider.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.lorvotor.activity.ActivityResultRegistry;
import com.lorvotor.fileprovider.api.CompletionCallback;
import com.lorvotor.fileprovider.api.FPAuthenticationNeededException;
import com.lorvotor.fileprovider.api.FPException;
import com.lorvotor.fileprovider.api.FPProviderNotFoundException;
import com.lorvotor.fileprovider.api.FileProviderRegistry;
import com.lorvotor.fileprovider.core.AuthRouter;
import com.lorvotor.fileprovider.core.ErrorDisplay;

public final class DefaultErrorHandler implements ErrorHandler {
	/**
	 * Shows every exception that is not an authentication request; set once in the constructor.
	 */
	private ErrorDisplay handler;

	public DefaultErrorHandler(ErrorDisplay handler) {
		this.handler = handler;
	}

	@Override
	public <TActivity extends Activity & ActivityResultRegistry> void handle(FPException exception, TActivity source, String targetId, RetryCallback retryCallback) {
		// This is an instanceof check, so subclasses of FPAuthenticationNeededException also take
		// the authentication route.
		if (exception instanceof FPAuthenticationNeededException) {
			handleAuthentication((FPAuthenticationNeededException)exception, source, targetId, retryCallback);
		} else {
			showErrorDialog(exception, source, retryCallback);
		}
	}

	private <TActivity extends Activity & ActivityResultRegistry> void handleAuthentication(FPAuthenticationNeededException exception, TActivity source, String targetId, final RetryCallback retryCallback) {
		AuthRouter factory = FileProviderRegistry.getInstance().getCoreHelper();
		try {
			factory.authenticate(source, targetId, exception, new CompletionCallback() {
				@Override
				public void complete() {
					retryCallback.onRetry();
				}
			});
		} catch (FPProviderNotFoundException e) {
			// A missing provider cannot be recovered here, so it is logged and rethrown unchecked
			// to the caller of handle, and no dialog appears.
			Log.e("FPExceptionAlert", "Problem handling authentication exception. Provider is not properly configured.", exception);
			throw new RuntimeException(e);
		}
	}

	private void showErrorDialog(FPException exception, Context context, final RetryCallback retryCallback) {
		handler.showError(context, exception, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Any button the display wires to this listener retries, whatever the value of
				// which.
				retryCallback.onRetry();
			}
		});
	}
}
