/*
 * Returns null as the user token for every HTTP context, so connections are not tied to one user.
 */
package com.lorvotor.shareplus.svclient;

import org.apache.http.client.UserTokenHandler;
import org.apache.http.protocol.HttpContext;

public final class NullUserTokenHandler implements UserTokenHandler {
	
	public Object getUserToken(HttpContext context) {
		return null;
	}
}
