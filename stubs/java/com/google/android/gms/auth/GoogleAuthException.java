// Stand-in for com.google.android.gms.auth.GoogleAuthException (Google Play services, not served
// by Maven Central): a token could not be had.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

	public GoogleAuthException(String message) {
		super(message);
	}
}
