/*
 * Checked exception for data adapter failures, built from a cause, a message, or both.
 */
package com.lorvotor.shareplus.api.impl;

public class DataAdapterException extends Exception {
    public DataAdapterException(Throwable cause) {
        super(cause);
    }

    public DataAdapterException(String msg) {
        super(msg);
    }

    public DataAdapterException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
