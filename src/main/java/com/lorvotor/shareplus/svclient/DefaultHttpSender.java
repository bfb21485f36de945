/*
 * Sends a file download as a GET. send wraps the source URI in an HttpGet and passes it through
 * HttpUtils.disableTranslation. It then hands the request to a new DownloadRequest, together with
 * the account, call context, destination file and the three collaborators held from the
 * constructor, and returns the response from its execute.
 */
package com.lorvotor.shareplus.svclient;

import com.lorvotor.http.HttpUtils;
import com.lorvotor.shareplus.api.ConnectivityCheck;
import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.shareplus.svclient.request2.AuthenticatorFactory;
import com.lorvotor.shareplus.svclient.request2.DownloadRequest;

import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/** Sends GET requests through a DownloadRequest. */
public final class DefaultHttpSender implements HttpSender {
    private HttpClientCache clientCache;
    private ConnectivityCheck settings;
    private AuthenticatorFactory requestFactory;


    public DefaultHttpSender(HttpClientCache clientCache, AuthenticatorFactory requestFactory, ConnectivityCheck settings) {
        this.clientCache = clientCache;
        this.requestFactory = requestFactory;
        this.settings = settings;
    }

    
    /** Sends a GET request to the specified url. */
    @Override
    public HttpResponse send(URI sourceUrl, String destFile, SiteSettings account, ServiceCallContext context) throws ServiceException {
        HttpGet request = new HttpGet(sourceUrl);
        
        // This runs before the DownloadRequest is built, so the request it executes already
        // carries the change.
        HttpUtils.disableTranslation(request);
        
        DownloadRequest download = new DownloadRequest(request, account, context, requestFactory, destFile, clientCache, settings);
        return download.execute();
    }
}
