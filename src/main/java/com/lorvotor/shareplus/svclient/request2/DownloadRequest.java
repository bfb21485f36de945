/*
 * Saves a response body to a file, with an optional resume offset and support for conditional
 * GETs. A 200 is written through HttpUtils.downloadToFile, which also gets the request and the
 * call context's session. A 304 counts as success only if the request carried If-None-Match when
 * this object was built. Any other status becomes a ServiceException from ErrorFactory.
 */
package com.lorvotor.shareplus.svclient.request2;

import com.lorvotor.http.HttpUtils;
import com.lorvotor.shareplus.api.ConnectivityCheck;
import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.shareplus.svclient.HttpClientCache;
import com.lorvotor.shareplus.svclient.ServiceCallContext;
import com.lorvotor.shareplus.svclient.ServiceException;

import java.io.File;
import java.io.IOException;

import lombok.SneakyThrows;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpRequestBase;

public final class DownloadRequest extends BaseRequest
{
    private String destinationPath;

    private int resumeOffset;
    private boolean conditionalRequest;

    public DownloadRequest(HttpRequestBase request, SiteSettings settings, ServiceCallContext context, AuthenticatorFactory authenticatorFactory,
                           String destinationPath, HttpClientCache cache, ConnectivityCheck connectivity)
    {
        super(request, settings, context, authenticatorFactory, cache, connectivity);

        this.destinationPath = destinationPath;

        this.resumeOffset = 0;
        // Read once here; a header added to the request later does not let a 304 through.
        this.conditionalRequest = request.containsHeader("If-None-Match");
    }

    /**
     * Used only on a 200 reply; starts at 0 and must be set before execute to take effect.
     */
    public void setResumeOffset(int value)
    {
        this.resumeOffset = value;
    }

    @Override
    @SneakyThrows
    protected void handleResponse(HttpResponse response)
    {
        // Created before the status check; nothing is written to it unless the status is 200.
        File file = new File(destinationPath);
        StatusLine status = response.getStatusLine();
        int statusCode = status.getStatusCode();

        if (statusCode == HttpStatus.SC_OK)
        {
            try
            {
                // getHttpClient reads the call context, so a download needs a non-null context.
                HttpUtils.downloadToFile(getRequest(), response, file, resumeOffset, getHttpClient());
            }
            catch (IOException e)
            {
                // Write or read failures become SERVER_COMMUNICATION_FAILED.
                throw ExceptionMapper.fromIOException(e);
            }
        }
        else if (statusCode == HttpStatus.SC_NOT_MODIFIED && conditionalRequest)
        {
            // The local copy is still current.
        }
        else
        {
            throw createError(status, response);
        }
    }

    private ServiceException createError(StatusLine status, HttpResponse response)
    {
        return ErrorFactory.createServiceException(status, HttpUtils.headersToMap(response.getAllHeaders()), getSettings(), getCancelRegistry());
    }
}
