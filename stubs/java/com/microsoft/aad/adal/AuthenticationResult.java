// Stand-in for com.microsoft.aad.adal.AuthenticationResult (Azure AD sign-in, ADAL): a finished
// sign-in, with the access token it gave and the signed-in user.
package com.microsoft.aad.adal;

public class AuthenticationResult {
	public enum AuthenticationStatus {
		Succeeded
	}

	private final String accessToken;
	private final UserInfo userInfo;

	public AuthenticationResult(String accessToken, UserInfo userInfo) {
		this.accessToken = accessToken;
		this.userInfo = userInfo;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public AuthenticationStatus getStatus() {
		return AuthenticationStatus.Succeeded;
	}
}
