/*
 * Treats a cookie named FedAuth as the sign of an active session. On logout it expires every
 * cookie of the site whose name is not in the keep list given at construction.
 */
package com.lorvotor.shareplus.auth.cookie;

import android.webkit.CookieManager;

import com.lorvotor.http.CookieUtils;
import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.utils.CollectionUtils;
import com.lorvotor.utils.Predicate;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.impl.cookie.BasicClientCookie;

public final class CookieWhitelist implements RequestCookieCheck, CookieListCheck {

	/**
	 * Matches by exact, case-sensitive name; StringUtils.equals also returns false rather than
	 * failing for a null name.
	 */
	private static final Predicate<BasicClientCookie> fedAuthPredicate = new Predicate<BasicClientCookie>() {
		@Override
		public boolean matches(BasicClientCookie cookie) {
			return StringUtils.equals(cookie.getName(), "FedAuth");
		}
	};

	private final List<String> keepNames;

	public CookieWhitelist(List<String> keepCookies) {
		this.keepNames = keepCookies;
	}

	@Override
	public boolean handleCookies(SiteSettings site) {
		CookieManager cookieMgr = CookieManager.getInstance();
		final String authUrl = site.getSiteUrl();
		String cookieList = cookieMgr.getCookie(authUrl);
		List<BasicClientCookie> cookies = CookieUtils.parseCookies(cookieList);

		for (BasicClientCookie cookie : cookies) {
			final String name = cookie.getName();
			// List.contains compares names exactly, so a cookie named rtfa is expired even when
			// the list holds rtFa; expiry is written for path "/".
			if (!keepNames.contains(name)) { // expire cookies not on the whitelist
				cookieMgr.setCookie(authUrl, CookieUtils.expireCookieHeader(name, "/"));
			}
		}
		// Always reports the check as applied, so inside a composite no request check registered
		// after this one runs.
		return true;
	}

	@Override
	public boolean hasAuthCookies(List<BasicClientCookie> cookies) {
		return CollectionUtils.containsMatch(cookies, fedAuthPredicate);
	}
}
