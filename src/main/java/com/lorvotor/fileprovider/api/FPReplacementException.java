/*
 * An FPGenericException subtype with a message from the caller and no cause.
 */
package com.lorvotor.fileprovider.api;

public class FPReplacementException extends FPGenericException {
    public FPReplacementException(String message) {
        super(message);
    }
}
