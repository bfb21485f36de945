// Stand-in for com.microsoft.aad.adal.AuthenticationContext (Azure AD sign-in, ADAL; its sign-in
// pages can't be had here). No sign-in happens: acquireToken starts no sign-in screen and keeps the
// request waiting, and whoever plays the user answers it with signIn (the user and the access token
// the sign-in gave) or cancelSignIn.
package com.microsoft.aad.adal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

public class AuthenticationContext {
	private static AuthenticationCallback<AuthenticationResult> waiting;

	public AuthenticationContext(Context context, String authority, boolean validateAuthority)
			throws NoSuchAlgorithmException, NoSuchPaddingException {
	}

	public void acquireToken(Activity activity, String resource, String clientId, String redirectUri, PromptBehavior prompt,
			AuthenticationCallback<AuthenticationResult> callback) {
		waiting = callback;
	}

	/** No sign-in screen was started, so no result of one comes back here. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/** The user signs in: the waiting request succeeds with this token and user. */
	public static void signIn(String accessToken, UserInfo user) {
		take().onSuccess(new AuthenticationResult(accessToken, user));
	}

	/** The user cancels the sign-in: the waiting request fails with AuthenticationCancelError. */
	public static void cancelSignIn() {
		take().onError(new AuthenticationCancelError());
	}

	private static AuthenticationCallback<AuthenticationResult> take() {
		AuthenticationCallback<AuthenticationResult> callback = waiting;
		if (callback == null) {
			throw new IllegalStateException("No sign-in is waiting.");
		}
		waiting = null;
		return callback;
	}
}
