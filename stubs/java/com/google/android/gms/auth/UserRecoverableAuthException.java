// Stand-in for com.google.android.gms.auth.UserRecoverableAuthException (Google Play services, not
// served by Maven Central): a token needs the user first; the intent opens the screen where they
// act.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
	private final Intent intent;

	public UserRecoverableAuthException(String message, Intent intent) {
		super(message);
		this.intent = intent;
	}

	public Intent getIntent() {
		return intent == null ? null : new Intent(intent);
	}
}
