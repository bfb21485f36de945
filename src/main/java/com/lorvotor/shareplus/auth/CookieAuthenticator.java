package com.lorvotor.shareplus.auth;

import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorvotor.http.CookieUtils;
import com.lorvotor.http.HttpSession;
import com.lorvotor.shareplus.auth.cookie.CookieListCheck;
import com.lorvotor.shareplus.auth.cookie.RequestCookieCheck;
import com.lorvotor.shareplus.auth.session.SessionCallbacks;
import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.shareplus.auth2.WebAuthListener;
import com.lorvotor.utils.AppContextHolder;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * Handles cookie-based authentication logic without the knowledge of where the actual checks are
 * performed, or the actual cookies involved in the authentication process.
 */
public class CookieAuthenticator implements SessionCallbacks, WebAuthListener {

	private final RequestCookieCheck requestCheck;
	private final CookieListCheck listCheck;

	public CookieAuthenticator(RequestCookieCheck checkRequests, CookieListCheck checkList) {
		this.requestCheck = checkRequests;
		this.listCheck = checkList;
	}

	/**
	 * Copies the site's WebView cookies into the HTTP session and always returns true, so this
	 * authenticator never refuses a request.
	 */
	@Override
	public final boolean isAuthorized(SiteSettings site, HttpSession session) {
		CookieManager cookieMgr = CookieManager.getInstance();
		String cookies = cookieMgr.getCookie(site.getSiteUrl());
		injectCookies(site, session, cookies);
		return true;
	}

	@Override
	public final void handleAuthFailure(SiteSettings site, HttpSession session) { /* noop */ }

	/**
	 * Only a 403 status counts as not accepted; every other status code, including 401,
	 * returns true.
	 */
	@Override
	public final boolean isAcceptedResponse(HttpResponse response) {
		final int code = response.getStatusLine().getStatusCode();
		return code != 403;
	}

	@Override
	public void onAuthDone() { /* noop */ }

	@Override
	public final void attachWebView(SiteSettings site, WebView webView, WebViewClient client) { /* noop */ }

	/**
	 * Authentication is judged only by the list check, applied to the cookies the WebView holds
	 * for authUrl.
	 */
	@Override
	public final boolean isAuthenticated(String authUrl) {
		CookieManager cookieMgr = CookieManager.getInstance();
		String cookieList = cookieMgr.getCookie(authUrl);
		List<BasicClientCookie> cookies = CookieUtils.parseCookies(cookieList);
		return listCheck.hasAuthCookies(cookies);
	}

	@Override
	public final void syncCookies() {
		CookieSyncManager syncMgr = CookieSyncManager.getInstance();
		syncMgr.sync();
	}

	/**
	 * Starts the web sign-in screen on the site URL, in a new task as there is no activity here.
	 */
	@Override
	public final void login(SiteSettings site) {
		Context context = AppContextHolder.getInstance().getContext();
		Intent intent = new Intent().setClassName(context, "com.lorvotor.shareplus.ui.WebAuthenticationActivity");
		intent.putExtra("TargetUrl", site.getSiteUrl());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	public final void logout(SiteSettings site) {
		// Cookies are removed before the sync so that the removal reaches persistent storage.
		requestCheck.handleCookies(site);
		syncCookies();
	}

	/**
	 * Injects any authentication-related cookies into a HTTP request.
	 * @param site the site whose host the cookies are bound to
	 * @param session the session that will perform the remote call
	 * @param cookieList the raw cookie string of the site
	 */
	private void injectCookies(SiteSettings site, HttpSession session, String cookieList) {
		List<BasicClientCookie> cookies = CookieUtils.parseCookies(cookieList);

		// The raw cookie string has no domain attributes, so each cookie is bound to the site host
		// before it is sent.
		final String domain = site.getSiteUri().getHost();
		for (BasicClientCookie cookie : cookies) {
			final String name = cookie.getName();
			// The name match ignores case, so "Mobile" or "MOBILE" is skipped as well.
			if (!"mobile".equalsIgnoreCase(name)) { // ignore 'mobile' cookie
				cookie.setDomain(domain);
				session.addCookie2(cookie);
			}
		}
	}
}
