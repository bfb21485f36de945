/*
 * A BaseRequest that passes its reply to a SoapResponseReader through HttpUtils.handleResponse;
 * I/O errors while reading become SERVER_COMMUNICATION_FAILED. BaseRequest consumes the entity
 * right after this call, so the reader must finish with the body inside it.
 */
package com.lorvotor.shareplus.svclient.request2;

import com.lorvotor.http.HttpUtils;
import com.lorvotor.http.soap.SoapResponseReader;
import com.lorvotor.shareplus.api.ConnectivityCheck;
import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.shareplus.svclient.HttpClientCache;
import com.lorvotor.shareplus.svclient.ServiceCallContext;
import com.lorvotor.shareplus.svclient.ServiceException;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

public final class SoapRequest<T> extends BaseRequest
{
    /**
     * Gets the response at most once per execute, since the retry path calls handleResponse only
     * after the first reply was skipped.
     */
    private SoapResponseReader<T> responseReader;

    public SoapRequest(HttpRequestBase request, SiteSettings settings, ServiceCallContext context, AuthenticatorFactory authenticatorFactory,
                       SoapResponseReader<T> responseReader, HttpClientCache cache, ConnectivityCheck connectivity)
    {
        super(request, settings, context, authenticatorFactory, cache, connectivity);
        this.responseReader = responseReader;
    }

    @Override
    protected void handleResponse(HttpResponse response) throws ServiceException
    {
        try
        {
            HttpUtils.handleResponse(response, responseReader);
        }
        catch (IOException e)
        {
            throw ExceptionMapper.fromIOException(e);
        }
    }
}
