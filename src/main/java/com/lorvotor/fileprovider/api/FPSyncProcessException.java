package com.lorvotor.fileprovider.api;

/**
 * Sync exception
 */
public class FPSyncProcessException extends Exception {

    /**
     * Constructs a new exception with the specified detail message.
     * The cause is not initialized, and may subsequently be
     * initialized by a call to {@link #initCause}.
     *
     * @param message the detail message. The detail message is saved for
     *                later retrieval by the {@link #getMessage()} method.
     */
    public FPSyncProcessException(String message) {

        // Extends Exception directly, not FPException, so catch blocks for FPException do not
        // catch it.
        super(message);
    }
}
