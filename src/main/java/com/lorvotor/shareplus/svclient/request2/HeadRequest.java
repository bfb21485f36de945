/*
 * Sends a HEAD request using DavRequest's status handling. A 500 with an X-MSDAVEXT_Error detail
 * becomes GENERIC_ERROR carrying the decoded text as is. Since HEAD replies have no body, the
 * status alone decides success.
 */
package com.lorvotor.shareplus.svclient.request2;

import com.lorvotor.shareplus.api.ConnectivityCheck;
import com.lorvotor.shareplus.api.ErrorType;
import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.shareplus.svclient.HttpClientCache;
import com.lorvotor.shareplus.svclient.ServiceCallContext;
import com.lorvotor.shareplus.svclient.ServiceException;

import org.apache.http.client.methods.HttpHead;

public final class HeadRequest extends DavRequest
{
    public HeadRequest(HttpHead request, SiteSettings settings, ServiceCallContext callContext, AuthenticatorFactory authenticatorFactory,
                       HttpClientCache cache, ConnectivityCheck connectivity)
    {
        super(request, settings, callContext, authenticatorFactory, cache, connectivity);
    }

    @Override
    protected ServiceException createError(String detail)
    {
        return new ServiceException(ErrorType.GENERIC_ERROR, detail);
    }
}
