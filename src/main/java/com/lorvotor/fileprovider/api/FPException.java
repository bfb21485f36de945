/*
 * Abstract base of the FP checked exceptions; each subclass chooses whether to pass a cause.
 */
package com.lorvotor.fileprovider.api;

public abstract class FPException extends Exception {
    public FPException(String message) {
        super(message);
    }

    public FPException(String message, Throwable cause) {
        super(message, cause);
    }
}
