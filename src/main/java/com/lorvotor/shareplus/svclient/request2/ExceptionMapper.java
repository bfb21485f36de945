/*
 * Static helpers that turn low-level failures into ServiceExceptions with an ErrorType and a
 * message for the user. Where the source exception has a localized message it is kept; otherwise a
 * resource string is used. genericError and fromInterrupted both give GENERIC_ERROR with a null
 * message, and fromInterrupted does not attach the InterruptedException.
 */
package com.lorvotor.shareplus.svclient.request2;

import com.lorvotor.http.ConfigurationException;
import com.lorvotor.http.HttpRequestException;
import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.ErrorType;
import com.lorvotor.shareplus.svclient.ServiceException;
import com.lorvotor.utils.ResourceStrings;

import java.io.IOException;

public final class ExceptionMapper
{
    public static ServiceException fromIOException(IOException e)
    {
        return new ServiceException(ErrorType.SERVER_COMMUNICATION_FAILED, ResourceStrings.getString2(R.string.server_communication_failed), e);
    }

    public static ServiceException genericError()
    {
        return new ServiceException(ErrorType.GENERIC_ERROR, (String)null);
    }

    public static ServiceException fromInterrupted(InterruptedException e)
    {
        return new ServiceException(ErrorType.GENERIC_ERROR, (String)null);
    }

    public static ServiceException fromException(Exception e)
    {
        return new ServiceException(ErrorType.GENERIC_APPLICATION_ERROR, ResourceStrings.getString2(R.string.generic_application_error), e);
    }

    /**
     * Example: a message "Bad proxy" gives GENERIC_ERROR with that text, while a null message
     * gives GENERIC_APPLICATION_ERROR with the generic resource string.
     */
    public static ServiceException fromConfiguration(ConfigurationException e)
    {
        if (e.getLocalizedMessage() != null)
        {
            return new ServiceException(ErrorType.GENERIC_ERROR, e.getLocalizedMessage(), e);
        }
        else
        {
            return new ServiceException(ErrorType.GENERIC_APPLICATION_ERROR, ResourceStrings.getString2(R.string.generic_application_error), e);
        }
    }

    public static ServiceException fromHttpRequest(HttpRequestException e)
    {
        String msg = e.getLocalizedMessage();

        // With a message, the HTTP layer's own error code is kept; without one, the type becomes
        // SERVER_COMMUNICATION_FAILED.
        if (msg != null)
        {
            return new ServiceException(e.getErrorCode(), msg, e);
        }
        else
        {
            return new ServiceException(ErrorType.SERVER_COMMUNICATION_FAILED, ResourceStrings.getString2(R.string.server_communication_failed), e);
        }
    }
}
