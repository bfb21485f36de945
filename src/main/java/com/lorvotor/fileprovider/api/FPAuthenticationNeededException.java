/*
 * This class is not final: FPPermissionsRequiredException extends it, so one catch here covers
 * both.
 */
package com.lorvotor.fileprovider.api;

public class FPAuthenticationNeededException extends FPException {
    public FPAuthenticationNeededException(String message, Throwable cause) {
        super(message, cause);
    }
}
