package com.lorvotor.shareplus.svclient;

import com.lorvotor.http.SoapResponseHandler;
import com.lorvotor.shareplus.api.ConnectivityCheck;
import com.lorvotor.shareplus.svclient.request2.WindowsAuthRequest;

import org.apache.http.client.methods.HttpGet;

/** Class responsible to process a SharePoint request. */
public interface RequestExecutor {
    
    /** Processes the specified GET request. */
    <T> WindowsAuthRequest execute(SoapResponseHandler<T> handler, HttpGet request, ServiceCallContext context,
            HttpClientCache clientCache, ConnectivityCheck serviceSettings);
}
