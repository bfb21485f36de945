/*
 * Maps WebDAV-style replies onto ServiceExceptions; subclasses supply only createError for
 * server-reported error text. handleResponse accepts 200 and 201 and turns 412 into a
 * concurrent-modification error. For 500 it reads the X-MSDAVEXT_Error header, URL-decodes it and
 * keeps the text after the first "; ". Any other status, or a 500 without that header, goes to
 * ErrorFactory.
 */
package com.lorvotor.shareplus.svclient.request2;

import android.text.TextUtils;
import android.util.Log;

import com.lorvotor.http.HttpUtils;
import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.ConnectivityCheck;
import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.shareplus.svclient.HttpClientCache;
import com.lorvotor.shareplus.svclient.ServiceCallContext;
import com.lorvotor.shareplus.svclient.ServiceException;
import com.lorvotor.shareplus.svclient.ServicePreconditionFailedException;
import com.lorvotor.utils.ResourceStrings;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import lombok.SneakyThrows;

import org.apache.http.HttpMessage;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpRequestBase;

public abstract class DavRequest extends BaseRequest
{
    public DavRequest(HttpRequestBase request, SiteSettings settings, ServiceCallContext callContext, AuthenticatorFactory authenticatorFactory,
                      HttpClientCache cache, ConnectivityCheck connectivity)
    {
        super(request, settings, callContext, authenticatorFactory, cache, connectivity);
    }

    @Override
    @SneakyThrows
    protected final void handleResponse(HttpResponse response)
    {
        StatusLine status = response.getStatusLine();
        int statusCode = status.getStatusCode();

        // 412 is checked first so it never reaches the generic status mapping.
        if (statusCode == HttpStatus.SC_PRECONDITION_FAILED)
        {
            throw new ServicePreconditionFailedException(ResourceStrings.getString2(R.string.concurrent_document_modification));
        }

        if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_CREATED)
        {
            // Only a 500 with a non-empty header becomes the subclass error; without it the 500
            // falls through to ErrorFactory.
            if (statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR)
            {
                String msg = extractDavError(response);

                if (msg != null)
                {
                    throw createError(msg);
                }
            }

            throw ErrorFactory.createServiceException(status, HttpUtils.headersToMap(response.getAllHeaders()), getSettings(), getCancelRegistry());
        }
    }

    /**
     * Returns null when the header is missing or empty. Example: "code%3B%20File%20is%20locked"
     * decodes to "code; File is locked", logs "code" and returns "File is locked"; text without ";
     * " is returned whole.
     */
    private static String extractDavError(HttpMessage response)
    {
        String errorDetail = null;

        String davErrorHeader = HttpUtils.getLastHeader(response, "X-MSDAVEXT_Error");

        if (!TextUtils.isEmpty(davErrorHeader))
        {
            try
            {
                errorDetail = URLDecoder.decode(davErrorHeader, "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                // Every Java runtime must support UTF-8, so this branch is not reached in
                // practice.
                throw new RuntimeException(e);
            }

            int semicolon = errorDetail.indexOf("; ");

            if (semicolon >= 0)
            {
                Log.w("HttpExecuteDavRequest", "Extended error is: " + errorDetail.substring(0, semicolon));

                errorDetail = errorDetail.substring(semicolon + "; ".length());
            }
        }

        return errorDetail;
    }

    /**
     * Receives the decoded header text for a 500 and returns the exception to throw.
     */
    protected abstract ServiceException createError(String detail);
}
