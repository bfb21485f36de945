// Stand-in for com.google.android.gms.common.GoogleApiAvailability (Google Play services, not
// served by Maven Central). This stand-in's sign-in goes through the device's Google accounts
// (see GoogleAuthUtil), so the services count as available when an authenticator for account type
// "com.google" is installed.
package com.google.android.gms.common;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.Context;

public class GoogleApiAvailability {
	private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance() {
		return INSTANCE;
	}

	/** 0 (SUCCESS) or 1 (SERVICE_MISSING). */
	public int isGooglePlayServicesAvailable(Context context) {
		for (AuthenticatorDescription authenticator : AccountManager.get(context).getAuthenticatorTypes()) {
			if ("com.google".equals(authenticator.type)) {
				return 0;
			}
		}
		return 1;
	}
}
