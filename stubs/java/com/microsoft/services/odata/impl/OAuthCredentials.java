// Stand-in for com.microsoft.services.odata.impl.OAuthCredentials (Office 365 client libraries, not
// served by any registry): signs a request with an OAuth access token ("Authorization: Bearer").
package com.microsoft.services.odata.impl;

import com.microsoft.services.odata.interfaces.Credentials;

import java.net.URLConnection;

public class OAuthCredentials implements Credentials {
	private final String token;

	public OAuthCredentials(String token) {
		this.token = token;
	}

	@Override
	public void prepareRequest(URLConnection request) {
		request.setRequestProperty("Authorization", "Bearer " + token);
	}
}
