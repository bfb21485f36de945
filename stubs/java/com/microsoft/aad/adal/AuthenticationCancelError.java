// Stand-in for com.microsoft.aad.adal.AuthenticationCancelError (Azure AD sign-in, ADAL): the error
// an acquireToken request ends with when the user cancels the sign-in.
package com.microsoft.aad.adal;

public class AuthenticationCancelError extends RuntimeException {
	public AuthenticationCancelError() {
		super("The sign-in was cancelled.");
	}
}
