package com.lorvotor.shareplus.auth.cookie;

import java.util.List;

import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * Checks to see if the cookie list contains any cookies that deem an authenticated session to be
 * active.
 */
public interface CookieListCheck {

	/**
	 * Performs the checks.
	 * @param cookies the set of cookies to search through
	 * @return true if signs of authentication are found in the cookies
	 */
	boolean hasAuthCookies(List<BasicClientCookie> cookies);

}
