/*
 * Holds the authenticator factory, connection pool, request executor, JSON error parser and
 * connectivity checker for service calls, each set once through the constructor into a final
 * field.
 */
package com.lorvotor.shareplus.svclient.request2;

import com.lorvotor.http.json.JsonErrorParser;
import com.lorvotor.shareplus.api.ConnectivityCheck;
import com.lorvotor.shareplus.svclient.HttpClientCache;
import com.lorvotor.shareplus.svclient.RequestExecutor;
import com.lorvotor.shareplus.svclient.RequestTag;

public final class ServiceClientImpl implements RequestTag
{
    private final AuthenticatorFactory authenticatorFactory;
    private final HttpClientCache connectionPool;
    private final RequestExecutor requestCreator;
    private final JsonErrorParser httpClient;
    private final ConnectivityCheck connectivity;

    public ServiceClientImpl(AuthenticatorFactory authenticatorFactory, HttpClientCache connectionPool, RequestExecutor requestCreator, JsonErrorParser httpClient, ConnectivityCheck connectivity)
    {
        this.authenticatorFactory = authenticatorFactory;
        this.connectionPool = connectionPool;
        this.requestCreator = requestCreator;
        this.httpClient = httpClient;
        this.connectivity = connectivity;
    }
}
