/*
 * Keeps one HttpSession per portal id, created on demand and reused across calls under the
 * instance lock. getClient checks the id with the PortalValidator and looks up the cached session,
 * or builds one through createClient. For Windows-based portals, createClient adds NT credentials,
 * with the password decoded through the ReferenceCodec, and an AuthScope taken from the site URL.
 * Portal id -1 skips validation and caching, so each call for it gets a fresh session.
 * returnClient shuts down sessions the map no longer holds, and removeClient shuts down and drops
 * a portal's entry.
 */
package com.lorvotor.shareplus.svclient;

import android.util.SparseArray;

import com.lorvotor.crypto.ReferenceCodec;
import com.lorvotor.http.ConfigurationException;
import com.lorvotor.http.HttpSession;
import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.ErrorType;
import com.lorvotor.shareplus.recentdocs.AppServices;
import com.lorvotor.shareplus.field.AuthType;
import com.lorvotor.shareplus.field.ItemFields;
import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.utils.AppContextHolder;
import com.lorvotor.utils.ResourceStrings;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;

/** Cache of HTTP sessions per portal. */
public final class HttpClientCache {
    private PortalValidator portalValidator;
    private ReferenceCodec credentialProvider;
    
    /**
     * Sessions keyed by the getId value of the portal; every access is under this object's
     * lock.
     */
    private SparseArray<HttpSession> clientsByPortal = new SparseArray<HttpSession>();

    
    public HttpClientCache(PortalValidator portalValidator, ReferenceCodec credentialProvider) {
    	this.portalValidator = portalValidator;
    	this.credentialProvider = credentialProvider;
    }


    /** Returns existing or creates new HttpClient object. */
    public synchronized HttpSession getClient(SiteSettings portal) throws ConfigurationException {
        int portalId = portal.getId();
        // a portal id of -1 is never validated nor cached
        boolean limitReached = portal.getId() == -1;
        HttpSession client = null;
        if (!limitReached) {
            // An invalid id throws before any lookup or creation, so no session is built for it.
            if (!portalValidator.isValidPortal(portalId))
                throw new ConfigurationException(ErrorType.INVALID_PORTAL,
                        ResourceStrings.getString2(R.string.invalid_portal, new Object[0]));
            client = clientsByPortal.get(portal.getId());
        }
        // Reached when nothing is cached for the id, or when the id is -1, because client stays
        // null in that case.
        if (client == null) {
            client = createClient(portal, limitReached);
        }
        return client;
    }

    
    private HttpSession createClient(final SiteSettings portal, boolean limitReached) {
        // Shuts down any session still mapped to this id before replacing it. For id -1 the lookup
        // finds nothing, because -1 is never stored.
        closeClient(portal.getId());
        
        Map<String, Object> properties = new HashMap<String, Object>();
        if (portal.getScope() == AuthType.WindowsBased) {
            properties.put("SINGLE_USER", true);
            ItemFields itemFields = portal.getAccount();
            // Credentials are added only when getKind is non-empty; getKind is the NTCredentials
            // user name and getPath the domain. A null password or domain becomes an empty string,
            // and the workstation argument is null.
            if (!org.apache.commons.lang3.StringUtils.isEmpty((CharSequence) itemFields.getKind())) {
                String domain = itemFields.getPath();
                String password = credentialProvider.decode(itemFields.getAuthor());
                 properties.put("CREDENTIALS", new NTCredentials(
                         (itemFields.getKind() == null) ? "" : itemFields.getKind(), 
                         (password == null) ? "" : password,
                         null, 
                         (domain == null) ? "" : domain)
                         );
            }
            // The scope is added for every Windows-based portal, even when no credentials were
            // set.
            properties.put("AUTH_SCOPE",  createAuthScope(portal));
        }
        HttpSession client = AppServices.getInstance().getHttpClient().create(properties, AppContextHolder.getInstance().getContext());
        
        if (!limitReached) {
            // Only stored here, so the map holds at most one session per validated portal id.
            clientsByPortal.put(portal.getId(), client);
        }
        return client;
    }

    private void closeClient(int portalId) {
        HttpSession client = clientsByPortal.get(portalId);
        if (client != null) {
            client.shutdown2();
            clientsByPortal.delete(portalId);
        }
    }

    
    /** Returns HttpClient to the cache. */
    public synchronized void returnClient(final HttpSession client) {
        // SparseArray.indexOfValue compares by reference, so only the exact instance still cached
        // stays open. A session whose entry was replaced or removed, or any session made for id
        // -1, is shut down when returned.
        boolean isObsoleteClient = (clientsByPortal.indexOfValue(client) < 0);
        if (isObsoleteClient) {
            client.shutdown2();
        }
    }

    
    private static AuthScope createAuthScope(SiteSettings portal) {
        try {
            // A site URL without an explicit port gives port -1, which AuthScope treats as any
            // port.
            URI uri = new URI(portal.getSiteUrl());
            return new AuthScope(uri.getHost(), uri.getPort(), AuthScope.ANY_REALM);
        }
        catch (URISyntaxException e) {
            // A malformed site URL escapes getClient as an unchecked IllegalArgumentException, not
            // a ConfigurationException.
            throw new IllegalArgumentException(e);
        }
    }


    /**
     * Takes the same id getClient keys on. If no session is cached for it, nothing happens.
     */
    public synchronized void removeClient(int accountId) {
        closeClient(accountId);
    }
}
