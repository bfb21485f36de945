/*
 * Picks the authentication strategy for a site from the auth type in its SiteSettings. For
 * SharePointOnline, FormsBased and WindowsBased it builds a new FedAuthAuthenticator, webauth
 * CookieAuthenticator or NoAuthenticator on each call, using the cache and codec held here. For
 * WebLogin it returns the single auth CookieAuthenticator given to the constructor. BaseRequest
 * calls it once per execute.
 */
package com.lorvotor.shareplus.svclient.request2;

import com.lorvotor.crypto.ReferenceCodec;
import com.lorvotor.shareplus.auth2.WebAuthListener;
import com.lorvotor.shareplus.field.AuthType;
import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.shareplus.svclient.HttpClientCache;
import com.lorvotor.shareplus.webauth.CookieAuthenticator;
import com.lorvotor.shareplus.webauth.FedAuthAuthenticator;
import com.lorvotor.shareplus.webauth.NoAuthenticator;

public final class AuthenticatorFactory
{
    private final HttpClientCache context;
    private final ReferenceCodec requestCreator;
    /**
     * Fully qualified because the imported CookieAuthenticator is a different webauth class; this
     * instance is shared by every WebLogin request built from this factory.
     */
    private final   com.lorvotor.shareplus.auth.CookieAuthenticator webLoginAuthenticator;

    public AuthenticatorFactory(HttpClientCache processor, ReferenceCodec requestCreator, com.lorvotor.shareplus.auth.CookieAuthenticator webLoginAuthenticator)
    {
        this.context = processor;
        this.requestCreator = requestCreator;
        this.webLoginAuthenticator = webLoginAuthenticator;
    }

    public WebAuthListener createAuthenticator(SiteSettings settings)
    {
        // A scope other than the four listed yields null, so the caller gets no authenticator for
        // it.
        return settings.getScope() == AuthType.SharePointOnline ?
                new FedAuthAuthenticator(context, requestCreator) :
                        settings.getScope() == AuthType.FormsBased ?
                                new CookieAuthenticator(context, requestCreator) :
                                    settings.getScope() == AuthType.WindowsBased ?
                                        new NoAuthenticator(requestCreator) :
                                        settings.getScope() == AuthType.WebLogin ?
                                            webLoginAuthenticator :
                                            null;
    }
}
