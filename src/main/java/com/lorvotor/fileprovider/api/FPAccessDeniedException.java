/*
 * This class is not final: FPPasswordExpiredException extends it, so catching this class also
 * catches that one.
 */
package com.lorvotor.fileprovider.api;

public class FPAccessDeniedException extends FPException {
    public FPAccessDeniedException(String message, Throwable cause) {
        super(message, cause);
    }
}
