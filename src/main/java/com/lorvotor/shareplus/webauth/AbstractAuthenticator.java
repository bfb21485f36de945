/*
 * Base for cookie-based authenticators. A session counts as authorized when it holds the cookie
 * whose name the subclass supplies, and an auth failure runs a fresh login request from
 * createRequest. The running request is kept under the instance lock so that onAuthDone can cancel
 * it from another thread. attachWebView borrows a session from the client cache and lets the
 * subclass copy cookies into the WebView cookie store through syncCookie and setCookie2. It
 * returns the session afterwards, even if copying fails.
 */
package com.lorvotor.shareplus.webauth;

import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorvotor.crypto.ReferenceCodec;
import com.lorvotor.http.ConfigurationException;
import com.lorvotor.http.HttpSession;
import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.shareplus.auth2.WebAuthListener;
import com.lorvotor.shareplus.svclient.HttpClientCache;
import com.lorvotor.shareplus.svclient.ServiceException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.cookie.Cookie;

/**
 * Provides cookie-based authentication to an HTTP session and copies the
 * session cookies to WebView controls.
 */
public abstract class AbstractAuthenticator implements WebAuthListener {

    private HttpClientCache serviceClient;
    private ReferenceCodec encryptor;
    private AuthRequest request;

    protected final ReferenceCodec getEncryptor() {
        return encryptor;
    }

    protected AbstractAuthenticator(HttpClientCache serviceClient,
                                    ReferenceCodec encryptor) {
        this.serviceClient = serviceClient;
        this.encryptor = encryptor;
    }

    abstract String getCookieName(HttpSession session);

    abstract void doAuthenticate(SiteSettings endpoint, HttpSession session);

    abstract AuthRequest createRequest(SiteSettings endpoint);

    @Override
    public final boolean isAuthorized(SiteSettings endpoint,
                                      HttpSession session) {
        String cookieName = getCookieName(session);
        // A null cookie name means no cookie can be checked, so the session is reported as not
        // authorized.
        return cookieName != null ? session.hasCookie(cookieName) : false;
    }

    @Override
    public final void handleAuthFailure(SiteSettings endpoint,
                                        HttpSession session) throws ServiceException {
        AuthRequest request = createRequest(endpoint);
        // Only the assignment is locked; execute runs outside the lock, so onAuthDone can enter it
        // and cancel the request while the login is in progress.
        synchronized (this) {
            this.request = request;
        }
        request.execute(session);
    }

    @Override
    public final boolean isAcceptedResponse(HttpResponse response) {
        // Every status except 403 Forbidden is accepted, so only a 403 response is rejected.
        return response.getStatusLine().getStatusCode() != HttpStatus.SC_FORBIDDEN;
    }

    @Override
    public final void onAuthDone() {
        synchronized (this) {
            if (request != null) {
                request.cancel();
            }
        }
    }

    @Override
    public final void attachWebView(SiteSettings endpoint, WebView webView, WebViewClient webViewClient) {
        HttpSession session;
        try {
            session = serviceClient.getClient(endpoint);
        } catch (ConfigurationException e) {
            Log.e("CookieBasedAuthPrv", e.toString(), e);
            return;
        }
        try {
            doAuthenticate(endpoint, session);
        } finally {
            // The finally block returns the borrowed session to the cache even when doAuthenticate
            // throws.
            serviceClient.returnClient(session);
        }
    }

    protected final void syncCookie(String siteUrl, HttpSession session) {
        String cookieName = getCookieName(session);
        Cookie cookie = session.getCookie(cookieName);
        if (cookie != null) {
            // For a cookie named N with value abc and domain example.org, setCookie2 receives
            // N=abc; domain=example.org; path=/; for the site URL.
            setCookie2(siteUrl, cookieName, cookie.getValue() + "; domain=" + cookie.getDomain() + "; path=/;");
        } else {
            Log.w("CookieBasedAuthPrv", "Cookie not found");
        }
    }

    protected static final void setCookie2(String siteUrl, String kind, String author) {
        CookieManager.getInstance().setCookie(siteUrl, kind + "=" + author);
    }
}
