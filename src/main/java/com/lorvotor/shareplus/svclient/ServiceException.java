/*
 * SPException subtype carrying a retryable flag, a silent flag and the portal settings involved.
 * Only the five-argument constructor sets them; the other two constructors leave both flags false
 * and the portal null.
 */
package com.lorvotor.shareplus.svclient;

import com.lorvotor.shareplus.api.ErrorType;
import com.lorvotor.shareplus.api.SPException;
import com.lorvotor.shareplus.field.SiteSettings;

/** Exception thrown by SharePointService class. */
public class ServiceException extends SPException {

    private boolean retryable;
    private boolean silent;
    private SiteSettings portalConfig;


    public ServiceException(ErrorType errorType, String message) {
        super(errorType, message);
    }

    public ServiceException(ErrorType errorType, String message, boolean retryable, boolean silent, SiteSettings portalConfig) {
        super(errorType, message);
        this.retryable = retryable;
        this.silent = silent;
        this.portalConfig = portalConfig;
    }

    public ServiceException(ErrorType errorType, String message, Exception cause) {
        super(errorType, message, cause);
    }
    

    public final boolean isRetryable() {
        return retryable;
    }

    public final boolean isSilent() {
        return silent;
    }

    public final SiteSettings getPortalConfig() {
        return portalConfig;
    }

    /**
     * Checks only the direct cause, not deeper links in the chain. Returns false when err has no
     * cause or its cause is another exception type. A null err throws.
     */
    public static boolean isSilentCause(Exception err) {
        return err.getCause() != null &&
            err.getCause() instanceof ServiceException &&
            ((ServiceException)err.getCause()).isSilent();
    }
}
