/*
 * A request that builds its own SiteSettings instead of taking them: WindowsBased scope, so the
 * factory returns a NoAuthenticator, plus the app-wide AuthenticatorFactory. The reply goes to a
 * ResponseHandler through HttpUtils.handleResponse, and I/O errors become
 * SERVER_COMMUNICATION_FAILED.
 */
package com.lorvotor.shareplus.svclient.request2;

import com.lorvotor.http.HttpUtils;
import com.lorvotor.http.ResponseHandler;
import com.lorvotor.shareplus.api.ConnectivityCheck;
import com.lorvotor.shareplus.field.AuthType;
import com.lorvotor.shareplus.field.ItemFields;
import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.shareplus.recentdocs.AppServices;
import com.lorvotor.shareplus.svclient.HttpClientCache;
import com.lorvotor.shareplus.svclient.ServiceCallContext;
import com.lorvotor.shareplus.svclient.ServiceException;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

public final class WindowsAuthRequest extends BaseRequest
{
    private final ResponseHandler responseReader;

    public WindowsAuthRequest(ResponseHandler responseReader, HttpRequestBase request, ServiceCallContext context, HttpClientCache cache, ConnectivityCheck connectivity)
    {
        super(request, context, cache, connectivity);

        this.responseReader = responseReader;

        // Needed because the protected super constructor leaves settings null; these values reach
        // the pool lookup and the authenticator checks during execute.
        SiteSettings settings = new SiteSettings();
        settings.setId(-1);
        settings.setSiteUrl("http://dummySite");
        settings.setScope(AuthType.WindowsBased);
        settings.setAccount(new ItemFields());
        setSettings(settings);

        // Set here for the same reason, since execute calls createAuthenticator on this factory.
        setAuthenticatorFactory(AppServices.getInstance().getServiceClient());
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
