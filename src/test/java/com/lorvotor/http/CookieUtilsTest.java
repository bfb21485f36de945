/*
 * Checks cookie header parsing and case-insensitive name lookup in CookieUtils.
 */
package com.lorvotor.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.Test;

public class CookieUtilsTest {

	@Test
	public void parsesCookieHeader() {
		// Each pair is split at its first '=', so "x=y" stays whole as the value; "junk" has no
		// '=' and is dropped, which leaves 2 cookies.
		List<BasicClientCookie> cookies = CookieUtils.parseCookies("FedAuth=x=y; rtFa=2; junk");
		assertEquals(2, cookies.size());
		assertEquals("FedAuth", cookies.get(0).getName());
		assertEquals("x=y", cookies.get(0).getValue());
		assertEquals("2", cookies.get(1).getValue());
		assertTrue(CookieUtils.parseCookies(null).isEmpty());

		// Names match without regard to case, but a bare word with no '=' is not a cookie.
		assertTrue(CookieUtils.hasCookieNamed("a=1; FEDAUTH=2", "FedAuth"));
		assertFalse(CookieUtils.hasCookieNamed("a=1; junk", "junk"));
	}
}
