package com.lorvotor.shareplus.auth.session;

import com.lorvotor.shareplus.field.SiteSettings;

/**
 * Cookie operations a session relies on: syncing, logout and checking whether a URL is
 * authenticated.
 */
public interface SessionCallbacks {

	/**
	 * Synchronizes the application cookies with persistent storage.
	 */
	void syncCookies();

	/**
	 * Removes authentication cookies for the specified site.
	 */
	void logout(SiteSettings site);

	/**
	 * Returns whether some URL is considered authorized.
	 */
	boolean isAuthenticated(String url);

	/**
	 * Opens the web sign-in page of the site, so the user can log in there.
	 */
	void login(SiteSettings site);

}
