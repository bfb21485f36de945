/*
 * Request failure carrying an ErrorType and a cause, and optionally a message. getLocalizedMessage
 * returns only that message, which is null when the two-argument constructor is used.
 */
package com.lorvotor.http;

import com.lorvotor.shareplus.api.ErrorType;
import com.lorvotor.shareplus.api.SPExceptionBase;

public final class HttpRequestException
    extends SPExceptionBase
{
    private String message;

    public HttpRequestException(ErrorType errorType, Throwable cause) {
        super(errorType, cause);
    }

    public HttpRequestException(ErrorType errorType, String message, Throwable cause) {
        super(errorType, cause);

        this.message = message;
    }

    @Override
    public String getLocalizedMessage() {
        return message;
    }
}
