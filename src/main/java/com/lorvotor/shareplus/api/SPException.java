/*
 * Exception carrying an ErrorType and its own message, which getLocalizedMessage returns. The copy
 * constructor takes the previous exception's code and message and keeps that exception as the
 * cause.
 */
package com.lorvotor.shareplus.api;

public class SPException extends SPExceptionBase {
    private String message;
    public SPException(ErrorType errorCode, String message, Exception rex) {
        super(errorCode, rex);
        this.message = message;
    }
    public SPException(ErrorType errorCode, String message) {
        this(errorCode, message, null);
    }
    public SPException(SPException previous) {
        this(previous.getErrorCode(), previous.message, previous);
    }
    @Override
    public final String getLocalizedMessage() {
        return message;
    }
}
