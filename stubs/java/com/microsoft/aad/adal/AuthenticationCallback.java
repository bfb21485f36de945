// Stand-in for com.microsoft.aad.adal.AuthenticationCallback (Azure AD sign-in, ADAL): receives the
// outcome of AuthenticationContext.acquireToken.
package com.microsoft.aad.adal;

public interface AuthenticationCallback<T> {
	void onSuccess(T result);

	void onError(Exception error);
}
