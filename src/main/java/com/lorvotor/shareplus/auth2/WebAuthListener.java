package com.lorvotor.shareplus.auth2;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorvotor.http.HttpSession;
import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.shareplus.svclient.ServiceException;

import org.apache.http.HttpResponse;

/**
 * Per-site authentication hook. It wraps the web view's client while a site is added, reports
 * whether an HTTP session is already authorized, recognizes responses that belong to the auth
 * flow, and is told when authentication completes or fails. handleAuthFailure may throw
 * ServiceException.
 */
public interface WebAuthListener {
    /**
     * Attach a web view to an authorization listener. If authorization is
     * needed, this method should attach the web view's client to handle auth
     * callbacks.
     * 
     * @param site
     *            Added site
     * @param webView
     *            Web view for adding the site
     * @param wrappedClient
     *            Client attached to the web view
     */
    void attachWebView(SiteSettings site, WebView webView,
            WebViewClient wrappedClient);

    /**
     * @param site
     *            Site to check
     * @param session
     *            Http session
     * @return Whether we are authenticated for the site using the http session
     */
    boolean isAuthorized(SiteSettings site, HttpSession session);

    /**
     * @param response
     *            Response to check
     * @return Whether the response was accepted; false makes the request sign in again
     */
    boolean isAcceptedResponse(HttpResponse response);

    /**
     * Invoked when we are authenticated.
     */
    void onAuthDone();

    /**
     * Handles failure of authentication.
     */
    void handleAuthFailure(SiteSettings site, HttpSession session) throws ServiceException;
}
