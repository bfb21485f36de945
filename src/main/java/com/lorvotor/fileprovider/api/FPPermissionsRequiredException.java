/*
 * A subtype of FPAuthenticationNeededException, so catching that class also catches this one.
 */
package com.lorvotor.fileprovider.api;

public class FPPermissionsRequiredException extends FPAuthenticationNeededException {
    public FPPermissionsRequiredException(String message, Throwable cause) {
        super(message, cause);
    }
}
