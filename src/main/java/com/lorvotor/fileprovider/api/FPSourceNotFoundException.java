/*
 * A final source-not-found failure with a message from the caller and no cause.
 */
package com.lorvotor.fileprovider.api;

public final class FPSourceNotFoundException extends FPException {
    public FPSourceNotFoundException(String message) {
        super(message);
    }
}
