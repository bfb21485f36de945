// Stand-in for com.google.android.gms.auth.GoogleAuthUtil (Google Play services, not served by
// Maven Central): a Google account's OAuth token comes from the account's authenticator through
// Android's AccountManager, the scope ("oauth2:...") being the token type. When the authenticator
// needs the user first (it answers with an intent), that intent comes back in a
// UserRecoverableAuthException.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.GoogleApiAvailability;

import java.io.IOException;

public final class GoogleAuthUtil {
	private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

	public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
		int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
		if (status != 0) {
			throw new GooglePlayServicesAvailabilityException(status, "Google Play services are not available", null);
		}
		Bundle result;
		try {
			result = AccountManager.get(context).getAuthToken(new Account(accountName, GOOGLE_ACCOUNT_TYPE), scope, null, false, null, null).getResult();
		} catch (OperationCanceledException | AuthenticatorException e) {
			throw new GoogleAuthException(e.getMessage());
		}
		Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
		if (intent != null) {
			throw new UserRecoverableAuthException("NeedPermission", intent);
		}
		return result.getString(AccountManager.KEY_AUTHTOKEN);
	}

	public static void invalidateToken(Context context, String token) {
		AccountManager.get(context).invalidateAuthToken(GOOGLE_ACCOUNT_TYPE, token);
	}
}
