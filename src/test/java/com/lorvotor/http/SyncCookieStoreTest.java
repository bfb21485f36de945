/*
 * Checks SyncCookieStore's lookup of cookies by name, and that clear empties the store.
 */
package com.lorvotor.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.Test;

public class SyncCookieStoreTest {

	@Test
	public void findsCookiesByExactName() {
		SyncCookieStore store = new SyncCookieStore();
		BasicClientCookie fedAuth = new BasicClientCookie("FedAuth", "token");
		fedAuth.setDomain("portal.example");
		store.addCookie(fedAuth);

		assertTrue(store.hasCookie("FedAuth"));
		// Lookup here is case-sensitive, unlike CookieUtils.hasCookieNamed.
		assertFalse(store.hasCookie("fedauth"));
		assertEquals("token", store.getCookie("FedAuth").getValue());
		// An unknown name gives null rather than an exception.
		assertNull(store.getCookie("rtFa"));

		for (Cookie cookie : store.getCookies()) {
			store.clear();
		}
		assertFalse(store.hasCookie("FedAuth"));
	}
}
