/*
 * Checks that an empty CompositeCookieCheck answers false for both calls, and that once checks are
 * added, hasAuthCookies asks the list checks in order and stops at the first true, while
 * handleCookies asks the request checks.
 */
package com.lorvotor.shareplus.auth.cookie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorvotor.shareplus.field.SiteSettings;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.Test;

public class CompositeCookieCheckTest {

	@Test
	public void checksRunInOrderUntilOneApplies() {
		CompositeCookieCheck composite = new CompositeCookieCheck();
		List<BasicClientCookie> cookies = List.of(new BasicClientCookie("MRHSession", "1"));
		assertFalse(composite.hasAuthCookies(cookies));
		assertFalse(composite.handleCookies(new SiteSettings()));

		List<String> calls = new ArrayList<>();
		// Returns false so that the next check is asked.
		composite.addListCheck(list -> { calls.add("fedauth"); return false; });
		composite.addListCheck(list -> { calls.add("mrh"); return list.get(0).getName().equals("MRHSession"); });
		composite.addListCheck(list -> { calls.add("late"); return true; });
		composite.addRequestCheck(site -> { calls.add("logout"); return true; });

		assertTrue(composite.hasAuthCookies(cookies));
		assertTrue(composite.handleCookies(new SiteSettings()));
		// "late" is absent, showing the list checks stop after the first that returns true.
		assertEquals(List.of("fedauth", "mrh", "logout"), calls);
	}
}
