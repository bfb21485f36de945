/*
 * Authenticator for forms login. FormsAuthenticator performs the login, and the cookie name is
 * read back from a session header that the login stores.
 */
package com.lorvotor.shareplus.webauth;

import com.lorvotor.crypto.ReferenceCodec;
import com.lorvotor.http.HttpSession;
import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.shareplus.svclient.HttpClientCache;

/**
 * Performs login using the standard Forms-based authentication (with a LoginRequest over SOAP).
 */
public final class CookieAuthenticator
        extends AbstractAuthenticator {

    public CookieAuthenticator(HttpClientCache serviceClient, ReferenceCodec encryptor) {
        super(serviceClient, encryptor);
    }

    @Override
    public String getCookieName(HttpSession session) {
        // FormsAuthenticator.execute sets this header to the name from a successful login result,
        // so the cookie name depends on an earlier successful login.
        return session.getHeader("COOKIE_SESSION_ATTRIBUTE_KEY");
    }

    @Override
    public void doAuthenticate(SiteSettings siteSettings, HttpSession session) {
        syncCookie(siteSettings.getSiteUrl(), session);
    }

    @Override
    public AuthRequest createRequest(SiteSettings endpoint) {
        return new FormsAuthenticator(getEncryptor(), endpoint);
    }
}
