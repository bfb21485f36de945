/*
 * Turns an HTTP status and headers into a ServiceException carrying an ErrorType, a localized
 * message and two auth flags. authStatus marks 401, 403 and 407. authRequired marks 401 and 407, a
 * 403 with X-Forms_Based_Auth_Required, and a 302 judged to be a lost web-login session. That last
 * check sends a live probe through a new BaseRequest, so building the exception for a 302 on a
 * WebLogin site does network I/O on the calling thread.
 */
package com.lorvotor.shareplus.svclient.request2;

import android.util.Log;
import android.util.SparseArray;

import com.lorvotor.shareplus.api.ConnectivityCheck;
import com.lorvotor.shareplus.api.ConnectivityMonitor;
import com.lorvotor.shareplus.api.ErrorType;
import com.lorvotor.shareplus.api.ServiceLocator;
import com.lorvotor.shareplus.field.AuthType;
import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.shareplus.recentdocs.AppServices;
import com.lorvotor.shareplus.svclient.HttpClientCache;
import com.lorvotor.shareplus.svclient.ServiceCallContext;
import com.lorvotor.shareplus.svclient.ServiceException;
import com.lorvotor.shareplus.svclient.request.GetWebRequest;
import com.lorvotor.shareplus.xmlparse.SoapRequests;
import com.lorvotor.utils.ResourceStrings;

import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;

public final class ErrorFactory
{
    /**
     * Codes with a specific ErrorType; other codes map to REQUEST_FAILED, except a 302 with
     * authRequired.
     */
    private static final SparseArray<ErrorType> statusErrors;

    static
    {
        statusErrors = new SparseArray<ErrorType>();

        statusErrors.put(HttpStatus.SC_UNAUTHORIZED, ErrorType.UNAUTHORIZED);
        statusErrors.put(HttpStatus.SC_FORBIDDEN, ErrorType.ACCESS_FORBIDDEN);
        statusErrors.put(HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED, ErrorType.PROXY_AUTHENTICATION_REQUIRED);
        statusErrors.put(HttpStatus.SC_CONFLICT, ErrorType.UPLOAD_CONFLICT);
    }

    public static ServiceException createServiceException(StatusLine status, Map<String, String> headers, SiteSettings settings, ServiceCallContext context)
    {
        int statusCode = status.getStatusCode();

        // Computed first because mapStatusCode needs it to decide a 302.
        boolean authRequired = isAuthRequired(statusCode, headers, settings, context);

        boolean authStatus = isAuthStatus(statusCode);

        String message = ResourceStrings.getHttpErrorMessage(status);

        ErrorType errorType = mapStatusCode(statusCode, authRequired);

        return new ServiceException(errorType, message, authStatus, authRequired, settings);
    }

    /**
     * Example: 403 without the header gives false although isAuthStatus is true; a 302 on a
     * non-WebLogin site gives false without any probe.
     */
    public static boolean isAuthRequired(int statusCode, Map<String, String> headers, SiteSettings settings, ServiceCallContext context)
    {
        return statusCode == HttpStatus.SC_UNAUTHORIZED ||
                statusCode == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED ||
                (statusCode == HttpStatus.SC_FORBIDDEN && headers.containsKey("X-Forms_Based_Auth_Required")) ||
                (statusCode == HttpStatus.SC_MOVED_TEMPORARILY && isSessionLost(settings, context));
    }

    /**
     * Only WebLogin sites are probed; the session counts as lost when the probe also gets 302, and
     * a failed probe is logged and treated as not lost.
     */
    private static boolean isSessionLost(SiteSettings settings, ServiceCallContext context)
    {
        boolean sessionLost = false;

        if (settings.getScope() == AuthType.WebLogin)
        {
            try
            {
                HttpResponse response = probeSession(settings, context);
                int probeStatus = response.getStatusLine().getStatusCode();

                sessionLost = probeStatus == HttpStatus.SC_MOVED_TEMPORARILY;
            }
            catch (ServiceException e)
            {
                Log.e("HttpSharePointUtils", "Couldn't check for session lost scenario", e);
            }
        }

        return sessionLost;
    }

    /**
     * Posts a GetWeb SOAP call to the site URI with the app-wide factory, pool and checker,
     * sharing the caller's context so a cancel also aborts the probe.
     */
    private static HttpResponse probeSession(SiteSettings settings, ServiceCallContext context) throws ServiceException
    {
        GetWebRequest request = new GetWebRequest(null);
        HttpPost req = SoapRequests.buildSoapPost(settings.getSiteUri(), request);

        AuthenticatorFactory authenticatorFactory = AppServices.getInstance().getServiceClient();
        HttpClientCache cache = ServiceLocator.getSvcClient();
        ConnectivityCheck connectivity = ConnectivityMonitor.getInstance().getChecker();

        // This handleResponse accepts any status, so execute returns the reply whatever its code,
        // with its entity already consumed.
        BaseRequest baseRequest = new BaseRequest(req, settings, context, authenticatorFactory, cache, connectivity)
        {
            @Override
            protected void handleResponse(HttpResponse response)
            {
                // Only the status code of the probe is of interest.
            }
        };

        return baseRequest.execute();
    }

    private static boolean isAuthStatus(int statusCode)
    {
        return statusCode == HttpStatus.SC_UNAUTHORIZED ||
                statusCode == HttpStatus.SC_FORBIDDEN ||
                statusCode == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED;
    }

    private static ErrorType mapStatusCode(int statusCode, boolean authRequired)
    {
        ErrorType errorType;

        // Example: a 302 with a lost session gives UNAUTHORIZED, any other 302 gives
        // REQUEST_FAILED, and 409 gives UPLOAD_CONFLICT.
        if (authRequired && statusCode == HttpStatus.SC_MOVED_TEMPORARILY)
        {
            errorType = ErrorType.UNAUTHORIZED;
        }
        else
        {
            errorType = statusErrors.get(statusCode);

            if (errorType == null)
            {
                errorType = ErrorType.REQUEST_FAILED;
            }
        }

        return errorType;
    }
}
