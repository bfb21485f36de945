/*
 * A DAV upload that turns a server-reported 500 detail into FILE_UPLOAD_ERROR with a localized
 * message; other statuses follow DavRequest.
 */
package com.lorvotor.shareplus.svclient.request2;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.ConnectivityCheck;
import com.lorvotor.shareplus.api.ErrorType;
import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.shareplus.svclient.HttpClientCache;
import com.lorvotor.shareplus.svclient.ServiceCallContext;
import com.lorvotor.shareplus.svclient.ServiceException;
import com.lorvotor.utils.ResourceStrings;

import org.apache.http.client.methods.HttpRequestBase;

public final class UploadRequest extends DavRequest
{
    public UploadRequest(HttpRequestBase request, SiteSettings settings, ServiceCallContext callContext, AuthenticatorFactory authenticatorFactory,
                         HttpClientCache cache, ConnectivityCheck connectivity)
    {
        super(request, settings, callContext, authenticatorFactory, cache, connectivity);
    }

    @Override
    protected ServiceException createError(String detail)
    {
        // Example: detail "File is locked" fills the placeholder in file_upload_error_msg.
        String msg = ResourceStrings.getString2(R.string.file_upload_error_msg, detail);
        return new ServiceException(ErrorType.FILE_UPLOAD_ERROR, msg);
    }
}
