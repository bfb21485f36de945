/*
 * Detects sign-in and handles logout through a pair of session cookies named LastMRH_Session and
 * MRHSession, read from the WebView cookie store. Both public methods first check the heuristic
 * flag of the settings and return false without reading cookies when it is off. They share
 * findSessionCookies, which returns the two cookies in a fixed two-slot array.
 */
package com.lorvotor.shareplus.auth.cookie;

import android.webkit.CookieManager;

import com.lorvotor.http.CookieUtils;
import com.lorvotor.shareplus.config.features.AuthenticationSettingsSpec;
import com.lorvotor.shareplus.field.SiteSettings;

import java.util.List;

import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * F5 session check based on the "LastMRH_Session" and "MRHSession" cookies, active only when the
 * F5 heuristic is enabled.
 */
public final class MrhSessionCheck implements RequestCookieCheck, CookieListCheck {

	private final AuthenticationSettingsSpec settings;

	public MrhSessionCheck(AuthenticationSettingsSpec settings) {
		this.settings = settings;
	}

	@Override
	public boolean handleCookies(SiteSettings site) {
		if (!settings.isF5HeuristicEnabled()) {
			return false;
		}
		CookieManager cookieMgr = CookieManager.getInstance();
		String cookieList = cookieMgr.getCookie(site.getSiteUrl());
		List<BasicClientCookie> cookies = CookieUtils.parseCookies(cookieList);

		boolean realLogonFormPresent = hasBothSessions(cookies);
		if (realLogonFormPresent) {
			// Clears the whole WebView cookie store, not only this site's cookies, and only when
			// both session cookies exist.
			cookieMgr.removeAllCookie();
		}
		return realLogonFormPresent;
	}

	@Override
	public boolean hasAuthCookies(List<BasicClientCookie> cookies) {
		if (!settings.isF5HeuristicEnabled()) {
			return false;
		}
		BasicClientCookie[] sessionCookies = findSessionCookies(cookies);
		BasicClientCookie lastMrhSession = sessionCookies[0];
		BasicClientCookie mrhSession = sessionCookies[1];

		// True only when both cookies exist with equal values; for example values abc and abc give
		// true, abc and xyz give false.
		boolean notF5 = lastMrhSession != null && mrhSession != null &&
				lastMrhSession.getValue().equals(mrhSession.getValue());
		return notF5;
	}

	private boolean hasBothSessions(List<BasicClientCookie> cookies) {
		BasicClientCookie[] sessionCookies = findSessionCookies(cookies);
		BasicClientCookie lastMrhSession = sessionCookies[0];
		BasicClientCookie mrhSession = sessionCookies[1];

		return lastMrhSession != null && mrhSession != null;
	}

	private BasicClientCookie[] findSessionCookies(List<BasicClientCookie> cookies) {
		BasicClientCookie lastMrhSession = null;
		BasicClientCookie mrhSession = null;
		boolean collected = false;
		// Stops scanning once both names are seen; a name repeated before that point keeps its
		// later cookie.
		for (int i = 0; i < cookies.size() && !collected; i++) {
			BasicClientCookie cookie = cookies.get(i);
			final String name = cookie.getName();
			if ("LastMRH_Session".equals(name)) {
				lastMrhSession = cookie;
			} else if ("MRHSession".equals(name)) {
				mrhSession = cookie;
			}
			collected = lastMrhSession != null && mrhSession != null;
		}
		// Slot 0 holds LastMRH_Session and slot 1 MRHSession; a slot stays null when that cookie
		// is absent.
		return new BasicClientCookie[] { lastMrhSession, mrhSession };
	}
}
