/*
 * Registers, into a composite check, a whitelist that keeps only the rtFa cookie on logout, adding
 * the same instance as both request check and list check.
 */
package com.lorvotor.shareplus.auth.setup;

import com.lorvotor.shareplus.auth.cookie.CompositeCookieCheck;
import com.lorvotor.shareplus.auth.cookie.CookieWhitelist;

import java.util.ArrayList;
import java.util.List;

public final class CookieWhitelistSetup {
	public static void setupWhitelist(final CompositeCookieCheck composite) {
		List<String> whitelistedCookies = new ArrayList<String>();
		whitelistedCookies.add("rtFa");
		CookieWhitelist whitelist = new CookieWhitelist(whitelistedCookies);
		composite.addRequestCheck(whitelist);
		composite.addListCheck(whitelist);
	}

}
