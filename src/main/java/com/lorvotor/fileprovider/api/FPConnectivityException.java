/*
 * A final FPException for connectivity failures; the caller supplies both the message and the
 * cause.
 */
package com.lorvotor.fileprovider.api;

public final class FPConnectivityException extends FPException {
    public FPConnectivityException(String message, Throwable cause) {
        super(message, cause);
    }
}
