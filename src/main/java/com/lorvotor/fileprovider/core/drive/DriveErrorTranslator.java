/*
 * Maps an IOException from a Drive call onto the app's exception types. Every path through
 * translate ends in a throw, so the method never returns normally.
 */
package com.lorvotor.fileprovider.core.drive;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.lorvotor.fileprovider.api.FPConnectivityException;
import com.lorvotor.fileprovider.api.FPGenericException;
import com.lorvotor.fileprovider.api.FPPermissionsRequiredException;
import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.ConnectivityCheck;
import com.lorvotor.utils.ResourceStrings;

import java.io.IOException;

public class DriveErrorTranslator implements ErrorTranslator {
	private ConnectivityCheck connectivity;

	public DriveErrorTranslator(ConnectivityCheck connectivity) {
		this.connectivity = connectivity;
	}

	@Override
	public final void translate(IOException exception, String accountName) throws FPConnectivityException, FPGenericException, FPPermissionsRequiredException {
		// Connectivity is checked first, so with no connection even a recoverable auth error is
		// reported as a connectivity failure.
		if (!this.connectivity.isConnected()) {
			throw new FPConnectivityException(ResourceStrings.getString2(R.string.fp_google_drive_offline_error), exception);
		} else if (exception instanceof UserRecoverableAuthIOException) {
			// The account name is put into the message, so the user sees which account needs its
			// permissions granted again.
			throw new FPPermissionsRequiredException(ResourceStrings.getString2(R.string.fp_token_invalid, accountName), exception);
		} else {
			String errorMessage = exception.getMessage();
			// Only a message exactly equal to this text counts as a connectivity failure. A null
			// message falls through to the generic case.
			if ("NetworkError".equals(errorMessage)) {
				throw new FPConnectivityException(ResourceStrings.getString2(R.string.fp_google_drive_offline_error), exception);
			} else {
				throw FPGenericException.fromThrowable(exception);
			}
		}
	}
}
