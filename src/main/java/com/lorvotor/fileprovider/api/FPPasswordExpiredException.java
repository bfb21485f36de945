/*
 * A subtype of FPAccessDeniedException, so handlers that catch that class also receive this one.
 */
package com.lorvotor.fileprovider.api;

public final class FPPasswordExpiredException extends FPAccessDeniedException {
    public FPPasswordExpiredException(String message, Throwable cause) {
        super(message, cause);
    }
}
