/*
 * Configuration error carrying an ErrorType, built from either a cause or a message.
 * getLocalizedMessage returns only the stored message, so it is null for the cause-based
 * constructor.
 */
package com.lorvotor.http;

import com.lorvotor.shareplus.api.ErrorType;
import com.lorvotor.shareplus.api.SPExceptionBase;

public final class ConfigurationException
    extends SPExceptionBase
{

    private String message;

    public ConfigurationException(ErrorType errorType, Throwable cause) {
        super(errorType, cause);
    }

    public ConfigurationException(ErrorType errorType, String message) {
        super(errorType);
        this.message = message;
    }

    @Override
    public String getLocalizedMessage() {

        return message;
    }
}
