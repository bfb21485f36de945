// Stand-in for com.microsoft.services.odata.impl.DefaultDependencyResolver (Office 365 client
// libraries, not served by any registry): requests are signed with the given OAuth access token.
package com.microsoft.services.odata.impl;

import com.microsoft.services.odata.interfaces.Credentials;
import com.microsoft.services.odata.interfaces.DependencyResolver;

public class DefaultDependencyResolver implements DependencyResolver {
	private final String token;

	public DefaultDependencyResolver(String token) {
		this.token = token;
	}

	@Override
	public Credentials getCredentials() {
		return new OAuthCredentials(token);
	}
}
