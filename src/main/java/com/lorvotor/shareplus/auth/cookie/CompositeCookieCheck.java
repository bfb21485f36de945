/*
 * Combines any number of cookie checks into one. Request checks and list checks sit in two
 * separate lists filled through the add methods. Each entry point asks its list in insertion order
 * and returns true at the first check that does, and returns false when the list is empty or no
 * check applies.
 */
package com.lorvotor.shareplus.auth.cookie;

import com.lorvotor.shareplus.field.SiteSettings;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * Auth check implementation that carries out all checks in sequence until one of them returns a positive.
 */
public final class CompositeCookieCheck implements RequestCookieCheck, CookieListCheck {

	private final List<RequestCookieCheck> requestChecks = new ArrayList<RequestCookieCheck>();
	private final List<CookieListCheck> listChecks = new ArrayList<CookieListCheck>();
	
	public void addRequestCheck(RequestCookieCheck check) {
		this.requestChecks.add(check);
	}
	
	public void addListCheck(CookieListCheck check) {
		this.listChecks.add(check);
	}

	@Override
	public boolean handleCookies(SiteSettings site) {
		for (RequestCookieCheck check : requestChecks) {
			// Later checks never run once one applies, so registration order decides which logout
			// handling wins.
			if (check.handleCookies(site)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean hasAuthCookies(List<BasicClientCookie> cookies) {
		for (CookieListCheck check : listChecks) {
			if (check.hasAuthCookies(cookies)) {
				return true;
			}
		}
		return false;
	}
}
