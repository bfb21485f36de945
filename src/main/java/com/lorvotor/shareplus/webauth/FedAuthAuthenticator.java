/*
 * Authenticator keyed on the fixed rtFa cookie. It copies rtFa and FedAuth from the HTTP session
 * into the WebView cookie store, and runs a FedAuthRequest against the site URI on auth failure.
 * On a login-required notice it starts an interactive login unless the WebView already holds an
 * ESTSAUTH cookie for the login host.
 */
package com.lorvotor.shareplus.webauth;

import android.webkit.CookieManager;

import com.lorvotor.crypto.ReferenceCodec;
import com.lorvotor.http.CookieUtils;
import com.lorvotor.http.HttpSession;
import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.shareplus.recentdocs.AppServices;
import com.lorvotor.shareplus.svclient.HttpClientCache;

import java.net.URI;

import org.apache.http.cookie.Cookie;

/**
 * Authenticator based on the rtFa and FedAuth cookies.
 */
public final class FedAuthAuthenticator extends AbstractAuthenticator implements LoginListener {

    public FedAuthAuthenticator(HttpClientCache serviceClient, ReferenceCodec encryptor) {
        super(serviceClient, encryptor);
    }

    @Override
    public String getCookieName(HttpSession session) {
        return "rtFa";
    }

    @Override
    public void doAuthenticate(SiteSettings endpoint, HttpSession session) {
        // copy the rtFa session cookie to the WebView
        syncCookie(endpoint.getSiteUrl(), session);
        // copy the FedAuth cookie without its domain attribute
        Cookie cookie = session.getCookie("FedAuth");
        if (cookie != null) {
            // Without a domain attribute, the cookie store keeps FedAuth for the host of the site
            // URL only.
            String newValue = cookie.getValue() + "; path=/;";
            setCookie2(endpoint.getSiteUrl(), "FedAuth", newValue);
        }
    }

    @Override
    public void onLoginRequired(SiteSettings endpoint) {
        CookieManager cookieManager = CookieManager.getInstance();
        String newValue = cookieManager.getCookie("https://login.microsoftonline.com");
        // The check reads the cookies the WebView already has for the login host; the uploader is
        // asked to log in only when ESTSAUTH is missing.
        if (!CookieUtils.hasCookieNamed(newValue, "ESTSAUTH")) {
            AppServices.getInstance().getUploader().login(endpoint);
        }
    }

    @Override
    public AuthRequest createRequest(SiteSettings endpoint) {
        URI target = endpoint.getSiteUri();
        return new FedAuthRequest(getEncryptor(), endpoint, target);
    }
}
