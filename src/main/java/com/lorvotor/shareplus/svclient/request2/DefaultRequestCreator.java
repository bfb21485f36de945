/*
 * Default RequestExecutor whose execute only builds a WindowsAuthRequest around the handler, GET,
 * context, pool and checker; nothing is sent until the caller runs execute on it.
 */
package com.lorvotor.shareplus.svclient.request2;

import com.lorvotor.http.SoapResponseHandler;
import com.lorvotor.shareplus.api.ConnectivityCheck;
import com.lorvotor.shareplus.svclient.HttpClientCache;
import com.lorvotor.shareplus.svclient.RequestExecutor;
import com.lorvotor.shareplus.svclient.ServiceCallContext;

import org.apache.http.client.methods.HttpGet;

public final class DefaultRequestCreator implements RequestExecutor
{
    @Override
    public <T> WindowsAuthRequest execute(SoapResponseHandler<T> responseHandler, HttpGet get, ServiceCallContext context, HttpClientCache pool, ConnectivityCheck connectivity)
    {
        return new WindowsAuthRequest(responseHandler, get, context, pool, connectivity);
    }
}
